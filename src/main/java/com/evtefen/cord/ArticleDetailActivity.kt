/*
 * Shows one article, fetched by slug, as HTML in a WebView under the title given by the caller.
 * start builds the intent carrying slug and title, and onCreate reads them back and calls
 * loadArticle. loadArticle shows the progress bar and runs the request on lifecycleScope, so the
 * request is cancelled when the page is destroyed. The bar is hidden once the call returns or
 * throws. A failed result shows the server's message for an ApiException and a generic network
 * message otherwise, and an exception thrown by the call itself shows a third message.
 */
package com.evtefen.cord

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * 文章详情页：用户协议、隐私政策、会员服务协议、帮助文章等，内容来自 /article/detail
 */
class ArticleDetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_SLUG = "slug"
        private const val EXTRA_TITLE = "title"

        fun start(context: Context, slug: String, title: String) {
            val intent = Intent(context, ArticleDetailActivity::class.java)
                .putExtra(EXTRA_SLUG, slug)
                .putExtra(EXTRA_TITLE, title)
            // The sign-in SDK pages pass the application context, which can start an activity
            // only in a new task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        @JvmStatic
        fun onBackClick(activity: ArticleDetailActivity, view: View) {
            activity.finish()
        }
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var tvTitle: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_detail)

        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.webView)

        // A missing title extra leaves the header empty instead of failing.
        tvTitle.text = intent.getStringExtra(EXTRA_TITLE) ?: ""
        btnBack.setOnClickListener(MultiClickListener(1, this))

        // A missing slug is sent as an empty string; nothing checks it before the request.
        loadArticle(intent.getStringExtra(EXTRA_SLUG) ?: "")
    }

    private fun loadArticle(slug: String) {
        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                val result = ApiClient.getArticleDetail(slug)
                progressBar.visibility = View.GONE

                result.onSuccess { detail ->
                    webView.loadDataWithBaseURL(null, detail.content, "text/html", "UTF-8", null)
                }

                result.onFailure { e ->
                    val errorMessage = when (e) {
                        is ApiException -> e.message ?: "加载失败"
                        else -> "网络错误，请稍后重试"
                    }
                    ToastUtil.showError(this@ArticleDetailActivity, errorMessage)
                }
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                ToastUtil.showError(this@ArticleDetailActivity, "加载失败，请稍后重试")
            }
        }
    }
}
