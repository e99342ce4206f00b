/*
 * Lists the kinds of personal information the app collects. Each row opens InfoCollectActivity for
 * one type. On creation the activity binds its views, attaches indexed click listeners and
 * highlights the user tab. It also starts a background fetch of a one-year overview that is kept
 * in overviewData.
 */
package com.evtefen.cord

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class PersonalInfoActivity : AppCompatActivity() {

    /**
     * Each item handler maps one row to a fixed info-type key and a Chinese page title. For
     * example, the phone row sends "phone" with "手机号收集情况" (phone number collection status) to
     * navigateToInfoCollect.
     */
    companion object {
        @JvmStatic
        fun onBackClick(activity: PersonalInfoActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun onPhoneItemClick(activity: PersonalInfoActivity, view: View) {
            activity.navigateToInfoCollect("phone", "手机号收集情况")
        }

        @JvmStatic
        fun onAvatarItemClick(activity: PersonalInfoActivity, view: View) {
            activity.navigateToInfoCollect("avatar", "头像收集情况")
        }

        @JvmStatic
        fun onNameItemClick(activity: PersonalInfoActivity, view: View) {
            activity.navigateToInfoCollect("name", "名字收集情况")
        }

        @JvmStatic
        fun onDeviceModelItemClick(activity: PersonalInfoActivity, view: View) {
            activity.navigateToInfoCollect("device_model", "设备型号收集情况")
        }

        @JvmStatic
        fun onDeviceOsItemClick(activity: PersonalInfoActivity, view: View) {
            activity.navigateToInfoCollect("device_os", "操作系统版本收集情况")
        }

        @JvmStatic
        fun onVipInfoItemClick(activity: PersonalInfoActivity, view: View) {
            activity.navigateToInfoCollect("vip_info", "会员信息收集情况")
        }
    }

    private lateinit var btnBack: LinearLayout
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var itemPhone: LinearLayout
    private lateinit var itemAvatar: LinearLayout
    private lateinit var itemName: LinearLayout
    private lateinit var itemDeviceModel: LinearLayout
    private lateinit var itemDeviceOs: LinearLayout
    private lateinit var itemVipInfo: LinearLayout

    /**
     * Holds the overview from the last successful fetch. It stays null if the request fails or has
     * not finished yet.
     */
    private var overviewData: PersonalInfoOverviewResponse? = null

    /**
     * Views are bound first because setupListeners and setupBottomNav dereference the lateinit
     * fields. The fetch is started last, so the screen is usable before any network result
     * arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_info)

        initViews()
        setupListeners()
        setupBottomNav()
        loadOverviewData()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        bottomNav = findViewById(R.id.bottomNav)
        itemPhone = findViewById(R.id.itemPhone)
        itemAvatar = findViewById(R.id.itemAvatar)
        itemName = findViewById(R.id.itemName)
        itemDeviceModel = findViewById(R.id.itemDeviceModel)
        itemDeviceOs = findViewById(R.id.itemDeviceOs)
        itemVipInfo = findViewById(R.id.itemVipInfo)
    }

    private fun loadOverviewData() {
        // The coroutine is tied to lifecycleScope, so it is cancelled when the activity is
        // destroyed. Because of that, a late result is never written to a dead activity.
        lifecycleScope.launch {
            try {
                val result = ApiClient.getPersonalInfoOverview(timeRange = "year")
                // Only a successful Result updates overviewData. A failure Result and any thrown
                // exception both leave the previous value in place.
                result.onSuccess { data ->
                    overviewData = data
                }
            } catch (e: Exception) {
                // Failures are ignored; the overview data is optional
            }
        }
    }

    /**
     * The key and title travel as extras under InfoCollectActivity's own constant names, so that
     * activity reads the same keys that are written here.
     */
    private fun navigateToInfoCollect(infoType: String, title: String) {
        val intent = Intent(this, InfoCollectActivity::class.java)
        intent.putExtra(InfoCollectActivity.EXTRA_INFO_TYPE, infoType)
        intent.putExtra(InfoCollectActivity.EXTRA_INFO_TITLE, title)
        startActivity(intent)
    }

    private fun setupBottomNav() {
        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

    private fun setupListeners() {
        // The listener indices run from 0 to 6 in the order back, phone, avatar, name, device
        // model, OS version and membership info.
        btnBack.setOnClickListener(PersonalInfoClickListener(this, 0))
        itemPhone.setOnClickListener(PersonalInfoClickListener(this, 1))
        itemAvatar.setOnClickListener(PersonalInfoClickListener(this, 2))
        itemName.setOnClickListener(PersonalInfoClickListener(this, 3))
        itemDeviceModel.setOnClickListener(PersonalInfoClickListener(this, 4))
        itemDeviceOs.setOnClickListener(PersonalInfoClickListener(this, 5))
        itemVipInfo.setOnClickListener(PersonalInfoClickListener(this, 6))
    }
}
