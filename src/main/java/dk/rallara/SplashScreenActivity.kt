package dk.rallara

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.VideoView

import androidx.activity.result.contract.ActivityResultContracts

import utilities.Configuration

class SplashScreenActivity : BaseActivity() {
    private lateinit var videoView: VideoView
    private lateinit var skipIntroButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // Initialize VideoView and Button
        videoView = findViewById(R.id.videoView)
        skipIntroButton = findViewById(R.id.skipIntroButton)

        // From Android 12, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions, so the
        // intro waits until both are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12+
            // Combined permission check for Android 12+
            val requestPermissionLauncher =
                registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
                    // Check if all permissions are granted
                    var allPermissionsGranted = true
                    // A single denial blocks startup. An empty result map counts as all granted.
                    for (isGranted in permissions.values) {
                        if (!isGranted) {
                            allPermissionsGranted = false
                            break
                        }
                    }
                    if (!allPermissionsGranted) {
                        // Show alert with OK button that finishes the app when pressed
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage("Bluetooth needs permission, the app will restart")
                        // With cancelling off, OK is the only way out, and it finishes this
                        // activity.
                        builder.setCancelable(false) // Prevent canceling the dialog
                        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                            // Finish the app when the OK button is pressed
                            finish()
                        }
                        val alert = builder.create()
                        alert.show()
                    } else {
                        onCreated()
                    }
                }

            // Request both Bluetooth permissions together
            requestPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            )
        } else { // Below Android 12
            onCreated()
        }
    }

    private fun onCreated() {
        if (Configuration.shouldSkipIntro(this)) {
            // When the intro is skipped, login opens after a fixed 1000 ms pause.
            Handler().postDelayed({
                goToLogin()
            }, 1000)
        } else {
            // Stop the intro video and go to login when "Skip Intro" is pressed
            skipIntroButton.setOnClickListener {
                videoView.stopPlayback()
                goToLogin()
            }
            // Initialize and start video preparation
            try {
                // getIdentifier returns 0 when no raw resource has this name.
                val videoResId = getRawResIdByName("app_intro") // Fetch resource ID once
                videoView.setVideoURI(Uri.parse("android.resource://$packageName/$videoResId"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Prepare listeners for video playback
            videoView.setOnPreparedListener {
                videoView.start()
            }

            // The video ending leads to login, the same as pressing Skip Intro.
            videoView.setOnCompletionListener {
                goToLogin()
            }

            // Show video after a 2-second delay
            Handler().postDelayed({
                // Hide the ImageViews
                val backgroundImageView: ImageView = findViewById(R.id.backgroundImageView)
                val logoImageView: ImageView = findViewById(R.id.logoImageView)

                backgroundImageView.visibility = ImageView.INVISIBLE
                logoImageView.visibility = ImageView.INVISIBLE

                // Change the background color of the parent layout to black
                val parentLayout: View = findViewById(R.id.backgroundView)
                // Alpha is forced to 1 so the black background is fully opaque behind the video.
                parentLayout.alpha = 1F
                parentLayout.setBackgroundColor(resources.getColor(R.color.black))

                // Show the videoView and skipIntroButton
                videoView.visibility = VideoView.VISIBLE
                skipIntroButton.visibility = Button.VISIBLE
            }, 2000) // Delay of 2 seconds before the video is shown
        }


    }

    // Helper function to get raw resource ID by name
    fun getRawResIdByName(resName: String): Int {
        return resources.getIdentifier(resName, "raw", packageName)
    }

    private fun goToLogin() {
        // finish() takes the splash off the back stack, so Back from login does not return here.
        val intent = Intent(this@SplashScreenActivity, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }
}
