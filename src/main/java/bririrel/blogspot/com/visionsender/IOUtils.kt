/*
 * Copies one stream into another through 2048-byte buffers and returns the byte count. Both
 * streams are closed even when the copy throws.
 */
package bririrel.blogspot.com.visionsender

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object IOUtils {
    private const val BUFFER_SIZE = 2048
    @Throws(Exception::class, IOException::class)
    fun copy(input: InputStream, output: OutputStream): Int {
        val buffer = ByteArray(BUFFER_SIZE)
        val `in` = BufferedInputStream(input, BUFFER_SIZE)
        val out = BufferedOutputStream(output, BUFFER_SIZE)
        var count = 0
        var n = 0
        try {
            // read returns -1 at end of stream; also stores each chunk length in n before the
            // comparison.
            while (`in`.read(buffer, 0, BUFFER_SIZE).also { n = it } != -1) {
                out.write(buffer, 0, n)
                count += n
            }
            out.flush()
        } finally {
            try {
                out.close()
            } catch (ignored: IOException) {
            }
            try {
                `in`.close()
            } catch (ignored: IOException) {
            }
        }
        return count
    }
}
