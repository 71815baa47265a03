/*
 * Declares two distinct file-private integer request codes, 1 and 2.
 */
@file:Suppress("DEPRECATION")

package bririrel.blogspot.com.visionsender

private const val PICKFILE_REQUEST_CODE = 1
private const val photo_REQUEST_CODE = 2
