/*
 * Password-recovery screen. It reads the typed email, flags an empty field, and otherwise asks
 * Firebase to send a reset email while the loader is shown. On success it moves to
 * FinishPasswordRecoveryFragment, and on failure it toasts the error message. A second button
 * leads to the sign-up screen instead.
 */
package dk.rallara.Fragments.SignUp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import dk.rallara.R

class ForgotPasswordFragment : BaseSignUpFragment() {

    /**
     * Assigned in onCreate, before any click can reach sendPasswordRecoveryEmail.
     */
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btnRecoverPassword).setOnClickListener { sendPasswordRecoveryEmail() }
        requireView().findViewById<Button>(R.id.btnSignUp).setOnClickListener { goToFragment(SignUpFragment(), "signUpFragment") }
    }

    private fun sendPasswordRecoveryEmail() {
        val email = requireView().findViewById<EditText>(R.id.txtEmail).text.toString()
        // Only the empty case is checked here. Blank or malformed addresses are left for Firebase
        // to reject.
        if (email.isEmpty()) {
            requireView().findViewById<EditText>(R.id.txtEmail).error = getString(R.string.email_empty)
            return
        }
        showLoader()
        auth.sendPasswordResetEmail(email).addOnCompleteListener { task ->
            hideLoader()
            if (task.isSuccessful) {
                goToFragment(FinishPasswordRecoveryFragment(), "finishPasswordRecoveryFragment")
                // Returning here keeps a successful send from falling through to the error toast.
                return@addOnCompleteListener
            }
            if (task.exception != null) {
                Toast.makeText(context, task.exception?.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

}
