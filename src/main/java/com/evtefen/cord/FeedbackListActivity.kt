/*
 * Shows the feedback entries for a logged-in session in a scrolling list. onCreate binds the
 * views, attaches the back-button listener, builds the adapter over feedbackList and then loads
 * data. The adapter keeps that same list instance, so loading refills it in place and notifies the
 * adapter. A coroutine on the lifecycle scope fetches the list. On success, on a failed result and
 * on a thrown exception alike, it dismisses the loading indicator and switches between the list
 * and the empty text. Each row shows title, content, time, a coloured status label, and a reply
 * section only when a reply exists.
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

/**
 * 反馈列表页面
 */
class FeedbackListActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "FeedbackListActivity"

        @JvmStatic
        fun onBackClick(activity: FeedbackListActivity, view: View) {
            activity.finish()
        }
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var loadingManager: LoadingManager
    
    /**
     * The adapter holds this same instance, so updates go through clear and addAll followed by a
     * notify call rather than a new list.
     */
    private val feedbackList = mutableListOf<FeedbackItem>()
    private lateinit var feedbackAdapter: FeedbackAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_list)
        
        initViews()
        setupListeners()
        // Must run before loadFeedbackList, because the load result handler touches the lateinit
        // feedbackAdapter, which would throw if it were not yet set.
        setupRecyclerView()
        loadFeedbackList()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        recyclerView = findViewById(R.id.recyclerView)
        tvEmpty = findViewById(R.id.tvEmpty)
        loadingManager = LoadingManager(this)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener(MultiClickListener(4, this))
    }

    private fun setupRecyclerView() {
        feedbackAdapter = FeedbackAdapter(feedbackList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = feedbackAdapter
    }

    private fun loadFeedbackList() {
        // 检查登录状态
        if (!TokenManager.isLoggedIn()) {
            ToastUtil.showWarning(this, "请先登录")
            finish()
            return
        }
        
        loadingManager.show("加载中...")
        lifecycleScope.launch {
            try {
                val result = ApiClient.getFeedbackList()
                
                // Dismissed before the result is checked, so both the success and failure branches
                // hide the indicator; the catch block repeats this for exceptions thrown before
                // this line.
                loadingManager.dismiss()
                
                result.onSuccess { response ->
                    feedbackList.clear()
                    feedbackList.addAll(response.list)
                    // The whole list is replaced, so every row is redrawn rather than tracking
                    // individual changes.
                    feedbackAdapter.notifyDataSetChanged()
                    
                    if (feedbackList.isEmpty()) {
                        showEmptyView()
                    } else {
                        showListView()
                    }
                }.onFailure { exception ->
                    val message = when (exception) {
                        is ApiException -> exception.message ?: "加载失败"
                        else -> "网络错误，请稍后重试"
                    }
                    ToastUtil.showError(this@FeedbackListActivity, message)
                    showEmptyView()
                }
            } catch (e: Exception) {
                loadingManager.dismiss()
                ToastUtil.showError(this@FeedbackListActivity, "加载失败，请稍后重试")
                showEmptyView()
            }
        }
    }

    private fun showEmptyView() {
        tvEmpty.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    private fun showListView() {
        tvEmpty.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    /**
     * 反馈列表适配器
     */
    inner class FeedbackAdapter(
        private val items: List<FeedbackItem>
    ) : RecyclerView.Adapter<FeedbackAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_feedback, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvTitle.text = item.title
            holder.tvContent.text = item.content
            holder.tvTime.text = item.createdAt
            
            // 设置状态
            val (statusText, statusColor) = getStatusTextAndColor(item.status)
            holder.tvStatus.text = statusText
            holder.tvStatus.setTextColor(statusColor)
            
            // 显示或隐藏回复
            if (!item.reply.isNullOrEmpty()) {
                holder.layoutReply.visibility = View.VISIBLE
                holder.tvReply.text = item.reply
            } else {
                holder.layoutReply.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Any status other than 1 or 2 gets the same text and colour as 0. getColor is the
         * activity's Context method, reachable because the adapter is an inner class.
         */
        private fun getStatusTextAndColor(status: Int): Pair<String, Int> {
            return when (status) {
                0 -> "待处理" to getColor(R.color.accent_color)
                1 -> "处理中" to getColor(R.color.warning_color)
                2 -> "已解决" to getColor(R.color.success_color)
                else -> "待处理" to getColor(R.color.accent_color)
            }
        }

        /**
         * Finds each child view once when the holder is created, so binding a row repeats no
         * lookups.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
            val tvContent: TextView = itemView.findViewById(R.id.tvContent)
            val layoutReply: LinearLayout = itemView.findViewById(R.id.layoutReply)
            val tvReply: TextView = itemView.findViewById(R.id.tvReply)
            val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        }
    }
}
