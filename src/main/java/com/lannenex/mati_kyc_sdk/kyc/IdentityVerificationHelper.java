/*
 * Process-wide storage for one verification run, with every method synchronized on the class: the
 * identity id and the scanned documents keyed by document id. Card-scan results come in through
 * saveDocument. updateScannedData later turns each stored document's fields into an
 * UpdateDocumentFieldsRequest sent with the client id. reset clears both kinds of state between
 * runs, while deleteDocuments clears only the documents.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.models.OCRField;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.UpdateDocumentFieldsRequest;
import com.lannenex.mati_kyc_sdk.server.response.DefaultResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State of one verification run of the activity flow: the identity the selfie created and the
 * documents the card scans returned (a later response for the same document replaces the earlier).
 */
public class IdentityVerificationHelper {
    private static String sUserIdentityId;
    /**
     * Ordered by first save: saving a document again under the same id replaces it but keeps its
     * place, so requests go out in first-scan order.
     */
    private static final Map<String, IdentityDocument> sDocuments = new LinkedHashMap<>();

    public static synchronized void reset() {
        sUserIdentityId = null;
        sDocuments.clear();
    }

    public static synchronized String getUserIdentityId() {
        return sUserIdentityId;
    }

    public static synchronized void saveUserIdentityId(String pIdentityId) {
        sUserIdentityId = pIdentityId;
    }

    public static synchronized void saveDocument(IdentityDocument pDocument) {
        sDocuments.put(pDocument.getId(), pDocument);
    }

    public static synchronized void deleteDocuments() {
        sDocuments.clear();
    }

    /**
     * Sends the scanned field values of every stored document to the server.
     */
    public static synchronized void updateScannedData() {
        // Iterates a copy of the values, so the map can change while the requests are built
        // without breaking the loop.
        for (IdentityDocument document : new ArrayList<>(sDocuments.values())) {
            JSONArray fields = new JSONArray();
            List<OCRField> ocrFields = document.getFields();
            for (OCRField field : ocrFields) {
                try {
                    // org.json drops a key whose value is null, so a field with no value is sent
                    // with only its id.
                    fields.put(new JSONObject().put("id", field.getId()).put("value", field.getStringValue()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            RequestManager.getInstance().privateRequest(new UpdateDocumentFieldsRequest<>(Mati.getInstance().getClientId(),
                    document.getId(), fields, DefaultResponse.class), null);
        }
    }
}
