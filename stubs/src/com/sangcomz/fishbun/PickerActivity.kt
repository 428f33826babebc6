// Part of the FishBun stand-in (com.sangcomz.fishbun): a transparent activity that opens Android's
// image picker (ACTION_GET_CONTENT for image/*) and hands the picked Uris back to FishBun's caller
// as the ArrayList<Uri> extra "intent_path", at most the given count.
package com.sangcomz.fishbun

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class PickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uris = ArrayList<Uri>()
        val clip = data?.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
        } else {
            data?.data?.let { uris.add(it) }
        }
        if (resultCode == RESULT_OK && uris.isNotEmpty()) {
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra("intent_path", ArrayList(uris.take(maxCount))))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    private val maxCount get() = intent.getIntExtra(MAX_COUNT, 1)

    companion object {
        internal const val MAX_COUNT = "max_count"
    }
}
