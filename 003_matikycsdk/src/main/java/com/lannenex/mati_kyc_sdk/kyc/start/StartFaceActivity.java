/*
 * Entry screen for the face flow. It plays a bundled face animation and, once the camera
 * permission prompt returns, opens TakeSelfieActivity for a result. onCreate tags the result
 * Intent mData with type 1. A RESULT_OK from the selfie screen is passed to this activity's caller
 * with that Intent, and the screen finishes; any other result leaves this screen showing with the
 * start button still wired. Back press reports RESULT_CANCELED with the same tagged Intent.
 */
package com.lannenex.mati_kyc_sdk.kyc.start;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannenex.mati_kyc_sdk.GlideApp;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.kyc.login.TakeSelfieActivity;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;

// Type 1. FACE KYC
public class StartFaceActivity extends BaseToolbarActivity {

    /**
     * Matched in onActivityResult; it only has to differ from other request codes issued by this
     * activity.
     */
    private static final int REQUEST_CODE_FACE = 102;

    private Intent mData;

    public StartFaceActivity() {
        mData = new Intent();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_face);
        mData.putExtra("com.lannenex.mati-kyc-sdk", 1);
        initToolbar(findViewById(R.id.toolbar));

        // DiskCacheStrategy.NONE makes Glide keep nothing on disk for this raw resource.
        GlideApp.with(this).load(R.raw.face).
                diskCacheStrategy(DiskCacheStrategy.NONE).
                into((ImageView) findViewById(R.id.image_view_gif));

        findViewById(R.id.layout_start).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                ensurePermissions(new String[]{Manifest.permission.CAMERA}, false,
                        new PermissionsManager.OnPermissionsResultListener() {
                            @Override
                            public void onPermissionsResult(PermissionsManager.Result pResult) {
                                // Called before each launch of TakeSelfieActivity, so it runs
                                // again on every fresh attempt from this screen.
                                IdentityVerificationHelper.reset();
                                Intent intent = new Intent(StartFaceActivity.this, TakeSelfieActivity.class);
                                startActivityForResult(intent, REQUEST_CODE_FACE);
                                // The selfie screen slides up from the bottom; 0 means this
                                // screen's exit has no animation.
                                overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                            }
                        });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_FACE:
                // Only success ends the flow; a cancelled selfie returns here and the user can tap
                // start again.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, mData);
                    finish();
                }
                break;
            default:
                // Request codes not issued here are handed to BaseToolbarActivity's handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, mData);
        super.onBackPressed();
    }
}
