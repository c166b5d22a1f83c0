/*
 * Sends each kind of upload request with input the local server refuses, and checks the response
 * code the SDK reports. An unknown identity or document gives 404, an empty picture gives 400, and
 * a wrong video token gives 403 with isAlive false. send waits for the callback, so a refusal must
 * still reach the callback as a response object.
 */
package com.lannenex.mati_kyc_sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lannenex.mati_kyc_sdk.ServerTestBase;
import com.lannenex.mati_kyc_sdk.server.request.CreateIdentityRequest;
import com.lannenex.mati_kyc_sdk.server.request.SubmitNewDocumentRequest;
import com.lannenex.mati_kyc_sdk.server.request.UploadNewPictureRequest;
import com.lannenex.mati_kyc_sdk.server.request.UploadSelfieRequest;
import com.lannenex.mati_kyc_sdk.server.request.UploadVideoRequest;
import com.lannenex.mati_kyc_sdk.server.response.CardOCRResponse;
import com.lannenex.mati_kyc_sdk.server.response.CreateIdentityResponse;
import com.lannenex.mati_kyc_sdk.server.response.DefaultResponse;
import com.lannenex.mati_kyc_sdk.server.response.VideoUploadResponse;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The server's refusals as the program's requests meet them: a 4xx code, the server's message,
 * and the token for a retake where the server gives one.
 */
public class RequestsTest extends ServerTestBase {

    @Test
    public void wrongInputIsRefusedWithItsMessage() throws Exception {
        initMati(null);
        // A real identity, so the empty picture and the wrong token are refused for their own
        // reason, not for the identity.
        String identity = send(new CreateIdentityRequest<>("client-1", null, CreateIdentityResponse.class)).getId();
        // createTempFile makes an empty file, which every upload below sends.
        File empty = File.createTempFile("empty", ".jpg");

        DefaultResponse unknownIdentity = send(new UploadSelfieRequest<>("client-1", "no-such-identity", empty.getPath(), DefaultResponse.class));
        assertEquals(404, unknownIdentity.getResponseCode());
        assertNotNull(unknownIdentity.getErrorMessage());

        CardOCRResponse emptyPicture = send(new SubmitNewDocumentRequest<>("client-1", identity, null, "FR", null,
                "passport", "front", empty.getPath(), CardOCRResponse.class));
        assertEquals(400, emptyPicture.getResponseCode());
        assertNotNull(emptyPicture.getErrorMessage());

        CardOCRResponse unknownDocument = send(new UploadNewPictureRequest<>("client-1", null, "no-such-document",
                "passport", "back", empty.getPath(), CardOCRResponse.class));
        // The document id is unknown, so the refusal comes before the empty picture matters.
        assertEquals(404, unknownDocument.getResponseCode());

        VideoUploadResponse wrongToken = send(new UploadVideoRequest<>("client-1", "wrong-token", identity, null,
                empty.getPath(), VideoUploadResponse.class));
        assertEquals(403, wrongToken.getResponseCode());
        assertFalse(wrongToken.isAlive());
    }

    /**
     * Generic over the response type the request names, so each call returns that type without a
     * cast.
     */
    private static <T extends Response> T send(Request<T> request) throws Exception {
        AtomicReference<T> answer = new AtomicReference<>();
        // The callback may run on a request thread. The AtomicReference carries the answer to the
        // test thread while waitFor pumps the main looper.
        RequestManager.getInstance().privateRequest(request, answer::set);
        waitFor(() -> answer.get() != null);
        return answer.get();
    }
}
