/*
 * At process start, sets the shared UrlBuilder.instance from the web_url string resource, before
 * any activity runs.
 */
package com.dalverix.typerks.application

import android.app.Application
import com.dalverix.nationalbaptist.R
import config.UrlBuilder

class AccessApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        UrlBuilder.instance = UrlBuilder(getString(R.string.web_url))
    }
}
