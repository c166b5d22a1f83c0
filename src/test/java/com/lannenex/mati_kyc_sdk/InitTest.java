/*
 * Checks Mati.init against the base class's test server: the parsed configuration, the countries
 * list, a retry after a failed request, and the language switch applied through setConfigurations.
 * The tests run on the shared Mati, RequestManager and CountriesManager singletons, so the order
 * of URL changes within a test matters.
 */
package com.lannenex.mati_kyc_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.lannenex.mati_kyc_sdk.kyc.document.CountriesManager;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.utils.Strings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 1 and 2: init loads the client's configuration and then the countries; the host's
 * settings switch the labels' language.
 */
public class InitTest extends ServerTestBase {

    @Test
    public void initLoadsConfigurationThenSupportedCountriesWithPinnedFirst() throws Exception {
        Mati mati = initMati(null);

        Configurations configs = mati.getConfigurations().getValue();
        assertEquals("Example Store", mati.getClientName());
        // The colour is compared as an int parsed from the hex text.
        assertEquals(Color.parseColor("#2196F3"), configs.getColor());
        assertTrue(configs.hasDocVerification());
        assertTrue(configs.hasLivenessVerification());
        assertEquals(2, configs.getVerificationSteps().size());
        // get(1) is the second document of the first step.
        assertEquals(IdentityDocument.Type.PASSPORT, configs.getVerificationSteps().valueAt(0).get(1));

        // Called before getCountries reads the list.
        CountriesManager.getInstance().translateCountries();
        List<String> codes = new ArrayList<>();
        for (Country country : CountriesManager.getInstance().getCountries()) {
            codes.add(country.getCode());
        }
        // Only the supported countries that the server knows, the pinned one first.
        assertEquals("US", codes.get(0));
        // Four codes: US plus MX, FR and ES.
        assertEquals(4, codes.size());
        assertTrue(codes.containsAll(java.util.Arrays.asList("MX", "FR", "ES")));
    }

    @Test
    public void initRetriesTheConfigurationAfterAFailure() throws Exception {
        // The first request goes to a closed port; its failure is handled on the main looper,
        // after the URL points at the server again, so the retry succeeds.
        RequestManager.getInstance().changeUrl("http://127.0.0.1:9/api/v1/");
        Mati mati = Mati.init(RuntimeEnvironment.getApplication(), "client-1");
        // Gives the failing request time to come back, and the data must still be missing.
        Thread.sleep(500);
        assertFalse(mati.isMerchantDataLoaded());
        RequestManager.getInstance().changeUrl(server.publicUrl());
        // waitFor polls until the data is loaded, which covers the retry after the URL change.
        waitFor(mati::isMerchantDataLoaded);
        assertEquals("Example Store", mati.getClientName());
    }

    @Test
    public void languageSettingSwitchesEveryLabel() throws Exception {
        Mati mati = initMati(null);
        String english = Strings.get(R.string.label_select_country);

        for (String language : new String[]{Strings.SPANISH, Strings.FRENCH, Strings.PORTUGUESE,
                Strings.RUSSIAN, Strings.TURKISH}) {
            Configurations configs = mati.getConfigurations().getValue();
            // The language is set on the configuration and takes effect through setConfigurations.
            configs.setLanguage(language);
            mati.setConfigurations(configs);
            // The language is the failure message. Each language must differ from the English
            // label.
            assertFalse(language, english.equals(Strings.get(R.string.label_select_country)));
        }
        Configurations configs = mati.getConfigurations().getValue();
        configs.setLanguage(Strings.ENGLISH);
        mati.setConfigurations(configs);
        // Switching back restores the English text, so the language does not stay stuck.
        assertEquals(english, Strings.get(R.string.label_select_country));
    }
}
