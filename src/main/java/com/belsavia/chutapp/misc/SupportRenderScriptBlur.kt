/*
 * Implements the blur library's BlurAlgorithm with RenderScript. blur() creates the RenderScript
 * context and the blur script on first use and reuses them until destroy() clears them. Each blur
 * copies the bitmap into a new allocation, blurs it into a second one and copies the result back,
 * so the caller's bitmap is changed and also returned.
 */
package com.belsavia.chutapp.misc

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

import eightbitlab.com.blurview.BlurAlgorithm

/**
 * Blurs with RenderScript's intrinsic blur, in place. RenderScript is created on the first blur,
 * and the radius must be within (0, 25].
 */
@Suppress("DEPRECATION")
class SupportRenderScriptBlur(private val context: Context) : BlurAlgorithm {

    private var renderScript: RenderScript? = null
    private var blurScript: ScriptIntrinsicBlur? = null

    override fun blur(bitmap: Bitmap, blurRadius: Float): Bitmap {
        // After destroy() both fields are null, so the next blur creates a new context and script.
        val rs = renderScript ?: RenderScript.create(context).also { renderScript = it }
        // U8_4 is four 8-bit channels per pixel, the layout of ARGB_8888 bitmaps.
        val script = blurScript ?: ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)).also { blurScript = it }
        val allocation = Allocation.createFromBitmap(rs, bitmap)
        val output = Allocation.createTyped(rs, allocation.type)
        script.setRadius(blurRadius)
        script.setInput(allocation)
        script.forEach(output)
        output.copyTo(bitmap)
        // The two allocations are destroyed on every call; only the script and the context live
        // beyond it.
        allocation.destroy()
        output.destroy()
        return bitmap
    }

    override fun destroy() {
        blurScript?.destroy()
        renderScript?.destroy()
        blurScript = null
        renderScript = null
    }
}
