/*
 * Maps an application package name to a pair of color resource ids, with the main color first and
 * its light variant second. The full and LITE package for the same number get the same pair. Any
 * other name falls back to black and light grey. primary and secondary each rebuild the pair
 * through color and take index 0 or 1 of it.
 */
package de.galvevel.topics8LITE

class TopicsColors {

    fun color(packageName: String): Array<Int> {
        return when (packageName) {     // primaryColor, secondaryColor


            // 5 - Blue
            "de.galvevel.topics5" -> arrayOf(R.color.topicsBlue, R.color.topicsBlueLight)
            // 6 - Green
            "de.galvevel.topics6" -> arrayOf(R.color.topicsGreen, R.color.topicsGreenLight)
            // 7 - Red
            "de.galvevel.topics7" -> arrayOf(R.color.topicsRed, R.color.topicsRedLight)
            // 8 - Yellow
            "de.galvevel.topics8" -> arrayOf(R.color.topicsYellow, R.color.topicsYellowLight)
            // 9 - Brown
            "de.galvevel.topics9" -> arrayOf(R.color.topicsBrown, R.color.topicsBrownLight)

            // 5 - Blue
            "de.galvevel.topics5LITE" -> arrayOf(R.color.topicsBlue, R.color.topicsBlueLight)
            // 6 - Green
            "de.galvevel.topics6LITE" -> arrayOf(R.color.topicsGreen, R.color.topicsGreenLight)
            // 7 - Red
            "de.galvevel.topics7LITE" -> arrayOf(R.color.topicsRed, R.color.topicsRedLight)
            // 8 - Yellow
            "de.galvevel.topics8LITE" -> arrayOf(R.color.topicsYellow, R.color.topicsYellowLight)
            // 9 - Brown
            "de.galvevel.topics9LITE" -> arrayOf(R.color.topicsBrown, R.color.topicsBrownLight)

            else -> arrayOf(R.color.black, R.color.lightGrey) // Farbwerte wenn Paket nicht zugeordnet werden kann
        }
    }

    fun primary(packageName: String): Int {
        // For example, primary("de.galvevel.topics7LITE") returns R.color.topicsRed, and an
        // unknown package gives R.color.black.
        return color(packageName)[0]
    }

    fun secondary(packageName: String): Int {
        return color(packageName)[1]
    }
}
