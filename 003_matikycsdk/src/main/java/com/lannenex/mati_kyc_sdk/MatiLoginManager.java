/*
 * Drives a sequential identity check as a singleton. login resets the verification helper and
 * opens the face screen for a result. Results reaching the package-private onActivityResult are
 * routed by a step type stored in the result intent. A successful face step opens the INE screen,
 * a successful INE step opens the verified screen, and the verified screen reports success.
 * Cancels and errors go to the registered callback. The activity and the callback manager are held
 * only weakly, so once either is collected, screen launches or notifications are skipped without
 * error.
 */
package com.lannenex.mati_kyc_sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.kyc.login.IdentityVerifiedActivity;
import com.lannenex.mati_kyc_sdk.kyc.start.StartFaceActivity;
import com.lannenex.mati_kyc_sdk.kyc.start.StartINEActivity;

import java.lang.ref.WeakReference;

public class MatiLoginManager {

    private static MatiLoginManager sMatiLoginManager;

    /**
     * Intent extra key whose int value names the step that finished, one of the TYPE constants
     * below.
     */
    public static final String EXTRA_KEY_CHECK = "com.lannenex.mati-kyc-sdk";
    public static final int TYPE_FACE = 1;
    public static final int TYPE_INE = 2;
    public static final int TYPE_SUCCESS_SCREEN = 3;

    /**
     * Every screen is started with this single code, so steps are told apart by the extra, not by
     * the request code.
     */
    private static final int REQUEST_CODE = 7778;

    /**
     * Both references start with a null referent, so get() returns null rather than failing before
     * login or registerCallback is called.
     */
    private WeakReference<MatiCallbackManager> mCallbackManagerWeakReference = new WeakReference<>(null);
    private WeakReference<Activity> mActivityWeakReference = new WeakReference<>(null);

    private MatiLoginManager() {

    }

    public static synchronized MatiLoginManager getInstance() {
        if (sMatiLoginManager == null) {
            sMatiLoginManager = new MatiLoginManager();
        }
        return sMatiLoginManager;
    }

    public void login(Activity pActivity) {
        // Replaces any earlier activity; every later step starts from this one, so it receives
        // each step's result.
        mActivityWeakReference = new WeakReference<>(pActivity);
        IdentityVerificationHelper.reset();
        startActivity(StartFaceActivity.class);
    }

    public void registerCallback(MatiCallbackManager pMatiCallbackManager, MatiCallback pCallback) {
        // Only the manager is referenced weakly here, so the caller must keep the manager
        // reachable or callbacks are lost.
        pMatiCallbackManager.setCallback(pCallback);
        mCallbackManagerWeakReference = new WeakReference<>(pMatiCallbackManager);
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for results outside this flow so the caller can handle them itself.
        if (requestCode != REQUEST_CODE || data == null || !data.hasExtra(EXTRA_KEY_CHECK)) {
            return false;
        }

        int type = data.getIntExtra(EXTRA_KEY_CHECK, -1);
        // Since the key is present, -1 means the stored value is not an int or is itself -1.
        if (type == -1) {
            return false;
        }

        switch (type) {
            case TYPE_FACE:
                if (resultCode == Activity.RESULT_OK) {
                    startActivity(StartINEActivity.class);
                } else {
                    // With no callback available, a cancelled or failed face step is dropped
                    // silently. Any non-OK code other than RESULT_CANCELED is reported as an
                    // error, with a message only when one was put in the intent.
                    MatiCallback callback = getCallback();
                    if (callback != null) {
                        if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else {
                            LoginError loginError = new LoginError();
                            if (data.hasExtra(LoginError.class.getSimpleName())) {
                                loginError.setMessage(data.getStringExtra(LoginError.class.getSimpleName()));
                            }
                            callback.onError(loginError);
                        }
                    }
                }
                break;
            case TYPE_INE:
                MatiCallback callback = getCallback();
                // Unlike the face step, even a successful INE result goes nowhere without a
                // callback: the verified screen is then not opened.
                if (callback != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        startActivity(IdentityVerifiedActivity.class);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                    } else {
                        LoginError loginError = new LoginError();
                        if (data.hasExtra(LoginError.class.getSimpleName())) {
                            loginError.setMessage(data.getStringExtra(LoginError.class.getSimpleName()));
                        }
                        callback.onError(loginError);
                    }
                }
                break;
            case TYPE_SUCCESS_SCREEN:
                // This reuses the variable declared in the TYPE_INE case, since all cases share
                // one scope. The assignment is needed because that declaration is not initialized
                // on this path.
                callback = getCallback();
                if (callback != null) {
                    // Success is reported whatever resultCode the verified screen returned.
                    callback.onSuccess(new LoginResult(true));
                }
                break;
        }
        // Known types and any unknown type value both count as handled once the key check passes.
        return true;
    }

    @Nullable
    private MatiCallback getCallback() {
        MatiCallbackManager callbackManager = mCallbackManagerWeakReference.get();
        return callbackManager == null ? null : callbackManager.getCallback();
    }

    /**
     * Restricted to BaseActivity subclasses; does nothing if the stored activity has been
     * collected.
     */
    private <T extends BaseActivity> void startActivity(Class<T> pClass) {
        Activity activity = mActivityWeakReference.get();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, pClass);
        activity.startActivityForResult(intent, REQUEST_CODE);
        // An exit animation of 0 leaves the calling activity unanimated while the new screen
        // slides up.
        activity.overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }

}
