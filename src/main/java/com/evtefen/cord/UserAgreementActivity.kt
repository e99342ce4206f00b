/*
 * Shows the user agreement layout with a back button and a bottom navigation bar. onCreate
 * inflates the layout, looks up both views, then wires the back button's click handler and marks
 * the user tab as selected.
 */
package com.evtefen.cord

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

class UserAgreementActivity : AppCompatActivity() {

    companion object {
        /**
         * A static entry point that closes the given activity and so ends the screen.
         */
        @JvmStatic
        fun onBackClick(activity: UserAgreementActivity, view: View) {
            activity.finish()
        }
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_agreement)

        // This must run first, because the next two steps read the lateinit fields it assigns and
        // would throw if they were still unset.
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
        btnBack.setOnClickListener(MultiClickListener(10, this))
    }
}
