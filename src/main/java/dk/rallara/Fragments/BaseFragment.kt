/*
 * Shared base for the app's fragments. It caches the signed-in Firebase user's id, email and guest
 * flag, and routes the loader, pushes and pops to the hosting BaseActivity's navigation
 * controller. It also wires any back or cancel button it finds in the view. It plays the selected
 * alert sound through one reused ringtone, which a timer can repeat and which onPause stops.
 * restart signs out if asked, ends cooking on both sensors, then after two seconds relaunches the
 * app and kills the process. Most calls do nothing when there is no activity or it is not a
 * BaseActivity.
 */
package dk.rallara.Fragments

import android.content.Intent
import android.graphics.Typeface
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import application.MyApplication

import com.google.firebase.auth.FirebaseAuth
import com.ncapdevi.fragnav.FragNavTransactionOptions

import dk.rallara.BaseActivity
import dk.rallara.MainActivity
import dk.rallara.R

import java.util.Timer
import java.util.UUID

import kotlin.concurrent.timerTask
import kotlin.system.exitProcess

import models.AlertSound
import models.Sensors
import models.UserPreferences

import utilities.Cooker
import utilities.TypefaceUtil

open class BaseFragment : Fragment() {

    // MARK: - public

    companion object {
        var continueAnyway = false
    }

    lateinit var userPreferences: UserPreferences

    val currentUserId: String?
        get() {
            // A null result is not cached, so with no signed-in user Firebase is asked again on
            // every read.
            if (_currentUserId == null) {
                val user = FirebaseAuth.getInstance().currentUser
                _currentUserId = user?.uid
            }

            return _currentUserId
        }

    val currentUserEmail: String?
        get() {
            if (_currentUserEmail == null) {
                val user = FirebaseAuth.getInstance().currentUser
                // Falls back to the display name when the account has no email; the getter then
                // falls back to the uid.
                _currentUserEmail = user?.email ?: user?.displayName
            }

            return _currentUserEmail ?: currentUserId
        }

    val loggedInAsGuest: Boolean
        get() {
            if (_loggedInAsGuest == null) {
                val user = FirebaseAuth.getInstance().currentUser
                _loggedInAsGuest = user?.isAnonymous
            }

            // With no signed-in user the cache stays null and the getter reports false.
            return _loggedInAsGuest ?: false
        }

    val isEmailVerified: Boolean
        get() {
            val user = FirebaseAuth.getInstance().currentUser ?: return false
            val fbLogin =
                user.providerData.filter { it.providerId.contains("facebook.com") }.any()

            return user.isEmailVerified || fbLogin
        }

    // Save the navigation controller's stack.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        (activity as? BaseActivity)?.mNavigationController?.onSaveInstanceState(outState);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so a subclass that calls super first can use it immediately.
        userPreferences = UserPreferences(context)

        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        hideLoader()

        val btnBack = view.findViewById<LinearLayout>(R.id.btnBack)
        // Both back and cancel are optional; bringToFront keeps them above overlapping views so
        // they receive taps.
        btnBack?.bringToFront()
        btnBack?.setOnClickListener { this.popFragment() }

        var btnCancel = view.findViewById<Button>(R.id.btnCancel)

        if (btnCancel != null) {
            val robotoMedium =
                TypefaceUtil.Fonts.getRobotoMedium(
                    activity
                )

            btnCancel.bringToFront()
            setFontForButton(R.id.btnCancel, robotoMedium)
            btnCancel?.setOnClickListener { this.popFragment() }
        }
    }

    fun switchTab(tabIndex: Int) {
        (activity as? MainActivity)?.switchTab(tabIndex)
    }

    fun showLoader() {
        if (activity == null) {
            return
        }

        (activity as? BaseActivity)?.showLoader()
    }

    fun hideLoader() {
        if (activity == null) {
            return
        }

        (activity as? BaseActivity)?.hideLoader()
    }

    fun redirectIfSimulator(fragment: Fragment) {
        if (!MyApplication.isEmulator()) {
            return
        }

        // Posting defers the push until the current main-thread work, such as a lifecycle
        // callback, has finished.
        Handler(Looper.getMainLooper()).post {
            val tag = UUID.randomUUID().toString()
            goToFragment(fragment, tag)
        }
    }

    fun goToFragment(fragment: Fragment, tag: String) {
        if (activity == null) {
            return
        }

        val myActivity = activity as? BaseActivity
        // allowStateLoss lets the transaction commit even after the activity has saved its state.
        myActivity?.mNavigationController?.pushFragment(
            fragment, FragNavTransactionOptions.newBuilder()
                .allowStateLoss(true)
                .transition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .build()
        )
    }

    /**
     * This method removes all fragments from current stack. i.e current tab!
     */
    fun popToRootFragment() {
        val myActivity = activity as? BaseActivity
        myActivity?.mNavigationController?.clearStack(
            FragNavTransactionOptions.newBuilder()
                .allowStateLoss(true)
                .transition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .build()
        )
    }

    fun popFragment() {
        // Any exception thrown while popping is swallowed, so a tap on back or cancel cannot crash
        // the fragment.
        try {
            val myActivity = activity as? BaseActivity
            myActivity?.mNavigationController?.popFragment(
                FragNavTransactionOptions.newBuilder()
                    .allowStateLoss(true)
                    .transition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .build()
            )
        } catch (e: Exception) {

        }
    }

    private var _currentUserId: String? = null
    private var _currentUserEmail: String? = null
    private var _loggedInAsGuest: Boolean? = null

    private var ringtone: android.media.Ringtone? = null
    private var soundTimer: Timer? = null
    private var startTimer = false

    private fun playSoundInternal() {
        // The loaded ringtone is reused. Only the first call builds it from the chosen alert sound.
        this.ringtone?.play()

        // Builds the ringtone only when none is cached; the cache is cleared in onPause, so the
        // next build picks up the current alert sound choice.
        if (this.ringtone == null) {
            val alert: Uri? =
                Uri.parse(
                    "android.resource://${MyApplication.appContext?.packageName}/${AlertSound.getAlertSound(MyApplication.appContext!!).fileName}"
                )
            this.ringtone = RingtoneManager.getRingtone(activity, alert)
            this.ringtone?.play()
        }
    }

    fun playSound() {
        playSoundInternal()

        if (this.startTimer) {
            soundTimer = Timer()
            // The timer runs on a background thread and fires at once, then every 5000 ms, so with
            // startTimer set the sound plays twice at the start.
            soundTimer?.scheduleAtFixedRate(timerTask {
                playSoundInternal()
            }, 0, 5000)
        }
    }

    override fun onPause() {
        // Cancelling the timer and dropping the ringtone together stops repeats from rebuilding
        // and replaying the sound once the fragment is paused.
        this.soundTimer?.cancel()

        this.ringtone?.also {
            ringtone?.stop()
            ringtone = null
        }

        super.onPause()
    }

    fun restart(clearLogin: Boolean) {
        if (activity == null) {
            return
        }

        if (clearLogin) {
            FirebaseAuth.getInstance().signOut()
        }

        // Cooking is ended on both sensors before the restart, so neither is left running.
        Cooker.getInstance().finishCookingOnSensor(activity, Sensors.Sensor1)
        Cooker.getInstance().finishCookingOnSensor(activity, Sensors.Sensor2)

        showLoader()

        // The 2000 ms delay runs on a non-daemon timer thread while the loader is shown.
        Timer("Reset app", false).schedule(
            timerTask {
                // Only the cached uid is reset here.
                _currentUserId = null
                restartApp()
            }, 2000
        )
    }

    private fun restartApp() {
        // The fragment may have been detached during the two-second wait, so each guard returns
        // without relaunching.
        if (!isAdded) {
            return
        }

        if (activity == null) {
            return
        }

        if (requireActivity().packageManager == null) {
            return
        }

        val intent =
            requireActivity().packageManager.getLaunchIntentForPackage("dk.rallara")!!

        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        requireActivity().finish()
        requireActivity().startActivity(intent)
        // The relaunch intent is started before the process is killed, so the next launch begins
        // with fresh state.
        exitProcess(0)
    }

    // MARK: - Fonts
    fun setFontForEditText(@IdRes id: Int, font: Typeface) {
        // Returns without effect when the view is not created yet or the id belongs to a different
        // widget type.
        val etView = this.view?.findViewById<View>(id) as? EditText
        etView?.typeface = font
    }

    fun setFontForTextView(@IdRes id: Int, font: Typeface) {
        val tvView = this.view?.findViewById<View>(id) as? TextView
        tvView?.typeface = font
    }

    fun setFontForButton(@IdRes id: Int, font: Typeface) {
        val btnView = this.view?.findViewById<View>(id) as? Button
        btnView?.typeface = font
    }
}
