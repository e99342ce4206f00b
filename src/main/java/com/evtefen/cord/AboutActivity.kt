package com.evtefen.cord

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    private lateinit var btnBack: LinearLayout
    private lateinit var itemCheckUpdate: LinearLayout
    private lateinit var itemSecurity: LinearLayout
    private lateinit var itemSettings: LinearLayout  // 系统设置
    private lateinit var tvICP: TextView
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        initViews()
        setupListeners()
        setupBottomNav()
    }

    /**
     * Every lateinit view is bound here, and setupListeners and setupBottomNav depend on it.
     * Running them before this throws UninitializedPropertyAccessException.
     */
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
        btnBack.setOnClickListener {
            // Finishing rather than starting another screen lets the previous activity in the back
            // stack reappear.
            finish()
        }

        // 检测新版本
        itemCheckUpdate.setOnClickListener {
            VersionUpdateManager.checkUpdate(this, true)
        }

        // 安全设置
        itemSecurity.setOnClickListener {
            val intent = Intent(this, SecurityActivity::class.java)
            startActivity(intent)
        }

        // 系统设置
        itemSettings.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        // ICP备案
        tvICP.setOnClickListener {
            // Hands the page to an external app through ACTION_VIEW instead of showing it inside
            // this activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/"))
            startActivity(intent)
        }
    }

    private fun setupBottomNav() {
        // Marks the USER tab as selected so the bottom bar matches this screen.
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

}
