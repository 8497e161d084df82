/*
 * Holds the fixed list of track titles, a per-track counter list, and an ascending table of
 * integer marks for each of the first ten tracks. On construction it opens shared preferences
 * through MainActivity.contextOfApplication. It then restores the counters from a Gson-encoded
 * JSON list stored under TRACKCOUNT, or starts them all at zero, and finally builds the mark
 * table. All of this happens in init, so each new TrackData reads the preferences afresh and holds
 * its own lists. Entries are matched by position: index i in trackNames, in a zero-filled
 * trackCount and in dividersForTrack belong to the same title.
 */
package de.galvevel.topics8LITE

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Takes no constructor arguments and reads the static MainActivity.contextOfApplication. If that
 * is still null when an instance is built, the preferences stay null and every counter starts at
 * zero.
 */
class TrackData {

    /**
     * Assigned and read only inside init here. It is null when no application context was
     * available.
     */
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Must match StatsFragment's SHARED_PREFS for the data to land in one file.
     */
    private val SHARED_PREFS = "sharedPrefs"
    /**
     * Twenty display titles. Their order is the index used by trackCount and, for the first ten,
     * by dividersForTrack. Counters are tied to titles only by position, so inserting or
     * reordering titles shifts which stored counter belongs to which title. The first ten carry a
     * two-digit number and a pipe; the rest carry a Basistext label. The zero-based pairs 11 and
     * 12, 13 and 14, and 16 and 17 share one Basistext number and differ only by the suffixes -1-
     * and -2-.
     */
    val trackNames: Array<String> = arrayOf(
        "01 | Welcome to New York",
        "02 | Matthew's dad",
        "03 | The helicopter flight",
        "04 | Matthew's mom",
        "05 | The Empire State Building",
        "06 | At a diner",
        "07 | Aaron",
        "08 | At Times Square",
        "09 | Central Park",
        "10 | The harbor cruise",
        "Basistext 1: Matthew’s dad",
        "Basistext 2: The helicopter flight over Manhattan -1-",
        "Basistext 2: The helicopter flight over Manhattan -2-",
        "Basistext 3: Charlotte - a helicopter pilot -1-",
        "Basistext 3: Charlotte - a helicopter pilot -2-",
        "Basistext 4: Matthew meets Charlotte",
        "Basistext 6: The sporty guy -1-",
        "Basistext 6: The sporty guy -2-",
        "Basistext 7: A stroll along Times Square",
        "Basistext 8: At Central Park"
    )
    /**
     * One counter per title, matched to trackNames by position. It is a var because init may
     * replace this empty list with the list Gson decodes. When nothing is stored, it ends up as
     * twenty zeros. A restored list is kept with whatever length it has, so it can be shorter or
     * longer than trackNames, and trackCount[i] can then throw for an index that trackNames
     * accepts.
     */
    var trackCount: ArrayList<Int> = ArrayList<Int>()
    /**
     * Declared without a value and assigned once at the end of init, as Kotlin allows for a val.
     * Only rows 0 to 9 exist, for the ten numbered titles. The Basistext titles at indexes 10 to
     * 19 have no row, so dividersForTrack[10] throws ArrayIndexOutOfBoundsException.
     */
    val dividersForTrack:Array<Array<Int>>

    /**
     * Kotlin runs property initialisers and init in declaration order. trackNames therefore
     * already holds its twenty entries when the zero fill below counts them, and the preferences
     * are opened before the counters are read.
     */
    init {
        // MODE_PRIVATE keeps the file private to the app. The ?. call leaves sharedPreferences
        // null when contextOfApplication is null instead of throwing.
        sharedPreferences = MainActivity.contextOfApplication?.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)

        // Tests the key by reading it with a null default. A missing key and a missing preferences
        // object both give null and lead to the zero fill, so a first start and a start without a
        // context end in the same state.
        if (sharedPreferences?.getString("TRACKCOUNT", null) != null) {
            // A Gson instance is created only on this branch, where there is stored text to
            // decode.
            val gson = Gson()
            // Reads the same key a second time; the test above has just shown it holds a string.
            val json: String? = sharedPreferences!!.getString("TRACKCOUNT", null)
            // A TypeToken subclass keeps the generic element type at runtime. Gson can then decode
            // a JSON array of numbers as a list of integers instead of its untyped default, which
            // would turn each number into a double.
            val type: java.lang.reflect.Type? = object : TypeToken<List<Int>>() {}.type
            // For the stored text [2,0,5], trackCount becomes [2, 0, 5], three entries no matter
            // how many titles exist. Stored text that is not valid JSON for this type makes
            // fromJson throw JsonSyntaxException, which is not caught here, so the constructor
            // fails and the zero fill is not used as a fallback.
            trackCount = gson.fromJson(json, type)
        } else {
            // Runs only when nothing could be read. It adds one 0 for each title, so trackCount
            // has twenty entries and trackCount[i] lines up with trackNames[i].
            for (i in trackNames.indices){
                // Appends to the empty list from the field initialiser, so the order of the
                // additions matches the title order.
                trackCount.add(0)
            }
        }

        // Logs the counters under the COUNTLIST tag on every construction, after either branch has
        // filled them.
        Log.i("COUNTLIST", trackCount.toString())

        // Ten rows, labelled in order with the titles at trackNames 0 to 9. Every row starts at 0
        // and rises strictly, so code that searches a row can rely on ascending order. The rows
        // differ in length: 19, 67, 63, 41, 39, 25, 53, 43, 35 and 29 values. For example,
        // dividersForTrack[0] runs 0, 8500, 11500 and ends at 59000 at index 18, while
        // dividersForTrack[9] ends at 93297 at index 28. Reading past a row's last index throws.
        // When a row's length changes, any caller that assumes a fixed count per row must change
        // with it.
        dividersForTrack = arrayOf(
            // T1: New York
            arrayOf(0, 8500,   // -1+1-
                11500,  // -2+1-
                14000,  // -3+1-
                15500,  // -4+1-
                17500,  // -5+1-
                20000,  // -6+1-
                22500,  // -7+1-
                25500,  // -8+1-
                29000,  // -9+1-
                32000,  // -10+1-
                35000,  // -11+1-
                37500,  // -12+1-
                40500,  // -13+1-
                43500,  // -14+1-
                47000,  // -15+1-
                51000,  // -16+1-
                55000,  // -17+1-
                59000,  // -18+1-
            ),

            // T2: Matthew's dad
            arrayOf(0,    // -1+1-
                5000,   // -2+1-
                8000,  //  -3+1-
                11500,  // -4+1-
                15000,  //  -5+1-
                18000,   // -6+1-
                20000,  //  -7+1-
                21500,  //  -8+1-
                25000,  //  -9+1-
                30000,  // -10+1-
                33000,  //  -11+1-
                35500,  //  -12+1-
                38000,  //  -13+1-
                40000,  //  -14+1-
                43000,  //  -15+1-
                45000, //   -16+1-
                49000, //   -17+1-
                54500, //   -18+1-
                58500, //   -19+1-
                62500, //   -20+1-
                65000, //   -21+1-
                68000, //   -22+1-
                72000, //   -23+1-
                78000, //   -24+1-
                82000, //   -25+1-
                85500, //   -26+1-
                88500, //   -27+1-
                92000, //   -28+1-
                96000, //   -29+1-
                98500, //   -30+1-
                102000, //   -31+1-
                106000, //   -32+1-
                110000, //   -33+1-
                115000, //   -34+1-
                118000, //   -35+1-
                120000, //   -36+1-
                122000, //   -37+1-
                124500, //   -38+1-
                130000, //   -39+1-
                137000, //   -40+1-
                139000, //   -41+1-
                142000, //   -42+1-
                143500, //   -43+1-
                147500, //   -44+1-
                151000, //   -45+1-
                154000, //   -46+1-
                158000, //  -47+1-
                162500, //   -48+1-
                166000, //   -49+1-
                170000, //   -50+1-
                173000, //   -51+1-
                175500, //  -52+1-
                178000, //  -53+1-
                181000, //   -54+1-
                184000, //   -55+1-
                186000, //   -56+1-
                188500, //   -57+1-
                191000, //   -58+1-
                196000, //   -59+1-
                202500, //   -60+1-
                206000, //   -61+1-
                208500, //   -62+1-
                211000, //   -63+1-
                214500, //   -64+1-
                218000, //   -65+1-
                221500, //   -66+1-
                225500, //   -67+1-
            ),

            // T3 Helicopter Flight
            arrayOf(0,    // -1+1-
                10010,   // -2+1-
                12932,  //  -3+1-
                16221,  // -4+1-
                18702,  //  -5+1-
                21456,   // -6+1-
                24330,  //  -7+1-
                27200,  //  -8+1-
                30786,  //  -9+1-
                36063,  // -10+1-
                40002,  //  -11+1-
                45600,  //  -12+1-
                47800,  //  -13+1-
                48933,  //  -14+1-
                52252,  //  -15+1-
                55421, //   -16+1-
                59000, //   -17+1-
                61805, //   -18+1-
                64926, //   -19+1-
                68700, //   -20+1-
                71833, //   -21+1-
                75397, //   -22+1-
                78746, //   -23+1-
                82600, //   -24+1-
                85336, //   -25+1-
                88290, //   -26+1-
                91337, //   -27+1-
                94969, //   -28+1-
                97890, //   -29+1-
                101840, //   -30+1-
                105431, //   -31+1-
                108033, //   -32+1-
                113052, //   -33+1-
                119687, //   -34+1-
                122500, //   -35+1-
                126404, //   -36+1-
                130435, //   -37+1-
                134229, //   -38+1-
                138520, //   -39+1-
                143098, //   -40+1-
                147883, //   -41+1-
                153548, //   -42+1-
                156943, //   -43+1-
                159445, //   -44+1-
                163188, //   -45+1-
                168060, //   -46+1-
                172634, //  -47+1-
                178346, //   -48+1-
                183000, //   -49+1-
                186615, //   -50+1-
                189800, //   -51+1-
                192824, //  -52+1-
                195946, //  -53+1-
                199382, //   -54+1-
                203156, //   -55+1-
                207165, //   -56+1-
                209620, //   -57+1-
                211735, //   -58+1-
                216919, //   -59+1-
                223263, //   -60+1-
                226500, //   -61+1-
                229200, //   -62+1-
                231615, //   -63+1-
            ),

            // T4 Matthew's mom
            arrayOf(0,      // -1+1-
                8875,      // -2+1-
                12301,      // -3+1-
                16053,      // -4+1-
                18698,      // -5+1-
                21849,      // -6+1-
                24573,      // -7+1-
                28860,      // -8+1-
                31589,      // -9+1-
                34523,      //  -10+1-
                37403,      // -11+1-
                40683,      // -12+1-
                45000,      // -13+1-
                50000,      // -14+1-
                53473,      // -15+1-
                56696,      // -16+1-
                58553,      // -17+1-
                61208,      // -18+1-
                64249,      // -19+1-
                67200,      // -20+1-
                68606,      // -21+1-
                70313,      // -22+1-
                72989,      // -23+1-
                75866,      // -24+1-
                78036,      // -25+1-
                81377,      // -26+1-
                86000,        // -27+1-
                92045,       // -28+1-
                95947,       // -29+1-
                99000,       // -30+1-
                101501,       // -31+1-
                104247,       // -32+1-
                107838,       // -33+1-
                111558,       // -34+1-
                114000,       // -35+1-
                116322,       // -36+1-
                121000,       // -37+1-
                127850,       // -38+1-
                131225,       // -39+1-
                134300,       // -40+1-
                138000,       // -41+1-
            ),

            // T5 Empire State Building
            arrayOf(0,      // -1+1-
                5488,      // -2+1-
                9024,      // -3+1-
                12643,      // -4+1-
                15597,      // -5+1-
                19458,      // -6+1-
                24259,      // -7+1-
                34381,      // -8+1-
                37404,      // -9+1-
                40000,      //  -10+1-
                43786,      // -11+1-
                49534,      // -12+1-
                52194,      // -13+1-
                55452,      // -14+1-
                59440,      // -15+1-
                64628,      // -16+1-
                69386,      // -17+1-
                73200,      // -18+1-
                75624,      // -19+1-
                78544,      // -20+1-
                82554,      // -21+1-
                87224,      // -22+1-
                90568,      // -23+1-
                94000,      // -24+1-
                97119,      // -25+1-
                100158,      // -26+1-
                103724,      // -27+1-
                106900,       // -28+1-
                110131,       // -29+1-
                114417,       // -30+1-
                117864,       // -31+1-
                126000,       // -32+1-
                129805,       // -33+1-
                134200,       // -34+1-
                137000,       // -35+1-
                141157,       // -36+1-
                144799,       // -37+1-
                148500,       // -38+1-
                150906,       // -39+1-
            ),

            // T6 At a diner
            arrayOf(0,      // -1+1-
                5447,      // -2+1-
                8648,      // -3+1-
                12199,      // -4+1-
                14271,      // -5+1-
                17639,      // -6+1-
                20026,      // -7+1-
                22900,      // -8+1-
                26111,      // -9+1-
                29690,      //  -10+1-
                33154,      // -11+1-
                36958,      // -12+1-
                41043,      // -13+1-
                46436,      // -14+1-
                49635,      // -15+1-
                53800,      // -16+1-
                56729,      // -17+1-
                59355,      // -18+1-
                62085,      // -19+1-
                65780,      // -20+1-
                70814,      // -21+1-
                74730,      // -22+1-
                77997,      // -23+1-
                81703,      // -24+1-
                85166,      // -25+1-
            ),

            // T7 Aaron
            arrayOf(0,      // -1+1-
                5512,      // -2+1-
                10000,      // -3+1-
                15600,      // -4+1-
                18100,      // -5+1-
                19804,      // -6+1-
                21935,      // -7+1-
                24433,      // -8+1-
                26307,      // -9+1-
                28534,      //  -10+1-
                30947,      // -11+1-
                33414,      // -12+1-
                37098,      // -13+1-
                41454,      // -14+1-
                43344,      // -15+1-
                45106,      // -16+1-
                47382,      // -17+1-
                50175,      // -18+1-
                52138,      // -19+1-
                53931,      // -20+1-
                56844,      // -21+1-
                59432,      // -22+1-
                63925,      // -23+1-
                68341,      // -24+1-
                71134,      // -25+1-
                74553,      // -26+1-
                81429,      // -27+1-
                88567,        // -28+1-
                91745,       // -29+1-
                94328,       // -30+1-
                98510,       // -31+1-
                101365,       // -32+1-
                104354,       // -33+1-
                107927,       // -34+1-
                110839,       // -35+1-
                113448,       // -36+1-
                116489,       // -37+1-
                118800,       // -38+1-
                121149,       // -39+1-
                123000,        // -40+1-
                127156,       // -41+1-
                132079,       // -42+1-
                135526,       // -43+1-
                140135,       // -44+1-
                143915,       // -45+1-
                147000,       // -46+1-
                149639,       // -47+1-
                152934,       // -48+1-
                156445,       // -49+1-
                159518,       // -50+1-
                163946,       // -51+1-
                169000,       // -52+1-
                173508,       // -53+1-
            ),

            // T8 At Times Square
            arrayOf(0,      // -1+1-
                4967,      // -2+1-
                8485,      // -3+1-
                11627,      // -4+1-
                13750,      // -5+1-
                16280,      // -6+1-
                18220,      // -7+1-
                19965,      // -8+1-
                24902,      // -9+1-
                30864,      //  -10+1-
                33510,      // -11+1-
                36366,      // -12+1-
                40450,      // -13+1-
                46078,      // -14+1-
                49793,      // -15+1-
                54868,      // -16+1-
                60795,      // -17+1-
                66961,      // -18+1-
                70063,      // -19+1-
                72677,      // -20+1-
                76912,      // -21+1-
                81712,      // -22+1-
                85238,      // -23+1-
                89643,      // -24+1-
                92522,      // -25+1-
                96529,      // -26+1-
                101045,      // -27+1-
                107507,        // -28+1-
                109646,       // -29+1-
                111513,       // -30+1-
                115556,       // -31+1-
                119729,       // -32+1-
                123389,       // -33+1-
                126830,       // -34+1-
                129558,       // -35+1-
                132000,       // -36+1-
                135796,       // -37+1-
                140000,       // -38+1-
                142776,       // -39+1-
                144978,       // -40+1-
                148471,       // -41+1-
                151000,       // -42+1-
                156491,       // -43+1-
            ),

            // T9 Central Park
            arrayOf(0,      // -1+1-
                4817,      // -2+1-
                8694,      // -3+1-
                12806,      // -4+1-
                15289,      // -5+1-
                18782,      // -6+1-
                21670,      // -7+1-
                24471,      // -8+1-
                26880,      // -9+1-
                29681,      //  -10+1-
                32437,      // -11+1-
                35236,      // -12+1-
                37812,      // -13+1-
                40786,      // -14+1-
                43634,      // -15+1-
                45800,      // -16+1-
                49580,      // -17+1-
                53988,      // -18+1-
                57287,      // -19+1-
                60899,      // -20+1-
                63494,      // -21+1-
                66749,      // -22+1-
                69845,      // -23+1-
                72659,      // -24+1-
                75852,      // -25+1-
                79547,      // -26+1-
                83776,      // -27+1-
                87000,        // -28+1-
                90557,       // -29+1-
                93982,       // -30+1-
                97235,       // -31+1-
                100196,       // -32+1-
                103377,       // -33+1-
                106319,       // -34+1-
                111125,       // -35+1-
            ),

            // T10 The harbor cruise
            arrayOf(0,      // -1+1-
                6606,      // -2+1-
                9949,      // -3+1-
                12777,      // -4+1-
                14882,      // -5+1-
                17134,      // -6+1-
                19988,      // -7+1-
                22286,      // -8+1-
                26223,      // -9+1-
                30714,      //  -10+1-
                33506,      // -11+1-
                36713,      // -12+1-
                40509,      // -13+1-
                45340,      // -14+1-
                49250,      // -15+1-
                53845,      // -16+1-
                57169,      // -17+1-
                59850,      // -18+1-
                62338,      // -19+1-
                64451,      // -20+1-
                67100,      // -21+1-
                68400,      // -22+1-
                71082,      // -23+1-
                73579,      // -24+1-
                77169,      // -25+1-
                80925,      // -26+1-
                83948,      // -27+1-
                88750,        // -28+1-
                93297,       // -29+1-
            ),
        )
    }
}
