/*
 * Keeps one process-wide SDK object holding a client id and optional user metadata. Creating it
 * initializes the preferences and request managers, then asks the server for this client's
 * merchant data. The result is published through a LiveData, and a failed response triggers
 * another request, up to a fixed count. init must run before getInstance, which otherwise throws.
 * Later init calls return the first instance and ignore their arguments.
 */
package com.lannenex.mati_kyc_sdk;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.lannenex.mati_kyc_sdk.models.MerchantData;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.GetClientInfoRequest;
import com.lannenex.mati_kyc_sdk.server.response.GetClientDataResponse;
import com.lannenex.mati_kyc_sdk.utils.PreferencesManager;

public class Mati {

    private static Mati sMati;

    private String mClientId;
    private Metadata mMetadata;
    private MutableLiveData<MerchantData> mMerchantLiveData = new MutableLiveData<>();
    private int mCount = 0;

    /**
     * Only the first call builds the instance; later calls return it unchanged, even if given a
     * different client id.
     */
    public static synchronized Mati init(Context pContext, String pClientId) {
        if (sMati == null) {
            sMati = new Mati(pContext, pClientId);
        }
        return sMati;
    }

    public static synchronized Mati getInstance() {
        if (sMati == null) {
            throw new RuntimeException("Please init Mati before getting instance");
        }
        return sMati;
    }

    private Mati(Context pContext, String pClientId) {
        // The application context, not the caller's (which may be an activity), is what gets
        // passed to PreferencesManager.init.
        Context context = pContext.getApplicationContext();
        mClientId = pClientId;
        PreferencesManager.init(context);
        RequestManager.init();
        // The fetch starts inside the constructor, so merchant data begins loading as soon as init
        // first runs.
        requestMerchantData();
    }

    /**
     * Sets custom information (metadata) about the user.
     */
    public void setMetadata(Metadata pMetadata) {
        mMetadata = pMetadata;
    }

    public String getClientId() {
        return mClientId;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    private void requestMerchantData() {
        RequestManager.getInstance().request(new GetClientInfoRequest(mClientId, GetClientDataResponse.class),
                new RequestManager.Callback<GetClientDataResponse>() {

                    @Override
                    public void callback(GetClientDataResponse pResponse) {
                        if (pResponse.isSuccess()) {
                            // LiveData.setValue, unlike postValue, must be called on the main
                            // thread.
                            mMerchantLiveData.setValue(pResponse.getMerchantData());
                        } else {
                            // mCount is checked before it is incremented. Failures seen with
                            // counts 0 to 4 each send another request, and the failure at count 5
                            // stops. That makes at most six requests in total, and the counter is
                            // never reset.
                            if(mCount< 5) {
                                requestMerchantData();
                                mCount++;
                            }
                        }
                    }
                });
    }

    /**
     * Exposed as read-only LiveData; its value stays null until a response succeeds.
     */
    public LiveData<MerchantData> getMerchantLiveData() {
        return mMerchantLiveData;
    }


}
