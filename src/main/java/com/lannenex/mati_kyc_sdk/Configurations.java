/*
 * Holds the SDK's verification settings: an accent color and whether it counts as dark, the
 * language, country lists, which verification inputs are enabled, a logo URL, a user agent and the
 * ordered document steps. createDefault builds an instance from app resources, the device locale
 * and the user agent, and stores it as the shared default. fromJson then writes server JSON into
 * that same shared instance and returns it, so createDefault must run first and both calls see one
 * object. Only language has a public setter, so the other values change only through these two
 * factories.
 */
package com.lannenex.mati_kyc_sdk;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configurations {

    /**
     * Maps each step's position in the server's verificationSteps array to the document types
     * accepted at that step; keys skip positions whose entries held no recognized type.
     */
    private SparseArray<List<IdentityDocument.Type>> verificationSteps = new SparseArray<>();

    private @ColorInt int color;
    private String language;
    private String[] pinnedCountries;
    private String[] supportedCountries;

    private boolean hasDocVerification, hasLivenessVerification, hasSelfieVerification;
    private String logoUrl;
    private String userAgent;

    /**
     * True means the accent color is dark enough for the UI to use inverse text; it stays true
     * unless fromJson picks a custom color judged light.
     */
    private boolean darkBackgroundColor = true;

    private static Configurations defaultConfigs = null;

    private Configurations() {
    }

    public String[] getSupportedCountries() {
        return supportedCountries;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isDarkBackgroundColor() {
        return darkBackgroundColor;
    }

    @NonNull
    public SparseArray<List<IdentityDocument.Type>> getVerificationSteps() {
        return verificationSteps;
    }

    public @ColorInt int getColor() {
        return color;
    }

    /**
     * True when either selfie video or selfie photo input is enabled; both getters are always
     * evaluated because the bitwise OR does not short-circuit.
     */
    public boolean hasBiometricVerification() {
        return hasLivenessVerification() | hasSelfieVerification();
    }

    public boolean hasDocVerification() {
        return hasDocVerification;
    }

    public boolean hasLivenessVerification() {
        return hasLivenessVerification;
    }

    public boolean hasSelfieVerification() {
        return hasSelfieVerification;
    }

    public String[] getPinnedCountries() {
        return pinnedCountries;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Uses the application context so the stored default holds no activity reference. Every
     * verification flag starts false until fromJson sees the matching input type, and the returned
     * instance also replaces the shared default.
     */
    static Configurations createDefault(@NonNull Context context) {
        context = context.getApplicationContext();
        Configurations instance = new Configurations();
        instance.color = ContextCompat.getColor(context, R.color.matiColorAccent);
        instance.language = Locale.getDefault().getLanguage();

        instance.hasDocVerification = false;
        instance.hasLivenessVerification = false;
        instance.hasSelfieVerification = false;
        instance.userAgent = Util.getUserAgent(context);

        return (defaultConfigs = instance);
    }

    public static Configurations getDefault() {
        return defaultConfigs;
    }

    /**
     * Creates nothing new: it mutates the shared default from getDefault and returns it. A
     * JSONException stops parsing at that point and keeps the fields already written, so a missing
     * configurations object leaves style, countries and steps unchanged.
     */
    @NonNull
    public static Configurations fromJson(JSONObject jsonObject) {
        Configurations configs = getDefault();

        try {
            if (jsonObject.has("logoUrl")) {
                String logoUrl = jsonObject.getString("logoUrl");
                // The literal text null is treated as no logo.
                configs.logoUrl = "null".equals(logoUrl) ? null : logoUrl;
            }
            if (jsonObject.has("inputTypes")) {
                JSONArray inputTypesArray = jsonObject.getJSONArray("inputTypes");
                // Flags are only ever set to true here, so an input type seen in an earlier parse
                // stays enabled on the shared instance.
                for (int i = 0; i < inputTypesArray.length(); i++) {
                    String id = inputTypesArray.getJSONObject(i).getString("id");
                    if ("document-photo".equals(id))
                        configs.hasDocVerification = true;
                    if ("selfie-video".equals(id))
                        configs.hasLivenessVerification = true;
                    if ("selfie-photo".equals(id))
                        configs.hasSelfieVerification = true;
                }
            }

            JSONObject configuration = jsonObject.getJSONObject("configurations");
            if (configuration.has("style")) {
                JSONObject style = configuration.getJSONObject("style");
                if (style.has("color")) {
                    Object color = style.get("color");
                    if (color instanceof String) {
                        String style_color = (String) color;
                        // Named colors map to fixed hex values and always count as dark; any other
                        // string is passed through as a color and its darkness is computed.
                        switch (style_color) {
                            case "red":
                                style_color = "#EB5757";
                                configs.darkBackgroundColor = true;
                                break;
                            case "pink":
                                style_color = "#FF527E";
                                configs.darkBackgroundColor = true;
                                break;
                            case "orange":
                                style_color = "#F2994A";
                                configs.darkBackgroundColor = true;
                                break;
                            case "yellow":
                                style_color = "#FFBD00";
                                configs.darkBackgroundColor = true;
                                break;
                            case "blue":
                                style_color = "#2196F3";
                                configs.darkBackgroundColor = true;
                                break;
                            case "green":
                                style_color = "#00B257";
                                configs.darkBackgroundColor = true;
                                break;
                            default:
                                configs.darkBackgroundColor = Util.isColorDark(style_color);
                        }

                        // If the string is not a parseable color, the previous color is kept, but
                        // darkBackgroundColor may already have been changed by the default branch.
                        try {
                            configs.color = Color.parseColor(style_color);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (configuration.has("supportedCountries")) {
                Object supported_countries = configuration.get("supportedCountries");
                if (supported_countries instanceof JSONArray) {
                    JSONArray supported_countries_array = (JSONArray) supported_countries;
                    // Each entry is stored through toString, so numbers become their text form; a
                    // non-array value leaves the previous list in place.
                    configs.supportedCountries = new String[supported_countries_array.length()];
                    for (int i = 0; i < supported_countries_array.length(); i++)
                        configs.supportedCountries[i] = supported_countries_array.get(i).toString();
                }
            }

            // Cleared on every parse so steps from an earlier response never survive, and left
            // empty when document photo input is off.
            configs.verificationSteps.clear();
            if (configs.hasDocVerification() && configuration.has("verificationSteps")) {

                JSONArray verificationStepsArray = configuration.getJSONArray("verificationSteps");
                for (int i = 0; i < verificationStepsArray.length(); i++) {
                    JSONArray verSteps = verificationStepsArray.getJSONArray(i);
                    List<IdentityDocument.Type> docs = new ArrayList<>();
                    // Ids that fromId does not recognize are dropped; for example, if the second
                    // inner array yields no known type, the map gets keys 0 and 2 only.
                    for (int x = 0; x < verSteps.length(); x++) {
                        String id = verSteps.getString(x);
                        IdentityDocument.Type type = IdentityDocument.Type.fromId(id);
                        if (type != null)
                            docs.add(type);
                    }
                    if (!docs.isEmpty())
                        configs.verificationSteps.append(i, docs);
                }
            }

            if (configuration.has("pinnedCountries")) {
                JSONArray array = configuration.getJSONArray("pinnedCountries");
                // Unlike supportedCountries, a non-array value here throws and ends parsing
                // through the catch.
                configs.pinnedCountries = new String[array.length()];
                for (int i = 0; i < array.length(); i++)
                    configs.pinnedCountries[i] = array.get(i).toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return configs;
    }
}
