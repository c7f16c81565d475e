/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which the
 * registry does not serve: only the members this app calls. A binding holds its root view and,
 * once given a lifecycle owner, lets subclasses observe LiveData with it.
 */
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    open var lifecycleOwner: LifecycleOwner? = null
}
