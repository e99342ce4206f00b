/*
 * Shows the about screen. onCreate inflates activity_about, binds five clickable rows and the
 * bottom navigation view, gives each row an AboutClickListener built from this activity and an
 * index from 0 to 4, and then marks the USER tab. The companion functions hold the actions:
 * finishing the screen, checking for an update, opening the security or settings screens, and
 * viewing the ICP record page. Each of these takes the activity as an argument rather than using
 * an instance. initViews must run before setupListeners and setupBottomNav, because both read the
 * lateinit fields it assigns.
 */
package com.evtefen.cord

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun onBackClicked(activity: AboutActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun checkForUpdate(activity: AboutActivity, view: View) {
            VersionUpdateManager.checkUpdate(activity, true)
        }

        @JvmStatic
        fun openSecurity(activity: AboutActivity, view: View) {
            val intent = Intent(activity, SecurityActivity::class.java)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun openSettings(activity: AboutActivity, view: View) {
            val intent = Intent(activity, SettingsActivity::class.java)
            activity.startActivity(intent)
        }

        @JvmStatic
        fun openIcpRecord(activity: AboutActivity, view: View) {
            // ACTION_VIEW with an https Uri lets the system choose a browser; if no installed app
            // can handle it, startActivity throws ActivityNotFoundException.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/"))
            activity.startActivity(intent)
        }
    }

    /**
     * These stay unassigned until initViews runs; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnBack: LinearLayout
    private lateinit var itemCheckUpdate: LinearLayout
    private lateinit var itemSecurity: LinearLayout
    private lateinit var itemSettings: LinearLayout  // 系统设置
    private lateinit var tvICP: TextView
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initViews looks its views up in this layout, so the content view must be set first.
        setContentView(R.layout.activity_about)

        initViews()
        setupListeners()
        setupBottomNav()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        itemCheckUpdate = findViewById(R.id.itemCheckUpdate)
        itemSecurity = findViewById(R.id.itemSecurity)
        itemSettings = findViewById(R.id.itemSettings)
        tvICP = findViewById(R.id.tvICP)
        bottomNav = findViewById(R.id.bottomNav)
    }

    private fun setupListeners() {
        // 返回按钮
        btnBack.setOnClickListener(AboutClickListener(this, 0))

        // 检测新版本
        itemCheckUpdate.setOnClickListener(AboutClickListener(this, 1))

        // 安全设置
        itemSecurity.setOnClickListener(AboutClickListener(this, 2))

        // 系统设置
        itemSettings.setOnClickListener(AboutClickListener(this, 3))

        // ICP备案
        tvICP.setOnClickListener(AboutClickListener(this, 4))
    }

    private fun setupBottomNav() {
        // Only sets which tab is shown as current; no tab listener is attached here.
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

}
