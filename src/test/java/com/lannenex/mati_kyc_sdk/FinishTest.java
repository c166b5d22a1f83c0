/*
 * Runs the flow against a configuration with no steps, so the start screen goes straight to the
 * verified screen. The tests follow the result from KYCActivity back into the host activity, and
 * check the server for whether an identity was created.
 */
package com.lannenex.mati_kyc_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lannenex.mati_kyc_sdk.example.ExampleHostActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.finish.CloseAppFragment;
import com.lannenex.mati_kyc_sdk.kyc.finish.VerifiedFragment;
import com.lannenex.mati_kyc_sdk.kyc.start.StartVerificationFragment;

import org.junit.Test;

/**
 * Jobs 4 and 10 on a configuration without steps: the start goes straight to the verified
 * screen, whose done button returns the identity to the host.
 */
public class FinishTest extends ServerTestBase {

    @Override
    protected String merchantFile() {
        // With no steps, the start leads directly to VerifiedFragment.
        return "src/test/data/merchant-no-steps.json";
    }

    @Test
    public void doneReturnsTheNewIdentityToTheHostsCallback() throws Exception {
        ExampleHostActivity host = startHost();
        KYCActivity kyc = openKyc(host);
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, VerifiedFragment.class);

        clickOnScreen(kyc, R.id.action_primary);
        // The done button sets RESULT_OK before the host reads the result.
        assertEquals(Activity.RESULT_OK, shadowOf(kyc).getResultCode());
        // Hands the activity's result to the host, whose received text is then checked.
        returnResult(host, kyc);
        assertEquals("onSuccess: identity " + kyc.getUserIdentityId(), host.getReceived());
        // The identity was created on the server.
        assertTrue(server.identityFields(kyc.getUserIdentityId()) != null);
    }

    @Test
    public void backAndCloseRulesAroundTheExitConfirmation() throws Exception {
        KYCActivity kyc = openKyc(startHost());

        // Close asks first; its back button returns to the start screen.
        click(kyc.findViewById(R.id.image_close));
        waitForScreen(kyc, CloseAppFragment.class);
        clickOnScreen(kyc, R.id.action_secondary);
        waitForScreen(kyc, StartVerificationFragment.class);
        assertFalse(kyc.isFinishing());

        // Back on the first screen leaves the flow as cancelled.
        kyc.onBackPressed();
        assertTrue(kyc.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(kyc).getResultCode());
    }

    @Test
    public void theHostsIdentityIsUsedInsteadOfANewOne() throws Exception {
        initMati("host-identity");
        // Built without a host, so the result is read from the activity's own result intent.
        KYCActivity kyc = org.robolectric.Robolectric.buildActivity(KYCActivity.class).setup().get();
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, VerifiedFragment.class);
        clickOnScreen(kyc, R.id.action_primary);

        assertEquals("host-identity", shadowOf(kyc).getResultIntent()
                .getStringExtra("com.lannenex.mati-kyc-sdk.extra_key_identity_id"));
        // No identity was created on the server under that id.
        assertNull(server.identityFields("host-identity"));
    }
}
