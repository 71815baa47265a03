/*
 * Lets the user browse folders under external storage and pick a file, or a folder when allowed,
 * and returns its path to the caller. onCreate wires the views, then lists the start folder once
 * storage write permission is granted, either at once or through onRequestPermissionsResult.
 * getDirImpl rebuilds the parallel lists path and mList for one folder and binds mList to the
 * ListView, so a row position indexes both. onItemClick opens folders or finishes with RESULT_OK
 * and RESULT_PATH. The back key climbs through parentPath until ROOT, and lastPositions restores
 * the scroll position on the way up.
 */
package bririrel.blogspot.com.visionsender

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.util.TreeMap

class ActivityFileDialog : AppCompatActivity(), AdapterView.OnItemClickListener {
    private var myPath: TextView? = null
    private var inputManager: InputMethodManager? = null
    private var mList: ArrayList<HashMap<String, Any>>? = null
    private var selectButton: Button? = null
    private lateinit var listView: ListView

    private var selectedFile: File? = null
    private var parentPath: String? = null
    private var currentPath = ROOT

    private var selectionMode = SelectionMode.MODE_CREATE
    private var formatFilter: Array<String>? = null
    private var canSelectDir = false

    /**
     * Maps a folder path to the row last clicked in it; getDir reads the entry for parentPath when
     * moving back up.
     */
    private val lastPositions = HashMap<String, Int>()
    /**
     * Absolute target paths in row order, at the same indexes as mList, so onItemClick can look up
     * a clicked position.
     */
    private var path: MutableList<String>? = null

    private fun setCreateVisible(v: View) {
        inputManager!!.hideSoftInputFromWindow(v.windowToken, 0)
    }

    private fun hideKeyboard(v: View) {
        inputManager!!.hideSoftInputFromWindow(v.windowToken, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelled is set first, so leaving by any route other than a selection reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED, intent)
        setContentView(R.layout.activity_file_dialog)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        myPath = findViewById(R.id.path)
        listView = findViewById(R.id.list_view)
        listView.onItemClickListener = this
        inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        selectButton = findViewById(R.id.fdButtonSelect)
        selectButton!!.visibility = View.GONE
        selectButton!!.setOnClickListener(View.OnClickListener { v ->
            if (selectedFile != null) {
                intent.putExtra(RESULT_PATH, selectedFile!!.path)
                setResult(RESULT_OK, intent)
                finish()
            }
        })
        // When the permission is not yet granted, listing waits for onRequestPermissionsResult.
        if (permissioner.requestPermissionForWriteExternalStorage(this)) {
            openSelectionFileDialog()
        }
    }

    fun openSelectionFileDialog() {
        selectionMode = intent.getIntExtra(SELECTION_MODE, SelectionMode.MODE_CREATE)
        formatFilter = intent.getStringArrayExtra(FORMAT_FILTER)
        canSelectDir = intent.getBooleanExtra(CAN_SELECT_DIR, false)
        val startPath: String = intent.getStringExtra(START_PATH) ?: ROOT
        // In folder mode the start folder is preselected and the select button shown, so a folder
        // can be accepted without opening anything.
        if (canSelectDir) {
            selectedFile = File(startPath)
            selectButton!!.visibility = View.VISIBLE
        }
        getDir(startPath)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a single-entry result is handled; any other result leaves the screen unchanged.
        if (grantResults.size == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openSelectionFileDialog()
            } else {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    private fun getDir(dirPath: String) {
        // True when the new path is shorter, that is when moving up, e.g. from /x/a/b to /x/a. The
        // stored position is read before getDirImpl, because getDirImpl overwrites parentPath with
        // the new folder's parent.
        val goDeep = dirPath.length < currentPath.length
        val position = lastPositions[parentPath]
        getDirImpl(dirPath)
        if (position != null && goDeep) listView.setSelection(position)
    }

    private fun getDirImpl(dirPath: String) {
        currentPath = dirPath
        val item = ArrayList<String>()
        path = ArrayList<String>()
        mList = ArrayList<HashMap<String, Any>>()
        var f = File(currentPath)
        var files = f.listFiles()
        // listFiles gives null when the path is not a listable directory; the listing then falls
        // back to ROOT.
        if (files == null) {
            currentPath = ROOT
            f = File(currentPath)
            files = f.listFiles()
        }
        myPath!!.text = getText(R.string.location).toString() + ": " + currentPath
        // Outside ROOT, two navigation rows are prepended: index 0 leads to ROOT and index 1 to
        // the parent folder. parentPath is updated here for the back key.
        if (currentPath != ROOT) {
            item.add(ROOT)
            addItem(ROOT, "\u041F\u0430\u043F\u043A\u0430")
            path!!.add(ROOT)
            item.add("\u043D\u0430 \u0443\u0440\u043E\u0432\u0435\u043D\u044C \u043D\u0438\u0436\u0435")
            addItem("\u043D\u0430 \u0443\u0440\u043E\u0432\u0435\u043D\u044C \u043D\u0438\u0436\u0435", "\u041F\u0430\u043F\u043A\u0430")
            path!!.add(f.parent)
            parentPath = f.parent
        }
        // TreeMaps keyed by name keep entries in String sort order, which is case-sensitive. Each
        // name map and its path map share keys, so their values line up.
        val dirsMap = TreeMap<String, String>()
        val dirsPathMap = TreeMap<String, String>()
        val filesMap = TreeMap<String, String>()
        val filesPathMap = TreeMap<String, String>()
        for (file in files!!) {
            // Names starting with a dot are dropped before any other check, for folders and files
            // alike.
            if (file.name.startsWith(".")) continue
            if (file.isDirectory) {
                // Unreadable, hidden, unlistable and empty folders are left out.
                if (!file.canRead() || file.isHidden || file.listFiles().isNullOrEmpty()) continue
                dirsMap[file.name] = file.name
                dirsPathMap[file.name] = file.path
            } else {
                if (!file.canRead() || file.isHidden) continue
                val sFileName: String = file.name
                val sFileNameLC = sFileName.toLowerCase()
                // With a filter, a file is kept when its lowercased name ends with any lowercased
                // filter entry; e.g. ".JPG" matches "photo.jpg". Without a filter, every readable,
                // non-hidden file is kept.
                if (formatFilter != null) {
                    var bContains = false
                    run {
                        var i = 0
                        val ii = formatFilter!!.size - 1
                        while (i <= ii) {
                            if (sFileNameLC.endsWith(formatFilter!![i].toLowerCase())) {
                                bContains = true
                                break
                            }
                            i++
                        }
                    }
                    if (bContains) {
                        filesMap[sFileName] = sFileName
                        filesPathMap[sFileName] = file.path
                    }
                } else {
                    filesMap[sFileName] = sFileName
                    filesPathMap[sFileName] = file.path
                }
            }
        }

        // Paths and rows are listed with the folders first, then the files
        item.addAll(filesMap.tailMap("").values)
        // Folder paths come before file paths, the same order as the rows added below, so a
        // position in path matches the same position in mList.
        path!!.addAll(dirsPathMap.tailMap("").values)
        path!!.addAll(filesPathMap.tailMap("").values)
        for (dir in dirsMap.tailMap("").values) {
            addItem(dir, "\u041F\u0430\u043F\u043A\u0430")
        }
        for (file in filesMap.tailMap("").values) {
            addItem(file, "\u0424\u0430\u0439\u043B")
        }
        // ITEM_KEY fills the main text view of each row and ITEM_CONTENT_DESCRIPTION fills the
        // helper text view.
        val fileList = SimpleAdapter(this, mList, R.layout.file_dialog_row,
                arrayOf(ITEM_KEY, ITEM_CONTENT_DESCRIPTION), intArrayOf(R.id.fdrowtext, R.id.fdrowtexthelper))
        listView.adapter = fileList
        fileList.notifyDataSetChanged()
    }

    // Auxiliary - check if the folder holds no non-empty subfolder and no file with an extension from the filter
    private fun isEmptyPath(files: File): Boolean {
        // Starts true only for an empty listing. It returns false at the first readable,
        // non-hidden subfolder with entries. For files, the flag follows the latest checked file
        // and stops at the first filter match. A listing of only skipped entries returns false.
        // Expects formatFilter to be set.
        var isEmpty: Boolean = files.listFiles().size == 0
        for (file in files.listFiles()) {
            if (!file.canRead() || file.isHidden) continue
            if (file.isDirectory) {
                if (file.listFiles().isNullOrEmpty()) continue
                return false
            } else {
                if (!file.canRead()) continue
                val sFileName: String = file.name
                val sFileNameLC: String = sFileName.toLowerCase()
                var bContains = false
                run {
                    var i = 0
                    val ii = formatFilter!!.size - 1
                    while (i <= ii) {
                        if (sFileNameLC.endsWith(formatFilter!![i].toLowerCase())) {
                            bContains = true
                            break
                        }
                        i++
                    }
                }
                isEmpty = !bContains
                if (!isEmpty) break
            }
        }
        return isEmpty
    }

    private fun addItem(fName: String, fFolder: String) {
        // Builds one adapter row; the second argument becomes the helper text shown under the
        // name.
        val item = HashMap<String, Any>()
        item[ITEM_KEY] = fName
        item[ITEM_CONTENT_DESCRIPTION] = fFolder
        mList!!.add(item)
    }

    override fun onItemClick(parent: AdapterView<*>?, v: View, position: Int, id: Long)
    {
        // The position indexes path directly because path was built in the same order as the
        // adapter rows.
        val fileName = path!!.get(position)
        val file = File(fileName)
        hideKeyboard(v)
        if (file.isDirectory) {
            if (file.canRead()) {
                // Saves the clicked row under the folder being left, so getDir can restore it when
                // the user comes back up.
                lastPositions[currentPath] = position
                getDir(path!!.get(position))
                // In folder mode, opening a folder also makes it the selection that the select
                // button returns.
                if (canSelectDir) {
                    selectedFile = file
                    v.isSelected = true
                }
            } else {
                AlertDialog.Builder(this)
                        .setTitle("[" + file.name + "] " + getText(R.string.cant_read_folder))
                        .setPositiveButton("OK") { dialog, which -> }
                        .setPositiveButton("\u041E\u041A") { dialog, which -> dialog.dismiss() }
                        .show()
            }
        } else {
            // Tapping a file returns its path at once, with no need for the select button.
            selectedFile = file
            v.isSelected = true
            intent.putExtra(RESULT_PATH, selectedFile!!.path)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back shows parentPath, the parent of the displayed folder; at ROOT the key falls
            // through to default handling.
            if (currentPath != ROOT) {
                getDir(parentPath!!)
                return true
            } else {
                return super.onKeyDown(keyCode, event)
            }
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    companion object {
        private val ITEM_KEY = "key"
        private val ITEM_CONTENT_DESCRIPTION = "contentDescription"
        /**
         * Absolute path of the external storage directory; navigation never goes above it.
         */
        private val ROOT = Environment.getExternalStorageDirectory().absolutePath
        /**
         * Intent extra keys: the caller sets START_PATH, FORMAT_FILTER, SELECTION_MODE and
         * CAN_SELECT_DIR, and reads RESULT_PATH.
         */
        val START_PATH = "START_PATH"
        val FORMAT_FILTER = "FORMAT_FILTER"
        val RESULT_PATH = "RESULT_PATH"
        val SELECTION_MODE = "SELECTION_MODE"
        val CAN_SELECT_DIR = "CAN_SELECT_DIR"

        /**
         * Values for the SELECTION_MODE extra; MODE_CREATE is used when the extra is absent.
         */
        object SelectionMode {
            val MODE_CREATE = 0
            val MODE_OPEN = 1
        }
    }
}
