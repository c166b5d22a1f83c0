/*
 * Runs the SDK against a merchant file whose document steps have a gap, and checks both the parsed
 * configuration and the document screen built from it. The first test reads the Configurations
 * object directly. The second drives the activity from the start screen to the document choice.
 */
package com.lannenex.mati_kyc_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.document.SelectDocumentFragment;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/**
 * The configuration rules the flow rests on: unknown document ids and steps are dropped, a light
 * colour gives dark text, and the document steps are walked by position.
 */
public class ConfigurationTest extends ServerTestBase {

    @Override
    protected String merchantFile() {
        // Every test in this class is served this file instead of the base class's default.
        return "src/test/data/merchant-step-gap.json";
    }

    @Test
    public void unknownDocumentsAndStepsAreDroppedAndALightColourIsNotDark() throws Exception {
        // Null passes no host identity.
        Configurations configs = initMati(null).getConfigurations().getValue();

        assertEquals(1, configs.getVerificationSteps().size());
        // valueAt reads by index, so the surviving step is found whatever key it kept.
        assertEquals(Collections.singletonList(IdentityDocument.Type.PASSPORT), configs.getVerificationSteps().valueAt(0));
        assertFalse(configs.hasBiometricVerification());
        assertFalse(configs.isDarkBackgroundColor());
        // A missing colour counts as light.
        assertFalse(Util.isColorDark(null));
        assertNull(configs.getLogoUrl());
    }

    @Test
    public void aStepAfterADroppedOneIsStillShown() throws Exception {
        initMati(null);
        KYCActivity kyc = Robolectric.buildActivity(KYCActivity.class).setup().get();
        clickOnScreen(kyc, R.id.action_primary);

        SelectDocumentFragment select = waitForScreen(kyc, SelectDocumentFragment.class);
        ViewGroup rows = select.getView().findViewById(R.id.docs_container_ll_select_document_frag);
        // Exactly one row, because the dropped document adds none.
        assertEquals(1, rows.getChildCount());
        TextView title = rows.getChildAt(0).findViewById(R.id.title_tv_document_item);
        assertEquals(Strings.get(R.string.label_passport), title.getText().toString());
        // The only country is chosen already, so the row can be used.
        assertTrue(rows.getChildAt(0).isEnabled());
    }
}
