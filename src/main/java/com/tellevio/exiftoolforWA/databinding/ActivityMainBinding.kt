/*
 * Holds the main screen's views, looked up once by id from the root, and connects three of the
 * activity's LiveData streams to the status text, the count and the action button label.
 * Observation starts only when both activity and lifecycleOwner are set, so the two properties can
 * be assigned in either order and the second assignment starts it.
 */
package com.tellevio.exiftoolforWA.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.button.MaterialButton
import com.tellevio.exiftoolforWA.R
import com.tellevio.exiftoolforWA.ui.mainActivity.MainActivity

/**
 * The binding the data-binding compiler would generate for activity_main: the layout shows the
 * activity's status, count and button texts once both the activity and a lifecycle owner are set.
 */
class ActivityMainBinding private constructor(root: View) : ViewDataBinding(root) {
    val statusText: TextView = root.findViewById(R.id.statusText)
    val count: TextView = root.findViewById(R.id.count)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val actionButton: MaterialButton = root.findViewById(R.id.actionButton)
    val settingsBtn: MaterialButton = root.findViewById(R.id.settingsBtn)
    val noticeLayout: LinearLayout = root.findViewById(R.id.noticeLayout)

    var activity: MainActivity? = null
        set(value) {
            field = value
            bindLiveData()
        }

    override var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bindLiveData()
        }

    /**
     * Returns early until both properties are non-null. The observers are tied to owner, so
     * LiveData stops updating these views once that lifecycle is destroyed.
     */
    private fun bindLiveData() {
        val owner = lifecycleOwner ?: return
        val activity = activity ?: return
        activity.statusTextLiveData.observe(owner) { statusText.text = it }
        activity.displayCountLiveData.observe(owner) { count.text = it }
        activity.actionButtonTextLiveData.observe(owner) { actionButton.text = it }
    }

    /**
     * Wraps an already inflated view; it inflates nothing and sets neither the activity nor the
     * lifecycle owner.
     */
    companion object {
        @JvmStatic
        fun bind(view: View) = ActivityMainBinding(view)
    }
}
