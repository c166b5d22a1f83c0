package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.server.DataPart;
import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

/**
 * Upload new document picture request
 *
 * @param <T> Response type
 */
public class UploadNewPictureRequest<T extends Response> extends Request<T> {

    /**
     * Request constructor
     *
     * @param pToken    Client's token for authorization
     * @param pDocumentId  Client's document id
     * @param pSide     Document side
     * @param pImagePath The real path of the image
     * @param pClassType The class type of the response
     */
    public UploadNewPictureRequest(String pToken, String pDocumentId, String pSide, String pImagePath, Class<T> pClassType) {
        super(pClassType);
        // A PUT with a multipart body, so "side" goes out as a form field next to the picture.
        setMethod(Method.PUT);
        setEndpoint("documents/" + pDocumentId);
        putInHeaders("Authorization", "Bearer " + pToken);
        // The type is always "image/png" whatever the file extension. The path is also sent as the
        // filename.
        DataPart dataPart = new DataPart(pImagePath, pImagePath, "image/png");
        putMultipartParam("picture", dataPart);
        put("side", pSide);
    }
}
