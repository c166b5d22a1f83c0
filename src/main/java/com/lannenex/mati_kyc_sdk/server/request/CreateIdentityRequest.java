/*
 * Builds POST requests to the "identities" endpoint that carry the client id as a bearer token and
 * each metadata entry as a bracketed field. One constructor sends no photo, while the other
 * attaches the image at a given path as a "photo" multipart part typed from its extension.
 */
package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.Metadata;
import com.lannenex.mati_kyc_sdk.server.DataPart;
import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;
import com.lannenex.mati_kyc_sdk.utils.Util;

import java.util.Map;

public class CreateIdentityRequest<T extends Response> extends Request<T> {

    public CreateIdentityRequest(String pClientId,
                                 Metadata pMetadata,
                                 Class<T> pClazz) {
        super(pClazz);
        setMethod(Method.POST);
        setEndpoint("identities");

        putInHeaders("Authorization", "Bearer " + pClientId);
        if (pMetadata != null) {
            for (Map.Entry<String, Object> entry : pMetadata.toMap().entrySet()) {
                // Each metadata entry becomes its own field with the key in brackets, e.g. key
                // "userId" is sent as "metadata[userId]". Null metadata adds no such fields.
                put("metadata[" + entry.getKey() + "]", entry.getValue());
            }
        }

        putMultipartParam("", null);

        // Only this photo-less constructor sends apiVersion, as the number 1.
        put("apiVersion", 1);
    }

    /**
     * Creates the identity with its face photo.
     */
    public CreateIdentityRequest(String pClientId, Metadata pMetadata, String pImagePath, Class<T> pClassType) {
        super(pClassType);
        setMethod(Method.POST);
        setEndpoint("identities");
        putInHeaders("Authorization", "Bearer " + pClientId);
        if (pMetadata != null) {
            for (Map.Entry<String, Object> entry : pMetadata.toMap().entrySet()) {
                put("metadata[" + entry.getKey() + "]", entry.getValue());
            }
        }
        // The content type joins "image/" with what Util.getExtension returns for the path, and
        // the same path fills both of DataPart's first two arguments.
        putMultipartParam("photo", new DataPart(pImagePath, pImagePath, "image/" + Util.getExtension(pImagePath)));
    }
}
