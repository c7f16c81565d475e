/*
 * First-run screen that can only be closed after the terms checkbox is ticked. Pressing the finish
 * button without the box ticked shows a snackbar and scrolls the view to its end. With the box
 * ticked, the activity finishes and stores true under "firstLaunch" in the default shared
 * preferences.
 */
package com.tellevio.exiftoolforWA.ui.introActivity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.tellevio.exiftoolforWA.R
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class IntroActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        val button = findViewById<Button>(R.id.finishIntro)
        val checkBox = findViewById<CheckBox>(R.id.termsAcceptedCheckBox)
        val scrollView = findViewById<ScrollView>(R.id.introScroller)
        button.setOnClickListener {
            if (!checkBox.isChecked) {
                Snackbar.make(button, R.string.terms_acceptance_req, BaseTransientBottomBar.LENGTH_SHORT).show()
                scrollView.fullScroll(View.FOCUS_DOWN)
            } else {
                finish()
                // apply writes the flag asynchronously. The flag is set only on this path, so
                // leaving the screen any other way saves nothing.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("firstLaunch", true).apply()
            }
        }
    }

    override fun onBackPressed() {
        //Block back press and force user to read and accept it all
    }
}
