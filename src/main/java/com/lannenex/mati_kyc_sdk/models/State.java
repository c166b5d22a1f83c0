/*
 * Maps the US states and DC between their two-letter code, which is the constant's name, and the
 * title shown to the user.
 */
package com.lannenex.mati_kyc_sdk.models;

/**
 * The US states (and DC) that a US document can be issued in; the constant name is the code sent
 * to the server as the document's region.
 */
public enum State {
    AL("Alabama"),
    AK("Alaska"),
    AZ("Arizona"),
    AR("Arkansas"),
    CA("California"),
    CO("Colorado"),
    CT("Connecticut"),
    DE("Delaware"),
    DC("District of Columbia"),
    FL("Florida"),
    GA("Georgia"),
    HI("Hawaii"),
    ID("Idaho"),
    IL("Illinois"),
    IN("Indiana"),
    IA("Iowa"),
    KS("Kansas"),
    KY("Kentucky"),
    LA("Louisiana"),
    ME("Maine"),
    MD("Maryland"),
    MA("Massachusetts"),
    MI("Michigan"),
    MN("Minnesota"),
    MS("Mississippi"),
    MO("Missouri"),
    MT("Montana"),
    NE("Nebraska"),
    NV("Nevada"),
    NH("New Hampshire"),
    NJ("New Jersey"),
    NM("New Mexico"),
    NY("New York"),
    NC("North Carolina"),
    ND("North Dakota"),
    OH("Ohio"),
    OK("Oklahoma"),
    OR("Oregon"),
    PA("Pennsylvania"),
    RI("Rhode Island"),
    SC("South Carolina"),
    SD("South Dakota"),
    TN("Tennessee"),
    TX("Texas"),
    UT("Utah"),
    VT("Vermont"),
    VA("Virginia"),
    WA("Washington"),
    WV("West Virginia"),
    WI("Wisconsin"),
    WY("Wyoming");

    /**
     * Display name, which codeFromTitle matches exactly.
     */
    private final String mTitle;

    State(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The code of the state with this title, or null when no state has it.
     */
    public static String codeFromTitle(String title) {
        // A linear scan over all 51 constants using case-sensitive equals: "New York" gives "NY",
        // while "new york" or null gives null.
        for (State state : values()) {
            if (state.mTitle.equals(title)) {
                return state.name();
            }
        }
        return null;
    }
}
