/*
 * Entry screen for the INE flow, which chains three child screens by request code. After the
 * camera permission prompt it opens the front-photo tutorial. A RESULT_OK from that step opens the
 * back-photo tutorial, and a RESULT_OK from the back step opens VerifyDataActivity with the back
 * step's extras copied in. Only a RESULT_OK from verification sets RESULT_OK on mData, tagged with
 * type 2, and finishes. A non-OK result at any step stops the chain and leaves this screen open.
 * Back press returns RESULT_CANCELED with the same Intent.
 */
package com.lannenex.mati_kyc_sdk.kyc.start;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;
import com.lannenex.mati_kyc_sdk.kyc.login.VerifyDataActivity;
import com.lannenex.mati_kyc_sdk.kyc.tutorial.TakeIneBackPhotoTutorialActivity;
import com.lannenex.mati_kyc_sdk.kyc.tutorial.TakeIneFrontPhotoTutorialActivity;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;

// Type 2. INE KYC
public class StartINEActivity extends BaseToolbarActivity {

    /**
     * Each step has its own code so onActivityResult can tell which child finished; codes only
     * need to be distinct within this activity.
     */
    private static final int REQUEST_CODE_FRONT = 102;
    private static final int REQUEST_CODE_BACK = 103;
    private static final int REQUEST_CODE_VERIFY = 104;

    private Intent mData;

    public StartINEActivity() {
        mData = new Intent();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_ine);
        mData.putExtra("com.lannenex.mati-kyc-sdk", 2);
        initToolbar(findViewById(R.id.toolbar));

        findViewById(R.id.layout_start).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                ensurePermissions(new String[]{Manifest.permission.CAMERA}, false,
                        new PermissionsManager.OnPermissionsResultListener() {
                            @Override
                            public void onPermissionsResult(PermissionsManager.Result pResult) {
                                Intent intent = new Intent(StartINEActivity.this, TakeIneFrontPhotoTutorialActivity.class);
                                startActivityForResult(intent, REQUEST_CODE_FRONT);
                                overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                            }
                        });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_FRONT:
                if (resultCode == RESULT_OK) {
                    // The front step's result data is not kept, so only the back step's extras
                    // reach verification.
                    Intent intent = new Intent(StartINEActivity.this, TakeIneBackPhotoTutorialActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_BACK);
                    overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                }
                break;
            case REQUEST_CODE_BACK:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(StartINEActivity.this, VerifyDataActivity.class);
                    // Copies the extras the back tutorial relays from ScanDocumentActivity's
                    // result Intent into the verification request.
                    intent.putExtras(data);
                    startActivityForResult(intent, REQUEST_CODE_VERIFY);
                    overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                }
                break;
            case REQUEST_CODE_VERIFY:
                if (resultCode == RESULT_OK) {
                    // For example, front OK, back OK and verify OK give the caller RESULT_OK with
                    // type 2. A cancel at verification leaves the user here, and tapping start
                    // begins again at the front step.
                    setResult(RESULT_OK, mData);
                    finish();
                }
                break;
            default:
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
