/*
 * Process-wide entry point that stores the client id, optional identity id, caller metadata and a
 * LiveData of Configurations. The constructor seeds the LiveData with the default Configurations,
 * initialises the preference and request managers, and asks the server for client info right away.
 * A successful response that carries configurations replaces the LiveData value and updates the
 * Strings language. Views such as MatiLoginButton observe that LiveData, and getInstance throws
 * until one of the init overloads has run.
 */
package com.lannenex.mati_kyc_sdk;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.GetClientInfoRequest;
import com.lannenex.mati_kyc_sdk.server.response.GetClientDataResponse;
import com.lannenex.mati_kyc_sdk.utils.PreferencesManager;
import com.lannenex.mati_kyc_sdk.utils.Strings;

public class Mati {

    /**
     * Singleton created by the first init call. Later init calls return it unchanged and ignore
     * their client id and identity id arguments.
     */
    private static Mati sMati = null;

    private String mClientId;
    private String mIdentityId;
    private MutableLiveData<Configurations> mConfigurationsLiveData = new MutableLiveData<>();
    private Metadata mMetadata;
    /**
     * Number of retries already issued after failed client-info responses.
     */
    private int mCount = 0;

    private Mati(@NonNull Context pContext, @NonNull String pClientId, @Nullable String pIdentityId) {
        final Context context = pContext.getApplicationContext();
        mClientId = pClientId;
        mIdentityId = pIdentityId;
        // Set before the network request so observers get a non-null value at once.
        // LiveData.setValue must run on the main thread, so init must be called there too.
        mConfigurationsLiveData.setValue(Configurations.createDefault(context));

        PreferencesManager.init(context);
        RequestManager.init();
        requestMerchantData();
    }

    public static synchronized Mati init(@NonNull Context pContext, @NonNull String pClientId) {
        return init(pContext, pClientId, null);
    }
    public static synchronized Mati init(@NonNull Context pContext, @NonNull String pClientId, @Nullable String pIdentityId) {
        if (sMati == null) {
            sMati = new Mati(pContext, pClientId, pIdentityId);
        }

        return sMati;
    }

    /**
     * Get the global instance of Mati
     * @throws RuntimeException when getting instance before calling {@link Mati#init(Context, String)}
     * @return the global instance of Mati
     */
    public static synchronized Mati getInstance() {
        if (sMati == null) {
            throw new RuntimeException("Please init Mati before getting instance");
        }

        return sMati;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public Mati setMetadata(Metadata pMetadata) {
        mMetadata = pMetadata;
        return this;
    }

    public LiveData<Configurations> getConfigurations() {
        return mConfigurationsLiveData;
    }

    public Mati setConfigurations(Configurations pConfigurations) {
        // Null restores the shared default object, which may already hold values merged by
        // Configurations.fromJson rather than the plain createDefault values.
        if (pConfigurations == null) {
            final Configurations configurations = Configurations.getDefault();
            mConfigurationsLiveData.setValue(configurations);
            Strings.updateLanguage(configurations.getLanguage());
        }

        else {
            mConfigurationsLiveData.setValue(pConfigurations);
            Strings.updateLanguage(pConfigurations.getLanguage());
        }

        return this;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getIdentityId() {
        return mIdentityId;
    }

    public boolean hasIdentityId() {
        return mIdentityId != null;
    }

    public void setIdentityId(String pIdentityId) {
        mIdentityId = pIdentityId;
    }

    private void requestMerchantData() {
        RequestManager.getInstance().request(
                new GetClientInfoRequest(mClientId, GetClientDataResponse.class),
                new RequestManager.Callback<GetClientDataResponse>() {
                    @Override
                    public void callback(GetClientDataResponse pResponse) {
                        // A successful response without configurations keeps the current value. A
                        // failed one issues another request while mCount is below 5, and raises
                        // mCount after that request is issued.
                        if (pResponse.isSuccess()) {
                            if (pResponse.getConfigurations() != null)
                                setConfigurations(pResponse.getConfigurations());
                        }
                        else {
                            // Retry a limited number of times
                            if (mCount < 5) {
                                requestMerchantData();
                                mCount++;
                            }
                        }
                    }
                });
    }
}
