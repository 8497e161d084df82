/*
 * Shows the counts stored under HEUTEGEHOERT and INSGESAMTGEHOERT and lets the user set a daily
 * goal from 1 to 99 with a NumberPicker. Once the activity exists, onActivityCreated finds the
 * views, opens the preferences and one editor, and configures the picker. loadStats then reads the
 * three stored numbers and updateStatsTVs paints them. Every picker change goes through
 * DefaultValueChangedListener, which writes the goal back and repaints, so tagesZiel, the editor
 * and the text views are state shared by the fragment and its inner listener.
 */
package de.galvevel.topics8LITE

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.travijuu.numberpicker.library.Enums.ActionEnum
import com.travijuu.numberpicker.library.Interface.ValueChangedListener
import com.travijuu.numberpicker.library.NumberPicker

class StatsFragment : Fragment() {
    private var heuteGehoertTV: TextView? = null
    private var insgesamtGehoertTV: TextView? = null
    private var heuteGehoert: Int = 0
    private var insgesamtGehoert: Int = 0
    /**
     * Starts at 5, the same fallback that loadStats and the picker use when TAGESZIEL is absent.
     */
    var tagesZiel: Int = 5
    var editor: SharedPreferences.Editor? = null
    private var sharedPreferences: SharedPreferences? = null
    var defaultValueChangedListener: DefaultValueChangedListener? = null
    val SHARED_PREFS = "sharedPrefs"
    val HEUTEGEHOERT = "heuteGehoert"
    val INSGESAMTGEHOERT = "insgesamtGehoert"
    val TAGESZIEL = "tagesZiel"


    private var statsFragmentListener: StatsFragmentListener? = null
    private var tagesZielPicker: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        return inflater.inflate(R.layout.fragment_stats, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        heuteGehoertTV = getView()?.findViewById(R.id.heute_anzahl_tv)
        insgesamtGehoertTV = getView()?.findViewById(R.id.gesamt_anzahl_tv)


        // activity!! throws if the fragment has no activity. The editor is created once here and
        // reused by every later picker change.
        sharedPreferences = activity!!.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)
        editor = sharedPreferences?.edit()

        defaultValueChangedListener = DefaultValueChangedListener()
        val numberPicker: NumberPicker = getView()?.findViewById(R.id.number_picker) as NumberPicker
        numberPicker.setMax(99)
        numberPicker.setMin(1)
        numberPicker.setUnit(1)
        numberPicker.value = sharedPreferences!!.getInt(TAGESZIEL, 5)
        numberPicker.setValueChangedListener(defaultValueChangedListener)

        // Must run after sharedPreferences is assigned, because loadStats dereferences it with !!.
        // The listener call inside loadStats has already repainted once, so this repaints a second
        // time.
        loadStats()
        updateStatsTVs()

    }



    private fun loadStats() {
        heuteGehoert = sharedPreferences!!.getInt(HEUTEGEHOERT, 0)
        insgesamtGehoert = sharedPreferences!!.getInt(INSGESAMTGEHOERT, 0)
        tagesZiel = sharedPreferences!!.getInt(TAGESZIEL, 5)
        // Runs the listener logic by hand: the loaded goal is written back through the editor, and
        // updateStatsTVs repaints with the fresh counts.
        DefaultValueChangedListener().valueChanged(tagesZiel, ActionEnum.MANUAL)
        Log.i("heuteGehört", heuteGehoert.toString())
    }

    interface StatsFragmentListener {
        fun sendFromStatsListener(input: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is StatsFragmentListener) {
            statsFragmentListener = context
        } else {
            // Attaching to a host that does not implement StatsFragmentListener fails at once, so
            // the hosting activity must implement it.
            throw RuntimeException(context.toString() + " must implement StatsFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        statsFragmentListener = null
    }

    private fun updateStatsTVs(){

        heuteGehoertTV?.text = "$heuteGehoert / $tagesZiel"
        insgesamtGehoertTV?.text = "$insgesamtGehoert"

        // With heuteGehoert 3 and tagesZiel 5, the text reads "3 / 5" in myRed; at 5 / 5 or above
        // it turns myGreen.
        if (heuteGehoert < tagesZiel){
            heuteGehoertTV?.setTextColor(ContextCompat.getColor(activity!!, R.color.myRed))
        } else {
            heuteGehoertTV?.setTextColor(ContextCompat.getColor(activity!!, R.color.myGreen))
        }
    }

    inner class DefaultValueChangedListener : ValueChangedListener {
        override fun valueChanged(value: Int, action: ActionEnum) {
            // Keeps the fragment field in step with the picker, so the following updateStatsTVs
            // compares against the new goal.
            tagesZiel = value

            // SharedPreferences: TAGESZIEL speichern
            editor?.putInt(TAGESZIEL, tagesZiel)
            editor?.apply()
            // apply updates the in-memory preferences at once and writes to disk later, so this
            // read already returns the new goal.
            Log.v("sharedPrefs: tagesZiel", sharedPreferences!!.getInt(TAGESZIEL, 0).toString())

            updateStatsTVs()

            val valueChangedMessage = String.format(
                "NumberPicker is %s to %d",
                if (action == ActionEnum.MANUAL) "manually set" else if (action == ActionEnum.INCREMENT) "incremented" else "decremented",
                value
            )
            Log.v(this::class.java.simpleName, valueChangedMessage)
        }
    }
}
