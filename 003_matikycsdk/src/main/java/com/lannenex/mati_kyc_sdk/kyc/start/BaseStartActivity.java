/*
 * Abstract start screen for a verification flow. onCreate tags the result Intent with the
 * subclass's getType() value and adds the subclass's optional content view to the content
 * container. It also wires the start button to a camera permission request and passes only the
 * grant outcome to onNextAction. Back press returns RESULT_CANCELED with that same tagged Intent,
 * so the caller receives the type even when the flow is abandoned.
 */
package com.lannenex.mati_kyc_sdk.kyc.start;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;

// Type 1. FACE KYC
// Type 2. INE KYC
public abstract class BaseStartActivity extends BaseToolbarActivity {

    /**
     * Result Intent for the caller; it is built in the constructor so it already exists when
     * onCreate writes the type extra into it.
     */
    protected Intent mData;

    public BaseStartActivity() {
        mData = new Intent();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_start);
        // Written before any result can be set, so every result this screen returns carries the
        // subclass type.
        mData.putExtra("com.lannenex.mati-kyc-sdk", getType());
        initToolbar(findViewById(R.id.toolbar));

        ViewGroup containerLayout = findViewById(R.id.content);
        View view = onCreateContentView(LayoutInflater.from(this), containerLayout, savedInstanceState);
        // A subclass may return null to leave the container empty.
        if (view != null) {
            containerLayout.addView(view);
        }

        findViewById(R.id.layout_start).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                ensurePermissions(new String[]{Manifest.permission.CAMERA}, false,
                        new PermissionsManager.OnPermissionsResultListener() {
                            @Override
                            public void onPermissionsResult(PermissionsManager.Result pResult) {
                                // Reduces the result to one flag: true only if every requested
                                // permission, here just CAMERA, was granted.
                                onNextAction(pResult.isAllPermissionsAccepted());
                            }
                        });
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, mData);
        super.onBackPressed();
    }

    /**
     * Value stored under the shared extra key, the same key StartFaceActivity and StartINEActivity
     * fill with 1 and 2.
     */
    protected abstract int getType();

    protected abstract View onCreateContentView(LayoutInflater inflater,
                                                ViewGroup containerLayout,
                                                Bundle savedInstanceState);

    protected abstract void onNextAction(boolean accepted);
}
