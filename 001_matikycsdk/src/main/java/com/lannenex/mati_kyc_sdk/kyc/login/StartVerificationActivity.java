/*
 * Runs the verification flow as a chain of child screens started for a result: a training screen,
 * then a front and a back document scan, then a verified screen. Each step is started from
 * onActivityResult only when the previous one returns RESULT_OK, so the user walks through them in
 * a fixed order. Every exit that sets a result, whether back navigation or completion, hands back
 * the same mData intent. Camera permission is requested before the first step is launched.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.models.MerchantData;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;

public class StartVerificationActivity extends BaseActivity {
    /**
     * Key of the extra stored once in onCreate into mData, so the caller receives it with both the
     * canceled and the OK result.
     */
    public static final String EXTRA_KEY_CHECK = "com.lannenex.mati-kyc-sdk";
    public static final String EXTRA_KEY_DISPLAY_NAME = "EXTRA_KEY_DISPLAY_NAME";
    /**
     * Request codes route results in the onActivityResult switch, so each must stay distinct from
     * the others and from codes handled by the superclass.
     */
    private static final int REQUEST_CODE_TRAINING = 102;
    private static final int REQUEST_CODE_INE_SCAN_FRONT = 103;
    private static final int REQUEST_CODE_INE_SCAN_BACK = 104;
    private static final int REQUEST_CODE_VERIFY_KEYGUARD = 105;
    private static final int REQUEST_IDENTITY_VERIFIED_ACTIVITY = 106;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 99;

    /**
     * Single result intent reused by onBackPressed and by both finishing branches of
     * onActivityResult.
     */
    private Intent mData = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_verification);
        final MatiToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setStatusBarHeightMargin();
        toolbar.setOnLeftImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Observing with this activity as lifecycle owner means the toolbar is updated only while
        // the activity is active, and LiveData drops the observer when the activity is destroyed.
        Mati.getInstance().getMerchantLiveData().observe(this, new Observer<MerchantData>() {
            @Override
            public void onChanged(@Nullable final MerchantData pMerchantData) {
                toolbar.updateData(pMerchantData);
            }
        });
        findViewById(R.id.text_view_start_verification).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                // The callback starts the training step, so the flow begins only after the
                // permission request has returned.
                PermissionsManager.getInstance().ensurePermissions(StartVerificationActivity.this, new String[]{Manifest.permission.CAMERA}, new PermissionsManager.OnPermissionsResultListener() {
                    @Override
                    public void onPermissionsResult(PermissionsManager.Result pResult) {
                        startIdentityVerification();
                    }
                });
            }
        });
        mData.putExtra(EXTRA_KEY_CHECK,"123");
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed(), because that call finishes the
        // activity, and a result set after finishing would not reach the caller.
        setResult(RESULT_CANCELED,mData);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish, so each exit slides down, mirroring the slide_in_from_bottom
        // used when the child screens open.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result from a step leaves this screen in place without starting the next one;
        // for example, cancelling the front scan returns here, and the user has to tap start
        // again, which restarts the flow from training.
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_PERMISSION:
                if (resultCode == RESULT_OK) {
                    startIdentityVerification();
                }
                break;
            case REQUEST_CODE_TRAINING:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(StartVerificationActivity.this, ScanDocumentActivity.class);
                    // The front side is scanned first; its OK result below then starts the same
                    // activity for the back side.
                    intent.putExtra(ScanDocumentActivity.EXTRA_KEY_CARD_SIDE, ScanDocumentActivity.SIDE_FRONT);
                    startActivityForResult(intent, REQUEST_CODE_INE_SCAN_FRONT);
                    overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                }
                break;
            case REQUEST_CODE_INE_SCAN_FRONT:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(StartVerificationActivity.this, ScanDocumentActivity.class);
                    intent.putExtra(ScanDocumentActivity.EXTRA_KEY_CARD_SIDE, ScanDocumentActivity.SIDE_BACK);
                    startActivityForResult(intent, REQUEST_CODE_INE_SCAN_BACK);
                    overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                }
                break;
            case REQUEST_CODE_INE_SCAN_BACK:
                if (resultCode == RESULT_OK) {
                    startActivityForResult(new Intent(StartVerificationActivity.this, IdentityVerifiedActivity.class), REQUEST_IDENTITY_VERIFIED_ACTIVITY);
                    overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                }
                break;
            case REQUEST_CODE_VERIFY_KEYGUARD:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK,mData);
                    finish();
                }
                break;
            case REQUEST_IDENTITY_VERIFIED_ACTIVITY:
                // Completes with RESULT_OK whatever result code the verified screen returned.
                setResult(RESULT_OK,mData);
                finish();
                break;
            default:
                // Codes not listed above go to the superclass, which lets base handlers receive
                // their own results.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void startIdentityVerification() {
        // Called before each launch of training, so whatever reset() clears is cleared at the
        // start of every attempt, including retries.
        IdentityVerificationHelper.reset();
        Intent intent = new Intent(StartVerificationActivity.this, TrainingActivity.class);
        startActivityForResult(intent, REQUEST_CODE_TRAINING);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }
}
