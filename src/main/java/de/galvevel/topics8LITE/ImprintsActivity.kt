/*
 * Shows the full-screen imprint page and wires its links: a licenses label that opens
 * LicensesActivity, a feedback text whose link spans respond to taps, and a store icon and label
 * that both open the store page of the package named with "LITE" removed. Both labels are
 * underlined and tinted with the color resource that TopicsColors.primary returns for this package
 * name. When the package name lacks "LITE", the store row is hidden, but its click handlers are
 * still attached.
 */
package de.galvevel.topics8LITE

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class ImprintsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, or the framework throws; the
        // fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_imprints)

        val topicsColors = TopicsColors()
        val primaryColor = topicsColors.primary(packageName)

        val licenses = findViewById<TextView>(R.id.licenses)
        licenses.setOnClickListener { showLicenses() }
        // primary returns a color resource id, which is resolved here to an actual color int.
        licenses.setTextColor(ContextCompat.getColor(applicationContext, primaryColor))
        licenses.paintFlags = Paint.UNDERLINE_TEXT_FLAG

        val feedback = findViewById<TextView>(R.id.feedback)
        feedback.movementMethod = LinkMovementMethod.getInstance()

        // The store link is only shown in the LITE build
        if (!packageName.contains("LITE")) {
            val playStoreLayout = findViewById<LinearLayout>(R.id.play_store_layout)

            // INVISIBLE keeps the row's space in the layout, and the icon and label below still
            // get their click handlers.
            playStoreLayout?.visibility = View.INVISIBLE
        }

        val playStoreIcon = findViewById<ImageButton>(R.id.play_store_icon)
        playStoreIcon.setOnClickListener { openPlayStore() }

        val playStoreTextView = findViewById<TextView>(R.id.play_store_tv)
        playStoreTextView.setOnClickListener { openPlayStore() }
        playStoreTextView.setTextColor(
            ContextCompat.getColor(
                applicationContext,
                primaryColor
            )
        )
        playStoreTextView.paintFlags = Paint.UNDERLINE_TEXT_FLAG
    }

    private fun showLicenses() {
        startActivity(Intent(this, LicensesActivity::class.java))
    }

    private fun openPlayStore() {
        // Drops every "LITE" from the package name to target the full app, e.g.
        // de.galvevel.topics8LITE becomes de.galvevel.topics8.
        val appPackageName = packageName.replace("LITE", "")
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
                )
            )

        }
    }
}
