/*
 * A horizontal row of indicator children from the inflated layout, with one of them highlighted.
 * select styles every child as selected or not selected and records the position, which
 * getSelectedPosition returns.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lannenex.mati_kyc_sdk.R;

public class ProgressIndicator extends LinearLayout {

    private int mSelectedPosition = 0;

    public ProgressIndicator(Context context) {
        this(context, null);
    }

    public ProgressIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext())
                .inflate(R.layout.widget_progress_indicator, this, true);

        setOrientation(HORIZONTAL);

        select(0);
    }

    public void select(int pPosition) {
        // Positions outside 0 to 3 reset to 0, whatever the child count: select(5) highlights the
        // first child. A position within range but past the last child leaves every child
        // unselected.
        if (pPosition < 0 || pPosition > 3) {
            pPosition = 0;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (i == pPosition) {
                // The first position uses the blue selected drawable and any later position uses
                // the red one.
                if (i == 0) {
                    getChildAt(i).setBackgroundResource(R.drawable.indicator_selected_blue);

                } else {
                    getChildAt(i).setBackgroundResource(R.drawable.indicator_selected_red);
                }
            } else {
                getChildAt(i).setBackgroundResource(R.drawable.indicator_not_selected);
            }
        }
        mSelectedPosition = pPosition;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

}
