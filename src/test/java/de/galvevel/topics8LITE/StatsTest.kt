/*
 * Checks the statistics page in the pager. It shows today's count against the daily goal, in red
 * below the goal and in green once reached, next to the overall total. Its goal picker saves the
 * value under tagesZiel and keeps it between 1 and 99.
 */
package de.galvevel.topics8LITE

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.travijuu.numberpicker.library.NumberPicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class StatsTest {

    /**
     * The taps below rely on child 0 of the picker lowering the value, child 2 raising it, and
     * child 1 being its text field.
     */
    private fun MainActivity.picker() = statsPage().findViewById<NumberPicker>(R.id.number_picker)

    private fun NumberPicker.tap(child: Int) {
        getChildAt(child).performClick()
        idle()
    }

    @Test
    fun statsPageShowsTodayAgainstTheGoalInRedOrGreen() {
        // Today's date is stored, so the app keeps the 3 already counted instead of starting a new
        // day.
        val today = java.sql.Date(ShadowSystem.currentTimeMillis()).toString()
        prefs().edit().putString("lastDateListened", today).putInt("heuteGehoert", 3).putInt("insgesamtGehoert", 7).commit()
        val app = startApp()
        app.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        idle()
        val todayTV = app.statsPage().findViewById<TextView>(R.id.heute_anzahl_tv)

        assertEquals("3 / 5", todayTV.text)
        assertEquals(ContextCompat.getColor(app, R.color.myRed), todayTV.currentTextColor)
        assertEquals("7", app.statsPage().findViewById<TextView>(R.id.gesamt_anzahl_tv).text)

        app.picker().tap(0)
        assertEquals("3 / 4", todayTV.text)
        assertEquals(ContextCompat.getColor(app, R.color.myRed), todayTV.currentTextColor)
        app.picker().tap(0)
        // Being equal to the goal already counts as reached, so 3 / 3 turns green.
        assertEquals("3 / 3", todayTV.text)
        assertEquals(ContextCompat.getColor(app, R.color.myGreen), todayTV.currentTextColor)
        assertEquals(3, prefs().getInt("tagesZiel", 0))
    }

    @Test
    fun theGoalStaysWithin1And99() {
        prefs().edit().putInt("tagesZiel", 99).commit()
        val app = startApp()
        // Raising the value at 99 leaves it at 99.
        app.picker().tap(2)
        assertEquals(99, app.picker().value)
        assertEquals(99, prefs().getInt("tagesZiel", 0))

        val entry = app.picker().getChildAt(1) as EditText
        // Typing 0 and confirming is saved as 1, and lowering the value at 1 leaves it at 1.
        entry.setText("0")
        entry.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(1, prefs().getInt("tagesZiel", 0))
        app.picker().tap(0)
        assertEquals(1, app.picker().value)
        // Nothing has been counted today in this test, hence 0 / 1.
        assertEquals("0 / 1", app.statsPage().findViewById<TextView>(R.id.heute_anzahl_tv).text)
    }
}
