/*
 * Launches the verification activity and relays its result to a callback the app registers. login
 * records the activity and starts KYCActivity for a result once merchant data has loaded. Results
 * reach onActivityResult, which turns the result code and extras into onSuccess, onCancel or
 * onError. Both the activity and the callback manager are held only weakly, so the app has to keep
 * them alive itself.
 */
package com.lannenex.mati_kyc_sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;

import java.lang.ref.WeakReference;

public class MatiLoginManager {
    /**
     * Presence of this extra in the result intent marks it as coming from this flow.
     */
    public static final String EXTRA_KEY_CHECK = "com.lannenex.mati-kyc-sdk";
    public static final String EXTRA_KEY_IDENTITY_ID = EXTRA_KEY_CHECK + ".extra_key_identity_id";
    private static final int REQUEST_CODE = 7778;

    private WeakReference<MatiCallbackManager> mCallbackManagerWeakReference = new WeakReference<>(null);
    private WeakReference<Activity> mActivityWeakReference = new WeakReference<>(null);
    private static MatiLoginManager sMatiLoginManager;

    private MatiLoginManager() {
    }

    public static synchronized MatiLoginManager getInstance() {
        if (sMatiLoginManager == null)
            sMatiLoginManager = new MatiLoginManager();
        return sMatiLoginManager;
    }

    public void login(Activity activity) {
        if (!Mati.getInstance().isMerchantDataLoaded())
            return;
        mActivityWeakReference = new WeakReference<>(activity);

        startActivity(KYCActivity.class);
    }


    /**
     * The callback is stored on the manager object, and only the manager is referenced, weakly.
     */
    public void registerCallback(MatiCallbackManager callbackManager, MatiCallback callback) {
        callbackManager.setCallback(callback);
        mCallbackManagerWeakReference = new WeakReference<>(callbackManager);
    }

    /**
     * Returns true whenever the request code and marker extra match, even if no callback remains
     * to receive the result, so the caller knows the result was consumed.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra(EXTRA_KEY_CHECK)) {

            MatiCallback callback = getCallback();
            if (callback != null) {
                if (resultCode == Activity.RESULT_OK) {
                    String extra = data.getStringExtra(EXTRA_KEY_IDENTITY_ID);
                    // The result is marked as having an identity only when the identity id extra
                    // is present.
                    callback.onSuccess(new LoginResult(extra != null, extra));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    // Any result code other than OK or CANCELED counts as an error; the message is
                    // read from an extra named after LoginError's simple class name when present.
                    LoginError error = new LoginError();
                    if (data.hasExtra(LoginError.class.getSimpleName()))
                        error.setMessage(data.getStringExtra(LoginError.class.getSimpleName()));
                    callback.onError(error);
                }
            }
            return true;
        }
        return false;
    }

    @Nullable
    private MatiCallback getCallback() {
        MatiCallbackManager matiCallbackManager = mCallbackManagerWeakReference.get();
        if (matiCallbackManager == null)
            return null;
        else
            return matiCallbackManager.getCallback();
    }

    /**
     * Does nothing if the activity has been garbage collected; the enter animation slides the new
     * screen in from the bottom.
     */
    private <T extends BaseActivity> void startActivity(Class<T> cls) {
        Activity activity = mActivityWeakReference.get();
        if (activity == null)
            return;
        Intent intent = new Intent(activity, cls);
        activity.startActivityForResult(intent, REQUEST_CODE);
        activity.overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }
}
