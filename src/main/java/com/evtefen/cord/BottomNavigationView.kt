/*
 * Custom LinearLayout that inflates a three-tab bottom bar, keeps references to each tab's icon
 * and label, and attaches a NavTabClickListener with this view and an index to each tab container.
 * The companion functions do the navigation. Home and user start their target only when the
 * hosting Activity's class differs from it, and detect always starts MainActivity with no flags.
 * Highlighting is separate: the host screen calls setSelectedTab, which clears all three tabs and
 * then styles one.
 */
package com.evtefen.cord

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * 底部导航栏类
 *
 * 功能：
 * - 提供三个导航标签：主页、检测、我的
 * - 主页和我的：已在当前页面时不跳转，否则以 CLEAR_TOP | SINGLE_TOP 启动
 * - 检测页面跳转到 MainActivity（保留页面栈，用于返回）
 *
 * 用法：
 * ```xml
 * <com.evtefen.cord.BottomNavigationView
 *     android:id="@+id/bottomNavigation"
 *     android:layout_width="match_parent"
 *     android:layout_height="wrap_content"
 *     android:layout_alignParentBottom="true"
 *     android:layout_gravity="bottom" />
 * ```
 */
class BottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Each tab has a container (nav*), an icon (iv*) and a label (tv*); all nine are lateinit and
     * set in initViews, so no method can use them before init finishes.
     */
    private lateinit var navHome: LinearLayout
    private lateinit var navDetect: LinearLayout
    private lateinit var navUser: LinearLayout
    private lateinit var ivHome: ImageView
    private lateinit var ivDetect: ImageView
    private lateinit var ivUser: ImageView
    private lateinit var tvHome: TextView
    private lateinit var tvDetect: TextView
    private lateinit var tvUser: TextView

    companion object {
        @JvmStatic
        fun onHomeClick(navView: BottomNavigationView, view: View) {
            // getCurrentActivityClass returns null when the context is not an Activity, and null
            // never equals the target, so in that case the intent is always sent.
            if (navView.getCurrentActivityClass() != MainNewActivity::class.java) {
                val intent = Intent(navView.context, MainNewActivity::class.java).apply {
                    // With CLEAR_TOP plus SINGLE_TOP, if an instance is already in the task, the
                    // activities above it are finished and that instance receives the intent
                    // through onNewIntent instead of being recreated.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                navView.context.startActivity(intent)
            }
        }

        @JvmStatic
        fun onDetectClick(navView: BottomNavigationView, view: View) {
            // 检测页面使用 MainActivity，保留返回栈
            val intent = Intent(navView.context, MainActivity::class.java)
            // There is no class check and no flags here, so tapping detect while already on
            // MainActivity starts it again under its declared launch mode.
            navView.context.startActivity(intent)
        }

        @JvmStatic
        fun onUserClick(navView: BottomNavigationView, view: View) {
            if (navView.getCurrentActivityClass() != UserCenterActivity::class.java) {
                val intent = Intent(navView.context, UserCenterActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                navView.context.startActivity(intent)
            }
        }
    }

    enum class Tab {
        HOME,
        DETECT,
        USER
    }

    /**
     * The order is required: the layout must be inflated into this view before findViewById can
     * find its children, and initViews must set the lateinit fields before setupClickListeners
     * reads them.
     */
    init {
        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.view_bottom_navigation, this, true)
        initViews()
        setupClickListeners()
    }

    /**
     * 初始化视图引用
     */
    private fun initViews() {
        navHome = findViewById(R.id.navHome)
        navDetect = findViewById(R.id.navDetect)
        navUser = findViewById(R.id.navUser)

        ivHome = findViewById(R.id.ivHome)
        ivDetect = findViewById(R.id.ivDetect)
        ivUser = findViewById(R.id.ivUser)

        tvHome = findViewById(R.id.tvHome)
        tvDetect = findViewById(R.id.tvDetect)
        tvUser = findViewById(R.id.tvUser)
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // The indices 0, 1 and 2 match the ordinals of Tab.HOME, Tab.DETECT and Tab.USER.
        navHome.setOnClickListener(NavTabClickListener(this, 0))
        navDetect.setOnClickListener(NavTabClickListener(this, 1))
        navUser.setOnClickListener(NavTabClickListener(this, 2))
    }

    /**
     * 获取当前 Activity 类
     */
    private fun getCurrentActivityClass(): Class<*>? {
        // as? gives null for any context that is not itself an Activity, for example a wrapping
        // context, and the companion checks then treat the screen as different from the target.
        return try {
            (context as? Activity)?.javaClass
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 设置当前选中的标签
     * @param tab 要选中的标签
     */
    fun setSelectedTab(tab: Tab) {
        // Resetting first keeps exactly one tab highlighted. For example, after HOME then USER,
        // home goes back to no tint, text_primary and NORMAL, while user gets accent_color and
        // BOLD.
        resetAllTabs()

        when (tab) {
            Tab.HOME -> {
                // 主页高亮
                ivHome.setColorFilter(ContextCompat.getColor(context, R.color.accent_color))
                tvHome.setTextColor(ContextCompat.getColor(context, R.color.accent_color))
                tvHome.setTypeface(null, Typeface.BOLD)
            }
            Tab.DETECT -> {
                // 检测高亮
                ivDetect.setColorFilter(ContextCompat.getColor(context, R.color.accent_color))
                tvDetect.setTextColor(ContextCompat.getColor(context, R.color.accent_color))
                tvDetect.setTypeface(null, Typeface.BOLD)
            }
            Tab.USER -> {
                // 我的高亮
                ivUser.setColorFilter(ContextCompat.getColor(context, R.color.accent_color))
                tvUser.setTextColor(ContextCompat.getColor(context, R.color.accent_color))
                tvUser.setTypeface(null, Typeface.BOLD)
            }
        }
    }

    /**
     * 重置所有标签为默认状态
     */
    private fun resetAllTabs() {
        val defaultColor = ContextCompat.getColor(context, R.color.text_primary)

        // This removes the accent tint that setSelectedTab applied, so each icon shows its
        // drawable's own colors again.
        ivHome.clearColorFilter()
        ivDetect.clearColorFilter()
        ivUser.clearColorFilter()

        tvHome.setTextColor(defaultColor)
        tvDetect.setTextColor(defaultColor)
        tvUser.setTextColor(defaultColor)

        tvHome.setTypeface(null, Typeface.NORMAL)
        tvDetect.setTypeface(null, Typeface.NORMAL)
        tvUser.setTypeface(null, Typeface.NORMAL)
    }
}
