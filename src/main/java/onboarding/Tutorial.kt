/*
 * Holds the tutorial's state for the pager and the binding: the pages, two web URLs and the
 * current page index, plus an adapter that shows each page's image.
 */
package onboarding

import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.dalverix.typerks.models.TutorialPage

data class TutorialState(val pages: List<TutorialPage>, val signInUrl: String, val createAccountUrl: String)

class TutorialViewModel : ViewModel() {
    /**
     * Has no value until a state is posted, and the binding treats that as nothing to show.
     */
    val tutorialState = MutableLiveData<TutorialState>()
    val currentPage = MutableLiveData(0)
}

/** One pager page per tutorial page, showing its image (a drawable named by the page). */
class TutorialPagerAdapter(private val pages: List<TutorialPage>) :
    RecyclerView.Adapter<TutorialPagerAdapter.PageHolder>() {
    class PageHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageHolder(
        ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        },
    )

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val context = holder.imageView.context
        // getIdentifier looks the drawable up by name on every bind, and returns 0 when no
        // drawable has that name.
        holder.imageView.setImageResource(
            context.resources.getIdentifier(pages[position].image, "drawable", context.packageName),
        )
    }

    override fun getItemCount() = pages.size
}
