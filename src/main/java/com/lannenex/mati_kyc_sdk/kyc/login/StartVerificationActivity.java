/*
 * Drives verification as a chain of activities started for result: the start button asks for
 * camera permission, then opens the selfie tutorial, then the front and back document tutorials,
 * the data form and the verified screen. Each step starts only when the one before returns
 * RESULT_OK, except the verified screen, whose result of any kind ends this activity with
 * RESULT_OK. A non-OK result leaves this screen open so the user can start again, and a back press
 * returns RESULT_CANCELED. Both outcomes carry mData.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.lannenex.mati_kyc_sdk.MatiLoginManager;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.kyc.tutorial.TakeIneBackPhotoTutorialActivity;
import com.lannenex.mati_kyc_sdk.kyc.tutorial.TakeIneFrontPhotoTutorialActivity;
import com.lannenex.mati_kyc_sdk.kyc.tutorial.TakeSelfieTutorialActivity;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;

public class StartVerificationActivity extends BaseToolbarActivity {

    /**
     * Distinct request codes let onActivityResult tell apart the result of each screen it
     * launched.
     */
    private static final int REQUEST_CODE_TRAINING = 102;
    private static final int REQUEST_CODE_INE_SCAN_FRONT = 103;
    private static final int REQUEST_CODE_INE_SCAN_BACK = 104;
    private static final int REQUEST_CODE_VERIFY_KEYGUARD = 105;
    private static final int REQUEST_CODE_VERIFY_DATA_ACTIVITY = 106;
    private static final int REQUEST_IDENTITY_VERIFIED_ACTIVITY = 107;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 99;

    private Intent mData = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_verification);

        MatiToolbar toolbar = findViewById(R.id.toolbar);
        initToolbar(toolbar);

        // Loads the raw face animation into the image view with disk caching turned off.
        Glide.with(this)
                .load(R.raw.face)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into((ImageView) findViewById(R.id.image_view_gif));

        findViewById(R.id.layout_start).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                // The listener does not read pResult, so the selfie screens open once the request
                // completes whatever the outcome; the camera screen's own permission UI then
                // covers a refusal.
                ensurePermissions(new String[]{Manifest.permission.CAMERA}, false, new PermissionsManager.OnPermissionsResultListener() {
                    @Override
                    public void onPermissionsResult(PermissionsManager.Result pResult) {
                        openSelfieScreens();
                    }
                });
            }
        });

        // Every result this activity returns carries EXTRA_KEY_CHECK set to the string "123".
        mData.putExtra(MatiLoginManager.EXTRA_KEY_CHECK, "123");
    }


    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, mData);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Slide down the activity
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_CAMERA_PERMISSION:
                if (resultCode == RESULT_OK) {
                    openSelfieScreens();
                }
                break;
            case REQUEST_CODE_TRAINING:
                if (resultCode == RESULT_OK) {
                    openIneFrontScreens();
                }
                break;
            case REQUEST_CODE_INE_SCAN_FRONT:
                if (resultCode == RESULT_OK) {
                    // After the front side is captured then let the user capture the back side
                    openIneBackScreens();
                }
                break;
            case REQUEST_CODE_INE_SCAN_BACK:
                if (resultCode == RESULT_OK) {
                    // After both sides of the document have been captured show the data in an editable form
                    Intent intent = new Intent(this, VerifyDataActivity.class);
                    // The extras returned by the back-side screen are passed on unchanged to the
                    // data form.
                    intent.putExtras(data);
                    startActivityForResult(intent, REQUEST_CODE_VERIFY_DATA_ACTIVITY);
                    overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                }
                break;
            case REQUEST_CODE_VERIFY_KEYGUARD:
                if (resultCode == RESULT_OK) {
                    // Keyguard successfully unlocked
                    setResult(RESULT_OK, mData);
                    finish();
                }
                break;
            case REQUEST_CODE_VERIFY_DATA_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    // Data has been validated
                    startActivityForResult(new Intent(this, IdentityVerifiedActivity.class), REQUEST_IDENTITY_VERIFIED_ACTIVITY);
                    overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                }
                break;
            case REQUEST_IDENTITY_VERIFIED_ACTIVITY:
                // Finish this activity after sending the result
                setResult(RESULT_OK, mData);
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openSelfieScreens() {
        // Resets IdentityVerificationHelper before every run, including a restart after a step
        // returned a non-OK result.
        IdentityVerificationHelper.reset();
        Intent intent = new Intent(this, TakeSelfieTutorialActivity.class);
        startActivityForResult(intent, REQUEST_CODE_TRAINING);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }

    private void openIneFrontScreens() {
        // Each step uses the slide-in-from-bottom enter animation, matching the slide-out that
        // finish applies.
        Intent intent = new Intent(this, TakeIneFrontPhotoTutorialActivity.class);
        startActivityForResult(intent, REQUEST_CODE_INE_SCAN_FRONT);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }

    private void openIneBackScreens() {
        Intent intent = new Intent(this, TakeIneBackPhotoTutorialActivity.class);
        startActivityForResult(intent, REQUEST_CODE_INE_SCAN_BACK);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }

    @Override
    protected int getTitleResource() {
        return 0;
    }
}
