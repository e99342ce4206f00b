/*
 * Shows a list of help articles fetched from the server and opens a detail screen when one is
 * tapped. onCreate binds the views, wires the back button, attaches an adapter over the shared
 * articleList, and only then starts the load, because loadArticles relies on the adapter and
 * loading manager already being set. The load replaces the list contents in place, notifies the
 * adapter, and switches between the list and the empty text. Any failure shows an error toast and
 * the empty text.
 */
package com.evtefen.cord

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class HelpCenterActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "HelpCenterActivity"

        @JvmStatic
        fun onBackClicked(activity: HelpCenterActivity, view: View) {
            activity.finish()
        }
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    
    /**
     * The adapter keeps a reference to this same list, so loadArticles changes its contents in
     * place and then notifies the adapter.
     */
    private val articleList = mutableListOf<Article>()
    private lateinit var articleAdapter: ArticleAdapter
    private lateinit var loadingManager: LoadingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_center)

        initViews()
        setupListeners()
        setupRecyclerView()
        loadArticles()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        recyclerView = findViewById(R.id.recyclerView)
        tvEmpty = findViewById(R.id.tvEmpty)
        
        loadingManager = LoadingManager(this)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener(MultiClickListener(6, this))
    }

    private fun setupRecyclerView() {
        // Tapping a row opens ArticleDetailActivity with that article's slug and title.
        articleAdapter = ArticleAdapter(articleList) { article ->
            ArticleDetailActivity.start(this, article.slug, article.title)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = articleAdapter
    }

    private fun loadArticles() {
        loadingManager.show("加载中...")

        lifecycleScope.launch {
            try {
                // This single call with "help", 1 and 50 is the only request made, so no later
                // pages are ever fetched.
                val result = ApiClient.getArticles("help", 1, 50)
                
                // Dismissing before both result handlers hides the loading view whether the result
                // succeeded or failed.
                loadingManager.dismiss()

                result.onSuccess { response ->
                    articleList.clear()
                    articleList.addAll(response.list)
                    articleAdapter.notifyDataSetChanged()

                    // An empty successful response looks the same as a failure: only the empty
                    // text is shown.
                    if (articleList.isEmpty()) {
                        showEmptyView()
                    } else {
                        showListView()
                    }
                }

                result.onFailure { e ->
                    val errorMessage = when (e) {
                        is ApiException -> e.message ?: "加载失败"
                        else -> "网络错误，请稍后重试"
                    }
                    ToastUtil.showError(this@HelpCenterActivity, errorMessage)
                    showEmptyView()
                }
            } catch (e: Exception) {
                loadingManager.dismiss()
                ToastUtil.showError(this@HelpCenterActivity, "加载失败，请稍后重试")
                showEmptyView()
            }
        }
    }

    private fun showEmptyView() {
        recyclerView.visibility = View.GONE
        tvEmpty.visibility = View.VISIBLE
    }

    private fun showListView() {
        recyclerView.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
    }

    inner class ArticleAdapter(
        private val articles: List<Article>,
        private val onItemClick: (Article) -> Unit
    ) : RecyclerView.Adapter<ArticleAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_article, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val article = articles[position]
            holder.tvTitle.text = article.title
            
            // The listener is set again on every bind, so a recycled holder always opens the
            // article now at its position.
            holder.itemView.setOnClickListener {
                onItemClick(article)
            }
        }

        override fun getItemCount(): Int = articles.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        }
    }
}
