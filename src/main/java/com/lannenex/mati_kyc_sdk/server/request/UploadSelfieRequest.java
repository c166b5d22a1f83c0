/*
 * Builds a multipart PUT request that sends a selfie image file for one identity, with the reply
 * parsed into the caller-supplied Response subclass.
 */
package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.server.DataPart;
import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

public class UploadSelfieRequest<T extends Response> extends Request<T> {
    public UploadSelfieRequest(String pClientId,
                               String pIdentityId,
                               String pPath,
                               Class<T> pClazz) {
        super(pClazz);
        setMethod(Method.PUT);
        setEndpoint("identities/" + pIdentityId + "/selfie-photo");
        // The value passed as pClientId is what goes out as the bearer token.
        putInHeaders("Authorization", "Bearer " + pClientId);
        putMultipartParam("photo", new DataPart(pPath, pPath, "image/png"));
    }
}
