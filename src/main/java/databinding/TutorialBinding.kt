/*
 * Binds the tutorial layout to a TutorialViewModel. The pager, the title, the subtitle and the two
 * buttons are looked up once. ViewModelBinding calls bind as soon as both the owner and the model
 * are set, and bind wires the LiveData and the click listeners.
 */
package databinding

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.dalverix.nationalbaptist.R
import com.dalverix.typerks.web.activity.WebActivity
import onboarding.TutorialViewModel

/**
 * Written by hand: what data binding would generate from layout tutorial.xml. Title and subtitle
 * show the current page's; the buttons open WebActivity on the sign-in and create-account URLs.
 */
class TutorialBinding private constructor(root: View) : ViewModelBinding<TutorialViewModel>(root) {
    val viewPager: ViewPager2 = root.findViewById(R.id.view_pager)
    val titleText: TextView = root.findViewById(R.id.title_text)
    val subtitleText: TextView = root.findViewById(R.id.subtitle_text)
    val signInButton: View = root.findViewById(R.id.sign_in_button)
    val createAccountButton: View = root.findViewById(R.id.create_account_button)

    override fun bind(owner: LifecycleOwner, model: TutorialViewModel) {
        // A single observer serves both LiveData, so it ignores the emitted value and rereads
        // both. With three pages and currentPage 5, or with no state yet, the texts stay as they
        // were; a null currentPage means page 0.
        val showPage = Observer<Any?> {
            val page = model.tutorialState.value?.pages?.getOrNull(model.currentPage.value ?: 0) ?: return@Observer
            titleText.text = page.title
            subtitleText.text = page.subtitle
        }
        model.tutorialState.observe(owner, showPage)
        model.currentPage.observe(owner, showPage)
        // The URL is read at click time, so a state posted after bind is used; a null URL is still
        // sent as the url extra.
        signInButton.setOnClickListener { openWebPage(model.tutorialState.value?.signInUrl) }
        createAccountButton.setOnClickListener { openWebPage(model.tutorialState.value?.createAccountUrl) }
    }

    private fun openWebPage(url: String?) {
        root.context.startActivity(Intent(root.context, WebActivity::class.java).putExtra("url", url))
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = TutorialBinding(inflater.inflate(R.layout.tutorial, null, false))
    }
}
