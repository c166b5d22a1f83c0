/*
 * A toolbar widget that inflates its own layout with a title, a description, an icon, and back and
 * close buttons. The title and description come from XML attributes and default to empty text.
 * When the context is an Activity, the constructor installs default handlers: back calls
 * onBackPressed and close finishes the activity, each with its own exit animation. Callers can
 * replace either handler, and passing null to setOnBackClickListener hides the back button.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannenex.mati_kyc_sdk.GlideApp;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MatiToolbar extends FrameLayout {

    private TextView mTitle;
    private TextView mDesc;
    private ImageView mCloseImage;
    private ImageView mBackImage;
    private ImageView mIcon;

    public MatiToolbar(Context context) {
        this(context, null);
    }

    public MatiToolbar(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflates with attachToRoot true, so the layout's views become children of this
        // FrameLayout, and the findViewById lookups below search them.
        LayoutInflater.from(context).inflate(R.layout.widget_mati_toolbar, this, true);

        mTitle = findViewById(R.id.label_title);
        mDesc = findViewById(R.id.label_desc);
        mCloseImage = findViewById(R.id.image_close);
        mBackImage = findViewById(R.id.image_back);
        mIcon = findViewById(R.id.image_icon);

        boolean isBackButtonEnabled = true;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MatiToolbar);

        // The finally block recycles the TypedArray even if setting the text throws, which returns
        // the styled-attribute buffer to the framework.
        try {
            setTitle(typedArray.hasValue(R.styleable.MatiToolbar_title) ? typedArray.getString(R.styleable.MatiToolbar_title) : "");
            setDescription(typedArray.hasValue(R.styleable.MatiToolbar_description) ? typedArray.getString(R.styleable.MatiToolbar_description) : "");
        } finally {
            typedArray.recycle();
        }

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;

            if (isBackButtonEnabled) {
                // Default behaviour
                setOnBackClickListener(new SingleClickListener() {
                    @Override
                    public void onSingleClick(View pView) {
                        activity.onBackPressed();
                        // Passing 0 as the enter animation leaves the screen underneath with no
                        // animation while this one slides out to the right. Close below uses the
                        // same pattern but slides down.
                        activity.overridePendingTransition(0, R.anim.slide_out_to_right);
                    }
                });
            }
            setOnCloseClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View pView) {
                    activity.finish();
                    activity.overridePendingTransition(0, R.anim.slide_out_to_bottom);
                }
            });
        }
    }

    public void setIcon(Object pImage) {
        // A boxed Integer is treated as a drawable resource ID. Any other value, such as a URL,
        // Uri or File, is handed to Glide.
        if (pImage instanceof Integer) {
            mIcon.setImageResource((Integer) pImage);
        } else {
            // Skipping both the memory and the disk cache makes every call fetch and decode the
            // image again, so a changed source at the same address is always shown fresh.
            GlideApp.with(this).load(pImage)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mIcon);
        }
    }

    public void setTitleTextColor(@ColorInt int pColor) {
        mTitle.setTextColor(pColor);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setTitle(@StringRes int title) {
        mTitle.setText(title);
    }

    public void setDescription(CharSequence desc) {
        mDesc.setText(desc);
    }

    public void setDescription(@StringRes int desc) {
        mDesc.setText(desc);
    }

    public void setOnCloseClickListener(OnClickListener pOnClickListener) {
        mCloseImage.setOnClickListener(pOnClickListener);
    }

    public void setOnBackClickListener(OnClickListener pOnClickListener) {
        // The visibility follows the listener: null hides the button and any listener shows it.
        // hideBackButton and showBackButton change only the visibility and keep the current
        // listener.
        mBackImage.setVisibility(pOnClickListener == null ? GONE : VISIBLE);
        mBackImage.setOnClickListener(pOnClickListener);
    }

    public void hideBackButton() {
        mBackImage.setVisibility(GONE);
    }

    public void showBackButton() {
        mBackImage.setVisibility(VISIBLE);
    }

    private void sendLogs() {
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            final StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append("\n");
            }

            new AlertDialog.Builder(getContext())
                    .setMessage("Send Logs?")
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pDialog, int pWhich) {
                            openEmailScreen(getContext(), "logs@example.com", "KYC SDK logs", log.toString());
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();

        } catch (IOException pE) {
            pE.printStackTrace();
        }
    }

    private static void openEmailScreen(Context pContext, String pMailTo, String pSubject, String pText) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", pMailTo, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, pSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, pText);

        try {
            pContext.startActivity(Intent.createChooser(emailIntent, "Choose email client"));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

}
