/*
 * Wraps Firestore and Firebase Storage calls for users, their activities, profile images, activity
 * photos and cooking data, and also builds two fixed help pages from app resources. Each Firebase
 * method returns at once and reports its result later through an OnSuccessListener from the task's
 * success handler. Firestore keeps users in the users collection and each user's activities in an
 * activities subcollection, while Storage paths are keyed by user id and activity id. An
 * activity's id and userId must be set before its document or storage calls, since both form the
 * path.
 */
package providers

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import dk.rallara.R
import models.Activity
import models.InfoPage
import models.User
import java.util.UUID

class DataProvider {
    /**
     * Both fields hold the default Firebase instances, shared by every call in this class.
     */
    private val db = FirebaseFirestore.getInstance()
    private val storageDb = FirebaseStorage.getInstance()
    /**
     * Builds the pages locally with no network call; each pairs a title string, a body string and
     * a drawable id.
     */
    fun getInfoPages(context: Context): List<InfoPage> {
        var page1 = InfoPage(
            context.getString(R.string.insert_of_wireless_sensor),
            context.getString(R.string.sensor_is_placed_through_the_safety_mark),
            R.drawable.insert_probe
        )
        var page2 = InfoPage(
            context.getString(R.string.sensor_cleaning),
            context.getString(R.string.always_clean_sensor_after_cooking),
            R.drawable.clean_probe
        )
        return listOf(page1, page2)
    }

    /**
     * Looks up the download URL of <userId>/profile.jpg; any failure, such as a missing file, is
     * reported as null through the same success callback, so callers must handle null.
     */
    fun getUserImage(userId: String, onSuccessListener: OnSuccessListener<Uri?>) {
        var storageRef = storageDb.reference.child(userId)
        var imgRef = storageRef.child("profile.jpg")
        imgRef.downloadUrl.addOnSuccessListener{ img_url ->
            onSuccessListener.onSuccess(img_url)
        }.addOnFailureListener {
            onSuccessListener.onSuccess(null)
        }
    }

    /**
     * Overwrites the same profile.jpg path read by getUserImage, then resolves its download URL in
     * a second request; the listener fires only after both succeed.
     */
    fun uploadUserImage(userId: String, uri: Uri, onSuccessListener: OnSuccessListener<Uri>){
        var storageRef = storageDb.reference.child(userId)
        var imgRef = storageRef.child("profile.jpg")
        imgRef.putFile(uri).addOnSuccessListener {
            imgRef.downloadUrl.addOnSuccessListener{ img_url ->
                onSuccessListener.onSuccess(img_url)
            }
        }
    }

    /**
     * merge() writes only the fields in the map and keeps other fields already stored, creating
     * the document if absent; the listener receives the same User that was passed in.
     */
    fun createOrUpdateUser(user: User, onSuccessListener: OnSuccessListener<User>){
        db.collection("users").document(user.id)
            .set(user.toDocumentSnapshot(), SetOptions.merge())
            .addOnSuccessListener {
                onSuccessListener.onSuccess(user)
            }
    }

    /**
     * The snapshot is passed to User whether or not the document exists.
     */
    fun getUser(userId: String, onSuccessListener: OnSuccessListener<User>){
        db.collection("users").document(userId).get().addOnSuccessListener { document ->
            onSuccessListener.onSuccess(User(document))
        }
    }


    fun getActivities(userId: String, onSuccessListener: OnSuccessListener<List<Activity>>)
    {
        db.collection("users")
            .document(userId)
            .collection("activities")
            .get()
            .addOnSuccessListener { querySnapshot->
                var activities = querySnapshot.documents.map {docSnapshot ->
                    Activity(docSnapshot)
                }
                onSuccessListener.onSuccess(activities)
            }
    }

    fun createActivity(activity : Activity, onSuccessListener: OnSuccessListener<String>)
    {
        db.collection("users")
            .document(activity.userId)
            .collection("activities")
            .add(activity.ToDocumentSnapshot())
            .addOnSuccessListener { doc ->
                onSuccessListener.onSuccess(doc.id)
            }
            .addOnFailureListener{
                // Failures are only logged under the firebase tag; the listener is not called.
                Log.d("firebase", it.toString())
            }
    }

    fun updateActivity(activity: Activity, onSuccessListener: OnSuccessListener<String>)
    {
        db.collection("users")
            .document(activity.userId)
            .collection("activities")
            .document(activity.id)
            .set(activity.ToDocumentSnapshot())
            .addOnSuccessListener {
                onSuccessListener.onSuccess(activity.id)
            }
            .addOnFailureListener{
                Log.d("firebase", it.toString())
            }
    }

    fun deleteActivity(activity: Activity, onSuccessListener: OnSuccessListener<String>)
    {
        // Only the Firestore document is removed; the Storage paths keyed by this activity are not
        // touched here.
        db.collection("users")
            .document(activity.userId)
            .collection("activities")
            .document(activity.id)
            .delete()
            .addOnSuccessListener {
                onSuccessListener.onSuccess(activity.id)
            }
            .addOnFailureListener{
                Log.d("firebase", it.toString())
            }
    }

    fun uploadActivityCookingData(activity: Activity, cookingData: String, onSuccessListener: OnSuccessListener<Uri>)
    {
        val ref = storageDb
            .reference
            .child("cookingdata")
            .child(activity.userId)
            .child(activity.id)

        val metaData = StorageMetadata.Builder().setContentType("application/json").build()
        // toByteArray encodes the string as UTF-8, stored at cookingdata/<userId>/<activityId>,
        // replacing any earlier upload for that activity.
        ref.putBytes(cookingData.toByteArray(), metaData).addOnSuccessListener {
            ref.downloadUrl.addOnSuccessListener{url ->
                onSuccessListener.onSuccess(url)
            }
        }
    }

    fun getActivityCookingData(activity: Activity, onSuccessListener: OnSuccessListener<ByteArray?>)
    {
        val ref = storageDb.reference.child("cookingdata").child(activity.userId).child(activity.id)
        // 10 * 1024 * 1024 = 10485760 bytes; a larger object makes the download fail, which, like
        // a missing file, reaches the listener as null.
        ref.getBytes(10 * 1024 * 1024) // max file size = 10MB
            .addOnSuccessListener { data ->
                onSuccessListener.onSuccess(data)
            }.addOnFailureListener(){
                onSuccessListener.onSuccess(null)
            }
    }

    fun deleteImages(images: List<String>, onSuccessListener: OnSuccessListener<Unit>){
        // With an empty list the listener fires here and the loop below does nothing, so it fires
        // exactly once.
        if(images.isEmpty())
            onSuccessListener.onSuccess(Unit)

        // Counter shared by the delete callbacks; with three URLs the third successful delete
        // fires the listener, and a failed delete never increments it.
        var imagesDeleted = 0
        for(i in images){
            // Each entry must be a full Storage URL, such as those produced by
            // uploadActivityImages.
            val ref = storageDb.getReferenceFromUrl(i)
            ref.delete().addOnSuccessListener {
                imagesDeleted++
                if(imagesDeleted == images.size){
                    onSuccessListener.onSuccess(Unit)
                }
            }
        }
    }

    fun uploadActivityImages(activity: Activity, images: List<Uri>, onSuccessListener: OnSuccessListener<List<String>>){
        if(images.isEmpty()) {
            onSuccessListener.onSuccess(listOf())
        }

        val imageUrls = mutableListOf<String>()
        for(i in images){
            // A random UUID name keeps several images of one activity from overwriting each other.
            val imgName = UUID.randomUUID().toString()
            val ref = storageDb
                .reference
                .child("activities")
                .child(activity.userId)
                .child(activity.id)
                .child(imgName)
            val metaData = StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build()
            ref.putFile(i, metaData)
                .addOnSuccessListener {
                    ref.downloadUrl.addOnSuccessListener{uri ->
                        imageUrls.add(uri.toString())
                        // URLs are appended as downloads finish, so their order can differ from
                        // the input order; with two images the listener fires after the second URL
                        // arrives.
                        if(imageUrls.size == images.size)
                            onSuccessListener.onSuccess(imageUrls)

                    }
            }
        }
    }
}
