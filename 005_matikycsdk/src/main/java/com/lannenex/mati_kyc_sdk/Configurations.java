/*
 * Holds the settings that drive the KYC flow: a text language, an accent color, and lists of
 * required and optional identity document types. createDefault builds a baseline (national ID
 * required, accent color from resources, English) and stores it as the single shared default.
 * fromJson overlays server-supplied JSON onto that same shared object. Mati calls createDefault in
 * its constructor and later passes the merged result to setConfigurations, so fromJson only works
 * once Mati has been constructed.
 */
package com.lannenex.mati_kyc_sdk;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.lannenex.mati_kyc_sdk.models.IdentityDocument;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configurations for the current {@link Mati} instance.
 */
public class Configurations {

    /**
     * Shared instance returned by getDefault. It stays null until createDefault runs, and fromJson
     * mutates it in place.
     */
    private static Configurations defaultConfigs = null;
    private String language;
    /**
     * Both lists are returned directly by their getters, so callers see, and can alter, the same
     * list objects that fromJson clears and refills.
     */
    private List<IdentityDocument.Type> requiredDocs = new ArrayList<>();
    private List<IdentityDocument.Type> optionalDocs = new ArrayList<>();
    /**
     * Packed ARGB color, as produced by ContextCompat.getColor or Color.parseColor.
     */
    @ColorInt private int color;

    private Configurations() {
        // Here to stop instantiation
    }

    public String getLanguage() {
        return language;
    }

    @NonNull
    public List<IdentityDocument.Type> getRequiredDocs() {
        return requiredDocs;
    }

    @NonNull
    public List<IdentityDocument.Type> getOptionalDocs() {
        return optionalDocs;
    }

    public @ColorInt int getColor() {
        return color;
    }

    /**
     * Each call builds a fresh instance and replaces the shared default, dropping any values
     * fromJson had merged into the previous one. The application context is used only to resolve
     * the color resource.
     */
    static Configurations createDefault(@NonNull Context pContext) {
        final Context context = pContext.getApplicationContext();
        final Configurations instance = new Configurations();
        instance.requiredDocs.add(IdentityDocument.Type.NATIONAL_ID);
        instance.color = ContextCompat.getColor(context, R.color.matiColorAccent);
        instance.language = "en";
        defaultConfigs = instance;
        return defaultConfigs;
    }

    public static Configurations getDefault() {
        return defaultConfigs;
    }

    @NonNull
    public static Configurations fromJson(JSONObject pJSONObject) {
        // This edits the shared default in place and returns it, so later getDefault calls see the
        // merged values. createDefault must have run first, or configs is null.
        final Configurations configs = getDefault();

        try {
            // Only the six listed names are accepted. Any other string, or a non-string value such
            // as a number, leaves the current color unchanged. For example {"color":"blue"}
            // selects "#2196F3", which parses to an opaque color int.
            if (pJSONObject.has("color")) {
                final Object colorObject = pJSONObject.get("color");

                if (colorObject instanceof String) {
                    String colorString = null;
                    switch ((String) colorObject) {
                        case "red":
                            colorString = "#EB5757";
                            break;
                        case "yellow":
                            colorString = "#FFBD00";
                            break;
                        case "orange":
                            colorString = "#F2994A";
                            break;
                        case "pink":
                            colorString = "#FF527E";
                            break;
                        case "green":
                            colorString = "#00B257";
                            break;
                        case "blue":
                            colorString = "#2196F3";
                            break;
                        default:
                            break;
                    }
                    if (colorString != null) {
                        try {
                            configs.color = Color.parseColor(colorString);
                        } catch (IllegalArgumentException pE) {
                            pE.printStackTrace();
                        }
                    }
                }
            }

            if (pJSONObject.has("language")) {
                final Object language = pJSONObject.get("language");

                // A non-string value, such as a number, is ignored and the previous language is
                // kept.
                if (language instanceof String) {
                    configs.language = (String) language;
                }
            }

            if (pJSONObject.has("documents")) {
                // Both lists are emptied as soon as the key is present, even if its value is not
                // an object. So {"documents":null} or {"documents":{}} leaves no document types at
                // all, not even the default national ID.
                configs.requiredDocs.clear();
                configs.optionalDocs.clear();
                final Object documentsObject = pJSONObject.get("documents");

                if (documentsObject instanceof JSONObject) {
                    final JSONObject docsJsonObject = (JSONObject) documentsObject;

                    if (docsJsonObject.has("required")) {
                        final JSONArray requiredJsonArray = docsJsonObject.getJSONArray("required");

                        for (int i = 0; i < requiredJsonArray.length(); i++) {
                            final String docId = requiredJsonArray.getString(i);
                            // Ids for which fromId returns null are skipped silently. Repeated ids
                            // are added again, so duplicates stay in the list.
                            final IdentityDocument.Type type = IdentityDocument.Type.fromId(docId);
                            if (type != null) {
                                configs.requiredDocs.add(type);
                            }
                        }
                    }

                    if (docsJsonObject.has("optional")) {
                        final JSONArray optionalJsonArray = docsJsonObject.getJSONArray("optional");

                        for (int i = 0; i < optionalJsonArray.length(); i++) {
                            final String docId = optionalJsonArray.getString(i);
                            final IdentityDocument.Type type = IdentityDocument.Type.fromId(docId);
                            if (type != null) {
                                configs.optionalDocs.add(type);
                            }
                        }
                    }
                }
            }
        } catch (JSONException pE) {
            // A JSONException, for example "required" not being an array, stops parsing at that
            // point. Fields already applied stay set, and configs is still returned.
            pE.printStackTrace();
        }

        return configs;
    }
}
