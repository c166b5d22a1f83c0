/*
 * Shared screen for the capture tutorials. Each subclass supplies the title, indicator position,
 * description, animation and Continue action, and onCreate binds them into one layout. A RESULT_OK
 * from whatever the subclass starts is passed straight up with its data, and the tutorial then
 * finishes, so the caller receives the capture result as the tutorial's own.
 */
package com.lannenex.mati_kyc_sdk.kyc.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseIndicatorActivity;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;
import com.lannenex.mati_kyc_sdk.widgets.ProgressIndicator;

abstract class BaseTutorialActivity extends BaseIndicatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_tutorial);

        MatiToolbar topToolbar = findViewById(R.id.toolbar);
        // A title resource of 0 means no toolbar title, so null is passed instead of calling
        // getString(0).
        initToolbar(topToolbar, getTitleResource() == 0 ? null : getString(getTitleResource()));

        ProgressIndicator indicator = findViewById(R.id.progress_indicator);
        indicator.select(getIndicatorPosition());
        ((TextView) findViewById(R.id.label_desc)).setText(getDescResource());
        Glide.with(this)
                .load(getGifResource())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into((ImageView) findViewById(R.id.image_view_gif));

        findViewById(R.id.action_continue).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                onNextClick();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, because each subclass starts only one activity; a
        // non-OK result keeps the tutorial open for another try.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Raw resource id of the animated preview that Glide loads in onCreate.
     */
    abstract int getGifResource();

    abstract void onNextClick();
}
