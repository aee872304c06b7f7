/*
 * Runs a startup check that asks the backend for version info, then shows a maintenance notice,
 * forces an in-app update, or continues to the login screen after a one-second pause. The network
 * call runs on the IO dispatcher and every UI change is switched back to Main. The update path
 * queues an APK download with DownloadManager and polls its row every half second to drive the
 * progress bar and percentage text. On success it opens the package installer through a
 * FileProvider URI. isUpdating is raised before the download starts and cleared on failure or
 * cancellation, and the back handler reads it to decide whether back may close the screen.
 */
package xyz.quadaro.mmaudiosfx

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {

    /**
     * Compared part by part against the server's latest_version in isUpdateAvailable, so it must
     * stay in dot-separated integer form for the numeric comparison to apply.
     */
    internal val currentVersion = "1.0.0"

    private lateinit var tvStatus: TextView
    private lateinit var tvPercent: TextView
    private lateinit var loader: ProgressBar
    private lateinit var downloadBar: ProgressBar

    /**
     * Only the back callback reads this flag, and it is only written on the main thread.
     */
    internal var isUpdating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // ID တွေ ချိတ်မယ် (တိကျကြောင်း သေချာပါစေ)
        tvStatus = findViewById(R.id.tvSplashStatus)
        tvPercent = findViewById(R.id.tvDownloadPercent)
        loader = findViewById(R.id.progressBarLoading)
        downloadBar = findViewById(R.id.progressBarDownload)

        // Update လုပ်နေစဉ် Back Button ကို ပိတ်မယ်
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is registered enabled, so it always takes the back press; when no
            // update runs it calls finish itself in place of the default behaviour.
            override fun handleOnBackPressed() {
                if (isUpdating) {
                    Toast.makeText(this@SplashActivity, "Updating... Please wait", Toast.LENGTH_SHORT).show()
                } else {
                    finish()
                }
            }
        })

        checkAppStatus()
    }

    private fun checkAppStatus() {
        // The Retrofit call runs off the main thread, and each branch below hops back to Main
        // before touching views.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Server ဆီက Version Info ယူမယ်
                val response = RetrofitClient.backendApi.getVersionInfo()

                // An HTTP error or a missing body is not treated as blocking; the app continues to
                // login offline.
                if (response.isSuccessful && response.body() != null) {
                    val info = response.body()!!
                    val serverVersion = info.latest_version // Server က ပို့လိုက်တဲ့ Version

                    withContext(Dispatchers.Main) {
                        // Maintenance is checked first, so it wins even when a newer version
                        // exists. That branch never calls proceedToLogin, so the user stays on
                        // this screen.
                        if (info.maintenance_mode) {
                            // Case 1: Maintenance Mode
                            showMaintenanceScreen(info.maintenance_message)
                        }
                        else if (isUpdateAvailable(currentVersion, serverVersion)) {
                            // Case 2: Update လိုအပ်နေပြီ (Force Update)
                            isUpdating = true
                            startMandatoryUpdate(info.download_url, serverVersion)
                        }
                        else {
                            // Case 3: Application ပုံမှန်အတိုင်း သုံးလို့ရပြီ
                            tvStatus.text = "Starting..."
                            proceedToLogin()
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        tvStatus.text = "Server Error. Starting Offline..."
                        proceedToLogin() // Server Error တက်ရင် Offline ဖြစ်လည်း ဖွင့်ပေးမယ်
                    }
                }

            } catch (e: Exception) {
                // Internet ပြတ်သွားရင်း Error တက်လျင်လည်း Login ဆက်ဖွင့်ခိုင်းမယ်
                Log.e("SplashUpdate", "Error: ${e.message}")
                // Any exception, including a network failure or a bad response shape, also falls
                // through to login.
                withContext(Dispatchers.Main) {
                    tvStatus.text = "Connection Failed. Starting Offline..."
                    proceedToLogin()
                }
            }
        }
    }

    // Version နှိုင်းယှဉ်တဲ့ Logic (1.0.0 vs 1.0.1 တို့ကို တိတိကျကျ နှိုင်းပေးသည်)
    internal fun isUpdateAvailable(current: String, remote: String): Boolean {
        // Example: "1.0.0" against "1.0.1" gives [1,0,0] and [1,0,1]; parts 0 and 1 tie, and at
        // part 2 r=1 > c=0, so the result is true.
        return try {
            val currentParts = current.split(".").map { it.toInt() }
            val remoteParts = remote.split(".").map { it.toInt() }

            val length = maxOf(currentParts.size, remoteParts.size)
            for (i in 0 until length) {
                // Missing trailing parts count as zero, so "1.0" and "1.0.0" tie on every part.
                val c = if (i < currentParts.size) currentParts[i] else 0
                val r = if (i < remoteParts.size) remoteParts[i] else 0
                if (r > c) return true  // Remote က ပို သစ်ရင် Update တက်မယ် (True ပြန်ပေးမယ်)
                if (r < c) return false // Remote က ပို ဟောင်းရင် မတက်ဘူး (False ပြန်ပေးမယ်)
            }
            // Every part was equal, so no update is needed.
            false
        } catch (e: Exception) {
            // ဂဏန်းပြောင်းမရရင် (ဥပမာ 1.1 နဲ့ 1.1.beta) စာလုံးအတိုင်း ကွာခြားမှုရှိမရှိ ကြည့်မယ်
            remote != current && remote > current
        }
    }

    /**
     * Hides both progress bars and schedules no navigation, so the app stays on this notice.
     */
    internal fun showMaintenanceScreen(msg: String) {
        loader.visibility = View.GONE
        downloadBar.visibility = View.GONE
        tvStatus.setTextColor(Color.RED)
        tvStatus.textSize = 18f
        tvStatus.text = "⚠️ MAINTENANCE MODE\n\n$msg"
    }

    /**
     * The caller sets isUpdating before calling; this method clears it only on the early exit
     * below.
     */
    internal fun startMandatoryUpdate(url: String, version: String) {
        // UI ပြင်ပေးမယ်
        loader.visibility = View.GONE
        downloadBar.visibility = View.VISIBLE
        tvPercent.visibility = View.VISIBLE
        tvStatus.text = "Downloading Update v$version..."
        tvStatus.setTextColor(Color.parseColor("#4CAF50"))

        // ဖိုင်နာမည် ပေးမယ်
        val fileName = "update_v$version.apk"
        // This is the app-specific external downloads folder, so no storage permission is
        // requested here.
        val downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val destination = "$downloadsDir/$fileName"

        val file = File(destination)
        // The server's version string becomes part of the file name. If the resolved file does not
        // sit directly in the downloads folder (for example with a version of "../x"), the update
        // stops here and shows an error.
        if (file.canonicalFile.parentFile != File("$downloadsDir").canonicalFile) {
            isUpdating = false
            tvStatus.text = "Update Failed. Invalid version."
            tvStatus.setTextColor(Color.RED)
            return
        }

        // ရှိပြီးသား ဖိုင်ရှိရင် ဖျက်မယ်
        if (file.exists()) file.delete()

        // DownloadManager ကို အသုံးပြုမယ်
        val request = DownloadManager.Request(Uri.parse(url))
        // This points at the same path as file, which installApk later hands to the installer.
        request.setDestinationUri(Uri.parse("file://$destination"))
        request.setTitle("Updating App")
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE) // Notification ဆွဲချစရာ မလိုဘဲ ပြမယ်

        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // The returned id is the only handle used to query this download's progress.
        val downloadId = manager.enqueue(request)

        // ဒေါင်းလုဒ် အခြေအနေကို စောင့်ကြည့်မယ် (Progress Bar တက်အောင်)
        trackDownloadProgress(manager, downloadId, file)
    }

    // ဒေါင်းလုဒ် တိုးနှုန်းကို တိုင်းထွာပြီး UI ပြန်ပြတဲ့ Function
    private fun trackDownloadProgress(manager: DownloadManager, downloadId: Long, file: File) {
        // The polling loop lives in lifecycleScope, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            var isDownloading = true
            while (isDownloading) {
                val q = DownloadManager.Query()
                q.setFilterById(downloadId)
                // A fresh cursor is queried on each pass, and finally closes it even if a
                // withContext block throws.
                val cursor = manager.query(q)
                try {
                    if (cursor.moveToFirst()) {
                        val bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                // Clearing the flag ends the loop after the current pass and its
                                // delay.
                                isDownloading = false
                                withContext(Dispatchers.Main) {
                                    downloadBar.progress = 100
                                    tvPercent.text = "100%"
                                    tvStatus.text = "Download Complete. Installing..."
                                    installApk(file)
                                }
                            }
                            DownloadManager.STATUS_FAILED -> {
                                isDownloading = false
                                withContext(Dispatchers.Main) {
                                    isUpdating = false
                                    tvStatus.text = "Update Failed. Please check internet."
                                    tvStatus.setTextColor(Color.RED)
                                }
                            }
                            else -> {
                                // The total size can be unknown early in the download, so progress
                                // is only shown once it is positive. Example: 2,500,000 of
                                // 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25.
                                // Multiplying before dividing keeps the Long result from
                                // truncating to 0.
                                if (bytesTotal > 0) {
                                    val progress = (bytesDownloaded * 100L / bytesTotal).toInt()
                                    withContext(Dispatchers.Main) {
                                        downloadBar.progress = progress
                                        tvPercent.text = "$progress%"
                                    }
                                }
                            }
                        }
                    } else {
                        // No row: the download was cancelled
                        isDownloading = false
                        // A missing row means the download entry no longer exists, so the loop
                        // stops and the back button is released.
                        withContext(Dispatchers.Main) {
                            isUpdating = false
                            tvStatus.text = "Update Cancelled."
                            tvStatus.setTextColor(Color.RED)
                        }
                    }
                } finally {
                    cursor.close()
                }
                // The loop polls every half second; after a final state, one more delay passes
                // before it exits.
                delay(500) // 0.5s စောင့်မယ်
            }
        }
    }

    /**
     * Reached on the main thread from the successful-download branch.
     */
    internal fun installApk(file: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Lets the installer read the content URI without access to the app's files.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // getUriForFile throws if the authority or file path is not covered by the app's
            // provider configuration. The catch below then reports it on screen.
            val apkUri = FileProvider.getUriForFile(
                this,
                "xyz.quadaro.mmaudiosfx.provider",
                file
            )

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            startActivity(intent)
            // Closes the splash once the installer has been launched.
            finish()
        } catch (e: Exception) {
            // The screen stays open showing the exception message.
            tvStatus.text = "Install Error: ${e.message}"
        }
    }

    internal fun proceedToLogin() {
        // Posts to the main looper after a one-second pause, and finish removes the splash from
        // the back stack. All three non-blocking paths in checkAppStatus end here.
        Handler(mainLooper).postDelayed({
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }, 1000) // ၁ စက္ကန့်စောင့်ပြီး Login ဖွင့်မယ်
    }
}
