/*
 * Hosts the two-tab pager and a popup settings menu, and passes the menu state to the tracks page.
 * onCreate stores the application context, opens the preference file, asks for storage permission,
 * builds the popup in setUpMenu, and links the ViewPager and the TabLayout both ways. One second
 * later it pushes the switch values to the attached TracksFragment. The repeat and English
 * switches start from saved preferences, and each change resends both values as a Bundle through
 * updateValuesFromMenu and shows an alert on that fragment. isMenuVisible records whether the
 * popup is showing, so the menu button toggles it.
 */
package de.galvevel.topics8LITE

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

class MainActivity : AppCompatActivity(), TracksFragment.TracksFragmentListener,
    StatsFragment.StatsFragmentListener {
    /**
     * The preference file name and keys; sendMenuValuesToFragment uses the same key strings as
     * Bundle keys.
     */
    private val SHARED_PREFS = "sharedPrefs"
    private val REPEATTRACK = "repeatTrack"
    private val ENGLISHONLY = "englishOnly"
    private val SPEEDICON = "speedIcon"

    //MENU
    private var tracksFragment: TracksFragment? = null
    private var statsFragment: StatsFragment? = null

    private lateinit var menuLayoutInflater: LayoutInflater
    private var menuButton: ImageView? = null
    private var popupView: View? = null
    private var popupWindow: PopupWindow? = null
    private var speedItem: LinearLayout? = null
    private var imprintsItem: TextView? = null
    private var repeatItem: Switch? = null
    private var englishItem: Switch? = null
    private var speedIcon: ImageView? = null
    private var sharedPreferences: SharedPreferences? = null

    /**
     * The [androidx.viewpager.widget.PagerAdapter] that will provide
     * fragments for each of the sections. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * [androidx.fragment.app.FragmentStatePagerAdapter].
     */
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    /**
     * True while the popup is shown; after dismissal it is cleared 200 ms later rather than at
     * once (see setUpMenu).
     */
    var isMenuVisible = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // sharedPreferences must be set before setUpMenu runs, since restoring the switch states
        // reads it with !!.
        contextOfApplication = applicationContext
        sharedPreferences =
            contextOfApplication?.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Asks for read and write storage together when read access is missing and the system
        // reports that no rationale should be shown; if a rationale is due, nothing is requested
        // here.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    1
                )
            }
        }

        setContentView(R.layout.activity_main)

        menuButton = findViewById(R.id.menu_button)
        setUpMenu()

        menuButton?.setOnClickListener { menuButtonTapped() }

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter =
            SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        findViewById<ViewPager>(R.id.view_pager).adapter = mSectionsPagerAdapter

        // The two listeners link pager and tabs both ways: swiping selects the matching tab, and
        // tapping a tab moves the pager.
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabs))
        )

        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(
            TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(R.id.view_pager))
        )

        tracksFragment = TracksFragment()
        statsFragment = StatsFragment()

        // The StatsFragment created here goes into drawerFrameLayout under the tag
        // "StatsFragment", apart from the instances the pager adapter creates.
        supportFragmentManager.beginTransaction()
            .replace(R.id.drawerFrameLayout, statsFragment!!, "StatsFragment").commit()

        // commit() is asynchronous, so no fragments are attached during onCreate;
        // sendMenuValuesToFragment needs the TracksFragment and has to wait until it is.
        Run.after(1000)
        {
            // isDestroyed covers the case where the activity is gone when the delayed block runs,
            // e.g. after a rotation within the first second.
            if (!isDestroyed) sendMenuValuesToFragment()
        }

    }

    private fun setUpMenu() {
        menuLayoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        popupView = layoutInflater.inflate(R.layout.menu_items, null)

        popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Outside touches dismiss the popup, which is why the dismiss listener below delays
        // clearing isMenuVisible.
        popupWindow?.isOutsideTouchable = true

        speedIcon = popupView?.findViewById<ImageView>(R.id.speed_item_icon)
        imprintsItem = popupView?.findViewById(R.id.imprints_item)
        repeatItem = popupView?.findViewById(R.id.repeat_item)
        englishItem = popupView?.findViewById(R.id.english_item)
        speedItem = popupView?.findViewById<LinearLayout>(R.id.speed_item_layout)

        // The switch states are restored before the change listeners are attached, so restoring
        // them sends nothing to the fragment.
        repeatItem?.isChecked =
            sharedPreferences?.getBoolean(REPEATTRACK, false)!!
        englishItem?.isChecked =
            sharedPreferences?.getBoolean(ENGLISHONLY, false)!!

        Log.i("SHAREDPREFS repeat2", "" + sharedPreferences?.getBoolean(REPEATTRACK, false))
        Log.i("SHAREDPREFS english2", "" + sharedPreferences?.getBoolean(ENGLISHONLY, false))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popupWindow?.elevation =
            8.0f

        popupWindow?.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                // A tap on the menu button while the popup is open first dismisses it as an
                // outside touch. The 200 ms delay keeps isMenuVisible true for the click that
                // follows, so menuButtonTapped dismisses again instead of reopening.
                Handler().postDelayed({ isMenuVisible = false }, 200)

            }
        })

        imprintsItem?.setOnClickListener { showImprints() }

        repeatItem?.setOnCheckedChangeListener { buttonView, isChecked ->
            sendMenuValuesToFragment()
            // Looks up the pager's TracksFragment by type; first() throws NoSuchElementException
            // if none is attached.
            supportFragmentManager.fragments.filterIsInstance<TracksFragment>().first().showRepeatAlert()
        }

        englishItem?.setOnCheckedChangeListener { buttonView, isChecked ->
            sendMenuValuesToFragment()
            supportFragmentManager.fragments.filterIsInstance<TracksFragment>().first().showEnglishAlert()
        }

        speedItem?.setOnClickListener {
            supportFragmentManager.fragments.filterIsInstance<TracksFragment>().first().apply {
                // speedButtonTapped is called only on API 23 (M) and newer; older devices get
                // showUpdateAlert instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    speedButtonTapped()
                } else {
                    showUpdateAlert()
                }
            }

            popupWindow?.dismiss()
        }
    }

    private fun menuButtonTapped() {

        if (isMenuVisible) {
            popupWindow?.dismiss()
        } else {
            // The icon is reloaded each time the menu opens, so it shows the latest value stored
            // under SPEEDICON.
            loadSpeedIcon()
            popupWindow?.showAsDropDown(menuButton)
            isMenuVisible = true
        }

    }

    private fun loadSpeedIcon() {
        // The stored value is a drawable resource id, and it defaults to the turtle icon when none
        // is saved.
        val speedIconInt: Int? = sharedPreferences?.getInt(SPEEDICON, R.drawable.turtle)
        speedIcon?.setImageResource(speedIconInt!!)
    }

    private fun sendMenuValuesToFragment() {
        // Both switch states are always sent together, keyed by the preference key names,
        // whichever one changed.
        val extraBundle = Bundle().apply {
            putBoolean(REPEATTRACK, repeatItem!!.isChecked)
            putBoolean(ENGLISHONLY, englishItem!!.isChecked)
        }

        supportFragmentManager.fragments.filterIsInstance<TracksFragment>().first().updateValuesFromMenu(extraBundle)

    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (grantResults.isNotEmpty()) {
            val result = grantResults[0]
        }
    }

    private fun showImprints() {

        startActivity(Intent(this, ImprintsActivity::class.java))

    }

    /**
     * Refreshes the pager; SectionsPagerAdapter keeps TracksFragment in place and rebuilds the
     * other page.
     */
    override fun sendFromTracksFragment(input: Int) {
        mSectionsPagerAdapter?.notifyDataSetChanged()
    }

    override fun sendFromStatsListener(input: Int) {
        TODO("not implemented")
    }

    private fun toggleRepeatSwitch(s: Switch) {

    }

    companion object {
        /**
         * The application context, set in onCreate; it is null until a MainActivity has been
         * created.
         */
        var contextOfApplication: Context? = null
    }
}
