// Stand-in for BlurView's BlurAlgorithm (eightbitlab.com.blurview): the library is not served by the registries
// here. Only what the app and the BlurView stand-in need.
package eightbitlab.com.blurview

import android.graphics.Bitmap

interface BlurAlgorithm {

    // Blurs the bitmap with the given radius and returns the result
    fun blur(bitmap: Bitmap, blurRadius: Float): Bitmap

    // Frees what the algorithm holds
    fun destroy()
}
