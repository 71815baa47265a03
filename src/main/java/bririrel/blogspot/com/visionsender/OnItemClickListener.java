/*
 * Item click callback by position; long clicks return false, unhandled, unless overridden.
 */
package bririrel.blogspot.com.visionsender;

import android.view.View;

interface OnItemClickListener {
    void OnItemViewClicked(int position, View view);

    default boolean OnItemViewLongClicked(int position, View view) {
        return false;
    }
}
