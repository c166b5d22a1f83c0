/*
 * Holds the country codes the flow singles out, and getDisplayedName, which turns a code into its
 * platform-localised name in one of the six listed languages.
 */
package com.lannenex.mati_kyc_sdk.models;

import com.lannenex.mati_kyc_sdk.utils.Strings;

import java.util.Arrays;
import java.util.Locale;

/**
 * Country codes (ISO 3166 alpha-2) that the flow treats specially, and the names of all countries
 * in the SDK's languages, taken from the platform's locale data.
 */
public enum Countries {
    US;

    private static final String[] LANGUAGES = {Strings.ENGLISH, Strings.SPANISH, Strings.FRENCH,
            Strings.PORTUGUESE, Strings.RUSSIAN, Strings.TURKISH};

    /**
     * The name of the country with this code in the given language, or null when the code is no
     * ISO country or the language is not one of the SDK's.
     */
    public static String getDisplayedName(String code, String languageId) {
        // Codes must match Locale.getISOCountries exactly, which lists them in upper case, so "US"
        // passes while "us" gives null. Locale("", code) is a country-only locale whose display
        // name is read in the requested language.
        if (code == null || !Arrays.asList(LANGUAGES).contains(languageId)
                || !Arrays.asList(Locale.getISOCountries()).contains(code)) {
            return null;
        }
        return new Locale("", code).getDisplayCountry(new Locale(languageId));
    }
}
