/*
 * Runs the open-source screen: onCreate inflates its layout, looks up the back button and the
 * bottom navigation bar, gives the back button a MultiClickListener built from this activity and
 * marks the USER tab as selected.
 */
package com.evtefen.cord

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

class OpenSourceActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun handleBackClick(activity: OpenSourceActivity, view: View) {
            // Ends this activity, so the screen below it in the back stack is shown again.
            activity.finish()
        }
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_source)

        // initViews must run before the other two setup calls, because both read the lateinit
        // fields it assigns, and reading them earlier would throw
        // UninitializedPropertyAccessException.
        initViews()
        setupListeners()
        setupBottomNav()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        bottomNav = findViewById(R.id.bottomNav)
    }

    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener(MultiClickListener(7, this))
    }
}
