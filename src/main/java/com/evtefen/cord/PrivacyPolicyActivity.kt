/*
 * Shows the privacy policy layout, finds its back button and bottom bar, gives the button a
 * MultiClickListener and selects the user tab.
 */
package com.evtefen.cord

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun onBackClicked(activity: PrivacyPolicyActivity, view: View) {
            activity.finish()
        }
    }

    private lateinit var btnBack: LinearLayout  // 返回按钮
    private lateinit var bottomNav: BottomNavigationView

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        bottomNav = findViewById(R.id.bottomNav)
    }

    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener(MultiClickListener(8, this))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        // Views must be looked up first, because listener setup and tab selection read these
        // lateinit fields.
        initViews()
        setupListeners()
        setupBottomNav()
    }
}
