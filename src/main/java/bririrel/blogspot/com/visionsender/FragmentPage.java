/*
 * Shows previous and next buttons for a paged list and reports presses to its parent fragment
 * manager under the result key "a", with the new page and the direction -1, 0 or 1. It learns the
 * real page and page count from results under "b" on the same manager, and only then sets which
 * buttons show: previous above page 1, next below the last page. Each new view sends direction 0,
 * so the list loads the current page.
 */
package bririrel.blogspot.com.visionsender;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

public final class FragmentPage extends Fragment {

    private final int per_page;

    private long page; // page of posts
    private long maxPages; // maximum count of pages occupied by posts

    private Button mPrev;
    private Button mNext;

    public FragmentPage(int per_page) {
        this.per_page = per_page;
        page = 1L;
        maxPages = 1L;
    }

    public FragmentPage() {
        this(1);
    }

    private final Boolean[] whetherButtonsIsVisible() {
        Boolean[] array = new Boolean[]{false, false};

        // Index 0 is previous and 1 is next: page 1 of 3 shows only next, 3 of 3 only previous, 1
        // of 1 neither.
        array[0] = page > 1L;
        array[1] = page < maxPages;

        return array;
    }

    private final void movePage() {
        Boolean[] whetherButtonsIsVisible = whetherButtonsIsVisible();

        mPrev.setVisibility(whetherButtonsIsVisible[0] ? View.VISIBLE : View.GONE);
        mNext.setVisibility(whetherButtonsIsVisible[1] ? View.VISIBLE : View.GONE);
    }

    public final void pressPrevOrNextButton(byte direction) {
        // The local page moves at once, but the buttons wait for the reply under "b", whose page
        // replaces this one.
        page += direction;

        Bundle bundle = new Bundle(2);
        bundle.putLong("page", page);
        bundle.putByte("direction", direction);
        getParentFragmentManager().setFragmentResult("a", bundle);
    }

    private FragmentResultListener fragmentResultListener = new FragmentResultListener() {
        @Override
        public void onFragmentResult(String requestKey, Bundle result) {
            maxPages = result.getLong("max_pages", 1L);
            page = result.getLong("page", 1L);

            movePage();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pressPrevOrNextButton((byte) (v.getId() == R.id.prev ? -1 : 1));
        }
    };

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_page, parent, false);

        mPrev = rv.findViewById(R.id.prev);
        mNext = rv.findViewById(R.id.next);

        mPrev.setOnClickListener(clickListener);
        mNext.setOnClickListener(clickListener);

        // Tied to this fragment's lifecycle, so results arrive only while it is started.
        getParentFragmentManager().setFragmentResultListener("b", this, fragmentResultListener);

        pressPrevOrNextButton((byte)0);

        return rv;
    }

    /**
     * The listeners go with the fragment, not its view, so a view made again still gets them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        clickListener = null;
        fragmentResultListener = null;
    }
}
