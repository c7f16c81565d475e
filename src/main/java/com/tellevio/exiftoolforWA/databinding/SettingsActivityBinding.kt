/*
 * Looks up the settings screen's four buttons and its version text by id in an already inflated
 * root view; it binds no data, so the screen sets texts and click listeners itself.
 */
package com.tellevio.exiftoolforWA.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.tellevio.exiftoolforWA.R

/**
 * The binding the data-binding compiler would generate for settings_activity.
 */
class SettingsActivityBinding private constructor(root: View) : ViewDataBinding(root) {
    val reviewButton: Button = root.findViewById(R.id.reviewButton)
    val faqButton: Button = root.findViewById(R.id.faqButton)
    val contactEmailButton: Button = root.findViewById(R.id.contactEmailButton)
    val appRepairButton: Button = root.findViewById(R.id.appRepairButton)
    val versionText: TextView = root.findViewById(R.id.versionText)

    /**
     * SettingsTest passes the first child of the content view as the root.
     */
    companion object {
        @JvmStatic
        fun bind(view: View) = SettingsActivityBinding(view)
    }
}
