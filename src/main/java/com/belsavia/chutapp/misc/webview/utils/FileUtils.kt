package com.belsavia.chutapp.misc.webview.utils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileUtils {
    fun deleteDirs(path: String, isDeleteDir: Boolean) {
        if (path.isEmpty()) return
        val file = File(path)
        if (!file.exists()) return
        // listFiles returns null for a plain file or an I/O error, so nothing is deleted in that
        // case.
        file.listFiles()?.let {
            for (child in it) {
                if (child.isDirectory) deleteDirs(child.absolutePath, isDeleteDir)
                else child.delete()
            }
            // Runs after the children are removed, because File.delete fails on a directory that
            // still has entries.
            if (isDeleteDir) file.delete()
        }
    }

    /**
     * Stream the data from the input to the output stream.
     */
    @Throws(IOException::class)
    fun copy(inputStream: InputStream, out: OutputStream) {
        val bs = ByteArray(0x200)
        var read: Int
        try {
            while (-1 != (inputStream.read(bs).also { read = it })) {
                out.write(bs, 0, read)
            }
        } finally {
            // Both streams are closed here, also when a read or write fails, so callers must not
            // reuse them afterwards.
            inputStream.close()
            out.close()
        }
    }
}
