/*
 * Drives the example host end to end inside Robolectric against a local VerificationServer. It
 * points the SDK's RequestManager at the server's URLs, opens ExampleHostActivity, and builds
 * KYCActivity from the intent that the login button starts. Each SDK screen is moved on by tapping
 * its primary button, with real and virtual time both let run between taps so server replies can
 * arrive. The KYC result then goes back to the host, whose callback text is printed, and the
 * server is stopped whatever happens.
 */
package com.lannenex.mati_kyc_sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.server.RequestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URL;
import java.time.Duration;

import stubserver.VerificationServer;

/**
 * Runs the README's example under Robolectric: starts the stand-in server, opens the host,
 * taps its login button, goes through the SDK's screens and prints what the host's callback
 * receives. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        usePlatformHttp();
        // The two URLs handed to RequestManager below come from this server, so whichever port it
        // listens on is the one the SDK uses.
        VerificationServer server = VerificationServer.start(0, new File("example/data/merchant.json"),
                new File("stubs/data/countries.json"));
        try {
            RuntimeEnvironment.getApplication().getApplicationInfo().nonLocalizedLabel = "Example host";
            // Done before any SDK code runs, so the analytics library sees no network from the
            // start.
            offline();
            // The setting that points the SDK at this machine's server.
            RequestManager.init();
            RequestManager.getInstance().changeUrl(server.publicUrl());
            RequestManager.getInstance().changePrivateUrl(server.privateUrl());

            ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
            runFor(1000);
            System.out.println("host: tapping the login button");
            tap(host.findViewById(android.R.id.button1));
            // Robolectric records the intent instead of starting the activity, so the KYC activity
            // is built from that intent by hand.
            Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
            KYCActivity kyc = Robolectric.buildActivity(KYCActivity.class, intent).setup().get();

            // Ends only when KYCActivity finishes itself; every screen in the container must have
            // an action_primary view, or findViewById returns null and the run fails.
            while (!kyc.isFinishing()) {
                Fragment screen = kyc.getSupportFragmentManager().findFragmentById(R.id.container);
                System.out.println("SDK shows: " + screen.getClass().getSimpleName() + ", tapping its main button");
                tap(screen.getView().findViewById(R.id.action_primary));
                runFor(1000);
            }
            // Passing the same intent lets Robolectric find the request code the host used and
            // call the host's onActivityResult with the KYC result.
            shadowOf(host).receiveResult(intent, shadowOf(kyc).getResultCode(), shadowOf(kyc).getResultIntent());
            System.out.println("host's callback received: " + host.getReceived());
        } finally {
            server.stop();
        }
    }

    /**
     * Hands the SDK's requests the platform's HTTP stack from android-all, as a device does, in
     * place of the JVM's own. A JVM takes this factory once, so the flag is a system property:
     * it holds whichever class, in whichever of Robolectric's class loaders, runs first.
     */
    public static void usePlatformHttp() {
        if (System.getProperty("mati.platformHttp") == null) {
            // Only "http" is redirected; any other protocol gets null, so the JVM's own handler
            // serves it. A second setURLStreamHandlerFactory call in one JVM throws an Error,
            // which the property check avoids.
            URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
            System.setProperty("mati.platformHttp", "installed");
        }
    }

    /**
     * The analytics library sends only when the device says it is online; here it is not, so
     * nothing leaves this machine. The SDK's own requests go to the stand-in server all the same.
     */
    public static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a Wi-Fi network in the DISCONNECTED state, marked
        // unavailable.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    private static void tap(View view) {
        // Each tap first waits a second so the screen shown by the last step has settled; together
        // with the wait after each tap in run, one screen takes about two seconds.
        runFor(1000);
        view.performClick();
    }

    /**
     * Lets the main looper and the clock run while the server answers.
     */
    private static void runFor(long millis) {
        // Steps of 50 ms: 1000 gives 20 steps, and a value that is not a multiple of 50 rounds up,
        // 1010 giving 21. Each step advances the looper's virtual clock and also sleeps real time,
        // which lets the server's threads answer in between.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
