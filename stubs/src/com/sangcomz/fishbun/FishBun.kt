// Stands in for FishBun's album picker (com.sangcomz.fishbun), not served here: startAlbum opens
// PickerActivity for request code 27, which returns the picked images as an ArrayList<Uri> extra
// "intent_path", as the callers' onActivityResult read them.
package com.sangcomz.fishbun

import android.content.Intent
import androidx.fragment.app.Fragment
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter

class FishBun private constructor(private val fragment: Fragment) {

    private var maxCount = Int.MAX_VALUE

    fun setImageAdapter(adapter: GlideAdapter) = this

    fun setMaxCount(count: Int) = apply { maxCount = count }

    fun startAlbum() {
        val intent = Intent(fragment.requireContext(), PickerActivity::class.java)
        fragment.startActivityForResult(intent.putExtra(PickerActivity.MAX_COUNT, maxCount), 27)
    }

    companion object {
        fun with(fragment: Fragment) = FishBun(fragment)
    }
}
