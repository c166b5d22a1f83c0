package com.lannenex.mati_kyc_sdk.kyc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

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

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The capture and result screens of the activity flow (other versions), started directly. The
 * camera hands its picture to the screen through ImageCaptureListener.onPictureTaken.
 */
public class CaptureScreensTest extends ServerTestBase {

    @Before
    public void init() throws Exception {
        initMati(null);
    }

    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 180, 120));
        return bitmap;
    }

    /**
     * An identity on the server, created as the selfie step does it.
     */
    private String createIdentity() throws Exception {
        AtomicReference<CreateIdentityResponse> response = new AtomicReference<>();
        RequestManager.getInstance().privateRequest(new CreateIdentityRequest<>("client-1", null,
                CreateIdentityResponse.class), response::set);
        waitFor(() -> response.get() != null);
        return response.get().getId();
    }

    @Test
    public void selfieCreatesTheIdentityWithItsPhoto() throws Exception {
        TakeSelfieActivity activity = Robolectric.buildActivity(TakeSelfieActivity.class).setup().get();
        activity.onPictureTaken(picture());
        waitFor(() -> IdentityVerificationHelper.getUserIdentityId() != null);
        assertTrue(server.hasSelfie(IdentityVerificationHelper.getUserIdentityId()));
    }

    @Test
    public void frontScanSubmitsTheDocumentAndReturnsIt() throws Exception {
        String identityId = createIdentity();
        IdentityVerificationHelper.saveUserIdentityId(identityId);
        Intent intent = new Intent().putExtra(ScanDocumentActivity.EXTRA_KEY_CARD_SIDE, ScanDocumentActivity.SIDE_FRONT);
        Activity activity = Robolectric.buildActivity(ScanDocumentActivity.class, intent).setup().get();
        ((ScanDocumentActivity) activity).onPictureTaken(picture());
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        IdentityDocument document = (IdentityDocument) shadowOf(activity).getResultIntent()
                .getSerializableExtra(VerifyDataActivity.EXTRA_KEY_DOCUMENT);
        assertEquals("national-id", document.getType().getId());
        assertEquals(1, server.documentCount(identityId));
    }

    /**
     * Its verify button sends the corrected fields with PATCH, which the JVM's HttpURLConnection
     * refuses; this tests the form it opens with instead.
     */
    @Test
    public void verifyDataShowsTheRequiredFieldsOfTheScannedDocument() throws Exception {
        IdentityVerificationHelper.saveUserIdentityId(createIdentity());
        Activity scan = Robolectric.buildActivity(ScanDocumentActivity.class).setup().get();
        ((ScanDocumentActivity) scan).onPictureTaken(picture());
        waitFor(scan::isFinishing);

        Activity verify = Robolectric.buildActivity(VerifyDataActivity.class, shadowOf(scan).getResultIntent()).setup().get();
        ViewGroup fields = verify.findViewById(R.id.layout_ocr_fields);
        // The stand-in server marks only the document number as required.
        assertEquals(1, fields.getChildCount());
        assertTrue(!verify.isFinishing());
    }

    @Test
    public void identityVerifiedClosesItselfAfterTwoSeconds() {
        Activity activity = Robolectric.buildActivity(IdentityVerifiedActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("com.lannenex.mati-kyc-sdk", 0));
    }
}
