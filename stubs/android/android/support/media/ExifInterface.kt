// Stand-in for com.android.support:exifinterface, not served here (only its androidx successor is). Picasso
// 2.71828 reads a picture file's orientation with it; without it every file load fails unseen. The two members
// Picasso calls, handed to androidx's ExifInterface.
package android.support.media

class ExifInterface(filename: String) {
    private val exif = androidx.exifinterface.media.ExifInterface(filename)

    fun getAttributeInt(tag: String, defaultValue: Int): Int = exif.getAttributeInt(tag, defaultValue)
}
