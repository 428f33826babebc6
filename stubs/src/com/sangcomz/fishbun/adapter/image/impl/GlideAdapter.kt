// Stands in for FishBun's GlideAdapter (com.sangcomz.fishbun), not served here. FishBun's album
// here is the system image picker, which draws its own thumbnails, so the adapter has no work.
package com.sangcomz.fishbun.adapter.image.impl

class GlideAdapter
