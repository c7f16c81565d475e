/*
 * Stand-in for the data-binding runtime's DataBindingUtil (not served by the registry): sets the
 * layout as the activity's content and binds it through the class named as the data-binding
 * compiler names it, <package>.databinding.<LayoutNameInPascalCase>Binding, with its static bind(View).
 */
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    @JvmStatic
    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val resources = activity.resources
        val className = resources.getResourcePackageName(layoutId) + ".databinding." +
            resources.getResourceEntryName(layoutId).split('_')
                .joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Binding"
        @Suppress("UNCHECKED_CAST")
        return Class.forName(className).getMethod("bind", View::class.java).invoke(null, root) as T
    }
}
