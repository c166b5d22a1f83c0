/*
 * Base activity that gives subclasses a shared progress dialog, Mixpanel event tracking tagged
 * with the client ID and name, and runtime permission requests delegated to a PermissionsManager.
 * onCreate must run before the other methods, because it creates the tracker and dialog that they
 * use without null checks. Permission results and activity results both go to the manager first,
 * and only those it does not handle reach the superclass.
 */
package com.lannenex.mati_kyc_sdk.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.models.KeyValuePair;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.widgets.ProgressDialog;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {

    private MixpanelAPI mMixpanel;
    private ProgressDialog mProgressDialog;
    /**
     * Created with the instance, so it exists before onCreate, and shared by ensurePermissions and
     * both result callbacks.
     */
    private final PermissionsManager mPermissionsManager = PermissionsManager.createNew();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
        mProgressDialog = new ProgressDialog(this);
    }

    public void showProgressDialog(String msg) {
        // A null message is shown as empty text rather than being passed on.
        mProgressDialog.setText(msg == null ? "" : msg);
        mProgressDialog.show();
    }

    /**
     * Shows the dialog with whatever text it was last given.
     */
    public void showProgressDialog() {
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        mProgressDialog.dismiss();
    }

    /**
     * Null pairs are skipped; a later pair with the same key, including the client keys,
     * overwrites the earlier value.
     */
    public void trackEvent(String eventName, KeyValuePair... kp) {
        Map<String, Object> properties = new HashMap<>();

        properties.put("Client ID", Mati.getInstance().getClientId());
        properties.put("Client Name", Mati.getInstance().getClientName());

        for (KeyValuePair kv : kp)
            if (kv != null)
                properties.put(kv.getKey(), kv.getValue());
        // Runs once after the loop, so one event carries all properties, even when no
        // pairs are given.
        mMixpanel.trackMap(eventName, properties);
    }

    public void ensurePermissions(String[] pPermissions, boolean pOpenSettingsScreenIfNeeded,
                                  PermissionsManager.OnPermissionsResultListener pOnPermissionsResultListener) {
        mPermissionsManager.ensurePermissions(this, pPermissions, pOpenSettingsScreenIfNeeded, pOnPermissionsResultListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The manager returns true when it handled this request code; only otherwise does the
        // default handling run.
        if (!mPermissionsManager.onRequestPermissionsResult(this, requestCode)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returning from the settings screen that ensurePermissions opened arrives as an activity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mPermissionsManager.onRequestPermissionsResult(this, requestCode)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Sends queued events before the activity goes away.
        mMixpanel.flush();
        // Dismisses the dialog so it is not left showing once the activity is destroyed.
        dismissProgressDialog();
        super.onDestroy();
    }
}
