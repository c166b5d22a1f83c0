/*
 * Serializable field model built only through fromJson, which reads one JSON object from the
 * server.
 */
package com.lannenex.mati_kyc_sdk.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One field read off a document by the server: its id, label, value and whether it is required.
 */
public class OCRField implements Serializable {
    private String mId;
    private String mLabel;
    private String mValue;
    private boolean mRequired;

    /**
     * Null when the object has no "id".
     */
    public static OCRField fromJson(JSONObject json) {
        if (json == null || !json.has("id")) {
            return null;
        }
        OCRField field = new OCRField();
        field.mId = json.optString("id");
        // The label falls back to the id when "label" is absent. A missing or JSON-null "value"
        // stays null, and a numeric value such as 42 becomes "42". "required" defaults to false.
        field.mLabel = json.optString("label", field.mId);
        field.mValue = json.isNull("value") ? null : json.optString("value");
        field.mRequired = json.optBoolean("required");
        return field;
    }

    public String getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getStringValue() {
        return mValue;
    }

    public boolean isRequired() {
        return mRequired;
    }
}
