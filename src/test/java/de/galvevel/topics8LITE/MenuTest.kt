/*
 * Exercises the popup menu that the menu button opens. That covers the speed item with its dialog
 * and icon, and the repeat and English-only switches whose hints can be silenced. It also covers
 * the imprint and licences screens the menu leads to. The popup is a private field read by
 * reflection, and a hint is whichever AlertDialog is showing last, so ShadowDialog is reset where
 * an older dialog could be mistaken for a new one.
 */
package de.galvevel.topics8LITE

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Paint
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.Spanned
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    /**
     * Reads the private popupWindow field; the cast throws unless the field holds a PopupWindow.
     */
    private fun MainActivity.popup() =
        MainActivity::class.java.getDeclaredField("popupWindow").let { it.isAccessible = true; it.get(this) as PopupWindow }

    /**
     * The content view is taken before the tap and returned, so callers can look up the menu's
     * items once it shows.
     */
    private fun MainActivity.openMenu() = popup().contentView.also { tap(R.id.menu_button) }

    private fun MainActivity.speedIconId() =
        shadowOf(popup().contentView.findViewById<ImageView>(R.id.speed_item_icon).drawable).createdFromResId

    /**
     * Null when no dialog has been shown or the last one is closed, so a dismissed hint counts as
     * no hint.
     */
    private fun hint(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    private fun hintText() = hint()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun menuButtonOpensAndClosesTheMenuWithSavedValues() {
        prefs().edit().putBoolean("repeatTrack", true).commit()
        val app = startApp()
        val menu = app.openMenu()
        assertTrue(app.popup().isShowing)
        // The turtle icon stands for normal speed, which is the default when nothing is saved.
        assertEquals(R.drawable.turtle, app.speedIconId())
        assertTrue(menu.findViewById<Switch>(R.id.repeat_item).isChecked)
        assertFalse(menu.findViewById<Switch>(R.id.english_item).isChecked)

        // A second tap on the menu button closes the popup again.
        app.tap(R.id.menu_button)
        assertFalse(app.popup().isShowing)
        idle(200)
        app.tap(R.id.menu_button)
        assertTrue(app.popup().isShowing)
    }

    @Test
    fun speedItemSetsTheSpeedAndItsIcon() {
        val app = startApp()
        app.tap(R.id.play_button)
        // Triples of list index, expected player speed and icon: 0 gives 0.75 and the snail, 2
        // gives 1.25 and the horse, and 1 goes back to 1 and the turtle. Playing first means each
        // speed is applied to a running player.
        for ((which, speed, icon) in listOf(Triple(0, 0.75f, R.drawable.snail), Triple(2, 1.25f, R.drawable.horse), Triple(1, 1f, R.drawable.turtle))) {
            app.openMenu().findViewById<android.view.View>(R.id.speed_item_layout).performClick()
            idle(200)
            // Choosing the speed item closes the popup before its dialog is used.
            assertFalse(app.popup().isShowing)
            val list = hint()!!.listView
            assertEquals(listOf("Langsam", "Normal", "Schnell"), (0..2).map { list.adapter.getItem(it).toString() })
            list.performItemClick(list.getChildAt(which), which, which.toLong())
            idle()
            assertEquals(speed, app.player().playbackParams.speed)
            // The icon's resource id itself is saved under speedIcon, and the menu shows that icon
            // the next time it opens.
            assertEquals(icon, prefs().getInt("speedIcon", 0))
            app.openMenu()
            assertEquals(icon, app.speedIconId())
            app.tap(R.id.menu_button)
        }
    }

    @Test
    fun repeatSwitchRepeatsAndItsHintCanBeSilenced() {
        val app = startApp()
        app.openMenu().findViewById<Switch>(R.id.repeat_item).performClick()
        idle()
        assertTrue(prefs().getBoolean("repeatTrack", false))
        assertEquals("Automatische Wiederholungen werden in der Statistik nicht gewertet.", hintText())
        // The negative button silences this hint for later.
        hint()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()

        app.tap(R.id.play_button)
        // Half a second past the end, the player is running again from near the start.
        idle(TRACK_MS + 500L)
        assertTrue(app.playing())
        assertTrue(app.position() < 1000)

        // A new app with the hint silenced: the switch is turned off and on again, no hint
        // appears, and the two clicks leave repeat on.
        val again = startApp()
        // Drops the dialogs from the first app, so hint only sees new ones.
        ShadowDialog.reset()
        again.openMenu().findViewById<Switch>(R.id.repeat_item).apply { performClick(); performClick() }
        idle()
        assertNull(hint())
        assertTrue(prefs().getBoolean("repeatTrack", false))
    }

    @Test
    fun englishOnlySwitchHintsBelowThreeCountsUntilSilenced() {
        // Track index 1 has 3 counts and every other track has 0; the app starts on index 0.
        prefs().edit().putString("TRACKCOUNT", com.google.gson.Gson().toJson(List(20) { if (it == 1) 3 else 0 })).commit()
        val app = startApp()
        val english = app.openMenu().findViewById<Switch>(R.id.english_item)
        english.performClick()
        idle()
        assertTrue(prefs().getBoolean("englishOnly", false))
        assertTrue(hintText().startsWith("Hör dir den Track mindestens 3x"))
        // Dismissing closes the hint without silencing it.
        hint()!!.dismiss()

        english.performClick()
        assertFalse(prefs().getBoolean("englishOnly", true))
        // On track index 1, counted 3 times, switching English-only on gives no hint.
        app.tap(R.id.forward_button)
        english.performClick()
        idle()
        assertNull(hint())

        // Back on index 0 the hint returns, because dismiss did not silence it. Its negative
        // button does, so the last off-and-on shows none.
        app.tap(R.id.back_button)
        english.performClick()
        english.performClick()
        idle()
        hint()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        english.performClick()
        english.performClick()
        idle()
        assertNull(hint())
    }

    @Test
    fun menuStillReachesTheTracksWhenTheScreenIsRecreated() {
        device()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(1000)
        // After recreate, the menu must reach the new TracksFragment, since whether the hint
        // appears depends on the selected track's count.
        controller.recreate()
        idle(1000)
        val app = controller.get()
        app.openMenu().findViewById<Switch>(R.id.english_item).performClick()
        idle()
        assertTrue(prefs().getBoolean("englishOnly", false))
        assertTrue(hintText().startsWith("Hör dir den Track mindestens 3x"))
    }

    private fun openImprint(): ImprintsActivity {
        val app = startApp()
        app.openMenu().findViewById<TextView>(R.id.imprints_item).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ImprintsActivity::class.java.name, started.component!!.className)
        // The imprint screen is built from the very intent the menu started.
        return Robolectric.buildActivity(ImprintsActivity::class.java, started).setup().get()
    }

    @Test
    fun imprintShowsLinksAndOpensTheStore() {
        val imprint = openImprint()
        val licenses = imprint.findViewById<TextView>(R.id.licenses)
        // The licences link is drawn in topicsYellow and underlined.
        assertEquals(ContextCompat.getColor(imprint, R.color.topicsYellow), licenses.currentTextColor)
        assertTrue(licenses.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)

        val feedback = imprint.findViewById<TextView>(R.id.feedback)
        assertTrue(feedback.movementMethod is LinkMovementMethod)
        // Exactly one URLSpan, made clickable by LinkMovementMethod.
        assertEquals(1, (feedback.text as Spanned).getSpans(0, feedback.text.length, URLSpan::class.java).size)

        imprint.findViewById<android.view.View>(R.id.play_store_icon).performClick()
        // The store icon opens the market link for the full version's package.
        assertEquals(Uri.parse("market://details?id=de.galvevel.topics8"), shadowOf(imprint).nextStartedActivity.data)

        val web = Uri.parse("https://play.google.com/store/apps/details?id=de.galvevel.topics8")
        // With checkActivities on, an intent no activity resolves fails. Only the store's web
        // address resolves here, so the text click is expected to end on the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(imprint.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        imprint.findViewById<TextView>(R.id.play_store_tv).performClick()
        assertEquals(web, shadowOf(imprint).nextStartedActivity.data)
    }

    @Test
    fun licencesLinkOpensTheLibrariesLicences() {
        val imprint = openImprint()
        imprint.findViewById<TextView>(R.id.licenses).performClick()
        val intent = shadowOf(imprint).nextStartedActivity
        assertEquals(LicensesActivity::class.java.name, intent.component!!.className)
        val licences = Robolectric.buildActivity(LicensesActivity::class.java, intent).setup().get()
        // The first child of the licences screen's content is a TextView whose text names Gson and
        // the Apache License.
        val text = (licences.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text
        assertTrue(text.contains("Gson") && text.contains("Apache License"))
    }
}
