package config

import android.net.Uri

/** The web app's URLs: the URL setting plus a path, with the given parameters as its query. */
class UrlBuilder(private val webUrl: String) {
    fun buildSignInUrl(params: Map<String, String>?) = build("sign-in", params)

    fun buildCreateAccountUrl(params: Map<String, String>?) = build("create-account", params)

    fun buildTargetUrl(params: Map<String, String>) = build("target", params)

    private fun build(path: String, params: Map<String, String>?): String {
        val builder = Uri.parse(webUrl).buildUpon().appendEncodedPath(path)
        params?.forEach { (name, value) -> builder.appendQueryParameter(name, value) }
        return builder.build().toString()
    }

    companion object {
        /** Set by AccessApplication from the URL setting. */
        lateinit var instance: UrlBuilder
    }
}
