/*
 * Validates a sign-up form, creates a Firebase email/password account and stores a User profile
 * for it through DataProvider. Once the profile is stored, it asks the inherited
 * sendVerificationEmail to continue and then navigates to SignInFragment prefilled with the new
 * credentials. Validation errors are shown on the fields or in txtError. Firebase errors are shown
 * in txtError.
 */
package dk.rallara.Fragments.SignUp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth

import dk.rallara.R

import models.User

import providers.DataProvider
import providers.OnSuccessListener

import utilities.AlertHelper
import utilities.Utilities

class SignUpFragment : BaseSignUpFragment() {

    private lateinit var auth: FirebaseAuth

    /**
     * Used only once the Firebase account exists, to store the profile keyed by its uid.
     */
    private val dp = DataProvider()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.txtError).visibility = View.GONE // Hide error

        requireView().findViewById<Button>(R.id.btnSignIn).setOnClickListener {
            attemptSignUp()
        } //Sign Up
    }

    /**
     * Field errors are cleared first on every attempt, so messages from an earlier attempt do not
     * linger once a field is fixed.
     */
    private fun attemptSignUp() {

        val name = requireView().findViewById<EditText>(R.id.txtName).text.toString()
        val email = requireView().findViewById<EditText>(R.id.txtEmail).text.toString()
        val password = requireView().findViewById<EditText>(R.id.txtPassword).text.toString()
        val passwordRepeat = requireView().findViewById<EditText>(R.id.txtPasswordRepeat).text.toString()

        //Reset Errors
        requireView().findViewById<TextView>(R.id.txtError).visibility = View.GONE // Hide error
        requireView().findViewById<EditText>(R.id.txtEmail).error = null
        requireView().findViewById<EditText>(R.id.txtPassword).error = null
        requireView().findViewById<EditText>(R.id.txtPasswordRepeat).error = null

        // All checks run before any return, so every problem is flagged at once. For example, an
        // empty email plus passwords "a" and "b" marks the email field and also shows the mismatch
        // text.
        if (email.isEmpty())
            requireView().findViewById<EditText>(R.id.txtEmail).error = getString(R.string.email_is_empty)
        if (password.isEmpty())
            requireView().findViewById<EditText>(R.id.txtPassword).error = getString(R.string.password_is_empty)
        if (passwordRepeat.isEmpty())
            requireView().findViewById<EditText>(R.id.txtPasswordRepeat).error = getString(R.string.password_is_empty)
        if(password != passwordRepeat) {
            requireView().findViewById<TextView>(R.id.txtError).text = getString(R.string.passwords_dont_match)
            requireView().findViewById<TextView>(R.id.txtError).visibility = View.VISIBLE
        }

        if (email.isEmpty() || password.isEmpty() || passwordRepeat.isEmpty() || password != passwordRepeat) {
            return // Missing fields or passwords don't match
        }

        if(!Utilities.isDeviceOnline(context)){
            AlertHelper.showNoInternetToast(requireContext())
            return
        }

        showLoader()
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful)
                        // A successful creation signs the new account in, which makes currentUser
                        // available for the uid below.
                        if(auth.currentUser != null) {
                            // Sign up success, store the new user's profile

                            val user = User().also {
                                it.name = name
                                it.email = email
                                // The profile id is the Firebase uid, so the stored User and the
                                // auth account share one key.
                                it.id = auth.currentUser!!.uid
                            }

                            dp.createOrUpdateUser(user, object: OnSuccessListener<User>{
                                override fun onSuccess(result: User) {

                                    Utilities.addUserEmail(activity, email)

                                    // The navigation block is handed to sendVerificationEmail. The
                                    // prefilled SignInFragment then hides its Facebook,
                                    // forgot-password and sign-up options because its user name is
                                    // non-empty.
                                    sendVerificationEmail {
                                        //Redirect back to sign-in with filled fields
                                        val signInFragment = SignInFragment.newInstance(email, password)
                                        goToFragment(signInFragment, "SignInFragment")
                                    }
                                }
                            })
                        }

                    hideLoader()

                    // The fragment may already be detached when Firebase answers, and requireView
                    // would then throw.
                    context ?: return@addOnCompleteListener

                    // The Firebase message replaces whatever text txtError held, such as the
                    // password-mismatch message.
                    if (task.exception != null) {
                        requireView().findViewById<TextView>(R.id.txtError).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.txtError).text = task.exception!!.localizedMessage
                    }
                }
            .addOnFailureListener {
                it.printStackTrace()
                hideLoader()
            }
    }

}
