/*
 * A multipart POST that sends a liveness video file for an identity, authorised with the client id
 * as a bearer token.
 */
package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.Metadata;
import com.lannenex.mati_kyc_sdk.server.DataPart;
import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

import java.util.Map;

/**
 * Uploads the liveness video of an identity, with the video token the server handed out and the
 * host's metadata.
 */
public class UploadVideoRequest<T extends Response> extends Request<T> {

    public UploadVideoRequest(String pClientId, String pVideoToken, String pIdentityId, Metadata pMetadata,
                              String pPath, Class<T> pClazz) {
        super(pClazz);
        setMethod(Method.POST);
        // An identity id "abc" gives the endpoint "identities/abc/selfie-video".
        setEndpoint("identities/" + pIdentityId + "/selfie-video");
        putInHeaders("Authorization", "Bearer " + pClientId);
        // The token is left out when the server gave none.
        if (pVideoToken != null) {
            put("token", pVideoToken);
        }
        if (pMetadata != null) {
            // Each metadata entry becomes a bracketed form key: {"userId": "host-user-1"} is sent
            // as metadata[userId] = host-user-1.
            for (Map.Entry<String, Object> entry : pMetadata.toMap().entrySet()) {
                put("metadata[" + entry.getKey() + "]", entry.getValue());
            }
        }
        putMultipartParam("video", new DataPart(pPath, pPath, "video/mp4"));
    }
}
