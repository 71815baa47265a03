/*
 * Hosts five screens in one container (news, all categories, tags, sender and search), switched by
 * five buttons. Each button swaps the fragment, sets the refresh item's visibility and saves its
 * screen index in the "start" preferences. onCreate opens the saved screen on a normal launch, or
 * hands a shared image or text to the sender fragment and opens it. A push-open intent can
 * overwrite the saved index first. The refresh item rebuilds the current list screen with a new
 * fragment instance.
 */
package bririrel.blogspot.com.visionsender

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.yandex.metrica.YandexMetrica

class ActivityMain : AppCompatActivity() {

    /**
     * Stays null until onCreateOptionsMenu runs, so the safe calls in the click handlers change
     * refresh visibility only once the menu exists.
     */
    private var mMenu: Menu? = null
    private lateinit var mNews: Button
    private lateinit var mAll: Button
    private lateinit var mTags: Button
    private lateinit var mSend: Button
    private lateinit var mSearch: Button
    private lateinit var mNewsFragment: FragmentNews
    private lateinit var mAllCategoryFragment: FragmentAllCategories
    /**
     * Declared as FragmentAllCategories but holds a FragmentAllTags, so the tags screen is a
     * subtype of the categories screen.
     */
    private lateinit var mAllTagFragment: FragmentAllCategories
    private lateinit var mSenderFragment: SenderFragment
    private lateinit var mSearchFragment: FragmentSearch

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // These instances are created once per onCreate and reused by the buttons; only the
        // refresh item replaces some of them later.
        mSenderFragment = SenderFragment()
        mNewsFragment = FragmentNews()
        mAllCategoryFragment = FragmentAllCategories()
        mAllTagFragment = FragmentAllTags()
        mSearchFragment = FragmentSearch()

        mNews = findViewById(R.id.news)
        mSend = findViewById(R.id.send)
        mAll = findViewById(R.id.all)
        mTags = findViewById(R.id.tags)
        mSearch = findViewById(R.id.search)

        // All five handlers follow the same steps, and the saved index (News 0, All 1, Send 2,
        // Tags 3, Search 4) must match the when block below that restores it.
        mNews.setOnClickListener {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            mMenu?.findItem(R.id.refresh)?.isVisible = true
            fragmentTransaction.replace(R.id.maincontainer, mNewsFragment, "new")
            fragmentTransaction.commit()
            val editor = getSharedPreferences("start", Context.MODE_PRIVATE).edit()
            editor.putInt("fragment", 0)
            // commit() writes to disk synchronously, so the index is saved before the next launch
            // reads it.
            editor.commit()
        }
        mSend.setOnClickListener{
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            mMenu?.findItem(R.id.refresh)?.isVisible = false
            fragmentTransaction.replace(R.id.maincontainer, mSenderFragment, "sender")
            fragmentTransaction.commit()
            val editor = getSharedPreferences("start", Context.MODE_PRIVATE).edit()
            editor.putInt("fragment", 2)
            editor.commit()
        }
        mAll.setOnClickListener{
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            mMenu?.findItem(R.id.refresh)?.isVisible = true
            fragmentTransaction.replace(R.id.maincontainer, mAllCategoryFragment, "all")
            fragmentTransaction.commit()
            val editor = getSharedPreferences("start", Context.MODE_PRIVATE).edit()
            editor.putInt("fragment", 1)
            editor.commit()
        }
        mTags.setOnClickListener{
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            mMenu?.findItem(R.id.refresh)?.isVisible = true
            fragmentTransaction.replace(R.id.maincontainer, mAllTagFragment, "tags")
            fragmentTransaction.commit()
            val editor = getSharedPreferences("start", Context.MODE_PRIVATE).edit()
            editor.putInt("fragment", 3)
            editor.commit()
        }
        mSearch.setOnClickListener{
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            mMenu?.findItem(R.id.refresh)?.isVisible = false
            fragmentTransaction.replace(R.id.maincontainer, mSearchFragment, "search")
            fragmentTransaction.commit()
            val editor = getSharedPreferences("start", Context.MODE_PRIVATE).edit()
            editor.putInt("fragment", 4)
            editor.commit()
        }

        val action = intent?.action
        if(action == Intent.ACTION_SEND) {
            // A null type gives false through the elvis, so neither handler runs; the two checks
            // are independent and at most one of them can match a given type.
            if (intent.type?.startsWith("image/")?:false) {
                handleSendImage(intent) // Handle single image being sent
            }
            if(intent.type?.startsWith("text/plain")?:false){
                handleSendUrl(intent)
            }
        }
        else if("deeplink" != intent?.action){
            val sp = getSharedPreferences("start", Context.MODE_PRIVATE)
            // Example: payload "3" saves index 3 and opens Tags; a null or empty payload becomes
            // "0" and opens News; a payload with any non-digit leaves the saved index unchanged.
            if("com.yandex.metrica.push.action.OPEN" == intent.action) {
                var idString = intent.getStringExtra(".extra.payload")
                if(idString == null || idString.isEmpty()) idString = "0"
                if(TextUtils.isDigitsOnly(idString)) {
                    sp.edit().putInt("fragment", idString.toInt()).commit()
                }
            }
            // A stored index outside 0..4 matches no branch, and then no screen is opened.
            when(sp.getInt("fragment", 0)){
                0 -> mNews.performClick()
                1 -> mAll.performClick()
                2 -> mSend.performClick()
                3 -> mTags.performClick()
                4 -> mSearch.performClick()
            }
        }
        // Tags is hidden only after the restore above, so a saved index of 3 still opens the tags
        // screen.
        mTags.visibility = View.GONE
    }

    /**
     * Acts only when EXTRA_STREAM holds a Uri. If getFilePathFromURI throws, getRealPath is tried
     * next, then the Uri's own path.
     */
    private fun handleSendImage(intent: Intent) {
        var fpath : String?
        if (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) is Uri) {
            val imageUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            try {
                fpath = AndroidUtilities.getFilePathFromURI(this, imageUri)
                // fpath is set before the click so the sender fragment already has the path when
                // the click puts it in the container.
                mSenderFragment.fpath = fpath
                mSend.performClick()
                YandexMetrica.reportEvent("shareIN")
            } catch (e: Exception) {
                if (imageUri != null) {
                    fpath = AndroidUtilities.getRealPath(this, imageUri)
                    if (fpath == null) {
                        fpath = imageUri.path
                    }
                    mSenderFragment.fpath = fpath
                    mSend.performClick()
                    YandexMetrica.reportEvent("shareIN")
                }
                else {
                    AlertDialog.Builder(this)
                            .setMessage("Ошибка приёма файла изображения: URI неверный!")
                            .setPositiveButton("ОК") { dialog, id -> dialog.dismiss() }
                            .create().show()
                    Toast.makeText(this, "Error occured, URI is invalid", Toast.LENGTH_LONG).show()
                }
            }
        }

    }

    /**
     * A missing EXTRA_TEXT skips the whole block, so the sender screen is not opened.
     */
    private fun handleSendUrl(intent: Intent?) {
        intent!!.getStringExtra(Intent.EXTRA_TEXT)?.let {
            mSenderFragment.urlSend = it
            mSend.performClick()
            YandexMetrica.reportEvent("shareINLink")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Kept so the button handlers can toggle refresh later.
        mMenu = menu
        menuInflater.inflate(R.menu.nav_menu_main, menu)
        // The saved screen is placed in onCreate, before mMenu is set, so Send and Search hide
        // refresh here as their buttons do.
        menu.findItem(R.id.refresh).isVisible = !mSenderFragment.isAdded && !mSearchFragment.isAdded
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // A failure to start the chooser is swallowed, and the item still counts as handled.
            R.id.navigation_share_app -> {
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    // The text is a newline, the share string, a blank line, the share URL and a
                    // blank line.
                    var shareMessage = "\n${getString(R.string.share)}\n\n"
                    shareMessage = "$shareMessage${getString(R.string.share_url)}\n\n"
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    startActivity(Intent.createChooser(intent, "Выберите одно"))
                    YandexMetrica.reportEvent("shareOUT")
                } catch (e: Exception) {
                }
                return true
            }
            // A new instance replaces the visible one, so the screen is rebuilt from scratch. News
            // is checked first, then tags; any other case falls through to all categories.
            R.id.refresh -> {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                val newFragment = supportFragmentManager.findFragmentByTag("new")
                if(newFragment != null && newFragment.isVisible){
                    mNewsFragment = FragmentNews()
                    fragmentTransaction.replace(R.id.maincontainer, mNewsFragment, "new")
                }
                else {
                    // This is reassigned even when tags is not visible, so a later Tags click also
                    // gets a new instance.
                    mAllTagFragment = FragmentAllTags()
                    val tagsFragment = supportFragmentManager.findFragmentByTag("tags")
                    if(tagsFragment != null && tagsFragment.isVisible) fragmentTransaction.replace(R.id.maincontainer, mAllTagFragment, "tags")
                    else {
                        mAllCategoryFragment = FragmentAllCategories()
                        fragmentTransaction.replace(R.id.maincontainer, mAllCategoryFragment, "all")
                    }
                }
                fragmentTransaction.commit()
                return true
            }
            else ->
                return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The setter enables or disables only News and Send, and the getter reports News alone.
     */
    var setEnable: Boolean
        get() = mNews.isEnabled
        set(value) {
            mNews.isEnabled = value
            mSend.isEnabled = value
        }
}
