/*
 * Lets the user edit their nickname and avatar, prefilling the nickname from TokenManager when the
 * screen is created. Picking an image opens the system gallery, previews the image at once,
 * re-encodes it into a cache JPEG and uploads it, keeping the returned URL in uploadedAvatarUrl.
 * Saving validates the nickname, sends it with that URL, merges the response into TokenManager and
 * closes the screen. Network calls run in lifecycleScope coroutines wrapped in LoadingManager
 * show/dismiss, and each successful change starts a separate best-effort usage log.
 */
package com.evtefen.cord

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import java.io.File
import java.io.FileOutputStream

class EditProfileActivity : AppCompatActivity() {

    private lateinit var btnBack: LinearLayout
    private lateinit var ivAvatar: ImageView
    private lateinit var btnChangeAvatar: LinearLayout
    private lateinit var etNickname: EditText
    private lateinit var btnSave: TextView
    private lateinit var bottomNav: BottomNavigationView

    private lateinit var loadingManager: LoadingManager
    private var selectedImageUri: Uri? = null
    /**
     * Null until an upload succeeds; a later successful upload replaces it, while a failed one
     * leaves the earlier value in place.
     */
    private var uploadedAvatarUrl: String? = null

    companion object {
        private const val PICK_IMAGE_REQUEST = 1
        private const val TAG = "EditProfileActivity"

        /**
         * Static entry points that forward to the matching instance method; the view argument is
         * never read.
         */
        @JvmStatic
        fun onBackClick(activity: EditProfileActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun onChangeAvatarClick(activity: EditProfileActivity, view: View) {
            activity.openImagePicker()
        }

        @JvmStatic
        fun onSaveClick(activity: EditProfileActivity, view: View) {
            activity.saveProfile()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        // Must exist before any show call, and is released in onDestroy.
        loadingManager = LoadingManager(this)

        // initViews must run first because the next two calls touch lateinit views, which would
        // throw UninitializedPropertyAccessException if still unassigned.
        initViews()
        setupListeners()
        loadUserData()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        ivAvatar = findViewById(R.id.ivAvatar)
        btnChangeAvatar = findViewById(R.id.btnChangeAvatar)
        etNickname = findViewById(R.id.etNickname)
        btnSave = findViewById(R.id.btnSave)
        bottomNav = findViewById(R.id.bottomNav)
    }

    private fun loadUserData() {
        val nickname = TokenManager.getNickname()
        // Leaves the field empty when the stored nickname is null, empty or equal to this fixed
        // sentinel string.
        if (!nickname.isNullOrEmpty() && nickname != "未设置昵称") {
            etNickname.setText(nickname)
        }
    }

    private fun setupListeners() {
        // All three buttons share one listener class that is told apart only by the integer
        // argument.
        btnBack.setOnClickListener(EditProfileClickListener(this, 0))
        btnChangeAvatar.setOnClickListener(EditProfileClickListener(this, 1))
        btnSave.setOnClickListener(EditProfileClickListener(this, 2))

        bottomNav.setSelectedTab(BottomNavigationView.Tab.USER)
    }

    private fun openImagePicker() {
        try {
            // If no activity can handle the pick intent, the exception is caught and a toast is
            // shown instead of crashing.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            intent.type = "image/*"
            startActivityForResult(intent, PICK_IMAGE_REQUEST)
        } catch (e: Exception) {
            Toast.makeText(this, "无法打开相册", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks and other request codes are ignored; data.data can still be null, in
        // which case the let block is skipped.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            selectedImageUri = data.data

            selectedImageUri?.let { uri ->
                try {
                    // The preview is set before uploading, so the new image stays visible even if
                    // the upload fails.
                    ivAvatar.setImageURI(uri)
                    uploadAvatar(uri)
                } catch (e: Exception) {
                    Toast.makeText(this, "无法显示图片", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun uploadAvatar(uri: Uri) {
        loadingManager.show("正在上传头像...")

        lifecycleScope.launch {
            try {
                val imageFile = uriToFile(uri)
                // An unreadable image dismisses the indicator and stops before any network call.
                if (imageFile == null) {
                    loadingManager.dismiss()
                    ToastUtil.showError(this@EditProfileActivity, "无法读取图片")
                    return@launch
                }

                val result = ApiClient.uploadAvatar(imageFile)

                // Dismissed before branching so the indicator closes on both success and failure.
                loadingManager.dismiss()

                result.onSuccess { url ->
                    uploadedAvatarUrl = url
                    ToastUtil.showSuccess(this@EditProfileActivity, "头像上传成功")

                    logAvatarUsage()
                }.onFailure { e ->
                    val message = if (e is ApiException) e.message ?: "上传头像失败" else "上传头像失败：${e.message}"
                    ToastUtil.showError(this@EditProfileActivity, message)
                }

            } catch (e: Exception) {
                // Handles exceptions thrown outside the returned Result, such as from the call
                // itself.
                loadingManager.dismiss()
                ToastUtil.showError(this@EditProfileActivity, "上传头像失败：${e.message}")
            }
        }
    }

    // Re-encodes the picked image as a JPEG in the cache directory.
    private fun uriToFile(uri: Uri): File? {
        return try {
            val inputStream = contentResolver.openInputStream(uri)
            // The early return inside try leaves the function directly with null.
            if (inputStream == null) {
                return null
            }

            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()

            if (bitmap == null) {
                return null
            }

            // The timestamp gives each pick its own file name.
            val file = File(cacheDir, "avatar_${System.currentTimeMillis()}.jpg")

            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }

            // The bitmap is freed once written, since only the file is used from here on.
            bitmap.recycle()

            file
        } catch (e: Exception) {
            null
        }
    }

    private fun logAvatarUsage() {
        lifecycleScope.launch {
            try {
                // Runs in its own coroutine, so a logging failure never changes the upload outcome
                // the user already saw.
                ApiClient.logPersonalInfoUsage("avatar", "头像上传")
            } catch (e: Exception) {
                // Usage logging is best-effort; failures are ignored.
            }
        }
    }

    private fun saveProfile() {
        // Trimmed first, so " a " becomes "a", has length 1 and is rejected by the second check.
        val nickname = etNickname.text.toString().trim()

        if (nickname.isEmpty()) {
            ToastUtil.showWarning(this, "请输入昵称")
            return
        }

        if (nickname.length < 2) {
            ToastUtil.showWarning(this, "昵称至少需要2个字符")
            return
        }

        loadingManager.show("保存中...")

        lifecycleScope.launch {
            try {
                // Sends null for the avatar when no upload has succeeded on this screen.
                val result = ApiClient.updateUserInfo(nickname, uploadedAvatarUrl)

                loadingManager.dismiss()

                result.onSuccess { userInfo ->
                    val currentPhone = TokenManager.getPhone() ?: ""
                    val currentUserId = TokenManager.getUserId()
                    // userId 0 and a null or empty phone count as absent and fall back to the
                    // stored values; a null nickname or avatar is stored as an empty string.
                    TokenManager.saveUserInfo(
                        userId = if (userInfo.userId != 0L) userInfo.userId else currentUserId,
                        phone = if (!userInfo.phone.isNullOrEmpty()) userInfo.phone else currentPhone,
                        nickname = userInfo.nickname ?: "",
                        avatar = userInfo.avatar ?: "",
                        vipLevel = userInfo.vipLevel
                    )

                    logNameUsage()

                    ToastUtil.showSuccess(this@EditProfileActivity, "保存成功")
                    // The screen closes only on success; on failure it stays open with the typed
                    // nickname for retry.
                    finish()
                }.onFailure { e ->
                    val message = if (e is ApiException) e.message ?: "保存失败" else "保存失败：${e.message}"
                    ToastUtil.showError(this@EditProfileActivity, message)
                }

            } catch (e: Exception) {
                loadingManager.dismiss()
                ToastUtil.showError(this@EditProfileActivity, "保存失败：${e.message}")
            }
        }
    }

    private fun logNameUsage() {
        lifecycleScope.launch {
            try {
                ApiClient.logPersonalInfoUsage("name", "修改个人资料")
            } catch (e: Exception) {
                // Usage logging is best-effort; failures are ignored.
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the LoadingManager created in onCreate.
        loadingManager.release()
    }
}
