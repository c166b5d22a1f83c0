/*
 * Builds a login button that inflates a layout with a left and a right image and takes a dark or
 * grey style from an XML attribute. It sizes itself to a 5:1 width-to-height box and sizes the two
 * icons from that width. A click starts the login flow through the MatiLoginManager singleton,
 * passing the activity that hosts the button. The context given to the constructor must be an
 * Activity, because init casts it.
 */
package com.lannenex.mati_kyc_sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Util;

public class MatiLoginButton extends RelativeLayout {

    /**
     * Stays DARK when the style attribute is missing or holds an index outside the enum.
     */
    private Type mType = Type.DARK;

    /**
     * Raw layout_width and layout_height, each WRAP_CONTENT, MATCH_PARENT or a pixel size.
     * onMeasure uses them to choose its sizing branch.
     */
    private int mAttrsHeight = 0;
    private int mAttrsWidth = 0;
    private Activity mActivity;
    private ImageView mLeftImage;
    private ImageView mRightImage;

    public MatiLoginButton(@NonNull Context context) {
        this(context, null);
    }

    @SuppressLint("ResourceType")
    public MatiLoginButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        // This cast throws ClassCastException if the view is inflated with a context that is not
        // an Activity.
        mActivity = (Activity) context;

        // Indexes 0 and 1 in the TypedArray below follow the order of this array.
        int[] systemAttrs = {android.R.attr.layout_width, android.R.attr.layout_height};
        TypedArray platformTypedArray = context.obtainStyledAttributes(attrs, systemAttrs);
        try {
            // Both values fall back to WRAP_CONTENT when the attribute is absent, for example with
            // null attrs from the one-argument constructor.
            mAttrsWidth = platformTypedArray.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            mAttrsHeight = platformTypedArray.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        } finally {
            platformTypedArray.recycle();
        }

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MatiLoginButton, 0, 0);
        try {
            int index = typedArray.getInt(R.styleable.MatiLoginButton_matiLoginButtonType, 0);
            // The bounds check keeps the default instead of throwing on an unexpected enum index.
            if (index >= 0 && index < Type.values().length) {
                mType = Type.values()[index];
            }
        } finally {
            typedArray.recycle();
        }

        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.widget_mati_login_button, this, true);
        mLeftImage = findViewById(R.id.image_view_left);
        mRightImage = findViewById(R.id.image_view_right);

        switch (mType) {
            case DARK:
                setBackgroundResource(R.drawable.bg_login_dark);
                mLeftImage.setBackgroundResource(R.drawable.bg_login_secure_dark);
                break;
            case GREY:
                setBackgroundResource(R.drawable.bg_login_grey);
                mLeftImage.setBackgroundResource(R.drawable.bg_login_secure_grey);
                break;
        }

        setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                // The activity captured in init is handed to the manager, which starts each screen
                // from it.
                MatiLoginManager.getInstance().login(mActivity);
            }
        });
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        // Width divided by height.
        final float EXPECTED_RATIO = 5f;

        int parentWidth = MeasureSpec.getSize(pWidthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(pHeightMeasureSpec);
        int width;
        int height;

        // When both sizes are wrap_content, the width is 250dp, capped by the parent. At density 2
        // with a 1080px parent, width is 500 and height 100.
        if (mAttrsWidth == ViewGroup.LayoutParams.WRAP_CONTENT && mAttrsHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = Math.min(parentWidth, Util.dpToPx(getContext(), 250f));
            height = Math.min(parentHeight, (int) (width / EXPECTED_RATIO));
        } else {
            if (mAttrsWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // A negative height here is MATCH_PARENT and takes the parent height. For example,
                // a height of 120 gives a width of 600 if the parent allows it; either min can
                // break the ratio.
                height = mAttrsHeight < 0 ? parentHeight : Math.min(parentHeight, mAttrsHeight);
                width = Math.min(parentWidth, (int) (height * EXPECTED_RATIO));
            } else if (mAttrsHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                width = mAttrsWidth < 0 ? parentWidth : Math.min(parentWidth, mAttrsWidth);
                height = Math.min(parentHeight, (int) (width / EXPECTED_RATIO));
            } else {
                // Here any explicit sizes are ignored and the largest 5:1 box is fitted into the
                // parent. A 1000x300 parent gives 1000x200; a 2000x300 parent gives 1500x300.
                if (parentWidth > parentHeight * EXPECTED_RATIO) {
                    width = (int) (parentHeight * EXPECTED_RATIO);
                    height = parentHeight;
                } else {
                    width = parentWidth;
                    height = (int) (parentWidth / EXPECTED_RATIO);
                }
            }
        }

        // Each icon gets a square slot one fifth of the width, which equals the height when the
        // ratio holds. A width of 500 gives a 100px icon with 25px padding.
        int iconSize = (int) (width / EXPECTED_RATIO);
        int padding = iconSize / 4;
        mLeftImage.setPadding(padding, padding, padding, padding);
        ViewGroup.LayoutParams params = mLeftImage.getLayoutParams();
        // Only the width is changed; the icon's height comes from the inflated layout.
        params.width = iconSize;
        mLeftImage.setLayoutParams(params);

        mRightImage.setPadding(padding, padding, padding, padding);
        params = mRightImage.getLayoutParams();
        params.width = iconSize;
        mRightImage.setLayoutParams(params);

        // EXACTLY specs force the computed size onto the RelativeLayout's own measurement of its
        // children.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public enum Type {
        DARK, GREY
    }
}
