/*
 * Singleton that launches KYCActivity for a result from the caller's activity and routes the
 * returned Intent to the app's MatiCallback. The app registers a MatiCallbackManager with a
 * callback and calls login, directly or through MatiLoginButton. It then forwards its
 * onActivityResult to the callback manager, which delegates here. The activity and the callback
 * manager are both held through weak references, so the app must keep its own reference to the
 * callback manager or the result goes to no callback.
 */
package com.lannenex.mati_kyc_sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;

import java.lang.ref.WeakReference;

public class MatiLoginManager {

    private static MatiLoginManager sMatiLoginManager = null;

    /**
     * Passed to startActivityForResult; onActivityResult ignores results with any other code.
     */
    private static final int REQUEST_CODE = 7778;
    /**
     * A result Intent is recognised only if it carries an extra under this key; the value itself
     * is not read.
     */
    public static final String EXTRA_KEY_CHECK = "com.lannenex.mati-kyc-sdk";
    public static final String EXTRA_KEY_IDENTITY_ID = EXTRA_KEY_CHECK + ".extra_key_identity_id";

    private WeakReference<MatiCallbackManager> mCallbackManagerWeakReference = new WeakReference<>(null);
    private WeakReference<Activity> mActivityWeakReference = new WeakReference<>(null);

    private MatiLoginManager() {};

    public static synchronized MatiLoginManager getInstance() {
        if (sMatiLoginManager == null)
            sMatiLoginManager = new MatiLoginManager();

        return sMatiLoginManager;
    }

    public void login(Activity pActivity) {
        mActivityWeakReference = new WeakReference<>(pActivity);
        startActivity(KYCActivity.class);
    }

    public void registerCallback(MatiCallbackManager pMatiCallbackManager, MatiCallback pCallback) {
        pMatiCallbackManager.setCallback(pCallback);
        mCallbackManagerWeakReference = new WeakReference<>(pMatiCallbackManager);
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true whenever the result belongs to this flow, even when no callback is
        // reachable, so the caller can stop further handling.
        if (requestCode == REQUEST_CODE &&
                data != null &&
                data.hasExtra(EXTRA_KEY_CHECK)) {

            final MatiCallback callback = getCallback();

            if (callback != null) {
                if (resultCode == Activity.RESULT_OK) {
                    final String identityId = data.getStringExtra(EXTRA_KEY_IDENTITY_ID);
                    // RESULT_OK without an identity id still reaches onSuccess, but with success
                    // false.
                    callback.onSuccess(new LoginResult(identityId != null, identityId));
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                }
                else {
                    // Any result code other than OK or CANCELED becomes an error. Its message
                    // comes from an extra keyed by the simple class name "LoginError" when that
                    // extra is present.
                    final LoginError loginError = new LoginError();
                    if (data.hasExtra(LoginError.class.getSimpleName())) {
                        loginError.setMessage(data.getStringExtra(LoginError.class.getSimpleName()));
                    }
                    callback.onError(loginError);
                }
            }

            return true;
        }

        return false;
    }

    @Nullable
    private MatiCallback getCallback() {
        final MatiCallbackManager callbackManager = mCallbackManagerWeakReference.get();
        return callbackManager == null ? null : callbackManager.getCallback();
    }

    private <T extends BaseActivity> void startActivity(Class<T> pClass) {
        Activity activity = mActivityWeakReference.get();
        // If the activity has been garbage collected, login does nothing and no callback fires.
        if (activity == null)
            return;

        final Intent intent = new Intent(activity, pClass);
        activity.startActivityForResult(intent, REQUEST_CODE);

        activity.overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }
}
