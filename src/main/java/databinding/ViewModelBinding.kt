package databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

/** The bindings' common part: they bind once both the lifecycle owner and the view model are set. */
abstract class ViewModelBinding<VM : Any>(val root: View) {
    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bind(value ?: return, viewModel ?: return)
        }

    var viewModel: VM? = null
        set(value) {
            field = value
            bind(lifecycleOwner ?: return, value ?: return)
        }

    protected abstract fun bind(owner: LifecycleOwner, model: VM)
}
