/*
 * Builds the third-party screen: onCreate inflates its layout, looks up the back button and bottom
 * navigation bar, gives the back button a click listener and marks the USER tab as selected.
 */
package com.evtefen.cord

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class ThirdPartyActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun onBackClick(activity: ThirdPartyActivity, view: View) {
            activity.finish()
        }
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_third_party)

        // Must run before the next two calls, because they read the lateinit fields it assigns and
        // would otherwise throw.
        initViews()
        setupListeners()
        setupBottomNav()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        bottomNav = findViewById(R.id.bottomNav)
    }

    private fun setupListeners() {
        // 返回按钮
        btnBack.setOnClickListener(MultiClickListener(9, this))
    }

    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }
}
