/*
 * Shows an email/password sign-in form and also offers Facebook login, signing the user into
 * Firebase by either route. The two inputs can be prefilled through newInstance, and a prefilled
 * user name hides the Facebook, forgot-password and sign-up options. An email sign-in runs
 * attemptLogin: local checks, then Firebase, then the inherited email verification check and
 * redirectAndFinish. A Facebook sign-in runs openFacebookLoginScreen. Its result only arrives
 * because onActivityResult forwards to the CallbackManager created in onCreate, which then calls
 * the registered FacebookCallback.
 */
package dk.rallara.Fragments.SignUp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth

import dk.rallara.R

import utilities.AlertHelper
import utilities.Utilities

class SignInFragment : BaseSignUpFragment() {

    /**
     * Assigned in onCreate, before any click listener exists, so both sign-in paths can use it
     * without checks.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * Must be the same instance that openFacebookLoginScreen registers with LoginManager and that
     * onActivityResult feeds, or the Facebook result never reaches the callback.
     */
    private lateinit var mFacebookCallbackManager: CallbackManager

    //Arguments
    private val ARG_USERNAME = "UserName"
    /**
     * These keys are read inside newInstance's apply block, where they resolve to the new
     * fragment's own properties, so writing and reading the Bundle use the same keys.
     */
    private val ARG_PASSWORD = "Password"

    /**
     * An empty string, not null, means nothing was passed in, and onViewCreated compares against
     * emptiness to decide which buttons to show.
     */
    private var userName: String = ""
    private var password: String = ""

    companion object {
        @JvmStatic
        fun newInstance(userName: String, password: String) =
            SignInFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_USERNAME, userName)
                    putString(ARG_PASSWORD, password)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()

        // Created once per fragment instance and kept for every Facebook attempt this fragment
        // makes.
        mFacebookCallbackManager = CallbackManager.Factory.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments are null when the fragment is built with the plain constructor, as
        // SignUpFragment's callers and others may do, so both fields keep their empty defaults.
        arguments?.let {
            userName = it.getString(ARG_USERNAME, "")
            password = it.getString(ARG_PASSWORD, "")
        }

        requireView().findViewById<EditText>(R.id.txtEmail).setText(userName)
        requireView().findViewById<EditText>(R.id.txtPassword).setText(password)

        requireView().findViewById<TextView>(R.id.txtError).visibility = View.GONE // Hide error

        requireView().findViewById<Button>(R.id.btnSignIn).setOnClickListener {
            attemptLogin()
        } //Sign In

        requireView().findViewById<Button>(R.id.btnFacebookLogin).setOnClickListener {
            openFacebookLoginScreen()
        }// Facebook Sign-In

        requireView().findViewById<Button>(R.id.btnForgotPassword).setOnClickListener {
            val forgotPasswordFragment = ForgotPasswordFragment()
            goToFragment(forgotPasswordFragment, "forgotPasswordFragment")
        } //Forgot password

        requireView().findViewById<Button>(R.id.btnSignUp).setOnClickListener {
            val signUpFragment = SignUpFragment()
            goToFragment(signUpFragment, "signUpFragment")
        } //Sign-Up

        // Only offer the other options when no user name was passed in
        requireView().findViewById<FrameLayout>(R.id.btnFacebookLoginContainer).visibility = if (userName.isEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.btnForgotPassword).visibility = if (userName.isEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<Button>(R.id.btnSignUp).visibility = if (userName.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Reads the current field text, not the stored arguments, so edits to a prefilled form are
     * what get sent.
     */
    private fun attemptLogin() {
        requireView().findViewById<TextView>(R.id.txtError).visibility = View.GONE // Hide error
        val email = requireView().findViewById<EditText>(R.id.txtEmail).text.toString()
        val password = requireView().findViewById<EditText>(R.id.txtPassword).text.toString()

        // An empty field shows the generic error view without contacting Firebase.
        if (email.isEmpty() || password.isEmpty()) {
            //Show error message
            requireView().findViewById<TextView>(R.id.txtError).visibility = View.VISIBLE
            return
        }

        // Checked before showLoader so the loader never appears for an attempt that is rejected as
        // offline.
        if(!Utilities.isDeviceOnline(context)){
            AlertHelper.showNoInternetToast(requireContext())
            return
        }

        showLoader()
        // [START sign_in_with_email]
        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener { task ->
                    hideLoader()
                    if (task.isSuccessful) {

                        // A correct password alone does not finish sign-in: it goes through only
                        // when the inherited isEmailVerified check passes, otherwise an alert is
                        // shown and the user stays here.
                        if(!isEmailVerified){
                            // Email not verified yet
                            context ?: return@addOnCompleteListener
                            AlertHelper.showAlert(requireContext(), R.string.email_verification_text)
                            return@addOnCompleteListener
                        }

                        // Sign in success
                        redirectAndFinish()

                    } else {
                        // The callback can fire after the fragment is detached, and requireContext
                        // or requireView would then throw, so the branch stops early.
                        context ?: return@addOnCompleteListener
                        // If sign in fails, display a message to the user.
                        if (task.exception != null) {
                            Toast.makeText(context, requireContext().getString(R.string.invalid_credentials_please_try_again), Toast.LENGTH_LONG).show()
                        }

                        //Show error message
                        requireView().findViewById<TextView>(R.id.txtError).visibility = View.VISIBLE
                    }

                }
                .addOnFailureListener { exception ->
                    hideLoader()
                    Toast.makeText(context, exception.localizedMessage, Toast.LENGTH_LONG).show()
                }// [END sign_in_with_email]
    }

    /**
     * The flow is: register the callback, log out of any cached Facebook session so the login
     * screen is shown again, then request the email permission. The answer comes back through
     * onActivityResult into onSuccess, onCancel or onError.
     */
    private fun openFacebookLoginScreen() {

        // Facebook Login
        val mCallBack = object : FacebookCallback<LoginResult> {

            override fun onSuccess(loginResult: LoginResult) {

                // The Graph response and error are both ignored. The request only delays the
                // Firebase credential exchange, which reuses the access token from loginResult.
                val graphRequest = GraphRequest.newMeRequest(loginResult.accessToken) { _, _ ->

                    val credential = FacebookAuthProvider.getCredential(loginResult.accessToken.token)

                    auth.signInWithCredential(credential)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                redirectAndFinish()
                            }
                        }
                        .addOnFailureListener { exception ->
                            hideLoader()
                            Toast.makeText(activity, exception.message, Toast.LENGTH_LONG).show()
                        }
                }

                val parameters = Bundle()
                // Asks the me request for these profile fields. The callback above does not read
                // them.
                parameters.putString("fields", "id,name,email,first_name,last_name")
                graphRequest.parameters = parameters
                graphRequest.executeAsync()
            }

            override fun onCancel() {

            }

            override fun onError(exception: FacebookException) {
                Toast.makeText(activity , exception.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }

        showLoader()
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, mCallBack)
        val permissions = ArrayList<String>()
        permissions.add("email")

        LoginManager.getInstance().logOut()
        LoginManager.getInstance().logInWithReadPermissions(this, permissions)
    }

    /**
     * Without this forwarding call, LoginManager's result would never reach mCallBack.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)

    }

}
