/*
 * Base for the sign-up screens, supplying the jump to the main screen and the email-verification
 * step. The host activity is cached on attach, so redirectAndFinish can start MainActivity and
 * close the host. sendVerificationEmail asks Firebase to mail the signed-in user and, only after a
 * successful send, shows an alert whose OK button runs an optional callback.
 */
package dk.rallara.Fragments.SignUp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import dk.rallara.Fragments.BaseFragment
import dk.rallara.MainActivity
import dk.rallara.R
import com.google.firebase.auth.FirebaseAuth

open class BaseSignUpFragment : BaseFragment() {

    /**
     * Set in onAttach, and stays null when the host is not a FragmentActivity.
     */
    var mActivity: FragmentActivity? = null

    fun redirectAndFinish() {
        // Falls back to the current activity when onAttach left this null.
        if (mActivity == null && activity != null)
            mActivity = requireActivity()
        startActivity(Intent(mActivity, MainActivity::class.java))
        // Finishing the host removes the sign-up screens, so Back does not lead back to them.
        mActivity!!.finish()
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity as? FragmentActivity
    }

    fun sendVerificationEmail(onOk: (() -> Any)? = null) {
        // With no signed-in user nothing is sent and onOk never runs.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        user.sendEmailVerification()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) showVerificationEmailSentAlert(onOk)
            }
    }

    private fun showVerificationEmailSentAlert(onOk: (() -> Any)?) {
        val alert = AlertDialog.Builder(activity)
            .setMessage(requireActivity().getString(R.string.email_verification_text))
            .setCancelable(false)
            .setPositiveButton(requireActivity().getString(R.string.ok)) { dialog, _ ->
                onOk?.invoke()
                dialog.cancel()
            }.create()
        alert.show()
    }
}
