/*
 * Pages through results with previous and next buttons by exchanging fragment results through the
 * parent fragment manager. A press changes the page, hides both buttons and sends page, per_page
 * and direction under key "a". A reply under "b" supplies max_pages and shows again only the
 * buttons whose direction has a page.
 */
package bririrel.blogspot.com.visionsender

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

class PageFragment(val per_page: Int = 1) : Fragment() {

    private lateinit var mPrev: Button
    private lateinit var mNext: Button
    private var page = 1
    private var maxPages = 1

    fun whetherButtonsIsVisible(direction: Int): Array<Boolean> {
        val return_ = arrayOf(false, false)
        // Index 0 is the previous button and index 1 the next; with page 1 and maxPages 3 this
        // gives false, true.
        return_[0] = page > 1
        return_[1] = page < maxPages
        return return_
    }

    private fun movePage(direction: Int) {
        val visible: Array<Boolean> = whetherButtonsIsVisible(direction)
        mPrev.setVisibility(if (visible[0]) View.VISIBLE else View.GONE)
        mNext.setVisibility(if (visible[1]) View.VISIBLE else View.GONE)
    }

    fun pressPrevOrNextButton(direction: Int) {
        page += direction
        // Both buttons stay hidden until a "b" reply arrives, so no second press can go out before
        // then.
        mPrev.setVisibility(View.GONE)
        mNext.setVisibility(View.GONE)
        parentFragmentManager.setFragmentResult(
            "a",
            bundleOf("page" to page, "per_page" to per_page, "direction" to direction)
        )
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_page, container, false)
        mNext = view.findViewById(R.id.next)
        mPrev = view.findViewById(R.id.prev)
        mPrev.setOnClickListener { pressPrevOrNextButton(-1) }
        mNext.setOnClickListener { pressPrevOrNextButton(1) }
        parentFragmentManager.setFragmentResultListener("b", this) { _, bundle ->
            maxPages = bundle.getInt("max_pages", 1)
            movePage(bundle.getInt("direction", 0))
        }
        // Direction 0 sends page 1 unchanged, so the first reply can set maxPages.
        pressPrevOrNextButton(0)
        return view
    }
}
