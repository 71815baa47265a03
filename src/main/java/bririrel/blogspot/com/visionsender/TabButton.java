/*
 * A button that acts as a tab: its fragment id picks a tag string and decides whether it is
 * selected. Selection is read from one static current id shared by every TabButton, so changing
 * that id changes isSelected for all of them at once. For accessibility the button reports a
 * localized tab role instead of a button class.
 */
package bririrel.blogspot.com.visionsender;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public final class TabButton extends Button {

    /**
     * Both this and each button's own id default to -1, so a button whose id was never set reports
     * selected until a real tab id is stored here.
     */
    protected static byte currentFragmentId = -1;
    private final String tags[] = new String[] {"new", "all", "tags", "sender", "search"};
    private byte fragmentId = -1;
    public TabButton(Context context) {
        this(context, null);
    }

    public TabButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TabButton(@NonNull Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public TabButton(@NonNull Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    // Empty class name keeps screen readers from announcing "button"; the role comes from the node extras
    @Override
    public CharSequence getAccessibilityClassName() {
        return "";
    }

    public final byte getFragmentId() {
        return fragmentId;
    }

    public final void setFragmentId(byte id) {
        fragmentId = id;
    }

    @Override
    public Object getTag() {
        // Ids outside 0..4, including the default -1, give an empty tag instead of an array index
        // error.
        if(fragmentId < 0 || fragmentId >= tags.length) {
            return "";
        }
        return tags[fragmentId];
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.getExtras().putCharSequence("AccessibilityNodeInfo.roleDescription",
                getContext().getString(R.string.tab));
    }

    @Override
    public boolean isSelected() {
        return getFragmentId() == currentFragmentId;
    }
}
