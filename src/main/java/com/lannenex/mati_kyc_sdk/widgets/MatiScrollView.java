/*
 * A ScrollView that reports each scroll change to one optional listener, passing the new and old
 * horizontal and vertical offsets.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MatiScrollView extends ScrollView {

    private OnScrolledListener mOnScrolledListener;

    public MatiScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MatiScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener runs before the superclass handling, and with no listener set the scroll is
        // simply passed on.
        if (mOnScrolledListener != null) {
            mOnScrolledListener.onScrolled(l, t, oldl, oldt);
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrolledListener(OnScrolledListener pOnScrolledListener) {
        // Only one listener is held; each call replaces it, and null turns reporting off.
        mOnScrolledListener = pOnScrolledListener;
    }

    public interface OnScrolledListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

}
