package bririrel.blogspot.com.visionsender

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

/**
 * File helpers for shared and picked images.
 */
object AndroidUtilities {
    /**
     * Copies the Uri's content into a file in the app's cache and returns that file's path.
     */
    @Throws(Exception::class)
    fun getFilePathFromURI(context: Context, uri: Uri?): String {
        val file = File(context.cacheDir, getFileName(uri!!.path!!))
        IOUtils.copy(context.contentResolver.openInputStream(uri)!!, FileOutputStream(file))
        return file.path
    }

    /**
     * The file path of a file: Uri; for a content: Uri the one its provider tells, else a copy in
     * the cache; null when none.
     */
    fun getRealPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) return null
        val data = try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst() && it.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
        return data ?: try { getFilePathFromURI(context, uri) } catch (e: Exception) { null }
    }

    fun getFileName(path: String): String = path.substringAfterLast('/')
}
