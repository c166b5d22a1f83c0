/*
 * Builds the KYC activity under Robolectric, then creates a MatiToolbar and a
 * VerificationProgressBar in code with that activity as their context. It checks the children each
 * widget inflated: hideBackButton leaves the back image INVISIBLE, and the first progress label
 * shows label_start.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.ServerTestBase;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.utils.Strings;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The SDK's widgets as a screen creates them in code.
 */
public class WidgetsTest extends ServerTestBase {

    @Test
    public void widgetsCreatedInCodeHaveTheirViews() throws Exception {
        initMati(null);
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the widgets use it as their context.
        KYCActivity kyc = Robolectric.buildActivity(KYCActivity.class).setup().get();

        MatiToolbar toolbar = new MatiToolbar(kyc);
        toolbar.changeTheme(false);
        toolbar.hideBackButton();
        assertEquals(View.INVISIBLE, toolbar.findViewById(R.id.image_back).getVisibility());

        VerificationProgressBar progress = new VerificationProgressBar(kyc);
        progress.setLightMode();
        TextView first = progress.findViewById(R.id.label_1);
        assertEquals(Strings.get(R.string.label_start), first.getText().toString());
    }
}
