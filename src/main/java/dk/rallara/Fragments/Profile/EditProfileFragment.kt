/*
 * Edits a User passed in the "profile" argument and saves it, optionally with a new photo. The
 * form is filled from the user in onViewCreated and copied back in saveProfile, which updates the
 * user through DataProvider and, once that succeeds, uploads the photo at imageUri. The photo
 * comes from the FishBun album picker or the camera; onActivityResult sets imageUri, re-encodes
 * the image as Base64 JPEG in profileImageData and shows it. imageUri survives recreation through
 * the saved-state bundle, so a camera result still finds its file.
 */
package dk.rallara.Fragments.Profile

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.sangcomz.fishbun.FishBun
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter

import de.hdodenhof.circleimageview.CircleImageView

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

import java.io.ByteArrayOutputStream
import java.io.File

import models.User

import providers.DataProvider
import providers.OnSuccessListener

class EditProfileFragment : BaseFragment() {

    /**
     * Changed in place by saveProfile; the same object is then sent to createOrUpdateUser.
     */
    lateinit var profile: User
    /**
     * One provider instance handles both the user update and the image upload.
     */
    val dp = DataProvider()

    /**
     * Request codes: the first is matched in onRequestPermissionsResult, the second in
     * onActivityResult.
     */
    private val CAMERA_PERMISION_REQUEST = 111
    private val CAMERA_PIC_REQUEST = 11

    /**
     * Set before the camera starts or when an album image is picked, and cleared on a cancelled
     * capture or a failed decode; saveProfile uploads only when it is non-null.
     */
    private var imageUri: Uri? = null
    /**
     * Holds no data until an image is encoded; once set, it is drawn again on every later
     * onActivityResult, whatever the request code.
     */
    var profileImageData = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if no arguments were set; the cast throws if "profile" is missing or is not a
        // User.
        val bundle = arguments!!
        profile = bundle.getSerializable("profile") as User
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
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<EditText>(R.id.txtEmail).setText(profile.email)
        requireView().findViewById<EditText>(R.id.txtName).setText(profile.name)
        requireView().findViewById<EditText>(R.id.txtPhone).setText(profile.phone)
        requireView().findViewById<EditText>(R.id.txtCity).setText(profile.city)
        requireView().findViewById<EditText>(R.id.txtState).setText(profile.state)

        // Both save buttons run the same save.
        requireView().findViewById<Button>(R.id.btnSave)
            .setOnClickListener {
            saveProfile()
        }

        requireView().findViewById<Button>(R.id.btnSave2)
            .setOnClickListener {
            saveProfile()
        }

        requireView().findViewById<CircleImageView>(R.id.profileImage)
            .setOnClickListener {

                // The positive button opens the album limited to one image; the negative button
                // goes to the camera, asking for permissions first when needed.
                AlertDialog.Builder(requireActivity())
                    .setMessage(getString(R.string.take_photo_or_pick_it_from_the_album))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.photo_album)) { dialog, which ->
                        FishBun.with(this).setImageAdapter(GlideAdapter()).setMaxCount(1).startAlbum()
                    }
                    .setNegativeButton(getString(R.string.camera)) { dialog, which ->

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                                ContextCompat.checkSelfPermission(
                                    requireActivity(),
                                    Manifest.permission.CAMERA
                                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                                    requireActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                                    requireActivity(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                ) != PackageManager.PERMISSION_GRANTED)
                        ) {
                            // Below API 23, permissions are granted at install, so the check is
                            // skipped and the camera opens directly; otherwise any of the three
                            // being missing triggers a request, whose answer arrives in
                            // onRequestPermissionsResult.
                            requestPermissions(
                                arrayOf(
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                ), CAMERA_PERMISION_REQUEST
                            )
                        } else {
                            openCamera()
                        }
                    }
                    .show()
            }
    }

    private fun saveProfile() {

        profile.email = requireView().findViewById<EditText>(R.id.txtEmail).text.toString()
        profile.name = requireView().findViewById<EditText>(R.id.txtName).text.toString()
        profile.phone = requireView().findViewById<EditText>(R.id.txtPhone).text.toString()
        profile.city = requireView().findViewById<EditText>(R.id.txtCity).text.toString()
        profile.state = requireView().findViewById<EditText>(R.id.txtState).text.toString()

        // The loader is hidden only in the success callbacks: right after the update when no photo
        // was chosen, or after the upload otherwise.
        showLoader()

        dp.createOrUpdateUser(profile, object : OnSuccessListener<User>{
            override fun onSuccess(result: User) {
                if(imageUri == null){
                    hideLoader()
                    return
                }
                // The upload starts only after the user update has succeeded, so the two calls
                // never overlap.
                dp.uploadUserImage(currentUserId!!, imageUri!!, object : OnSuccessListener<Uri>{
                    override fun onSuccess(result: Uri) {
                        hideLoader()
                    }
                })
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode ==  CAMERA_PERMISION_REQUEST) {
            // Only the first two results, camera and write storage in request order, are checked;
            // an empty array from a cancelled request opens nothing.
            if (grantResults.size >= 2 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED
            ) {
                openCamera()
            }
        }
    }

    private fun openCamera(){
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        // The file sits in the external storage root and is named by the current time in
        // milliseconds, so each capture gets a new name.
        val photo = File(Environment.getExternalStorageDirectory(), "" + System.currentTimeMillis())

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo))
        // Kept in a field because, with EXTRA_OUTPUT, the result intent need not carry the path;
        // onActivityResult reads the file from here.
        imageUri = Uri.fromFile(photo)

        startActivityForResult(intent, CAMERA_PIC_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var bitmap : Bitmap? = null

        // Result of the FishBun album picker
        if(requestCode == 27){

            if (data == null) {
                return
            }

            // FishBun returns its picks as a list under "intent_path"; with a maximum count of 1,
            // only the first is used.
            val tempImageUri = data.getParcelableArrayListExtra<Uri>("intent_path")

            if (tempImageUri == null) {
                return
            }

            imageUri = tempImageUri.first()
            // Decodes through the content resolver, and use closes the stream afterwards.
            bitmap = context?.contentResolver?.openInputStream(imageUri!!)?.use { BitmapFactory.decodeStream(it) }
            // An image the decoder cannot read is neither shown nor uploaded.
            if (bitmap == null) {
                imageUri = null
                return
            }
            profileImageData = encodeImage(bitmap!!)
        }
        else if (requestCode == CAMERA_PIC_REQUEST) {
            // A cancelled capture leaves no file: nothing to show or upload.
            if (resultCode != android.app.Activity.RESULT_OK) imageUri = null
            if (imageUri == null) {
                return
            }
            bitmap = context?.contentResolver?.openInputStream(imageUri!!)?.use { BitmapFactory.decodeStream(it) }
            profileImageData = encodeImage(bitmap!!)
        }

        // The image is encoded and decoded again before display, so what appears on screen is the
        // JPEG form.
        if(profileImageData.isNotEmpty()){

            // Base64.DEFAULT accepts the line breaks that encodeImage produces.
            val imageBytes = Base64.decode(profileImageData, Base64.DEFAULT)

            val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            requireView().findViewById<CircleImageView>(R.id.profileImage).setImageBitmap(decodedImage)

        }
    }

    private  fun encodeImage(bm:Bitmap):String {
        val  baos: ByteArrayOutputStream =  ByteArrayOutputStream()
        // Quality 100 is the highest JPEG setting, so the output size still grows with the
        // bitmap's pixel count.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // DEFAULT inserts line breaks into long output.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }
}
