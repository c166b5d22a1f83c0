/*
 * Checks the error screens by calling the activity's error entry points directly or by stopping
 * the server, then reading the subtitle label on the current screen. The camera test also drives
 * Robolectric's permission state and the activity lifecycle, because that screen reacts to both.
 */
package com.lannenex.mati_kyc_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.kyc.BaseErrorFragment;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.start.StartVerificationFragment;
import com.lannenex.mati_kyc_sdk.utils.Strings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 11: each error code has its screen; a failed identity creation leaves the start screen
 * usable; the camera access screen sends to the app's settings and goes once access is granted.
 */
public class ErrorScreensTest extends ServerTestBase {

    @Test
    public void eachCodeShowsItsOwnText() throws Exception {
        initMati(null);
        KYCActivity kyc = Robolectric.buildActivity(KYCActivity.class).setup().get();
        // Pairs of a code and its expected subtitle. -2 and 408 both map to the internet label.
        int[][] codes = {
                {-2, R.string.label_check_your_internet},
                {408, R.string.label_check_your_internet},
                {400, R.string.label_make_sure_face_is_visible},
                {410, R.string.label_version_not_supported},
                {413, R.string.label_select_image_smaller_then},
                {500, R.string.label_unexpected_error},
        };
        for (int[] code : codes) {
            // Each call must show its own text, even when an earlier error screen is already up.
            kyc.onError(code[0]);
            TextView subtitle = screen(kyc).getView().findViewById(R.id.label_subtitle_error);
            // The code is the failure message, so a mismatch names the code that failed.
            assertEquals(String.valueOf(code[0]), Strings.get(code[1]), subtitle.getText().toString());
        }
    }

    @Test
    public void failedIdentityCreationShowsTheConnectionErrorAndTryAgainReturns() throws Exception {
        initMati(null);
        KYCActivity kyc = Robolectric.buildActivity(KYCActivity.class).setup().get();
        // Stopping the server makes the identity request fail.
        server.stop();

        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, BaseErrorFragment.class);
        TextView subtitle = screen(kyc).getView().findViewById(R.id.label_subtitle_error);
        assertEquals(Strings.get(R.string.label_check_your_internet), subtitle.getText().toString());
        // The start screen's lock is lifted, so the error screen can be used.
        assertEquals(0, kyc.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Try again returns to the start screen rather than closing the flow.
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, StartVerificationFragment.class);
    }

    @Test
    public void cameraAccessScreenOpensSettingsAndLeavesOnceAccessIsGranted() throws Exception {
        initMati(null);
        ActivityController<KYCActivity> controller = Robolectric.buildActivity(KYCActivity.class).setup();
        KYCActivity kyc = controller.get();
        // Denied first, so the later grant is what the resume sees.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        kyc.onCameraAccessDenyClicked();
        waitForScreen(kyc, BaseErrorFragment.class);
        // Back neither closes the flow nor leaves this screen.
        kyc.onBackPressed();
        assertFalse(kyc.isFinishing());
        waitForScreen(kyc, BaseErrorFragment.class);

        clickOnScreen(kyc, R.id.action_primary);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(kyc).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming runs the access check, which leaves the screen once the permission
        // is granted.
        controller.pause().resume();
        waitForScreen(kyc, StartVerificationFragment.class);
    }
}
