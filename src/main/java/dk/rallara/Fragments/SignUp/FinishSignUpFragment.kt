/*
 * Inflates the closing sign-up layout and wires its one button to replace this screen with a
 * SignInFragment under the tag signInFragment.
 */
package dk.rallara.Fragments.SignUp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import dk.rallara.R

/**
 * Closes the sign-up: the account is made, and the button leads on to sign-in.
 */
class FinishSignUpFragment : BaseSignUpFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_finish_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnSignIn).setOnClickListener {
            // A new SignInFragment is made on each tap rather than looked up by its tag.
            goToFragment(SignInFragment(), "signInFragment")
        }
    }
}
