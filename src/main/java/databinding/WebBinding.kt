package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.LifecycleOwner
import app.web.viewmodel.WebActivityViewModel
import com.dalverix.nationalbaptist.R

/**
 * Written by hand: what data binding would generate from layout web.xml. The URL in
 * viewModel.url is loaded into the WebView; the banner follows bannerVisible.
 */
class WebBinding private constructor(root: View) : ViewModelBinding<WebActivityViewModel>(root) {
    val webView: WebView = root.findViewById(R.id.web_view)
    val banner: View = root.findViewById(R.id.banner)
    val bannerClose: View = root.findViewById(R.id.banner_close)

    override fun bind(owner: LifecycleOwner, model: WebActivityViewModel) {
        model.url.observe(owner) { url -> url?.let { webView.loadUrl(it) } }
        model.bannerVisible.observe(owner) { visible -> banner.visibility = if (visible) View.VISIBLE else View.GONE }
        bannerClose.setOnClickListener { model.hideBanner() }
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = WebBinding(inflater.inflate(R.layout.web, null, false))
    }
}
