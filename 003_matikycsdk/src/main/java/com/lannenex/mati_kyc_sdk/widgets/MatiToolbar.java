/*
 * A toolbar that inflates its own layout into itself and mirrors its title into a custom text
 * view. It adds left, right and live-chat images: tapping live chat opens full-screen chat on the
 * hosting activity. Merchant data can replace the shown title and load the right image, and the
 * toolbar can be pushed below the status bar.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.GlideApp;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.models.MerchantData;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Util;

/**
 * Print a general toolbar with optional images, a live chat button and a Title
 */
public class MatiToolbar extends Toolbar {

    private TextView mTitle;
    private ImageView mLeftImage;
    private ImageView mRightImage;
    private ImageView mLiveChatImage;

    public MatiToolbar(Context context) {
        this(context, null);
    }

    public MatiToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this toolbar makes the inflated views its children, so the findViewById
        // calls below can locate them.
        LayoutInflater.from(context).inflate(R.layout.widget_mati_toolbar, this, true);

        mTitle = findViewById(R.id.text_view_title);
        mLeftImage = findViewById(R.id.image_view_left);
        mRightImage = findViewById(R.id.image_view_right);

        mLiveChatImage = findViewById(R.id.image_view_live_chat);
        // The context must be a BaseActivity or the cast fails when tapped.
        mLiveChatImage.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                ((BaseActivity)context).startFullScreenChat();
            }
        });

        // Copies any title set during super construction, such as from XML attributes, into the
        // custom text view.
        setTitle(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The Toolbar constructor can call this override before mTitle is assigned.
        if (mTitle != null) mTitle.setText(title);
    }

    public void setOnLeftImageClickListener(OnClickListener pOnClickListener) {
        mLeftImage.setOnClickListener(pOnClickListener);
    }

    public void updateData(MerchantData pMerchantData) {
        if (pMerchantData == null) return;
        // Writes the view directly, so getTitle() keeps its previous value.
        mTitle.setText(pMerchantData.getName());
        GlideApp.with(getContext()).load(pMerchantData.getPhoto()).into(mRightImage);
    }

    public void setStatusBarHeightMargin() {
        // Requires existing layout params that are MarginLayoutParams, so call after the toolbar
        // has a parent.
        ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        toolbarParams.topMargin = Util.getStatusBarHeight(getContext());
        setLayoutParams(toolbarParams);
    }

}
