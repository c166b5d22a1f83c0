/*
 * Shared tutorial screen that shows the subclass's title string and animated raw resource. Its
 * continue button calls onNextClick, where the subclass launches a capture screen. When that
 * screen returns RESULT_OK, its data Intent is passed back unchanged as this tutorial's result and
 * the tutorial finishes, so the INE start screen sees the capture result directly.
 */
package com.lannenex.mati_kyc_sdk.kyc.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannenex.mati_kyc_sdk.GlideApp;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;

abstract class BaseTutorialActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_tutorial);
        initToolbar(findViewById(R.id.toolbar));

        TextView textViewTitle = findViewById(R.id.text_view_tutorial_title);
        textViewTitle.setText(getTitleResource());
        GlideApp.with(this).load(getGifResource()).
                diskCacheStrategy(DiskCacheStrategy.NONE).
                into((ImageView) findViewById(R.id.image_view_gif));

        findViewById(R.id.text_view_continue).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                onNextClick();
            }
        });
    }

    /**
     * The request code is ignored, so any child that returns RESULT_OK ends the tutorial; other
     * results keep it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    abstract int getTitleResource();

    abstract int getGifResource();

    abstract void onNextClick();
}
