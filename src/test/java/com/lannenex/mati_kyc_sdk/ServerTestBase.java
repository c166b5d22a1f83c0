package com.lannenex.mati_kyc_sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lannenex.mati_kyc_sdk.kyc.document.CountriesManager;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.utils.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.VerificationServer;

/**
 * Starts the stand-in server for each test, points both base URLs of RequestManager at it and
 * clears the SDK's process-wide singletons, which outlive a test in Robolectric's class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected VerificationServer server;

    @Before
    public void startServer() throws Exception {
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
        server = VerificationServer.start(0, new File(dataDir(), merchantFile()), new File(dataDir(), "countries.json"));
        RequestManager.init();
        RequestManager.getInstance().changeUrl(server.publicUrl());
        RequestManager.getInstance().changePrivateUrl(server.privateUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected File dataDir() {
        return new File("stubs/data");
    }

    /**
     * The client configuration the server answers with; a test class may give its own.
     */
    protected String merchantFile() {
        return "merchant.json";
    }

    /**
     * The host's init: loads the configuration and then the countries from the server.
     */
    protected Mati initMati(String identityId) throws Exception {
        Mati mati = Mati.init(RuntimeEnvironment.getApplication(), "client-1", identityId);
        waitFor(() -> mati.isMerchantDataLoaded() && CountriesManager.getInstance() != null
                && !CountriesManager.getInstance().getCountries().isEmpty());
        return mati;
    }

    /**
     * Runs the main looper until the condition holds: the requests answer on background threads.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
