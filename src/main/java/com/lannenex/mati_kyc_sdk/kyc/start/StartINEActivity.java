/*
 * Runs INE document capture as a chain of activities started for result. Continue asks for the
 * camera permission and opens the front-side tutorial. A successful front step opens the back-side
 * tutorial, and a successful back step opens VerifyDataActivity with the back step's extras. Only
 * an OK from verification finishes this activity with RESULT_OK and mData, tagged with check value
 * 2; back press returns RESULT_CANCELED. A scroll hint fades in after one second unless the user
 * has already scrolled.
 */
package com.lannenex.mati_kyc_sdk.kyc.start;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import com.lannenex.mati_kyc_sdk.MatiLoginManager;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;
import com.lannenex.mati_kyc_sdk.kyc.login.VerifyDataActivity;
import com.lannenex.mati_kyc_sdk.kyc.tutorial.TakeIneBackPhotoTutorialActivity;
import com.lannenex.mati_kyc_sdk.kyc.tutorial.TakeIneFrontPhotoTutorialActivity;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.widgets.MatiScrollView;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;
import com.lannenex.mati_kyc_sdk.widgets.ProgressIndicator;

import java.lang.ref.WeakReference;

public class StartINEActivity extends BaseToolbarActivity {
    /**
     * Each request code picks the next step in onActivityResult, so the three values must differ.
     */
    private static final int REQUEST_CODE_FRONT = 102;
    private static final int REQUEST_CODE_BACK = 103;
    private static final int REQUEST_CODE_VERIFY = 104;

    /**
     * Set by the first scroll event and never cleared, so the hint stays hidden even when the
     * delayed show fires after scrolling.
     */
    private boolean mScrolled = false;

    private Intent mData = new Intent();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_ine);
        mData.putExtra(MatiLoginManager.EXTRA_KEY_CHECK, 2);

        MatiToolbar topToolbar = findViewById(R.id.toolbar);
        initToolbar(topToolbar, getString(R.string.instructions));

        ProgressIndicator indicator = findViewById(R.id.progress_indicator);
        // Position 1 matches the front tutorial's indicator position, which is the next screen in
        // this flow.
        indicator.select(1);

        findViewById(R.id.action_continue).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                ensurePermissions(new String[]{Manifest.permission.CAMERA}, false, new PermissionsManager.OnPermissionsResultListener() {
                    @Override
                    public void onPermissionsResult(PermissionsManager.Result pResult) {
                        Intent intent = new Intent(StartINEActivity.this, TakeIneFrontPhotoTutorialActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_FRONT);
                        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                    }
                });
            }
        });

        mScrollDown = findViewById(R.id.label_scroll_down);
        // The hint starts fully transparent and becomes visible only through showScrollMessage.
        mScrollDown.setAlpha(0);

        MatiScrollView scrollView = findViewById(R.id.scroll_view);
        scrollView.setOnScrolledListener(new MatiScrollView.OnScrolledListener() {
            @Override
            public void onScrolled(int pX, int pY, int pOldX, int pOldY) {
                mScrolled = true;
                hideScrollMessage();
            }
        });

        // Posted from onCreate on the main thread's looper; after 1000 ms the runnable shows the
        // hint if the activity is still alive.
        new Handler().postDelayed(new ShowScrollMessageWeakRunnable(this), 1000);
    }

    /**
     * Holds only a weak reference, so the pending message does not keep the activity alive. run
     * skips the animation once the activity is gone, destroyed or finishing.
     */
    private static class ShowScrollMessageWeakRunnable implements Runnable {

        private WeakReference<StartINEActivity> mActivityRef;

        ShowScrollMessageWeakRunnable(StartINEActivity pActivity) {
            mActivityRef = new WeakReference<>(pActivity);
        }

        @Override
        public void run() {
            StartINEActivity activity = mActivityRef.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.showScrollMessage();
            }
        }
    }

    private View mScrollDown;

    void showScrollMessage() {
        if (mScrolled)
            return;

        // Reset to 0 so the 200 ms fade always starts from invisible.
        mScrollDown.setAlpha(0);
        mScrollDown.animate().alpha(1.0f)
                .setDuration(200)
                .start();
    }

    void hideScrollMessage() {
        mScrollDown.animate().alpha(0.0f)
                .setDuration(200)
                .start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FRONT) {
            // A non-OK result at any step leaves this screen open, and Continue restarts from the
            // front side.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(StartINEActivity.this, TakeIneBackPhotoTutorialActivity.class);
                startActivityForResult(intent, REQUEST_CODE_BACK);
                overridePendingTransition(R.anim.slide_in_from_bottom, 0);
            }
        } else if (requestCode == REQUEST_CODE_BACK) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(StartINEActivity.this, VerifyDataActivity.class);
                // Expects a non-null intent from the back step; its extras come from
                // ScanDocumentActivity via the tutorial's setResult. The front step's result
                // intent is not read.
                intent.putExtras(data);
                startActivityForResult(intent, REQUEST_CODE_VERIFY);
                overridePendingTransition(R.anim.slide_in_from_bottom, 0);
            }
        } else if (requestCode == REQUEST_CODE_VERIFY) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, mData);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, mData);
        super.onBackPressed();
    }

    @Override
    protected int getTitleResource() {
        // The toolbar title comes from R.string.instructions in onCreate, which does not read this
        // value.
        return 0;
    }
}
