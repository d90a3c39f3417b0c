package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.LifecycleOwner
import app.web.viewmodel.WebActivityViewModel
import com.dalverix.nationalbaptist.R

/**
 * Written by hand: what data binding would generate from layout web.xml. The URL in
 * viewModel.errorMessage is loaded into the WebView; the banner follows bannerVisible.
 */
class WebBinding private constructor(val root: View) {
    val webView: WebView = root.findViewById(R.id.web_view)
    val banner: View = root.findViewById(R.id.banner)
    val bannerClose: View = root.findViewById(R.id.banner_close)

    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bind()
        }

    var viewModel: WebActivityViewModel? = null
        set(value) {
            field = value
            bind()
        }

    private fun bind() {
        val owner = lifecycleOwner ?: return
        val model = viewModel ?: return
        model.errorMessage.observe(owner) { url -> url?.let { webView.loadUrl(it) } }
        model.bannerVisible.observe(owner) { visible -> banner.visibility = if (visible) View.VISIBLE else View.GONE }
        bannerClose.setOnClickListener { model.hideBanner() }
    }

    companion object {
        fun inflate(inflater: LayoutInflater) = WebBinding(inflater.inflate(R.layout.web, null, false))
    }
}
