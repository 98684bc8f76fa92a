// Stand-in for BlurView (eightbitlab.com.blurview): the library is not served by the registries here. A plain
// FrameLayout that takes the calls the app makes (setupWith and the chained settings of BlurView 1.6); it draws
// its children without blurring what lies behind it, and frees the blur algorithm it was given when detached.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var blurAlgorithm: BlurAlgorithm? = null

    // The settings object whose calls chain, as in BlurView 1.6
    fun setupWith(rootView: ViewGroup): BlurViewFacade = BlurViewFacade()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        blurAlgorithm?.destroy()
    }

    inner class BlurViewFacade {

        fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade = this

        fun setBlurAlgorithm(algorithm: BlurAlgorithm): BlurViewFacade = apply {
            blurAlgorithm?.destroy()
            blurAlgorithm = algorithm
        }

        fun setBlurRadius(radius: Float): BlurViewFacade = this

        fun setHasFixedTransformationMatrix(hasFixedTransformationMatrix: Boolean): BlurViewFacade = this
    }
}
