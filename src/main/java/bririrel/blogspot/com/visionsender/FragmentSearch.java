/*
 * Takes a search keyword and opens ActivityCategory on a search URL for it, from either the search
 * button or the keyboard's Enter or Done action. An empty field shows an error dialog instead.
 */
package bririrel.blogspot.com.visionsender;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;

import java.net.URLEncoder;

public final class FragmentSearch extends Fragment {
    private Button mSearch;
    private EditText mSearchText;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_search, container, false);

        mSearchText = rv.findViewById(R.id.edit_search);
        mSearch = rv.findViewById(R.id.search);

        ViewCompat.setAccessibilityDelegate(mSearch, new AccessibilityDelegateCompat(){
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Screen readers reach the button after the text field, whatever the layout order.
                info.setTraversalAfter(mSearchText);
            }
        });

        mSearch.setOnClickListener((View v) -> searchStart());

        mSearchText.setOnEditorActionListener((TextView textView, int actionId, KeyEvent keyEvent) -> {
            // IME_NULL is the action reported for a hardware Enter key. A key reports its action
            // once as it goes down and once as it comes up; the search starts on the first.
            // Returning true consumes the event, so the key is not handled again.
            if((actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)
                    && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                searchStart();
            }

            // Enter and Done are consumed on both key down and up; other actions go on to default
            // handling.
            return actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL;
        });

        return rv;
    }

    public final void searchStart() {
        // Only an empty field is refused; text of spaces alone is searched.
        if(mSearchText.getText().toString().length() == 0) {
            new AlertDialog.Builder(getContext()).setMessage(getString(R.string.search_input_error))
                    .setOnCancelListener(null).setPositiveButton(getString(android.R.string.ok), null)
                    .create().show();
        } else {
            Intent intent = new Intent(getContext(), ActivityCategory.class);

            // ActivityCategory gets a fixed id of 1, the full search URL and a search flag.
            intent.putExtra("id", 1L);
            // URLEncoder escapes the keyword so it stays one query value: "cats & dogs" becomes
            // "cats+%26+dogs".
            intent.putExtra("url", "https://" + "news.example" + "/wp-json/relevanssi/v1/search?_fields=id,title,date,link&type=post&keyword=" +
                    URLEncoder.encode(mSearchText.getText().toString()));
            intent.putExtra("search", true);

            startActivity(intent);
        }
    }
}
