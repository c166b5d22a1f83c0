package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.Metadata;
import com.lannenex.mati_kyc_sdk.server.DataPart;
import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;
import com.lannenex.mati_kyc_sdk.utils.Util;

import java.util.Map;

/**
 * Submit new face image request
 *
 * @param <T> Response type
 */
public class SubmitNewImageRequest<T extends Response> extends Request<T> {

    /**
     * Submit new face image request constructor
     *
     * @param pClientId   Client's token for authorization
     * @param pIdentityId Client's identity
     * @param pMetadata   {@link Metadata}
     * @param pImagePath  Client's personal photo
     * @param pClassType  The class type of the response
     */
    public SubmitNewImageRequest(String pClientId, String pIdentityId, Metadata pMetadata, String pImagePath, Class<T> pClassType) {
        // Built the same way as CreateIdentityRequest, but against an existing identity's faces
        // endpoint.
        super(pClassType);
        setMethod(Method.POST);
        // The identity id is inserted into the path as given, without URL encoding.
        setEndpoint("identities/" + pIdentityId + "/faces");
        putInHeaders("Authorization", "Bearer " + pClientId);
        if (pMetadata != null) {
            // Each metadata entry becomes its own form field named "metadata[<key>]". A null
            // metadata object adds none.
            for (Map.Entry<String, Object> entry : pMetadata.toMap().entrySet()) {
                put("metadata[" + entry.getKey() + "]", entry.getValue());
            }
        }
        // The path serves as both the sent filename and the file to read. The MIME type is
        // "image/" plus the extension returned by Util.getExtension.
        putMultipartParam("photo", new DataPart(pImagePath, pImagePath, "image/" + Util.getExtension(pImagePath)));
    }
}
