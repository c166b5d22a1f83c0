/*
 * Custom button view that starts the KYC login flow when tapped inside an AppCompatActivity.
 * Construction inflates the layout and reads layout_width, layout_height and the custom style and
 * text attributes. It then applies the dark or grey background and, when hosted by an activity,
 * observes Mati's configurations to tint the background and refresh the default label. onMeasure
 * forces a 5:1 width-to-height shape sized from the XML dimensions and resizes both side icons
 * from the final width. Mati.init must run before the view is built inside an activity, or
 * getInstance throws.
 */
package com.lannenex.mati_kyc_sdk;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.utils.Util;

/**
 * Widget to login with mati
 */
public class MatiLoginButton extends RelativeLayout {

    public enum Style {
        DARK, GREY
    }

    /**
     * mLeftImage is bound to the image_close id in the inflated layout.
     */
    private ImageView mLeftImage, mRightImage;
    private TextView mText;
    private Style mStyle = Style.DARK;
    /**
     * Raw XML layout sizes: either a pixel size or the negative MATCH_PARENT or WRAP_CONTENT
     * constants. Both read as WRAP_CONTENT when absent, including when the view is built from code
     * without attrs.
     */
    private int mAttrsHeight = 0;
    private int mAttrsWidth = 0;

    /**
     * Used to launch the login and as the LiveData lifecycle owner. It stays null when the context
     * is not itself an AppCompatActivity, and then clicks do nothing and no configuration is
     * observed.
     */
    @Nullable private AppCompatActivity mActivity = null;

    public MatiLoginButton(@NonNull Context context) {
        this(context, null);
    }

    @SuppressLint("ResourceType")
    public MatiLoginButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        if (context instanceof AppCompatActivity)
            mActivity = (AppCompatActivity) context;

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.widget_mati_login_button, this, true);

        mLeftImage = findViewById(R.id.image_close);
        mRightImage = findViewById(R.id.image_view_right);
        mText = findViewById(R.id.label_text);

        // Click listener
        setOnClickListener(new SingleClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onSingleClick(View pView) {
                // The activity passed here is the one whose onActivityResult later receives the
                // KYC result, because MatiLoginManager starts the flow from it.
                if (mActivity == null)
                    return;

                MatiLoginManager.getInstance().login(mActivity);
            }
        });

        // Retrieve width and height of this view
        final int[] systemAttrs = {android.R.attr.layout_width, android.R.attr.layout_height};
        final TypedArray systemTypedArray = context.obtainStyledAttributes(attrs, systemAttrs);
        try {
            mAttrsWidth = systemTypedArray.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            mAttrsHeight = systemTypedArray.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT);
        } finally {
            systemTypedArray.recycle();
        }

        // Custom attributes
        boolean isTextChanged = false;
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.MatiLoginButton, 0, 0);
        try {
            // Out-of-range values keep the DARK default instead of failing on the array index.
            int styleInt = typedArray.getInt(R.styleable.MatiLoginButton_style, 0);
            if (styleInt >= 0 && styleInt < Style.values().length)
                mStyle = Style.values()[styleInt];

            if (typedArray.hasValue(R.styleable.MatiLoginButton_text)) {
                // Recorded so later configuration changes do not overwrite a label set from XML.
                isTextChanged = true;
                setText(typedArray.getString(R.styleable.MatiLoginButton_text));
            }
            else
                setText(Strings.get(R.string.secure_login));

        } finally {
            typedArray.recycle();
        }

        updateStyle();

        final boolean finalIsTextChanged = isTextChanged;
        if (mActivity != null) {
            Mati.getInstance().getConfigurations().observe(mActivity, new Observer<Configurations>() {
                @Override
                public void onChanged(@Nullable Configurations pConfigurations) {
                    if (pConfigurations == null)
                        return;

                    // SRC_IN paints the configured color over the drawable's shape from
                    // updateStyle, which has already run by the time the observer is registered.
                    getBackground().setColorFilter(pConfigurations.getColor(), PorterDuff.Mode.SRC_IN);
                    if (!finalIsTextChanged)
                        setText(Strings.get(R.string.secure_login));
                }
            });
        }
    }

    private void updateStyle() {
        switch (mStyle) {
            case GREY:
                setBackgroundResource(R.drawable.bg_login_grey);
                mLeftImage.setBackgroundResource(R.drawable.bg_login_secure_grey);
                break;

            case DARK:
                setBackgroundResource(R.drawable.bg_login_dark);
                mLeftImage.setBackgroundResource(R.drawable.bg_login_secure_dark);
                break;
        }
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        final float WIDTH_HEIGHT_RATIO = 5.0F;

        int width = MeasureSpec.getSize(pWidthMeasureSpec);
        int height = MeasureSpec.getSize(pHeightMeasureSpec);

        if (mAttrsWidth != ViewGroup.LayoutParams.WRAP_CONTENT || mAttrsHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Only the height is set in XML. The height is capped at that value (MATCH_PARENT,
            // being negative, keeps the available height) and the width follows at five times it.
            // Example: layout_height 40px with 1000px available gives width min(1000, 200) = 200.
            if (mAttrsWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = mAttrsHeight < 0 ? height : Math.min(height, mAttrsHeight);
                width = Math.min(width, (int) (height * WIDTH_HEIGHT_RATIO));
            }

            else if (mAttrsHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                width = mAttrsWidth < 0 ? width : Math.min(width, mAttrsWidth);
                height = Math.min(height, (int) (width / WIDTH_HEIGHT_RATIO));
            }
            else {
                // Fit the largest box with the button ratio inside the available space
                if (width > height * WIDTH_HEIGHT_RATIO) {
                    width = (int) (height * WIDTH_HEIGHT_RATIO);
                }
                else {
                    height = (int) (width / WIDTH_HEIGHT_RATIO);
                }
            }
        }

        else {
            // Both sizes are wrap_content, so the width is capped at 250dp and the height follows
            // at one fifth. Example: if 250dp resolves to 500px and space allows, the result is
            // 500x100px.
            width = Math.min(width, Util.dpToPx(getContext(), 250.0F));
            height = Math.min(height, (int) (width / WIDTH_HEIGHT_RATIO));
        }

        // Each icon takes a fifth of the final width, with a quarter of that as padding. A
        // 500px-wide button gets 100px icons with 25px padding.
        int iconSize = (int) (width / 5.0F);
        int imagePadding = iconSize / 4;
        mLeftImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        ViewGroup.LayoutParams layoutParams = mLeftImage.getLayoutParams();
        layoutParams.width = iconSize;
        mLeftImage.setLayoutParams(layoutParams);

        mRightImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        layoutParams = mRightImage.getLayoutParams();
        layoutParams.width = iconSize;
        mRightImage.setLayoutParams(layoutParams);

        // EXACTLY specs make the RelativeLayout lay its children out inside the computed box
        // whatever mode the parent originally passed.
        pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
    }

    public void setText(String pText) {
        mText.setText(pText);
    }
    public void setText(@StringRes int pText) {
        mText.setText(pText);
    }
}
