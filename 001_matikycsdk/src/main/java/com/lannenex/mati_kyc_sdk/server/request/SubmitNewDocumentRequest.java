package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.server.DataPart;
import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

/**
 * Submit new document information request
 *
 * @param <T> Response type
 */
public class SubmitNewDocumentRequest<T extends Response> extends Request<T> {

    /**
     * Request constructor
     *
     * @param pToken     Client's token for authorization
     * @param pIdentity  Identity of the client
     * @param pSide      Document side
     * @param pImagePath The real path of the image
     * @param pClassType The class type of the response
     */
    public SubmitNewDocumentRequest(String pToken, String pIdentity, String pSide, String pImagePath, Class<T> pClassType) {
        super(pClassType);
        setMethod(Method.POST);
        // The identity is inserted into the path as given, without URL encoding.
        setEndpoint("identities/" + pIdentity + "/documents");
        putInHeaders("Authorization", "Bearer " + pToken);
        // The type is always "image/png" whatever the file extension. The path is also sent as the
        // filename.
        DataPart dataPart = new DataPart(pImagePath, pImagePath, "image/png");
        putMultipartParam("picture", dataPart);
        // A fixed document type. These fields go out as multipart form fields, not JSON.
        put("type", "national-id");
        put("side", pSide);
    }
}
