/*
 * Wraps an AlertDialog that shows a looping GIF and a message line and cannot be cancelled by
 * default. show and dismiss check isShowing first, so repeated calls do nothing extra.
 * setCancelable returns this so it can be chained after the constructor.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannenex.mati_kyc_sdk.R;

public class ProgressDialog {
    private AlertDialog mDialog;
    private TextView titleTV;

    public ProgressDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_progress_bar, null);
        ImageView imageView = view.findViewById(R.id.loading_iv_progress_bar_layout);
        // The GIF comes from a raw resource, and both Glide's memory and disk caches are turned
        // off, so each new dialog decodes it again.
        Glide.with(view.getContext()).asGif().load(R.raw.progress_bar_black).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);

        titleTV = view.findViewById(R.id.title_tv_progress_bar_layout);
        titleTV.setTextColor(ContextCompat.getColor(view.getContext(),
                R.color.matiPrimaryTextInverse));

        // setCancelable(false) stops the back key and outside touches from closing the dialog
        // until setCancelable(true) is called.
        mDialog = new AlertDialog.Builder(context, R.style.MatiAlertDialog)
                .setCancelable(false)
                .setView(view)
                .create();
    }

    public ProgressDialog setCancelable(boolean pCancelable) {
        mDialog.setCancelable(pCancelable);
        return this;
    }

    public void show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void setText(@NonNull String message) {
        // The text can be changed while the dialog is showing, because the same TextView stays in
        // the dialog.
        titleTV.setText(message);
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }
}
