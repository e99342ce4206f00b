/*
 * The view references are locals captured by the chrome client, which is the only thing that moves
 * the progress bar. Links are kept inside the WebView, and whatever the "url" extra holds is
 * loaded once in onCreate.
 */
package com.evtefen.cord

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * 通用网页页面：显示 intent 中 "url" 指向的网页，标题取 "title"
 */
class CustomWebViewActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun onBackClick(activity: CustomWebViewActivity, view: View) {
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_web_view)

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val webView = findViewById<WebView>(R.id.webView)
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("title") ?: ""
        findViewById<LinearLayout>(R.id.btnBack).setOnClickListener(MultiClickListener(2, this))

        // Links stay inside this page instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar is hidden only when progress reaches 100. It stays visible through the
                // whole load and shows again when a followed link starts a new load.
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }

        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
