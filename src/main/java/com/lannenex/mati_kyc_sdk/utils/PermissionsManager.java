/*
 * Runs Android runtime-permission requests for an activity and reports the outcome once through a
 * listener. ensurePermissions answers at once when everything is granted; otherwise it stores the
 * listener, the permission list and the settings flag, then asks only for the missing permissions
 * under a fixed request code. The hosting activity must forward onRequestPermissionsResult here.
 * That method rebuilds the result from the current grant state, may open the app settings screen,
 * and otherwise calls the listener and clears the stored state. hasAllPermissions reports true
 * below API 23, so the request path is reached only on API 23 and above.
 */
package com.lannenex.mati_kyc_sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsManager {

    /**
     * Used both for the permission dialog and for the settings screen. onRequestPermissionsResult
     * handles only this code and returns false for others so the caller can route them elsewhere.
     */
    private static final int REQUEST_CODE = 7777;
    /**
     * Stored only when a request is actually made, and held until a result is delivered to the
     * listener.
     */
    private OnPermissionsResultListener mOnPermissionsResultListener;
    private String[] mPermissions;
    private boolean mOpenAppSettingsIfNeeded = false;

    public static PermissionsManager createNew() {
        return new PermissionsManager();
    }

    private PermissionsManager() {

    }

    /**
     * Returns true for this request code even when no request is pending.
     */
    public boolean onRequestPermissionsResult(Activity pBaseActivity, int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE:

                if (mOnPermissionsResultListener != null) {

                    // The grant state is re-read from the system for the stored list, not taken
                    // from the callback's arrays.
                    Result result = createResult(pBaseActivity, mPermissions);

                    boolean settingsScreenOpened = false;

                    // Permissions denied without a rationale prompt can only be granted from the app settings screen
                    if (mOpenAppSettingsIfNeeded && !result.isAllPermissionsAccepted()) {

                        // Settings opens as soon as one denied permission gives no rationale.
                        // Example: with CAMERA denied for good and STORAGE denied once, CAMERA's
                        // false result opens settings.
                        boolean shouldShowDialog = true;

                        for (String permission : result.getDeniedPermissions()) {
                            if (!shouldShowRequestPermissionDialog(pBaseActivity, permission)) {
                                shouldShowDialog = false;
                            }
                        }

                        if (!shouldShowDialog) {
                            settingsScreenOpened = true;

                            Util.openAppSettingsScreen(pBaseActivity, REQUEST_CODE);
                        }
                    }

                    // When settings opened, the listener and the list stay stored, so a later call
                    // with this code evaluates them again. Because the flag is reset below, that
                    // later call reports the result instead of reopening settings.
                    if (!settingsScreenOpened) {

                        mOnPermissionsResultListener.onPermissionsResult(result);

                        // Cleared after delivery, so each listener fires only once per request.
                        mOnPermissionsResultListener = null;
                        mPermissions = null;
                    }
                }
                // Reset for every handled result, including the one that opened settings.
                mOpenAppSettingsIfNeeded = false;
                return true;

            default:
                return false;

        }
    }

    public void ensurePermissions(Activity pBaseActivity, String[] pPermissions, boolean pOpenSettingsScreenIfNeeded, OnPermissionsResultListener pOnPermissionsResultListener) {
        // When everything is granted, the listener runs synchronously and nothing is stored, so no
        // later result for this request reaches it.
        if (hasAllPermissions(pBaseActivity,pPermissions)) {
            log("all permissions accepted");
            // Built directly with an empty denied list, so isAllPermissionsAccepted is true.
            pOnPermissionsResultListener.onPermissionsResult(new Result(pPermissions, null));
            return;
        }

        mOnPermissionsResultListener = pOnPermissionsResultListener;
        mPermissions = pPermissions;
        mOpenAppSettingsIfNeeded = pOpenSettingsScreenIfNeeded;

        // Only the missing permissions are requested. For example, asking for CAMERA and
        // RECORD_AUDIO with CAMERA already granted sends just RECORD_AUDIO. createResult cannot
        // return null here, since this line is reached only from API 23 on.
        final Result result = createResult(pBaseActivity, pPermissions);
        pBaseActivity.requestPermissions(result.getDeniedPermissions().toArray(new String[0]), REQUEST_CODE);

    }

    /**
     * Android returns false after the user chose not to be asked again, which this class takes as
     * the signal to open settings.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean shouldShowRequestPermissionDialog(Activity pBaseActivity, String pPermission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(pBaseActivity, pPermission);
    }

    public static boolean hasAllPermissions(Context pContext, String... pPermissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Stops at the first missing permission; an empty list counts as all granted.
        boolean hasAllPermissions = true;
        for (String perm : pPermissions) {
            boolean hasPerm = ContextCompat.checkSelfPermission(pContext, perm) ==
                    PackageManager.PERMISSION_GRANTED;
            if (!hasPerm) {
                hasAllPermissions = false;
                break;
            }
        }

        return hasAllPermissions;
    }

    /**
     * Returns null below API 23. Both callers reach it only after hasAllPermissions has returned
     * false, which happens only from API 23 on.
     */
    @NonNull
    private Result createResult(Context pContext, String... pPermissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        List<String> acceptedPermissions = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();

        // Each permission lands in exactly one list, in input order, and duplicates are kept.
        for (String perm : pPermissions) {
            boolean hasPerm = ContextCompat.checkSelfPermission(pContext, perm) ==
                    PackageManager.PERMISSION_GRANTED;

            if (hasPerm) {
                acceptedPermissions.add(perm);
            } else {
                deniedPermissions.add(perm);
            }
        }

        return new Result(acceptedPermissions, deniedPermissions);
    }

    private void log(String pS) {
        DebugLogger.log(pS);
    }

    public interface OnPermissionsResultListener {
        void onPermissionsResult(Result pResult);
    }

    /**
     * Snapshot of which permissions were granted. The all-accepted flag is fixed at construction
     * from whether the denied list is empty.
     */
    public static class Result {
        private boolean mAllPermissionsAccepted;
        @NonNull
        private List<String> mAcceptedPermissions = new ArrayList<>();
        @NonNull
        private List<String> mDeniedPermissions = new ArrayList<>();

        /**
         * Null lists count as empty; for example, (["CAMERA"], null) yields all accepted.
         */
        Result(List<String> pAcceptedPermissions, List<String> pDeniedPermissions) {
            mAcceptedPermissions.clear();
            if (pAcceptedPermissions != null) {
                mAcceptedPermissions.addAll(pAcceptedPermissions);
            }
            mDeniedPermissions.clear();
            if (pDeniedPermissions != null) {
                mDeniedPermissions.addAll(pDeniedPermissions);
            }
            if (mDeniedPermissions.isEmpty()) {
                mAllPermissionsAccepted = true;
            }
        }

        /**
         * Array form used for the immediate all-granted answer; it follows the same rules as the
         * list constructor.
         */
        Result(String[] pAcceptedPermissions, String[] pDeniedPermissions) {
            mAcceptedPermissions.clear();
            if (pAcceptedPermissions != null) {
                mAcceptedPermissions.addAll(Arrays.asList(pAcceptedPermissions));
            }
            mDeniedPermissions.clear();
            if (pDeniedPermissions != null) {
                mDeniedPermissions.addAll(Arrays.asList(pDeniedPermissions));
            }
            if (mDeniedPermissions.isEmpty()) {
                mAllPermissionsAccepted = true;
            }
        }

        public boolean isAllPermissionsAccepted() {
            return mAllPermissionsAccepted;
        }

        /**
         * Returns the internal list itself, so a caller's changes show up in this Result, though
         * the all-accepted flag does not change.
         */
        @NonNull
        List<String> getAcceptedPermissions() {
            return mAcceptedPermissions;
        }

        @NonNull
        List<String> getDeniedPermissions() {
            return mDeniedPermissions;
        }
    }
}
