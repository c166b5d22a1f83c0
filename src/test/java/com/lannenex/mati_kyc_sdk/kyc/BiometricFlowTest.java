/*
 * Drives KYCActivity from the host's login button through its biometric steps against the local
 * server. The video path records, confirms and uploads. The retake path feeds in a non-video file,
 * then checks for a new video token and a return to recording. The selfie path restarts the server
 * with a selfie configuration first. The camera comes from the shadows in @Config plus
 * StandInCamera, installed before each test.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.ServerTestBase;
import com.lannenex.mati_kyc_sdk.kyc.document.SelectDocumentFragment;
import com.lannenex.mati_kyc_sdk.kyc.finish.VerifiedFragment;
import com.lannenex.mati_kyc_sdk.kyc.selfie.ConfirmSelfieFragment;
import com.lannenex.mati_kyc_sdk.kyc.selfie.SelfieHintFragment;
import com.lannenex.mati_kyc_sdk.kyc.selfie.TakeSelfieFragment;
import com.lannenex.mati_kyc_sdk.kyc.video.ConfirmVideoUploadFrag;
import com.lannenex.mati_kyc_sdk.kyc.video.VideoHintFragment;
import com.lannenex.mati_kyc_sdk.kyc.video.VideoRecordFrag;
import com.lannenex.mati_kyc_sdk.kyc.video.VideoUploadErrorFrag;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import cameradevice.StandInCamera;
import cameradevice.StandInCaptureSession;
import cameradevice.StandInImageReader;
import cameradevice.StandInMediaRecorder;
import cameradevice.StandInTextureView;

/**
 * Jobs 8 and 9 from the start screen: the liveness video is recorded, confirmed and uploaded
 * (and retaken when the server finds it not alive); the selfie is taken, confirmed and uploaded.
 */
@Config(shadows = {StandInTextureView.class, StandInCaptureSession.class, StandInImageReader.class, StandInMediaRecorder.class})
public class BiometricFlowTest extends ServerTestBase {
    // Read by merchantFile() whenever startServer runs, so a change takes effect only after the
    // server is restarted, as the selfie test does.
    private String merchant = "stubs/data/merchant.json";

    @Override
    protected String merchantFile() {
        return merchant;
    }

    @Before
    public void installCamera() {
        // Runs after the base class's startServer, since JUnit runs a superclass's @Before methods
        // first. Granting the permission up front keeps a permission request out of the flow.
        StandInCamera.install();
        CameraCaptureTest.grantCamera();
    }

    @Test
    public void livenessVideoIsRecordedConfirmedAndUploaded() throws Exception {
        KYCActivity kyc = openKyc(startHost());
        // With the default configuration, the start screen's primary action leads to the video
        // hint.
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, VideoHintFragment.class);
        clickOnScreen(kyc, R.id.action_primary);

        // No click stops the recording: waitFor keeps advancing the clock until the recorder
        // reaches its maximum duration and the confirm screen appears.
        waitForScreen(kyc, ConfirmVideoUploadFrag.class);
        clickOnScreen(kyc, R.id.action_primary);
        // Alive: the flow goes on to the document steps.
        waitForScreen(kyc, SelectDocumentFragment.class);
        // Exactly one video on the server shows the confirm step uploaded once.
        assertEquals(1, server.videoCount(kyc.getUserIdentityId()));
    }

    @Test
    public void aVideoFoundNotAliveIsRetakenWithTheNewToken() throws Exception {
        KYCActivity kyc = openKyc(startHost());
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, VideoHintFragment.class);
        // Kept to compare with the token after the refused upload.
        String firstToken = kyc.getVideoToken();
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, VideoRecordFrag.class);

        // The recorder hands over a file that holds no video.
        File notAVideo = File.createTempFile("take", ".mp4");
        Files.write(notAVideo.toPath(), "no video here".getBytes("US-ASCII"));
        // Calling onVideoRecorded directly skips the camera and hands the activity this path as if
        // recording had finished.
        kyc.onVideoRecorded(notAVideo.getPath());
        clickOnScreen(kyc, R.id.action_primary);

        waitForScreen(kyc, VideoUploadErrorFrag.class);
        // A different token shows the activity took the one that came with the refusal, ready for
        // the retake.
        assertNotEquals(firstToken, kyc.getVideoToken());
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, VideoRecordFrag.class);
    }

    @Test
    public void selfieIsTakenConfirmedAndUploaded() throws Exception {
        // Changed before the restart so startServer's merchantFile() call picks this file.
        // stopServer comes first so the old server is stopped before the field is replaced.
        merchant = "src/test/data/merchant-selfie.json";
        stopServer();
        startServer();
        KYCActivity kyc = openKyc(startHost());
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, SelfieHintFragment.class);
        clickOnScreen(kyc, R.id.action_primary);

        waitForScreen(kyc, TakeSelfieFragment.class);
        // Lets the camera open and presses capture, then the selfie goes to its confirm screen.
        CameraCaptureTest.capture(kyc);
        waitForScreen(kyc, ConfirmSelfieFragment.class);
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, VerifiedFragment.class);
        assertTrue(server.hasSelfie(kyc.getUserIdentityId()));
    }
}
