/*
 * Tests the selfie, document scan, data check and verified screens of the activity flow, each
 * built directly. Before each test Mati is loaded, IdentityVerificationHelper is cleared, and the
 * camera is installed with permission. takePhoto lets the camera open and presses the photo
 * button. createIdentity makes an identity through RequestManager so the scan tests have one saved
 * in the helper. The server then reports what it received: selfies, identity fields, document
 * counts and corrected fields.
 */
package com.lannenex.mati_kyc_sdk.kyc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.Metadata;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.ServerTestBase;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.CreateIdentityRequest;
import com.lannenex.mati_kyc_sdk.server.response.CreateIdentityResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import cameradevice.StandInCamera;
import cameradevice.StandInCaptureSession;
import cameradevice.StandInImageReader;
import cameradevice.StandInMediaRecorder;
import cameradevice.StandInTextureView;

/**
 * The capture and result screens of the activity flow (other versions), started directly, on the
 * stand-in camera device.
 */
@Config(shadows = {StandInTextureView.class, StandInCaptureSession.class, StandInImageReader.class, StandInMediaRecorder.class})
public class CaptureScreensTest extends ServerTestBase {

    @Before
    public void init() throws Exception {
        initMati(null);
        // Its state is static, as the flow's is, and outlives a test.
        IdentityVerificationHelper.reset();
        StandInCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Lets the camera open (the main looper, then the camera's thread) and clicks the photo button.
     */
    private static void takePhoto(Activity pActivity) {
        // Same three rounds as CameraCaptureTest.capture: each one runs work that one looper
        // posted to another.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        // click moves the clock two seconds first and fails if the button has no listener.
        click(pActivity.findViewById(R.id.action_take_photo));
    }

    /**
     * An identity on the server, created as the selfie step does it.
     */
    private String createIdentity() throws Exception {
        AtomicReference<CreateIdentityResponse> response = new AtomicReference<>();
        // The callback may run on a request thread. The AtomicReference hands the response to the
        // test thread, and waitFor polls it while pumping the main looper.
        RequestManager.getInstance().privateRequest(new CreateIdentityRequest<>("client-1", null,
                CreateIdentityResponse.class), response::set);
        waitFor(() -> response.get() != null);
        return response.get().getId();
    }

    @Test
    public void selfieCreatesTheIdentityWithItsPhoto() throws Exception {
        // Non-ASCII letters check that the metadata reaches the server unchanged through the
        // upload's encoding.
        Mati.getInstance().setMetadata(new Metadata.Builder().with("name", "José Ñúñez").build());
        TakeSelfieActivity activity = Robolectric.buildActivity(TakeSelfieActivity.class).setup().get();
        takePhoto(activity);
        // The selfie step saves the id of the identity it created, so a non-null id marks the
        // upload as answered.
        waitFor(() -> IdentityVerificationHelper.getUserIdentityId() != null);
        String identityId = IdentityVerificationHelper.getUserIdentityId();
        assertTrue(server.hasSelfie(identityId));
        assertEquals("José Ñúñez", server.identityFields(identityId).get("metadata[name]"));
    }

    @Test
    public void aRefusedSelfieLetsTheUserTakeItAgain() throws Exception {
        // An id the server does not know makes the selfie upload be refused.
        Mati.getInstance().setIdentityId("identity-the-server-does-not-know");
        TakeSelfieActivity activity = Robolectric.buildActivity(TakeSelfieActivity.class).setup().get();
        takePhoto(activity);
        // Passes once the photo button is enabled again, so the user can take another photo.
        waitFor(() -> activity.findViewById(R.id.action_take_photo).isEnabled());
    }

    @Test
    public void aPickAnsweredAfterTheScreenWasRecreatedReachesIt() {
        TakeSelfieActivity activity = Robolectric.buildActivity(TakeSelfieActivity.class).setup().get();
        // Disabled first, so the assertion below proves the result handling enabled it.
        activity.findViewById(R.id.action_take_photo).setEnabled(false);
        // The picker was opened by an earlier process: nothing was asked of PickImageHelper here.
        activity.onActivityResult(21, Activity.RESULT_CANCELED, null);
        assertTrue(activity.findViewById(R.id.action_take_photo).isEnabled());
    }

    @Test
    public void frontScanSubmitsTheDocumentAndReturnsIt() throws Exception {
        String identityId = createIdentity();
        // Saved before the screen opens, so the scan submits the document to this identity.
        IdentityVerificationHelper.saveUserIdentityId(identityId);
        Intent intent = new Intent().putExtra(ScanDocumentActivity.EXTRA_KEY_CARD_SIDE, ScanDocumentActivity.SIDE_FRONT);
        Activity activity = Robolectric.buildActivity(ScanDocumentActivity.class, intent).setup().get();
        takePhoto(activity);
        // Waits until the scan activity closes after the submission, with its result set.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        IdentityDocument document = (IdentityDocument) shadowOf(activity).getResultIntent()
                .getSerializableExtra(VerifyDataActivity.EXTRA_KEY_DOCUMENT);
        // The front side must come back typed national-id, and the server must hold exactly one
        // document for the identity.
        assertEquals("national-id", document.getType().getId());
        assertEquals(1, server.documentCount(identityId));
    }

    @Test
    public void verifyDataSendsTheTypedValueOfTheRequiredField() throws Exception {
        IdentityVerificationHelper.saveUserIdentityId(createIdentity());
        // No side extra here. The scan's result intent is reused below as VerifyDataActivity's
        // start intent, so the document extra carries over.
        Activity scan = Robolectric.buildActivity(ScanDocumentActivity.class).setup().get();
        takePhoto(scan);
        waitFor(scan::isFinishing);
        Intent scanned = shadowOf(scan).getResultIntent();
        IdentityDocument document = (IdentityDocument) scanned.getSerializableExtra(VerifyDataActivity.EXTRA_KEY_DOCUMENT);

        Activity verify = Robolectric.buildActivity(VerifyDataActivity.class, scanned).setup().get();
        // Each child is a field row, and its value view holds the text that is sent.
        ViewGroup fields = verify.findViewById(R.id.layout_ocr_fields);
        // The stand-in server marks only the document number as required.
        assertEquals(1, fields.getChildCount());
        ((EditText) fields.getChildAt(0).findViewById(R.id.value)).setText("AB123456");
        click(verify.findViewById(R.id.action_verify));
        waitFor(verify::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // The server keys corrections by document id and field name.
        assertEquals("AB123456", server.correctedFields(document.getId()).get("documentNumber"));
    }

    @Test
    public void identityVerifiedClosesItselfAfterTwoSeconds() {
        Activity activity = Robolectric.buildActivity(IdentityVerifiedActivity.class).setup().get();
        // Two seconds of clock are enough for the screen to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        // getIntExtra's default of 0 would show a missing extra; the screen must put 3 under this
        // key.
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("com.lannenex.mati-kyc-sdk", 0));
    }
}
