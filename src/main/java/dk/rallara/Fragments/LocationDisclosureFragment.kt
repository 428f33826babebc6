/*
 * A notice screen shown before the location prompt. Its one button asks for fine and coarse
 * location in a single request. The result callback pops the fragment for that request code,
 * whatever the user answered.
 */
package dk.rallara.Fragments

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import dk.rallara.R

/**
 * Tells why the app asks for location, then asks for it. Whatever the answer, it pops, so the
 * start screen checks the permission again when it resumes.
 */
class LocationDisclosureFragment : BaseFragment() {

    companion object {
        /**
         * The code is matched in onRequestPermissionsResult, and a result carrying any other code
         * leaves the fragment on screen.
         */
        private const val LOCATION_PERMISSION_REQUEST = 1

        @JvmStatic
        fun newInstance(): LocationDisclosureFragment {
            return LocationDisclosureFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_location_disclosure, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnContinue).setOnClickListener {
            // Both permissions go in one request, so the result arrives once and the fragment pops
            // once.
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), LOCATION_PERMISSION_REQUEST
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            popFragment()
        }
    }
}
