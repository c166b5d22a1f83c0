/*
 * Keeps the single SDK entry point: it stores the client id, optional identity id and metadata,
 * and publishes the current Configurations through LiveData. Creating the instance seeds the
 * LiveData with the default configuration, initializes preferences and networking, and immediately
 * fetches the merchant's client info. A successful response replaces the configuration, updates
 * the string language and sets the loaded flag that login checks.
 */
package com.lannenex.mati_kyc_sdk;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lannenex.mati_kyc_sdk.kyc.document.CountriesManager;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.GetClientInfoRequest;
import com.lannenex.mati_kyc_sdk.server.response.GetClientDataResponse;
import com.lannenex.mati_kyc_sdk.utils.PreferencesManager;
import com.lannenex.mati_kyc_sdk.utils.Strings;

public class Mati {
    /**
     * Seeded in the constructor; setConfigurations substitutes the default for null, so this class
     * never publishes null.
     */
    private MutableLiveData<Configurations> mConfigurationsLiveData = new MutableLiveData<>();
    private String mClientId;
    private String mClientName;
    private String mIdentityId;

    private Metadata mMetadata;

    private static Mati sMati;
    private boolean mIsMerchantDataLoaded;
    /**
     * Counts retries of the merchant data request after failed responses.
     */
    private int mCount = 0;

    /**
     * Order matters: the default configuration must exist before anything reads it, and
     * RequestManager must be initialized before requestMerchantData calls its getInstance. Because
     * setValue runs here, construction has to happen on the main thread.
     */
    private Mati(@NonNull Context context, @NonNull String clientId, @Nullable String identityId) {
        context = context.getApplicationContext();
        mClientId = clientId;
        mIdentityId = identityId;
        mConfigurationsLiveData.setValue(Configurations.createDefault(context));
        PreferencesManager.init(context);
        RequestManager.init();
        requestMerchantData();
    }

    public static synchronized Mati init(@NonNull Context context, @NonNull String clientId) {
        return init(context, clientId, null);
    }

    /**
     * Only the first call creates the instance; later calls return it unchanged and ignore their
     * context, client id and identity id.
     */
    public static synchronized Mati init(@NonNull Context context, @NonNull String clientId, @Nullable String identityId) {
        if (sMati == null)
            sMati = new Mati(context, clientId, identityId);
        return sMati;
    }

    public static synchronized Mati getInstance() {
        if (sMati == null)
            throw new RuntimeException("Please init Mati before getting instance");
        return sMati;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public Mati setMetadata(Metadata metadata) {
        mMetadata = metadata;
        return this;
    }

    public LiveData<Configurations> getConfigurations() {
        return mConfigurationsLiveData;
    }

    /**
     * Passing null restores the shared default; either way the string language follows the new
     * configuration's language.
     */
    public Mati setConfigurations(Configurations configurations) {
        if (configurations == null) {
            configurations = Configurations.getDefault();
            mConfigurationsLiveData.setValue(configurations);
            Strings.updateLanguage(configurations.getLanguage());
        } else {
            mConfigurationsLiveData.setValue(configurations);
            Strings.updateLanguage(configurations.getLanguage());
        }
        return this;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getClientName() {
        return mClientName;
    }

    public String getIdentityId() {
        return mIdentityId;
    }

    public boolean hasIdentityId() {
        return mIdentityId != null;
    }

    public void setIdentityId(String identityId) {
        mIdentityId = identityId;
    }

    boolean isMerchantDataLoaded() {
        return mIsMerchantDataLoaded;
    }

    /**
     * A successful response marks merchant data loaded even when it carries no configurations, and
     * in that case the client name stays unset. Each failure while mCount is below 5 issues
     * another request and then increments mCount, so retries stop once the count reaches 5.
     */
    private void requestMerchantData() {
        RequestManager.getInstance().request(new GetClientInfoRequest(mClientId, GetClientDataResponse.class), new RequestManager.Callback<GetClientDataResponse>() {
            @Override
            public void callback(GetClientDataResponse response) {
                if (response.isSuccess()) {
                    if (response.getConfigurations() != null) {
                        mClientName = response.getMerchantData().getName();
                        setConfigurations(response.getConfigurations());
                        CountriesManager.init();
                    }
                    mIsMerchantDataLoaded = true;
                } else {
                    // Retry a limited number of times on failure
                    if (mCount < 5) {
                        requestMerchantData();
                        mCount++;
                    }
                }
            }
        });
    }
}
