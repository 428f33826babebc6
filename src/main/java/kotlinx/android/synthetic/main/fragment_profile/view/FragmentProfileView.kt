// The view properties that the Kotlin Android Extensions plugin generated for fragment_profile.xml,
// for the ids ProfileFragment reads. The plugin is gone, so they are written out here.
package kotlinx.android.synthetic.main.fragment_profile.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.rallara.R

val View.btnEditProfile: Button get() = findViewById(R.id.btnEditProfile)

val View.lblName: TextView get() = findViewById(R.id.lblName)

val View.lblNoActivities: TextView get() = findViewById(R.id.lblNoActivities)

val View.listView: RecyclerView get() = findViewById(R.id.listView)

val View.profileImage: ImageView get() = findViewById(R.id.profileImage)
