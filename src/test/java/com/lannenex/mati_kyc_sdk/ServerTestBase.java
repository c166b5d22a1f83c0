/*
 * Base for tests that drive the SDK against a local VerificationServer under Robolectric. Before
 * each test it switches the SDK to the platform HTTP stack, nulls the self-typed static fields of
 * five SDK classes, starts a server on the merchant and countries files, and points
 * RequestManager's public and private URLs at that server. After each test it stops the server.
 * Subclasses call initMati or startHost to wait for configuration and countries, then use openKyc,
 * click and waitForScreen to move through KYCActivity's screens. Every wait goes through waitFor,
 * which pumps the main looper while request threads answer.
 */
package com.lannenex.mati_kyc_sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lannenex.mati_kyc_sdk.kyc.document.CountriesManager;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.utils.PreferencesManager;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lannenex.mati_kyc_sdk.example.ExampleHostActivity;
import com.lannenex.mati_kyc_sdk.example.ExampleRun;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.VerificationServer;

/**
 * Runs the SDK's requests on the platform's HTTP stack, as a device does, starts the stand-in
 * server for each test, points both base URLs of RequestManager at it and
 * clears the SDK's process-wide singletons, which outlive a test in Robolectric's class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * Set by startServer before every test and stopped by stopServer; subclasses ask it what it
     * received, such as selfies or video counts.
     */
    protected VerificationServer server;

    @Before
    public void startServer() throws Exception {
        ExampleRun.usePlatformHttp();
        // In each of these five classes, any field whose declared type is the class itself is
        // taken as its instance holder and set to null. The next test therefore builds fresh
        // instances.
        for (Class<?> type : new Class<?>[]{Mati.class, RequestManager.class, CountriesManager.class,
                MatiLoginManager.class, PreferencesManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // A host app has a label, which the SDK's user agent names.
        RuntimeEnvironment.getApplication().getApplicationInfo().nonLocalizedLabel = "Example host";
        ExampleRun.offline();
        // Port 0 is passed with merchantFile(), which a subclass may override, and the shared
        // countries file. Relative paths resolve against the test's working directory.
        server = VerificationServer.start(0, new File(merchantFile()), new File("stubs/data/countries.json"));
        // init comes before getInstance because the reset above left RequestManager's instance
        // field null; both URL changes then act on the new instance.
        RequestManager.init();
        RequestManager.getInstance().changeUrl(server.publicUrl());
        RequestManager.getInstance().changePrivateUrl(server.privateUrl());
    }

    @After
    public void stopServer() {
        // Runs after every test, including ones that restarted the server themselves, so the
        // server started last is the one stopped.
        server.stop();
    }

    /**
     * The client configuration the server answers with; a test class may give its own.
     */
    protected String merchantFile() {
        return "stubs/data/merchant.json";
    }

    /**
     * The host's init: loads the configuration and then the countries from the server.
     */
    protected Mati initMati(String identityId) throws Exception {
        Mati mati = Mati.init(RuntimeEnvironment.getApplication(), "client-1", identityId);
        // The null check goes first because startServer nulled CountriesManager's instance. An
        // empty list means the countries answer has not been applied yet.
        waitFor(() -> mati.isMerchantDataLoaded() && CountriesManager.getInstance() != null
                && !CountriesManager.getInstance().getCountries().isEmpty());
        return mati;
    }

    /**
     * Runs the main looper until the condition holds: the requests answer on background threads.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15-second limit is real time. Each pass advances the looper clock by 100 ms and
        // sleeps 10 ms so request threads can deliver. Example: a condition that is true on the
        // first call skips the loop, and only the final idle() runs.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // waitForScreen catches this AssertionError and rethrows it with the awaited screen
            // named.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Delayed steps, such as a screen shown for a moment, run as the clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Runs what the last answer posted, so callers see the state that answer led to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host app of the README's example, with its configuration and countries loaded.
     */
    protected ExampleHostActivity startHost() throws Exception {
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        // The wait reads Mati.getInstance() because the host activity, not the test, holds the
        // init call it makes during setup.
        waitFor(() -> Mati.getInstance().isMerchantDataLoaded() && CountriesManager.getInstance() != null
                && !CountriesManager.getInstance().getCountries().isEmpty());
        return host;
    }

    /**
     * Clicks the host's login button and starts the activity that it asked for.
     */
    protected KYCActivity openKyc(ExampleHostActivity host) {
        click(host.findViewById(android.R.id.button1));
        // The host starts KYCActivity for a result; that intent, with its extras, is what the new
        // activity is built from.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(KYCActivity.class, intent).setup().get();
    }

    /**
     * Hands the finished activity's result to the host, as the system does.
     */
    protected static void returnResult(Activity host, Activity finished) {
        assertTrue(finished.isFinishing());
        // The Intent naming the finished activity's class lets Robolectric match the result to the
        // request the host started for that class.
        shadowOf(host).receiveResult(new Intent(host, finished.getClass()),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * A click a user makes: one second after the last, so the single-click guard lets it through.
     */
    protected static void click(View view) {
        // Moves the main looper's clock two seconds first, so a click guard based on elapsed time
        // sees a gap. performClick returns true only when a listener ran, and the idle afterwards
        // runs what the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment screen(KYCActivity activity) {
        // The current step is whichever fragment sits in the activity's container view; this is
        // null before any step is added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static void clickOnScreen(KYCActivity activity, int id) {
        // Needs a screen whose view already exists, and looks the id up within that screen only.
        click(screen(activity).getView().findViewById(id));
    }

    @SuppressWarnings("unchecked")
    protected static <T> T waitForScreen(KYCActivity activity, Class<T> type) throws Exception {
        try {
            // On timeout the message names the awaited type and the screen shown instead, e.g.
            // "waiting for VideoHintFragment, shown: null".
            waitFor(() -> type.isInstance(screen(activity)));
        } catch (AssertionError e) {
            throw new AssertionError("waiting for " + type.getSimpleName() + ", shown: " + screen(activity));
        }
        // The cast is unchecked; waitFor returned only after type.isInstance held for this screen.
        return (T) screen(activity);
    }
}
