/*
 * Builds a multipart POST to the identities endpoint that uploads one video file, authorised with
 * the client id as a bearer token. Optional metadata entries are flattened into form fields, and
 * the reply is parsed into the caller's Response subclass.
 */
package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.Metadata;
import com.lannenex.mati_kyc_sdk.server.DataPart;
import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;
import com.lannenex.mati_kyc_sdk.utils.Util;

import java.util.Map;

public class CreateIdentityVideoRequest<T extends Response> extends Request<T> {

    public CreateIdentityVideoRequest(String pClientId, Metadata pMetadata, String pPath, Class<T> pClazz) {
        super(pClazz);

        setMethod(Method.POST);
        setEndpoint("identities");

        putInHeaders("Authorization", "Bearer " + pClientId);

        if (pMetadata != null) {
            for (Map.Entry<String, Object> entry : pMetadata.toMap().entrySet()) {
                // Each entry becomes a bracketed key; for example, key "age" with value 30 is sent
                // as field "metadata[age]" with value 30.
                put("metadata[" + entry.getKey() + "]", entry.getValue());
            }
        }

        // The MIME subtype is whatever Util.getExtension returns for the path, and the path is
        // passed as both of the first two DataPart arguments.
        putMultipartParam("video", new DataPart(pPath, pPath, "video/" + Util.getExtension(pPath)));
    }
}
