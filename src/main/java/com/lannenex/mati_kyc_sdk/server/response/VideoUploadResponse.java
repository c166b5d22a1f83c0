/*
 * Reads an upload reply's "_links" object. On success, an "upload-video" link sets isAlive false
 * and keeps the token query parameter of its href, while a success body without that link sets
 * isAlive true. An error body sets isAlive false and reads the same token after the inherited
 * message.
 */
package com.lannenex.mati_kyc_sdk.server.response;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploadResponse extends DefaultResponse {

    private String mVideoToken;
    private boolean mIsAlive;

    @Override
    protected void parseResponseJson(JSONObject pJSONObject) {
        super.parseResponseJson(pJSONObject);

        try {
            JSONObject linksJSONObject = pJSONObject
                    .getJSONObject("_links");

            if (linksJSONObject.has("upload-video")) {
                mIsAlive = false;
                String uploadVideoHref = linksJSONObject.
                        getJSONObject("upload-video")
                        .getString("href");

                // An href whose query is token=abc gives "abc". Without a token parameter,
                // getQueryParameter returns null.
                mVideoToken = Uri.parse(uploadVideoHref)
                        .getQueryParameter("token");
            } else {
                mIsAlive = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseErrorJson(JSONObject pJSONObject) {
        super.parseErrorJson(pJSONObject);

        try {
            mIsAlive = false;
            // If "_links" or "upload-video" is missing, the JSONException is only logged and the
            // token is not updated, while isAlive is already false.
            JSONObject linksJSONObject = pJSONObject.getJSONObject("_links");
            String uploadVideoHref = linksJSONObject.getJSONObject("upload-video")
                    .getString("href");

            mVideoToken = Uri.parse(uploadVideoHref)
                    .getQueryParameter("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getVideoToken() {
        return mVideoToken;
    }

    public boolean isAlive() {
        return mIsAlive;
    }
}
