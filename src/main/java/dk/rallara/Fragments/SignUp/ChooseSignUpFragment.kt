/*
 * Entry sign-up screen offering email registration or Facebook login, and skipping straight to the
 * main screen when a verified user is already signed in. The Facebook path checks connectivity,
 * shows the loader, registers a callback, logs out any earlier Facebook session and requests the
 * email permission. The result comes back through onActivityResult into the callback manager. On
 * success the callback fetches the profile through the Graph API, signs into Firebase with the
 * same token, saves the user through DataProvider and moves to FinishSignUpFragment.
 */
package dk.rallara.Fragments.SignUp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import java.util.ArrayList
import models.User
import providers.DataProvider
import providers.OnSuccessListener
import utilities.AlertHelper
import utilities.Utilities

class ChooseSignUpFragment : BaseSignUpFragment() {

    /**
     * Created in onCreate. Both openFacebookLoginScreen and onActivityResult dereference it with
     * !!, so they rely on onCreate having run first.
     */
    private var mFacebookCallbackManager: CallbackManager? = null
    private lateinit var auth: FirebaseAuth
    private val dp: DataProvider = DataProvider()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()
        mFacebookCallbackManager = CallbackManager.Factory.create()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_signup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both conditions must hold, so a signed-in but unverified user still gets the sign-up
        // buttons. The early return keeps the buttons from being wired after a redirect.
        if (currentUserId != null && isEmailVerified) {
            redirectAndFinish()
            return
        }
        requireView().findViewById<Button>(R.id.btnRegister).setOnClickListener { goToFragment(SignUpFragment(), "signUpFragment") }
        requireView().findViewById<Button>(R.id.btnFacebookLogin).setOnClickListener { openFacebookLoginScreen() }
    }

    private fun openFacebookLoginScreen() {
        if (!Utilities.isDeviceOnline(context)) {
            AlertHelper.showNoInternetToast(requireContext())
            return
        }
        showLoader()
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager!!,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // Runs when the profile fields requested below arrive. A null profile ends the
                    // flow here.
                    val request = GraphRequest.newMeRequest(loginResult.accessToken) { user, _ ->
                        user ?: return@newMeRequest
                        // Throws if the profile carries no id
                        user.getString("id")
                        // For example, first_name "Ana" and last_name "Berg" give "Ana Berg".
                        // getString throws if either field is missing.
                        val displayName = user.getString("first_name") + " " + user.getString("last_name")
                        // Email is optional in the profile, and an empty string is stored when it
                        // is absent.
                        val userEmail = if (user.has("email")) user.getString("email") else ""
                        val credential = FacebookAuthProvider.getCredential(loginResult.accessToken
                            .token)
                        // The Firebase credential comes from the same access token that the Graph
                        // request used.
                        auth.signInWithCredential(credential).addOnCompleteListener { task ->
                            if (task.isSuccessful && auth.currentUser != null) {
                                val dbUser = User().apply {
                                    email = userEmail
                                    name = displayName
                                    // The stored id is the Firebase uid, not the Facebook id read
                                    // above.
                                    id = auth.currentUser!!.uid
                                }
                                dp.createOrUpdateUser(dbUser, object : OnSuccessListener<User> {
                                    override fun onSuccess(result: User) {
                                        // Navigation happens only after the user record is saved.
                                        // Only onSuccess is handled, so this screen stays open if
                                        // the save never reports success.
                                        Utilities.addUserEmail(activity, userEmail)
                                        goToFragment(FinishSignUpFragment(),"finishSignUpFragment")
                                    }
                                })
                            }
                            // Runs after every sign-in result, before the database write
                            // completes.
                            hideLoader()
                            if (task.exception != null) {
                                Toast.makeText(activity, task.exception?.localizedMessage, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    val parameters = Bundle()
                    // These fields supply the first_name, last_name and email read in the callback
                    // above.
                    parameters.putString("fields", "id,name,email,first_name,last_name")
                    request.parameters = parameters
                    request.executeAsync()
                }

                override fun onCancel() {
                    hideLoader()
                }

                override fun onError(exception: FacebookException) {
                    hideLoader()
                    Toast.makeText(activity, exception.localizedMessage, Toast.LENGTH_LONG).show()
                }
            })
        val permissions = ArrayList<String>()
        permissions.add("email")
        // Logging out first makes the login start from a fresh session instead of a cached token.
        LoginManager.getInstance().logOut()
        // The outcome reaches the registered callback through onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, permissions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, none of the FacebookCallback methods would be called.
        mFacebookCallbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

}
