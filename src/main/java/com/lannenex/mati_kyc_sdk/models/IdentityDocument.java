/*
 * Holds one identity document parsed from a JSON object: id, status, type, OCR fields, pictures
 * link and card type. fromJson needs string values for "id", "status" and "type" and returns null
 * if any is missing or of another kind, or on a JSONException. The other keys are optional and are
 * skipped when absent or of the wrong kind. Status and type are stored as raw strings and
 * converted to the Type and Status enums on each read through static lookup maps, so unknown
 * values read back as null.
 */
package com.lannenex.mati_kyc_sdk.models;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.lannenex.mati_kyc_sdk.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityDocument implements Serializable {

    // <editor-fold desc="ENUMS">
    public enum Type {
        /**
         * Each constant pairs the id used in the JSON "type" value with a title, an image, and
         * whether both sides must be captured. Driving licence and national ID need both sides,
         * while passport and proof of address need one.
         */
        DRIVING_LICENSE("driving-license", R.string.label_drivers_license, R.drawable.image_driving_license, true),
        NATIONAL_ID("national-id", R.string.label_national_id, R.drawable.image_national_id, true),
        PASSPORT("passport", R.string.label_passport, R.drawable.image_passport, false),
        PROOF_OF_ADDRESS("proof-of-residency", R.string.label_proof_of_address, R.drawable.image_proof_of_address, false);

        private final String id;
        private final int titleRes;
        private final int imageRes;
        private final boolean bothSides;
        /**
         * Filled once by the static block and keyed by id. fromId returns null for an id that is
         * not listed.
         */
        private static Map<String, Type> map = new HashMap<>();

        static {
            for (Type type : Type.values()) {
                map.put(type.id, type);
            }
        }

        Type(String pId,
             int pTitleRes,
             int pImageRes,
             boolean pBothSides) {
            id = pId;
            titleRes = pTitleRes;
            imageRes = pImageRes;
            bothSides = pBothSides;
        }

        @Nullable
        public static Type fromId(String pId) {
            return map.get(pId);
        }

        public String getId() {
            return id;
        }

        @StringRes
        public int getTitleRes() {
            return titleRes;
        }

        @DrawableRes
        public int getImageRes() {
            return imageRes;
        }

        public boolean bothSidesNeeded() {
            return bothSides;
        }
    }

    public enum Status {
        QUEUED("queued"),
        PROCESSING("processing"),
        READY("ready"),
        FAULTY("faulty");

        private final String mValue;
        /**
         * Keyed by the exact lowercase values. HashMap lookup is case-sensitive, so "Ready" gives
         * null from fromValue.
         */
        private static Map<String, Status> map = new HashMap<>();

        static {
            for (Status status : Status.values()) {
                map.put(status.mValue, status);
            }
        }

        Status(String pValue) {
            this.mValue = pValue;
        }

        public String getValue() {
            return mValue;
        }

        public static Status fromValue(String pValue) {
            return map.get(pValue);
        }
    }
    // </editor-fold>


    private String id;
    /**
     * Kept as the raw JSON string. getStatus and getType convert the value on each call, and an
     * unrecognised value gives null.
     */
    private String status;
    private String type;
    /**
     * Starts empty and is never null. Only fromJson adds to it.
     */
    private ArrayList<OCRField> fields = new ArrayList<>();

    private String picturesLink;

    /**
     * Default used when the metadata has no string cardType. isDE returns false for this default.
     */
    private String cardType = "C";


    // <editor-fold desc="Getters">
    public String getId() {
        return id;
    }

    public Status getStatus() {
        return Status.fromValue(status);
    }

    public void setStatus(Status pStatus) {
        // A null pStatus throws NullPointerException.
        status = pStatus.mValue;
    }

    public Type getType() {
        return Type.fromId(type);
    }

    @NonNull
    public List<OCRField> getFields() {
        // Returns the internal list itself, so changes made by the caller change this document.
        return fields;
    }

    public String getPicturesLink() {
        return picturesLink;
    }

    public void setPicturesLink(String pPicturesLink) {
        picturesLink = pPicturesLink;
    }

    public boolean isDE() {
        // Case-insensitive: "d" or "E" give true, and "C" gives false.
        return "D".equalsIgnoreCase(cardType) || "E".equalsIgnoreCase(cardType);
    }
    // </editor-fold>


    // <editor-fold desc="Parse JSON">
    public static IdentityDocument fromJson(JSONObject pJSONObject) {
        try {
            IdentityDocument identityDocument = new IdentityDocument( );
            // Only a JSON string is accepted. A numeric id such as 42 leaves id null, and the
            // parse returns null.
            if (pJSONObject.has("id") && pJSONObject.get("id") instanceof String) {
                identityDocument.id = pJSONObject.getString("id");
            }

            // The required keys are checked in order, and the first one that fails discards the
            // partly built document.
            if (identityDocument.id == null) {
                return null;
            }

            if (pJSONObject.has("status") && pJSONObject.get("status") instanceof String) {
                identityDocument.status = pJSONObject.getString("status");
            }

            if (identityDocument.status == null) {
                return null;
            }

            if (pJSONObject.has("type") && pJSONObject.get("type") instanceof String) {
                identityDocument.type = pJSONObject.getString("type");
            }

            if (identityDocument.type == null) {
                return null;
            }

            if (pJSONObject.has("fields") && pJSONObject.get("fields") instanceof JSONArray) {
                JSONArray fieldsJsonArray = pJSONObject.getJSONArray("fields");
                // An element that is not an object makes getJSONObject throw, which aborts the
                // whole parse with null. Elements that OCRField.fromJson rejects with null are
                // only skipped.
                for (int i = 0; i < fieldsJsonArray.length( ); i++) {
                    OCRField ocrField = OCRField.fromJson(fieldsJsonArray.getJSONObject(i));
                    if (ocrField != null) {
                        identityDocument.fields.add(ocrField);
                    }
                }

            }

            // The link is read from _links.pictures.href. If any level is missing or of the wrong
            // kind, picturesLink stays null.
            if (pJSONObject.has("_links") && pJSONObject.get("_links") instanceof JSONObject) {
                JSONObject links = pJSONObject.getJSONObject("_links");
                if (links.has("pictures") && links.get("pictures") instanceof JSONObject) {
                    JSONObject pictures = links.getJSONObject("pictures");
                    if (pictures.has("href") && pictures.get("href") instanceof String) {
                        identityDocument.setPicturesLink(pictures.getString("href"));
                    }
                }
            }

            if (pJSONObject.has("metadata") && pJSONObject.get("metadata") instanceof JSONObject) {
                JSONObject metadata = pJSONObject.getJSONObject("metadata");
                if (metadata.has("cardType") && metadata.get("cardType") instanceof String) {
                    identityDocument.cardType = metadata.getString("cardType");
                }
            }

            return identityDocument;
        } catch (JSONException pE) {
            // After the stack trace, control falls through to return null.
            pE.printStackTrace( );
        }
        return null;
    }
    // </editor-fold>

}
