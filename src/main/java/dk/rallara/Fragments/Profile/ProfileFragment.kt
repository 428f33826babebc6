/*
 * Shows the signed-in user's profile: their name, their image and their activities, newest first.
 * From here the user can open or delete an activity, or go on to edit the profile. onCreate builds
 * the list adapter once and subscribes to its select and delete events. onViewCreated sends guests
 * and users without an id back to tab 0. Otherwise it fetches the user, then that user's
 * activities, and fetches the image separately. The loader shown before the user fetch is hidden
 * in the activities callback, and again after a delete completes.
 */
package dk.rallara.Fragments.Profile

import adapters.ActivitiesAdapter
import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import dk.rallara.Fragments.BaseFragment
import dk.rallara.Fragments.Profile.Activities.ActivityFragment
import dk.rallara.R
import kotlinx.android.synthetic.main.fragment_profile.view.*
import models.Activity
import models.User
import providers.DataProvider
import providers.OnSuccessListener
import utilities.AlertHelper

class ProfileFragment : BaseFragment() {

    // Member Variables
    lateinit var adapter: ActivitiesAdapter
    private lateinit var dp: DataProvider
    var profile: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set up adapter
        adapter = ActivitiesAdapter(requireContext(), arrayListOf())
        // The safe call means no handler is attached if the adapter exposes no selection stream.
        adapter.onActivitySelected?.subscribe {
            goToActivityFragment(it)
        }
        adapter.onActivityDelete?.subscribe {
            AlertDialog.Builder(context)
                .setMessage(getString(R.string.delete_item))
                .setCancelable(true)
                .setNegativeButton(R.string.no) { dialog, _ ->
                    dialog.cancel()
                }
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    dialog.cancel()
                    // The delete request is sent only after the user taps yes; tapping no or
                    // cancelling the dialog leaves the activity in place.
                    deleteActivity(it)
                }
                .show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // deleteActivity uses this provider, so it is set before the guest check can return early.
        dp = DataProvider()
        // Everything below dereferences currentUserId with !!, so it only runs once this check has
        // ruled out null.
        if (loggedInAsGuest || currentUserId == null) {
            AlertHelper.showAlert(requireContext(), R.string.restricted_access)
            switchTab(0)
            return
        }

        view.btnEditProfile.setOnClickListener { goToEditProfileFragment() }
        // The name stays blank until the user fetch fills it in.
        requireView().lblName.text = ""
        requireView().lblNoActivities.visibility = View.GONE

        requireView().listView.adapter = adapter
        requireView().listView.layoutManager = LinearLayoutManager(context)

        showLoader()
        val dataProvider = DataProvider()
        dataProvider.getUser(currentUserId!!, object : OnSuccessListener<User> {
            override fun onSuccess(result: User) {
                // The view may already be gone when the result arrives
                if (this@ProfileFragment.view?.lblName == null) { return }
                profile = result
                requireView().lblName.text = profile?.name
                // The activities are requested only after the user has loaded, so the list never
                // appears without a name above it.
                dataProvider.getActivities(currentUserId!!, object : OnSuccessListener<List<Activity>> {
                    override fun onSuccess(result: List<Activity>) {
                        if (this@ProfileFragment.view?.lblNoActivities == null) { return }
                        // Sorting descending by date puts the most recent activity at the top of
                        // the list.
                        adapter.mActivities = result.sortedByDescending { it.date }
                        adapter.notifyDataSetChanged()
                        // The empty label is shown only when the fetched list has no entries.
                        requireView().lblNoActivities.visibility =
                            if (!result.any()) { View.VISIBLE } else { View.GONE }
                        hideLoader()
                    }
                })
            }
        })

        // The image request runs alongside the user fetch, not after it; a null Uri leaves the
        // image view untouched.
        dataProvider.getUserImage(currentUserId!!, object : OnSuccessListener<Uri?> {
            override fun onSuccess(result: Uri?) {
                if (result == null) { return }
                context ?: return

                if (this@ProfileFragment.view?.profileImage == null) { return }
                Glide.with(context!!)
                    .load(result)
                    .into(requireView().profileImage)
            }
        })
    }

    private fun deleteActivity(activity: Activity) {
        showLoader()
        dp.deleteActivity(activity, object : OnSuccessListener<String> {
            override fun onSuccess(result: String) {
                // The deleted entry is removed locally by id rather than by reloading, so ids [3,
                // 5, 7] minus 5 leave [3, 7].
                adapter.mActivities = adapter.mActivities.filter { it.id != activity.id }
                adapter.notifyDataSetChanged()
                hideLoader()
            }
        })
    }

    private fun goToEditProfileFragment() {
        // Editing does nothing until the user fetch has set profile.
        if (profile == null) { return }
        val bundle = Bundle()
        // The edit screen receives the loaded user as a Serializable under the key "profile".
        bundle.putSerializable("profile", profile)
        val fragment = EditProfileFragment()
        fragment.arguments = bundle
        goToFragment(fragment, "editProfileFragment")
    }

    private fun goToActivityFragment(activity: Activity) {
        val bundle = Bundle()
        // The selected activity is handed over as a Serializable under the key "activity".
        bundle.putSerializable("activity", activity)
        val fragment = ActivityFragment()
        fragment.arguments = bundle
        goToFragment(fragment, "activityFragment")
    }

}
