/*
 * Tests the document, selfie and video capture screens by calling KYCActivity's step methods
 * directly, with Mati initialised and no host app. Each test opens a camera screen, runs the
 * loopers through capture until the confirm screen appears, and checks the file handed to that
 * screen. One test recreates the activity through the kept controller, and one answers the
 * permission request with a denial. grantCamera and capture are package-level helpers that
 * BiometricFlowTest also uses.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.ServerTestBase;
import com.lannenex.mati_kyc_sdk.kyc.document.ConfirmDocReadableFragment;
import com.lannenex.mati_kyc_sdk.kyc.selfie.ConfirmSelfieFragment;
import com.lannenex.mati_kyc_sdk.kyc.video.ConfirmVideoUploadFrag;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import cameradevice.StandInCamera;
import cameradevice.StandInCaptureSession;
import cameradevice.StandInImageReader;
import cameradevice.StandInMediaRecorder;
import cameradevice.StandInTextureView;

/**
 * The capture screens as KYCActivity routes to them, on the stand-in camera device.
 */
@Config(shadows = {StandInTextureView.class, StandInCaptureSession.class, StandInImageReader.class, StandInMediaRecorder.class})
public class CameraCaptureTest extends ServerTestBase {
    // Kept so a test can recreate the activity; activity is then reassigned to the new instance.
    private ActivityController<KYCActivity> controller;
    private KYCActivity activity;

    @Before
    public void startKyc() throws Exception {
        // Mati must be loaded before KYCActivity is built; a null identity id is passed.
        initMati(null);
        StandInCamera.install();
        controller = Robolectric.buildActivity(KYCActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void documentPhotoIsSavedAndConfirmed() throws Exception {
        grantCamera();
        // Goes straight to the passport camera for France, without the selection screens.
        activity.onStartCapturingSelected(IdentityDocument.Type.PASSPORT, new Country("FR", "France", false), null, null, true);
        capture(activity);
        assertSaved(waitForScreen(activity, ConfirmDocReadableFragment.class));
    }

    @Test
    public void documentCameraTakesAPhotoAfterTheScreenIsRecreated() throws Exception {
        grantCamera();
        activity.onStartCapturingSelected(IdentityDocument.Type.PASSPORT, new Country("FR", "France", false), null, null, true);
        // Idling first lets the camera fragment attach, so the recreate restores it from saved
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.recreate().get();
        // The restored camera is replaced in its container, not left beside the new one.
        assertEquals(1, screen(activity).getChildFragmentManager().getFragments().size());
        capture(activity);
        assertSaved(waitForScreen(activity, ConfirmDocReadableFragment.class));
    }

    @Test
    public void selfieIsSavedAndConfirmed() throws Exception {
        grantCamera();
        activity.onStartSelfieSelected(null, null, null);
        capture(activity);
        assertSaved(waitForScreen(activity, ConfirmSelfieFragment.class));
    }

    @Test
    public void videoIsRecordedAndConfirmed() throws Exception {
        grantCamera();
        activity.onStartRecordingSelected(null, null, null);
        // The recorder stops at its maximum duration, as the clock moves on.
        File video = new File(waitForScreen(activity, ConfirmVideoUploadFrag.class).getArguments().getString("PATH_KEY"));
        // In the ISO base media file format the first box's type follows its 4-byte size, at bytes
        // 4 to 7. Finding ftyp there shows the recorder wrote a real container.
        assertArrayEquals("ftyp".getBytes("US-ASCII"), Arrays.copyOfRange(Files.readAllBytes(video.toPath()), 4, 8));
    }

    @Test
    public void deniedCameraShowsCameraAccessError() throws Exception {
        // No grantCamera here, so the activity has to ask for the permission.
        activity.onStartSelfieSelected(null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test answers the last request itself with a denial, reusing its request code and
        // permission list.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(waitForScreen(activity, BaseErrorFragment.class).isCameraAccessError());
    }

    static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Lets the camera open (the main looper, then the camera's thread, until both are idle) and
     * clicks the capture button.
     */
    static void capture(KYCActivity activity) {
        // Three rounds are run because opening the camera passes work back and forth: a task on
        // one looper can post to another, which the next round then runs.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers of threads that have ended are skipped; only the main looper and live
                // threads are idled.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        // Goes through click, so the clock also moves two seconds before the press.
        clickOnScreen(activity, R.id.action_capture);
    }

    private static void assertSaved(Fragment confirmScreen) {
        File picture = new File(confirmScreen.getArguments().getString("EXTRA_KEY_PHOTO_PATH"));
        // File.length() is 0 for a missing file too, so this checks that the file exists and that
        // bytes were written.
        assertTrue(picture + " is not saved", picture.length() > 0);
    }
}
