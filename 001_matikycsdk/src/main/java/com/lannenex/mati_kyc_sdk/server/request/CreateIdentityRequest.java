package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.Metadata;
import com.lannenex.mati_kyc_sdk.server.DataPart;
import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;
import com.lannenex.mati_kyc_sdk.utils.Util;

import java.util.Map;

/**
 * Identity request
 *
 * @param <T> Response type
 */
public class CreateIdentityRequest<T extends Response> extends Request<T> {

    /**
     * Create identity request constructor
     *
     * @param pClientId  Client's token for authorization
     * @param pMetadata  {@link Metadata}
     * @param pImagePath Client's personal photo
     * @param pClassType The class type of the response
     */
    public CreateIdentityRequest(String pClientId, Metadata pMetadata, String pImagePath, Class<T> pClassType) {
        super(pClassType);
        setMethod(Method.POST);
        // A photo part is always added below, so this request is always sent as multipart.
        setEndpoint("identities");
        putInHeaders("Authorization", "Bearer " + pClientId);
        if (pMetadata != null) {
            for (Map.Entry<String, Object> entry : pMetadata.toMap().entrySet()) {
                // Each metadata entry becomes its own form field named "metadata[<key>]".
                put("metadata[" + entry.getKey() + "]", entry.getValue());
            }
        }
        // The path serves as both the sent filename and the file to read. The MIME type is
        // "image/" plus the extension returned by Util.getExtension.
        DataPart dataPart = new DataPart(pImagePath, pImagePath, "image/" + Util.getExtension(pImagePath));
        putMultipartParam("photo", dataPart);
    }
}
