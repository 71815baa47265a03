/*
 * Collects an order for a description (a name, an email, a comment, and an image file or a link)
 * and posts it as a multipart form through OkHttp, then reports the JSON answer in dialogs.
 * onCreateView restores the saved name and email, fills the link or comment from urlSend, and
 * wires the pick and send buttons. onActivityResult records the chosen file in fpath: request code
 * 1 is the picker and 2 is the camera. The send handler reads fpath and the fields, and its
 * callbacks clear them after a successful send. While a request is in flight, the send button and
 * ActivityMain.setEnable are switched off, and each shown answer switches them back on.
 */
package bririrel.blogspot.com.visionsender

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

import com.yandex.metrica.YandexMetrica

class SenderFragment : Fragment() {
    private lateinit var mFIO: EditText
    private lateinit var mEmail: EditText
    lateinit var mComment: EditText
    lateinit var mURL: EditText
    lateinit var mSend: Button
    lateinit var mPick: Button
    /**
     * Path of the attached image, or null when there is none; it is set by onActivityResult and
     * cleared after a successful send.
     */
    var fpath: String? = null
    /**
     * Set by takePhoto before the camera starts, and read as the fallback path when a
     * request-code-2 result carries no output Uri.
     */
    private lateinit var photoUri: Uri
    /**
     * Written on the OkHttp callback thread just before the UI-thread dialog reads it.
     */
    lateinit var errorMessage: String
    val DCIMCamera: String
        get() = "/"
    /**
     * True only after a camera result; a successful send then reports one "camera" metric event
     * and resets it, and picking a file resets it too.
     */
    var camera = false
    /**
     * Path appended to the host when the request URL is built; it is kept percent-encoded exactly
     * as written.
     */
    private val url = "/%d0%b7%d0%b0%d0%ba%d0%b0%d0%b7%d0%b0%d1%82%d1%8c-%d0%be%d0%bf%d0%b8%d1%81%d0%b0%d0%bd%d0%b8%d0%b5"
    /**
     * Given before the view is created; a valid URL goes to the link field and any other text goes
     * to the comment.
     */
    var urlSend: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onDestroy() {
        // Saves the name and email to the "email" preferences so that onCreateView can restore
        // them; commit writes synchronously.
        var sp = activity!!.getSharedPreferences("email", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("email", mEmail.text.toString())
        editor.putString("fio", mFIO.text.toString())
        editor.commit()
        camera = false
        super.onDestroy()
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val v= inflater.inflate(R.layout.fragment_sender, container, false)
        mFIO = v.findViewById(R.id.edit_fio)
        mEmail = v.findViewById(R.id.edit_email)
        mComment = v.findViewById(R.id.edit_comment)
        mURL=v.findViewById(R.id.edit_url)
        if (urlSend!=null) {
            if (URLUtil.isValidUrl(urlSend)) {
                mURL.setText(urlSend)
            } else mComment.setText(urlSend)
        }
        mSend = v.findViewById(R.id.send)
        mPick = v.findViewById(R.id.filepick)
        // Restores the values saved in onDestroy, or an empty string on first run.
        var sp = activity!!.getSharedPreferences("email", Context.MODE_PRIVATE)
        mEmail.setText(sp.getString("email",""))
        mFIO.setText(sp.getString("fio",""))

        mPick.setOnClickListener {
            val intent = Intent()
            val requestCode: Int
            // Both branches use request code 1, which onActivityResult handles as a file pick
            // rather than a camera shot.
            if (Build.VERSION.SDK_INT < 19) {
                intent
                        .setAction(Intent.ACTION_GET_CONTENT)
                        .setType("image/*")
                requestCode = 1
            } else {
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                intent
                        .setType("image/*")
                        .putExtra("android.content.extra.SHOW_ADVANCED", true)
                        .putExtra("android.provider.extra.SHOW_ADVANCED", true)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
                requestCode = 1
            }

            // Keeps a picked file from being counted as a camera shot in the metric.
            camera = false
            startActivityForResult(intent, requestCode)
        }
        // Restores the attachment label when the view is recreated while a file is still attached.
        if (fpath!=null) {
            val f = File(fpath!!)
            mPick.setText(getString(R.string.pickdone) + ": " + f.getName())
        }

        mSend.setOnClickListener(View.OnClickListener {
            // Locks sending until an answer is shown; a 200 answer that arrives after the fragment
            // lost its activity leaves them locked.
            mSend.setEnabled(false)
            (activity as ActivityMain?)!!.setEnable = false
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Checks run in this order: name, email, then file-or-link. They test only for empty
            // text, so whitespace passes.
            if (mFIO.getText().toString().length == 0) {
                activity!!.runOnUiThread(Runnable {
                    AlertDialog.Builder(context)
                            .setMessage("Ошибка: необходимо заполнить ФИО")
                            .setPositiveButton("ОК") { dialog, id -> dialog.dismiss() }.create().show()
                    mSend.setEnabled(true)
                    (activity as ActivityMain?)!!.setEnable = true
                })
                return@OnClickListener
            }
            // Fixed hidden form fields are sent as they stand, followed by the locale of the
            // device configuration, such as "ru_RU".
            builder.addFormDataPart("_wpcf7", "22")
            builder.addFormDataPart("_wpcf7_locale", resources.configuration.locale.toString())
            builder.addFormDataPart("_wpcf7_unit_tag", "wpcf7-f22-p20-o1")
            builder.addFormDataPart("_wpnonce", "075dca889b")
            builder.addFormDataPart("_wpcf7_quiz_answer_quiz-39", "42795f298622bc87764835011b85f2a8")
            builder.addFormDataPart("_wpcf7_is_ajax_call", "1")
            builder.addFormDataPart("your-name", mFIO.getText().toString())
            if (mEmail.getText().toString().length == 0) {
                activity!!.runOnUiThread(Runnable {
                    AlertDialog.Builder(context)
                            .setMessage("Ошибка: необходимо заполнить емайл")
                            .setPositiveButton("ОК") { dialog, id -> dialog.dismiss() }.create().show()
                    mSend.setEnabled(true)
                    (activity as ActivityMain?)!!.setEnable = true
                })
                return@OnClickListener
            }
            // At least one of a file or a link is required; both may be sent together.
            if (fpath == null && mURL.text.toString().length == 0) {
                activity!!.runOnUiThread(Runnable {
                    AlertDialog.Builder(context)
                            .setMessage("Ошибка: необходимо либо прикрепить файл, либо указать адресс ссылки на файл")
                            .setPositiveButton("ОК") { dialog, id -> dialog.dismiss() }.create().show()
                    mSend.setEnabled(true)
                    (activity as ActivityMain?)!!.setEnable = true
                })
                return@OnClickListener
            }
            builder.addFormDataPart("your-email", mEmail.getText().toString())
            if (mURL.text.toString().length>0) {
                builder.addFormDataPart("url-545", mURL.text.toString())
            }
            // The app's signature string is appended after a newline to whatever comment was
            // typed, even an empty one.
            builder.addFormDataPart("your-message", mComment.text.toString()+"\n"+getString(R.string.sendByApp))
            builder.addFormDataPart("quiz-39", "31")
            if (fpath != null) {
                val file = File(fpath!!)
                // The file is read when the body is written, and it is always labelled image/jpeg
                // whatever its real type.
                builder.addFormDataPart("file-568", file.getName(), RequestBody.create("image/jpeg".toMediaTypeOrNull(), file))
            }
            // Each send builds a new client with 10-second timeouts. Redirects are not followed,
            // so a 3xx answer falls into the non-200 branch.
            OkHttpClient.Builder().followRedirects(false)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS).build().newCall(Request.Builder()
                    .url("https://orders.example$url")
                    .addHeader("accept-language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
                    .addHeader("accept", "application/json, text/javascript, */*; q=0.01")
                    .addHeader("accept-encoding", "gzip, deflate, br")
                    .addHeader("x-requested-with", "XMLHttpRequest")
                    .addHeader("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.142 Safari/537.36")
                    .post(builder.build())
                    .build()).enqueue(object : Callback {
                // Runs on an OkHttp background thread, hence runOnUiThread; it does nothing once
                // the fragment has no activity.
                override fun onFailure(call: Call, e: IOException) {
                    if (activity != null) {
                        activity!!.runOnUiThread(Runnable {
                            AlertDialog.Builder(context)
                                    .setMessage("Не удалось отправить заявку!")
                                    .setPositiveButton("ОК") { dialog, id -> dialog.dismiss() }.create().show()
                            mSend.setEnabled(true)
                            (activity as ActivityMain?)!!.setEnable = true
                        })
                    }
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    if (response.code == 200) {
                        val o = JSONObject(decode(response.body?.string().toString()))
                        if (activity == null) {
                            // The form was left while the order was sent: nothing shows the answer.
                        } else if (o.getBoolean("mailSent")) {
                            activity!!.runOnUiThread(Runnable {
                                AlertDialog.Builder(context)
                                        .setMessage("Заявка на описание отправлена")
                                        .setPositiveButton("ОК") { dialog, id -> dialog.dismiss() }.create().show()
                                if (camera) {
                                    camera = false
                                    YandexMetrica.reportEvent("camera")
                                }
                                // Clears the comment, link and attachment but keeps the name and
                                // email for the next order.
                                mComment.setText("")
                                mURL.setText("")
                                mSend.setEnabled(true)
                                mPick.setText(getString(R.string.text_file_label))
                                fpath = null
                                (activity as ActivityMain?)!!.setEnable = true
                            })
                        } else {
                            // When mailSent is false, only the first entry of "invalids" is shown,
                            // or the answer's own message when there is none, as on a mail failure.
                            val ja = o.optJSONArray("invalids")
                            // The optional lookups yield null rather than throwing, so the
                            // fallback to the top-level "message" applies.
                            val jo = ja?.optJSONObject(0)
                            errorMessage = jo?.optString("message") ?: o.optString("message")
                            activity!!.runOnUiThread(Runnable {
                                AlertDialog.Builder(context)
                                        .setMessage("Заявка на описание не отправлена: $errorMessage")
                                        .setPositiveButton("ОК") { dialog, id -> dialog.dismiss() }.create().show()
                                mSend.setEnabled(true)
                                (activity as ActivityMain?)!!.setEnable = true
                            })
                        }
                    } else {
                        if (activity != null) {
                            activity!!.runOnUiThread(Runnable {
                                AlertDialog.Builder(context)
                                        .setMessage("Ошибка отправки заявки")
                                        .setPositiveButton("ОК") { dialog, id -> dialog.dismiss() }.create().show()
                                mSend.setEnabled(true)
                                (activity as ActivityMain?)!!.setEnable = true
                            })
                        }
                    }
                    // Releases the response body; this is reached only when parsing above did not
                    // throw.
                    if (response.body != null) response.body!!.close()
                }
            })
        })
        return v
    }

    /**
     * Creates an empty JPEG temp file in the app's external pictures folder and starts the camera
     * with request code 2. Errors from file creation or from a missing camera app are swallowed,
     * and the method returns true in every case.
     */
    private fun takePhoto(rootView: View): Boolean {
        try {
            camera = false
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            photoUri = Uri.fromFile(
                    File.createTempFile("JPEG_$timeStamp", ".jpg", context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            )
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri).putExtra(Intent.EXTRA_REFERRER,photoUri)
                    .putExtra("android.intent.extra.quickCapture",true)
            startActivityForResult(takePictureIntent, 2)
        } catch (e: IOException) {
        } catch (e: ActivityNotFoundException) {
        }
        return true
    }

    // Replaces every "\uXXXX" escape sequence in the text with its character
    fun decode(`in`: String): String {
        var s = `in`
        var r = 0
        var ch = 0
        var from = 0
        while (s.indexOf("\\u", from).also { r = it } > -1 && r <= s.length - 6) {
            // A "\\u" not followed by four hex digits, such as an escaped backslash before a "u",
            // stays as it is.
            ch = s.substring(r + 2, r + 6).toIntOrNull(16) ?: -1
            // Skips past an escape that is not hex so that the next search does not find it again
            // and loop forever.
            if (ch < 0) from = r + 2
            else s = s.substring(0, r) + ch.toChar() + s.substring(r + 6)
        }
        return s
    }

    /**
     * Returns the text from the last dot, dot included: "a.tar.gz" gives ".gz", and a name with no
     * dot gives "".
     */
    private fun getExtension(filename: String): String {
        var i = filename.lastIndexOf('.')
        return if (i >= 0) filename.substring(i) else ""
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // A content Uri is turned into a file path by AndroidUtilities.getRealPath; without a
            // Uri, the path is taken from the ActivityFileDialog.RESULT_PATH extra.
            if (data!!.data != null) {
                fpath = AndroidUtilities.getRealPath(context!!,data.getData()!!)
            } else if (data.data == null) {
                fpath = data.getStringExtra(ActivityFileDialog.RESULT_PATH)
            }
            mPick.text = getString(R.string.pickdone) + ": " + AndroidUtilities.getFileName(fpath!!)
            return
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 2)) {
            // Prefers the "output" Uri returned by the camera and falls back to photoUri, logging
            // which part was missing.
            fpath = data?.getParcelableExtra<Uri>("output")?.path
            if (fpath == null) {
                fpath = photoUri.path
                Log.i("issue", if (data == null) "intent is null" else "path or uri is null")
            }
            // Shows only the last path segment; for example, "/x/y/shot.jpg" shows "shot.jpg".
            mPick.text = getString(R.string.pickdone) + ": " + fpath!!.split("/").last()
            camera = true
            return
        } else if (fpath == null) {
            mPick.text = getString(R.string.text_file_label)
        }
        // Reached only on the non-OK or unhandled paths, because both handled results return
        // early.
        super.onActivityResult(requestCode, resultCode, data)
    }

}
