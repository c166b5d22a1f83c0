/*
 * Parses the create-identity JSON into its id and two upload tokens; linkToken does the lookup
 * under "_links" for both tokens.
 */
package com.lannenex.mati_kyc_sdk.server.response;

import android.net.Uri;

import org.json.JSONObject;

/**
 * A new identity: its id, and the tokens of the links for uploading its documents and its
 * liveness video ("...?token=abc" gives "abc").
 */
public class CreateIdentityResponse extends DefaultResponse {
    private String mId;
    private String mFrontDocToken;
    private String mVideoToken;

    @Override
    protected void parseResponseJson(JSONObject pJSONObject) {
        // Null, not the empty string, when "id" is absent.
        mId = pJSONObject.optString("id", null);
        mFrontDocToken = linkToken(pJSONObject, "upload-document");
        mVideoToken = linkToken(pJSONObject, "upload-video");
    }

    /**
     * The token query parameter of the link with this name under "_links", or null.
     */
    static String linkToken(JSONObject pJSONObject, String pLinkName) {
        // Any missing step gives null: no "_links", no entry for the name, no "href", or an href
        // with no token parameter. The token value is URL-decoded, and when token appears twice
        // the first one wins.
        JSONObject links = pJSONObject.optJSONObject("_links");
        JSONObject link = links == null ? null : links.optJSONObject(pLinkName);
        String href = link == null ? null : link.optString("href", null);
        return href == null ? null : Uri.parse(href).getQueryParameter("token");
    }

    public String getId() {
        return mId;
    }

    public String getFrontDocToken() {
        return mFrontDocToken;
    }

    public String getVideoToken() {
        return mVideoToken;
    }
}
