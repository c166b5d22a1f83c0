package com.lannenex.mati_kyc_sdk.kyc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.document.ConfirmDocReadableFragment;
import com.lannenex.mati_kyc_sdk.kyc.selfie.ConfirmSelfieFragment;
import com.lannenex.mati_kyc_sdk.kyc.video.ConfirmVideoUploadFrag;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.server.RequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import cameradevice.StandInCamera;
import cameradevice.StandInCaptureSession;
import cameradevice.StandInImageReader;
import cameradevice.StandInMediaRecorder;
import cameradevice.StandInTextureView;
import stubserver.VerificationServer;

/**
 * The capture screens as KYCActivity routes to them, with the stand-in camera device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInTextureView.class, StandInCaptureSession.class, StandInImageReader.class, StandInMediaRecorder.class})
public class CameraCaptureTest {
    private VerificationServer server;
    private KYCActivity activity;

    @Before
    public void setUp() throws Exception {
        server = VerificationServer.start(0, new File("stubs/data/merchant.json"), new File("stubs/data/countries.json"));
        RequestManager.init();
        RequestManager.getInstance().changeUrl(server.publicUrl());
        RequestManager.getInstance().changePrivateUrl(server.privateUrl());
        // The host app's label, which the user agent names.
        RuntimeEnvironment.getApplication().getApplicationInfo().nonLocalizedLabel = "Host";
        Mati.init(RuntimeEnvironment.getApplication(), "client");
        StandInCamera.install();
        activity = Robolectric.buildActivity(KYCActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void documentPhotoIsSavedAndConfirmed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onStartCapturingSelected(IdentityDocument.Type.PASSPORT, new Country("FR", "France", false), null, null, true);
        capture();
        assertPicture(awaitScreen(ConfirmDocReadableFragment.class));
    }

    @Test
    public void selfieIsSavedAndConfirmed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onStartSelfieSelected(null, null, null);
        capture();
        assertPicture(awaitScreen(ConfirmSelfieFragment.class));
    }

    @Test
    public void videoIsRecordedAndConfirmed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onStartRecordingSelected(null, null, null);
        File video = new File(awaitScreen(ConfirmVideoUploadFrag.class).getArguments().getString("PATH_KEY"));
        byte[] head = Arrays.copyOfRange(Files.readAllBytes(video.toPath()), 4, 8);
        assertArrayEquals("ftyp".getBytes("US-ASCII"), head);
    }

    @Test
    public void deniedCameraShowsCameraAccessError() throws Exception {
        activity.onStartSelfieSelected(null, null, null);
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(awaitScreen(BaseErrorFragment.class).isCameraAccessError());
    }

    private void capture() {
        settle();
        activity.findViewById(R.id.action_capture).performClick();
    }

    private static void assertPicture(Fragment confirmScreen) {
        File picture = new File(confirmScreen.getArguments().getString("EXTRA_KEY_PHOTO_PATH"));
        assertTrue(picture + " is not saved", picture.length() > 0);
    }

    /**
     * Runs the main looper, 100 ms of clock a round, and waits for the camera's threads, until
     * the screen on top is of the given type.
     */
    private <T extends Fragment> T awaitScreen(Class<T> type) throws InterruptedException {
        for (int round = 0; round < 300; round++) {
            settle();
            Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            if (type.isInstance(top)) {
                return type.cast(top);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on top");
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
