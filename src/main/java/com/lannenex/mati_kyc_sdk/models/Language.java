/*
 * Lists the supported interface languages, each with a two-letter code, a title string and a flag
 * image. A static map built when the enum loads turns a code back into its constant.
 */
package com.lannenex.mati_kyc_sdk.models;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.lannenex.mati_kyc_sdk.R;

import java.util.HashMap;
import java.util.Map;

public enum Language {
    ENGLISH("en", R.string.title_english, R.drawable.flag_us),
    FRENCH("fr", R.string.title_french, R.drawable.flag_france),
    SPANISH("es", R.string.title_spanish, R.drawable.flag_spain),
    PORTUGUESE("pt", R.string.title_portuguese, R.drawable.flag_portugal),
    RUSSIAN("ru", R.string.title_russian, R.drawable.flag_russia),
    TURKISH("tr", R.string.title_turkish, R.drawable.flag_turkey);

    // <editor-fold desc="MODEL">
    private final String id;
    private final int titleRes;
    private final int imageRes;
    /**
     * Keyed by the exact lowercase codes, so lookups for "EN" or "en-US" return null from fromId.
     */
    private static Map<String, Language> map = new HashMap<>();

    static {
        for (Language language : Language.values()) {
            map.put(language.id, language);
        }
    }

    Language(String pId, int pTitleRes, int pImageRes) {
        id = pId;
        titleRes = pTitleRes;
        imageRes = pImageRes;
    }

    @Nullable
    public static Language fromId(String pId) {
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
    // </editor-fold>
}
