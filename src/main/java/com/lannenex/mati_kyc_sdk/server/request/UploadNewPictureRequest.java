/*
 * Builds a multipart PUT that replaces the picture of an existing document at documents/{id},
 * authorised with the given bearer token. The first constructor sends type and side, and the
 * second delegates to it and adds the document token. The third repeats the setup itself so that
 * no type field is sent.
 */
package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.server.DataPart;
import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

public class UploadNewPictureRequest<T extends Response> extends Request<T>{

    public UploadNewPictureRequest(String pToken, String pId, String pType, String pSide, String pPath, Class<T> pClazz) {
        super(pClazz);

        setMethod(Method.PUT);
        // Example: id "d1" targets documents/d1, and the picture is always labelled image/png.
        setEndpoint("documents/"+pId);

        putInHeaders("Authorization", "Bearer " + pToken);
        putMultipartParam("picture", new DataPart(pPath, pPath, "image/png"));
        put("type", pType);
        put("side", pSide);
    }

    /**
     * Adds the document token when given.
     */
    public UploadNewPictureRequest(String pToken, String pDocumentToken, String pId, String pType, String pSide,
                                   String pPath, Class<T> pClazz) {
        // The argument order here puts the document token before the document id, which is the
        // reverse of SubmitNewDocumentRequest's token-taking constructor.
        this(pToken, pId, pType, pSide, pPath, pClazz);
        if (pDocumentToken != null) {
            put("token", pDocumentToken);
        }
    }

    /**
     * Sends the side only, no type.
     */
    public UploadNewPictureRequest(String pToken, String pDocumentId, String pSide, String pImagePath, Class<T> pClassType) {
        // This constructor cannot delegate to the first one without passing a type, so it repeats
        // that setup. Any change to the shared method, endpoint, header or picture part must be
        // made in both places.
        super(pClassType);
        setMethod(Method.PUT);
        setEndpoint("documents/" + pDocumentId);
        putInHeaders("Authorization", "Bearer " + pToken);
        putMultipartParam("picture", new DataPart(pImagePath, pImagePath, "image/png"));
        put("side", pSide);
    }
}
