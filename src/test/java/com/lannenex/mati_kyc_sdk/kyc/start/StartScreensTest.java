/*
 * Checks that each start and tutorial screen of the activity flow opens the right next activity.
 * clickAndGetStarted builds the screen, clicks the given button, and returns the intent
 * Robolectric recorded as started. Mati is loaded and camera permission granted before each test.
 * One test also checks that starting over clears the identity id kept in
 * IdentityVerificationHelper.
 */
package com.lannenex.mati_kyc_sdk.kyc.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.ServerTestBase;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.kyc.login.ScanDocumentActivity;
import com.lannenex.mati_kyc_sdk.kyc.login.StartVerificationActivity;
import com.lannenex.mati_kyc_sdk.kyc.login.TakeSelfieActivity;
import com.lannenex.mati_kyc_sdk.kyc.tutorial.TakeIneBackPhotoTutorialActivity;
import com.lannenex.mati_kyc_sdk.kyc.tutorial.TakeIneFrontPhotoTutorialActivity;
import com.lannenex.mati_kyc_sdk.kyc.tutorial.TakeSelfieTutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start and tutorial screens of the activity flow (other versions), each started directly:
 * its continue button opens the next step.
 */
public class StartScreensTest extends ServerTestBase {

    @Before
    public void init() throws Exception {
        initMati(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static Intent clickAndGetStarted(Class<? extends Activity> pActivity, int pButtonId) {
        Activity activity = Robolectric.buildActivity(pActivity).setup().get();
        click(activity.findViewById(pButtonId));
        // getNextStartedActivity removes and returns the recorded intent, or null if nothing was
        // started, in which case the caller's getComponent throws.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startVerificationOpensSelfieTutorialWithHelperReset() {
        // An id left from an earlier run, so the null below shows the start button cleared it.
        IdentityVerificationHelper.saveUserIdentityId("earlier-run");
        Intent next = clickAndGetStarted(StartVerificationActivity.class, R.id.layout_start);
        // Compared by class name, since the intent's component holds the class as a string.
        assertEquals(TakeSelfieTutorialActivity.class.getName(), next.getComponent().getClassName());
        assertNull(IdentityVerificationHelper.getUserIdentityId());
    }

    @Test
    public void startFaceOpensSelfieCapture() {
        Intent next = clickAndGetStarted(StartFaceActivity.class, R.id.action_continue);
        assertEquals(TakeSelfieActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startIneOpensFrontTutorial() {
        Intent next = clickAndGetStarted(StartINEActivity.class, R.id.action_continue);
        assertEquals(TakeIneFrontPhotoTutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tutorialsOpenTheirCaptureScreen() {
        Intent next = clickAndGetStarted(TakeSelfieTutorialActivity.class, R.id.action_continue);
        assertEquals(TakeSelfieActivity.class.getName(), next.getComponent().getClassName());
        next = clickAndGetStarted(TakeIneFrontPhotoTutorialActivity.class, R.id.action_continue);
        assertEquals(ScanDocumentActivity.class.getName(), next.getComponent().getClassName());
        // 0 is returned when the extra is missing, so each tutorial must set its own side.
        assertEquals(ScanDocumentActivity.SIDE_FRONT, next.getIntExtra(ScanDocumentActivity.EXTRA_KEY_CARD_SIDE, 0));
        next = clickAndGetStarted(TakeIneBackPhotoTutorialActivity.class, R.id.action_continue);
        assertEquals(ScanDocumentActivity.SIDE_BACK, next.getIntExtra(ScanDocumentActivity.EXTRA_KEY_CARD_SIDE, 0));
    }
}
