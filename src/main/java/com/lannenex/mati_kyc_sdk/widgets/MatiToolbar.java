/*
 * Inflates a toolbar layout into itself and exposes its back and close buttons, icon, title and
 * background colour. When the view is created with an Activity context, the constructor wires back
 * to onBackPressed with a slide-right exit and close to finish with a slide-down exit, and callers
 * can replace either one through the setters. setLogoUrl remembers a URL and loads it with Glide.
 * While that URL is non-null, changeTheme changes only the background and leaves the icon alone;
 * otherwise it also sets a themed default logo. setStatusBarHeightMargin pushes the toolbar below
 * the status bar.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Util;

public class MatiToolbar extends FrameLayout {
    private ImageView mCloseImage;
    private ImageView mBackImage;
    private ImageView mIcon;

    private LinearLayout mToolbar;
    private String logoUrl;

    public MatiToolbar(Context context) {
        this(context, null);
    }

    public MatiToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.widget_mati_toolbar, this, true);

        mCloseImage = findViewById(R.id.image_close);
        mBackImage = findViewById(R.id.image_back);
        mIcon = findViewById(R.id.image_icon);
        mToolbar = findViewById(R.id.toolbar_container);

        // Default listeners are set only when the context itself is an Activity. A wrapped context
        // gets none, and both buttons keep the visibility the layout gives them.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            setOnBackClickListener(new SingleClickListener()  {
                @Override
                public void onSingleClick(View pView) {
                    activity.onBackPressed();
                    // An enter animation of 0 leaves the screen underneath unanimated while this
                    // one slides out to the right.
                    activity.overridePendingTransition(0, R.anim.slide_out_to_right);
                }
            });
            setOnCloseClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View pView) {
                    activity.finish();
                    // The close button finishes the Activity outright, unlike back, and exits
                    // downward.
                    activity.overridePendingTransition(0, R.anim.slide_out_to_bottom);
                }
            });
        }
    }

    public void setIcon(@DrawableRes int pImageRes) {
        mIcon.setImageResource(pImageRes);
    }

    public void setIcon(String pImageUrl) {
        // A null URL is ignored, so the current icon stays in place.
        if(pImageUrl==null) return;
        // Glide.with(this) ties the request to this view's lifecycle, and fitCenter scales the
        // image to fit inside the ImageView.
        Glide.with(this).load(pImageUrl).fitCenter().into(mIcon);
    }

    public void setOnCloseClickListener(OnClickListener pOnClickListener) {
        mCloseImage.setOnClickListener(pOnClickListener);
    }

    public void setOnBackClickListener(OnClickListener pOnClickListener) {
        // Passing null hides the button with GONE, which frees its space, whereas hideBackButton
        // uses INVISIBLE, which keeps the space.
        mBackImage.setVisibility(pOnClickListener == null ? GONE : VISIBLE);
        mBackImage.setOnClickListener(pOnClickListener);
    }

    public void hideBackButton() {
        // INVISIBLE keeps the button's slot in the layout, unlike the GONE used when the back
        // listener is cleared.
        mBackImage.setVisibility(INVISIBLE);
    }

    public void hideCloseButton() {
        mCloseImage.setVisibility(INVISIBLE);
    }

    public void showBackButton() {
        mBackImage.setVisibility(VISIBLE);
    }

    public void showCloseButton() {
        mCloseImage.setVisibility(VISIBLE);
    }

    public void changeTheme(boolean light) {
        mToolbar.setBackgroundColor(light
                ? ContextCompat.getColor(getContext(), R.color.matiBackgroundColorLight)
                : ContextCompat.getColor(getContext(), R.color.matiBackgroundColorDark));

        // a custom logo takes precedence over the themed default
        if(logoUrl==null)
            setIcon(light ? R.drawable.logo_mati_dark_text_vector : R.drawable.logo_mati_light_text_vector);
    }

    /**
     * Passing null clears the stored URL, so later changeTheme calls set the default logo again.
     * The setIcon call itself ignores null and leaves the current image in place.
     */
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
        setIcon(logoUrl);
    }

    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.label_title)).setText(title);
    }

    public void setOnLeftImageClickListener(OnClickListener pOnClickListener) {
        // This is an alias, so it has the same GONE/VISIBLE effect on the back button as
        // setOnBackClickListener.
        setOnBackClickListener(pOnClickListener);
    }

    /**
     * Needs margin layout params from the parent, so call it once the toolbar sits in such a parent.
     */
    public void setStatusBarHeightMargin() {
        // The cast throws if the parent's params are not margin params, and the call fails before
        // any params are assigned.
        ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // The margin is assigned, not added, so repeated calls leave the same offset.
        // setLayoutParams then requests a new layout.
        toolbarParams.topMargin = Util.getStatusBarHeight(getContext());
        setLayoutParams(toolbarParams);
    }
}
