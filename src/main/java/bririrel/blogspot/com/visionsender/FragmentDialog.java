package bririrel.blogspot.com.visionsender;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Lets the user edit the subject and text of a send intent before it is forwarded. setIntent must
 * be called before the view is created, because onCreateView reads the intent at once; the
 * intent is kept in the saved state for a restored dialog.
 */
public final class FragmentDialog extends DialogFragment {
    public EditText subj;
    public EditText text;
    public CheckBox delete_checkbox;
    public Button ok;
    private Intent intent;
    private boolean shouldDeleteFiles;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that the system restores, after a rotation say, gets its intent back here.
        if (savedInstanceState != null) intent = savedInstanceState.getParcelable("intent");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("intent", intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog, container, false);
        subj = rootView.findViewById(R.id.subject);
        text = rootView.findViewById(R.id.text);
        delete_checkbox = rootView.findViewById(R.id.delete_checkbox);
        ok = rootView.findViewById(R.id.ok);
        subj.setText(getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
        text.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        // The delete option only applies when the intent carries EXTRA_STREAM.
        if (!getIntent().hasExtra(Intent.EXTRA_STREAM)) {
            delete_checkbox.setVisibility(View.GONE);
        }
        ok.setOnClickListener(view -> {
            // An empty field leaves the existing extra as it was instead of clearing it.
            if (subj.getText().toString().length() > 0) {
                getIntent().putExtra(Intent.EXTRA_SUBJECT, subj.getText().toString());
            }
            if (text.getText().toString().length() > 0) {
                getIntent().putExtra(Intent.EXTRA_TEXT, text.getText().toString());
            }
            Intent chooser = Intent.createChooser(getIntent(), getString(R.string.select_one));
            // The request code tells the activity's result handler which case ran: 1 with files, 2
            // without. shouldDeleteFiles is set first so isShouldDeleteFiles matches the code. The
            // activity starts the chooser, so the result goes to the activity.
            if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                shouldDeleteFiles = delete_checkbox.isChecked();
                getActivity().startActivityForResult(chooser, 1);
            } else {
                shouldDeleteFiles = false;
                getActivity().startActivityForResult(chooser, 2);
            }
            dismiss();
        });
        return rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    public final Intent getIntent() {
        return intent;
    }
    public boolean isShouldDeleteFiles() {
        return shouldDeleteFiles;
    }
    public final void setIntent(Intent intent) {
        this.intent = intent;
    }
}
