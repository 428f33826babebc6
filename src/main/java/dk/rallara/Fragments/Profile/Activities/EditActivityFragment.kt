/*
 * Lets the user edit an existing Activity's title, description and photo list, and shows its
 * duration and temperatures read-only. onCreate takes the Activity from the arguments and copies
 * its image strings into the working list `images`. The album picker and the camera add to that
 * list, and PhotosAdapter displays it. saveActivity compares the working list with the Activity's
 * own list to choose which images to delete and which to upload. It then stores the result and
 * leaves the screen. `imageUri` is kept in the saved state so a camera photo survives the screen
 * being recreated.
 */
package dk.rallara.Fragments.Profile.Activities

import adapters.PhotosAdapter
import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sangcomz.fishbun.FishBun
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter
import dk.rallara.Fragments.BaseFragment
import dk.rallara.R
import java.io.ByteArrayOutputStream
import java.io.File
import models.Activity
import org.lucasr.twowayview.TwoWayView
import providers.DataProvider
import providers.OnSuccessListener

class EditActivityFragment : BaseFragment() {
    private lateinit var photosAdapter: PhotosAdapter
    private val CAMERA_PERMISION_REQUEST = 111
    private val WRITE_PERMISION_REQUEST = 112
    /**
     * Request code for the camera intent; onActivityResult uses it to tell the camera result apart
     * from other results.
     */
    private val CAMERA_PIC_REQUEST = 11
    private var imageUri: Uri? = null
    val dp = DataProvider()
    /**
     * Working copy of the image strings, edited on screen; `activity.images` keeps the saved list
     * until saveActivity replaces it. The same list object is handed to PhotosAdapter, and each
     * add is followed by notifyDataSetChanged.
     */
    val images: MutableList<String> = mutableListOf()
    lateinit var activity: Activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must hold an Activity under "activity"; a missing entry gives null, and
        // the cast to the non-null type then fails.
        activity = arguments?.getSerializable("activity") as Activity
        // The copy lets saveActivity diff the edited list against the untouched original.
        images.addAll(activity.images)
        // The camera's photo file, when the system recreated the screen while the camera was in front.
        imageUri = savedInstanceState?.getParcelable("imageUri")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.duration).text = activity.duration
        requireView().findViewById<EditText>(R.id.txtName).setText(activity.title)
        requireView().findViewById<EditText>(R.id.txtDescription).setText(activity.text)
        requireView().findViewById<TextView>(R.id.coreTemp).text =
                "${activity.temperature}\n${getString(R.string.degrees)}"
        requireView().findViewById<TextView>(R.id.ambientTemp).text =
                "${activity.ambientTemperature}\n${getString(R.string.degrees)}"
        requireView().findViewById<Button>(R.id.btnSave)
                .setOnClickListener { saveActivity() }
        requireView().findViewById<Button>(R.id.btnSave2)
                .setOnClickListener { saveActivity() }
        requireView().findViewById<TextView>(R.id.addPhotoTitle)
                .setOnClickListener { openMediaPicker() }
        requireView().findViewById<ImageView>(R.id.addPhotoImg)
                .setOnClickListener { openMediaPicker() }

        // The adapter gets the working list directly, so entries added in onActivityResult appear
        // after a data-set-changed notification.
        photosAdapter = PhotosAdapter(this.requireContext(), images, requireView().findViewById(R.id.addPhotoTitle))
        val photosListView = requireView().findViewById<TwoWayView>(R.id.lvItems)
        photosListView.adapter = photosAdapter
        // Tapping a photo opens the picker only when the Activity had no saved images; it checks
        // the saved list, not the working one.
        photosListView.setOnItemClickListener { _, _, _, _ ->
            if (activity.images.isEmpty()) {
                openMediaPicker()
            }
        }
    }

    /**
     * The text fields are copied into the Activity at once, but its image list changes only after
     * the uploads succeed. The loader is hidden, and the screen popped, only inside the innermost
     * success callback.
     */
    private fun saveActivity() {
        activity.title = requireView().findViewById<EditText>(R.id.txtName).text.toString()
        activity.text = requireView().findViewById<EditText>(R.id.txtDescription).text.toString()

        showLoader()
        val finalImages = mutableListOf<String>()
        val imagesToDel = mutableListOf<String>()
        val imagesToAdd = mutableListOf<Uri>()
        // Example: saved [a, b] and working [b, x] give imagesToDel [a] and finalImages [b]; the
        // next loop gives imagesToAdd [x].
        for (oldimg in activity.images) {
            if (!images.contains(oldimg)) {
                imagesToDel.add(oldimg)
            } else {
                finalImages.add(oldimg)
            }
        }
        for (newimg in images) {
            if (!activity.images.contains(newimg)) {
                imagesToAdd.add(Uri.parse(newimg))
            }
        }
        // Delete removed images, upload new ones, then save the activity
        dp.deleteImages(imagesToDel, object : OnSuccessListener<Unit> {
            override fun onSuccess(result: Unit) {
                // Uploaded images get their strings from the upload result, not from local URIs,
                // so kept images and new uploads are merged only here.
                dp.uploadActivityImages(activity, imagesToAdd.toList(), object : OnSuccessListener<List<String>> {
                    override fun onSuccess(result: List<String>) {
                        // Kept images come first and new uploads follow, so with upload result [u]
                        // the example above ends as [b, u].
                        finalImages.addAll(result)
                        activity.images = finalImages
                        dp.updateActivity(activity, object : OnSuccessListener<String> {
                            override fun onSuccess(result: String) {
                                hideLoader()
                                popFragment()
                            }
                        })
                    }
                })
            }
        })

    }

    /**
     * The positive button opens the FishBun album with Glide loading the thumbnails. The negative
     * button goes to the camera, passing through the permission check first.
     */
    private fun openMediaPicker() {
        AlertDialog.Builder(getActivity())
                .setTitle("RallaRa")
                .setMessage("Take the photo or pick it from the album!")
                .setCancelable(true)
                .setPositiveButton(
                        "Photo Album"
                ) { _, _ ->
                    FishBun.with(this)
                            .setImageAdapter(GlideAdapter())
                            .startAlbum()
                }
                .setNegativeButton(
                        "Camera"
                ) { _, _ ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(
                                    requireActivity(),
                                    Manifest.permission.CAMERA
                            ) != PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(
                                            requireActivity(),
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ) != PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(
                                            requireActivity(),
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    ) != PackageManager.PERMISSION_GRANTED)
                    ) {
                        // If any of the three permissions is missing, all three are requested
                        // together; the camera then opens from onRequestPermissionsResult. Below
                        // Android M the check is skipped and the camera opens straight away.
                        requestPermissions(
                                arrayOf(
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                ),
                                CAMERA_PERMISION_REQUEST
                        )
                    } else {
                        openCamera()
                    }
                }
                .show()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first two results, camera and write storage in the order requested, must be
        // granted. A denial or a shorter result array leaves the camera closed without any
        // message.
        if (requestCode == CAMERA_PERMISION_REQUEST && grantResults.size >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        }
    }

    /**
     * The photo file is named after the current millisecond clock value and sits in the external
     * storage root. The camera app writes the full image to that file.
     */
    private fun openCamera() {
        // Default VM policy so a file:// URI can be handed to the camera app
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        val photoFile = File(Environment.getExternalStorageDirectory(), System.currentTimeMillis().toString())
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
        // The file URI is kept in a field, and in the saved state, so the camera result branch can
        // add it to the list.
        imageUri = Uri.fromFile(photoFile)
        // The result comes back to onActivityResult under CAMERA_PIC_REQUEST.
        startActivityForResult(camera, CAMERA_PIC_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both branches return without changes when the result is not RESULT_OK, so cancelling
        // leaves the list as it was.
        if (requestCode == 27) {
            if (resultCode != android.app.Activity.RESULT_OK) return
            // Each returned Uri is stored as its string form. A null intent or a missing
            // "intent_path" extra makes the `!!` throw.
            for (path in data?.getParcelableArrayListExtra<Uri>("intent_path")!!)
                images.add(path.toString())
            photosAdapter.notifyDataSetChanged()
        } else if (requestCode == CAMERA_PIC_REQUEST) {
            if (resultCode != android.app.Activity.RESULT_OK) return
            // With no stored URI, for example if the camera was never opened from this screen,
            // nothing is added.
            val selectedImage = imageUri ?: return
            images.add(selectedImage.toString())
            photosAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The bitmap is inserted into the MediaStore with the title "RallaRa", and the returned string
     * is parsed as the Uri.
     */
    private fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(
                inContext.contentResolver,
                inImage,
                "RallaRa",
                null
        )
        return Uri.parse(path)
    }

    /**
     * Reads the DATA column of the first row of the query result. A null cursor or a null value
     * makes the `!!` throw.
     */
    private fun getRealPathFromURI(uri: Uri): String {
        val cursor = requireActivity().contentResolver.query(uri, null, null, null, null)
        cursor?.moveToFirst()
        val idx = cursor?.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
        return cursor?.getString(idx!!)!!
    }
}
