/*
 * Puts the activity_licenses layout on screen and does nothing more, keeping no state of its own.
 */
package de.galvevel.topics8LITE

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the licences of the libraries the app uses.
 */
class LicensesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licenses)
    }
}
