/*
 * Drives the example host activity and KYCActivity together against the test server. The host's
 * MatiLoginButton opens the flow, and the start screen creates the identity on the server. The
 * flow's end is handed back to the host through returnResult, whose received text shows which
 * callback ran. One test points RequestManager at an address that never answers, to show the
 * button has no effect without a configuration.
 */
package com.lannenex.mati_kyc_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.example.ExampleHostActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.finish.CloseAppFragment;
import com.lannenex.mati_kyc_sdk.kyc.start.StartVerificationFragment;
import com.lannenex.mati_kyc_sdk.kyc.video.VideoHintFragment;
import com.lannenex.mati_kyc_sdk.server.RequestManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Jobs 3, 4, 5 and 10: the host's button opens the flow, the start screen creates the identity
 * and routes by the configuration, and the flow's end reaches the host's callback.
 */
public class KycFlowTest extends ServerTestBase {

    @Test
    public void loginButtonOpensTheFlowOnlyOnceTheConfigurationIsLoaded() throws Exception {
        ExampleHostActivity host = startHost();
        MatiLoginButton button = host.findViewById(android.R.id.button1);
        assertEquals("Verify me", ((TextView) button.findViewById(R.id.label_text)).getText().toString());
        // A button built with the text attribute shows that text instead of the host's label.
        MatiLoginButton labelled = new MatiLoginButton(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, "Verify with us").build());
        assertEquals("Verify with us", ((TextView) labelled.findViewById(R.id.label_text)).getText().toString());

        click(button);
        // The click starts KYCActivity for a result, so the host receives the outcome.
        assertEquals(KYCActivity.class.getName(),
                shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void loginButtonDoesNothingWhenTheConfigurationNeverLoads() throws Exception {
        // Every configuration request now fails.
        RequestManager.getInstance().changeUrl("http://127.0.0.1:9/api/v1/");
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        // Every try fails; the button stays without effect.
        click(host.findViewById(android.R.id.button1));
        assertFalse(Mati.getInstance().isMerchantDataLoaded());
        // No activity was started.
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void startCreatesTheIdentityWithTheHostsMetadataAndRoutesByTheConfiguration() throws Exception {
        KYCActivity kyc = openKyc(startHost());
        waitForScreen(kyc, StartVerificationFragment.class);

        clickOnScreen(kyc, R.id.action_primary);
        // This configuration puts the video hint first.
        waitForScreen(kyc, VideoHintFragment.class);

        // The liveness step comes first, with the identity created with the host's metadata.
        assertEquals("host-user-1", server.identityFields(kyc.getUserIdentityId()).get("metadata[userId]"));
        // Both tokens exist right after the start, before any upload.
        assertTrue(kyc.getVideoToken() != null && kyc.getFrontDocToken() != null);
    }

    @Test
    public void closeConfirmedReachesTheHostAsCancel() throws Exception {
        ExampleHostActivity host = startHost();
        KYCActivity kyc = openKyc(host);

        click(kyc.findViewById(R.id.image_close));
        waitForScreen(kyc, CloseAppFragment.class);
        // The primary action confirms the close.
        clickOnScreen(kyc, R.id.action_primary);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(kyc).getResultCode());
        returnResult(host, kyc);
        // RESULT_CANCELED reaches the host as onCancel.
        assertEquals("onCancel", host.getReceived());
    }
}
