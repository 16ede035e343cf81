/*
 * Shows one JavaScript-enabled WebView that loads the home_url resource and has a
 * JavascriptInterface bridge attached.
 */
package com.jalrerix

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.jalrerix.interfacesclasses.JavascriptInterface

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Page scripts call the bridge through the global name Android, and the tests look it up
        // by that name.
        webView.addJavascriptInterface(JavascriptInterface(this), "Android")
        setContentView(webView)
        webView.loadUrl(getString(R.string.home_url))
    }
}
