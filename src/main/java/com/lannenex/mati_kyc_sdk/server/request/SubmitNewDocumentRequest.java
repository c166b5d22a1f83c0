/*
 * Builds a multipart POST that attaches a document picture to an identity, with type and side sent
 * as form fields. Both of the other constructors end in the first one: one adds the country plus
 * an optional region and document token, and the other fixes the type to "national-id".
 */
package com.lannenex.mati_kyc_sdk.server.request;

import com.lannenex.mati_kyc_sdk.server.DataPart;
import com.lannenex.mati_kyc_sdk.server.Request;
import com.lannenex.mati_kyc_sdk.server.Response;

public class SubmitNewDocumentRequest<T extends Response> extends Request<T>{

    public SubmitNewDocumentRequest(String pToken, String pId, String pType, String pSide, String pPath, Class<T> pClazz) {
        super(pClazz);

        setMethod(Method.POST);
        // Example: id "abc" gives the endpoint identities/abc/documents; the id is concatenated as
        // given.
        setEndpoint("identities/"+pId+"/documents");

        putInHeaders("Authorization", "Bearer " + pToken);
        // The part is labelled image/png whatever the file's real format.
        putMultipartParam("picture", new DataPart(pPath, pPath, "image/png"));
        put("type", pType);
        put("side", pSide);
    }

    /**
     * Adds the issuing country, and the region and document token when given.
     */
    public SubmitNewDocumentRequest(String pToken, String pId, String pDocumentToken, String pCountry, String pRegion,
                                    String pType, String pSide, String pPath, Class<T> pClazz) {
        // Delegating first sets the method, endpoint, header, picture, type and side, so the extra
        // fields are added after those.
        this(pToken, pId, pType, pSide, pPath, pClazz);
        put("country", pCountry);
        // A null region or token is skipped, so the server receives no such key at all, unlike
        // country, which is always put.
        if (pRegion != null) {
            put("region", pRegion);
        }
        if (pDocumentToken != null) {
            put("token", pDocumentToken);
        }
    }

    /**
     * A national ID's picture.
     */
    public SubmitNewDocumentRequest(String pToken, String pIdentity, String pSide, String pImagePath, Class<T> pClassType) {
        // Supplies the type, so callers pass only the identity, the side and the image path.
        this(pToken, pIdentity, "national-id", pSide, pImagePath, pClassType);
    }
}
