/*
 * Describes one HTTP call for RequestManager: the method, endpoint, headers, plain params, file
 * parts and the response class to build. Subclasses fill it through the protected setters.
 * RequestManager reads the maps through the package-private getters. When the exchange ends,
 * RequestManager asks createResponse to turn the status code and parsed JSON into the typed
 * result.
 */
package com.lannenex.mati_kyc_sdk.server;

import android.util.SparseArray;

import com.lannenex.mati_kyc_sdk.Configurations;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class Request<T extends Response> {
    private String mTag;
    private Method mMethod;

    private String mEndpoint;

    /**
     * Plain params go out as a JSON body, or as text form fields when any file part is present.
     */
    private Map<String, Object> mParams = new HashMap<>();
    private Map<String, String> mHeaders = new HashMap<>();
    private Map<String, DataPart> mMultipartParams = new HashMap<>();

    /**
     * createResponse instantiates this class by reflection, so it needs an accessible no-argument
     * constructor.
     */
    private Class<T> mClazz;

    public Request(Class<T> pClazz) {
        mMethod = Method.POST;
        mClazz = pClazz;

        // Every request starts with this User-Agent. Calling putInHeaders with the same key
        // replaces it, because it is a HashMap put.
        mHeaders.put("User-Agent", Configurations.getDefault().getUserAgent());
    }

    public void setTag(String pTag) {
        mTag = pTag;
    }

    public String getTag() {
        return mTag;
    }

    protected void setMethod(Method pMethod) {
        this.mMethod = pMethod;
    }

    /**
     * Returns the constant's numeric code, for example 1 for the default POST, not the verb
     * string.
     */
    protected int getMethod() {
        return mMethod.getValue();
    }

    protected String getMethodName() {
        return mMethod.getName();
    }

    protected void put(String pKey, Object pValue) {
        mParams.put(pKey, pValue);
    }

    protected void putAll(Map<String, Object> pParams) {
        mParams.putAll(pParams);
    }

    protected void putMultipartParam(String pKey, DataPart pValue) {
        mMultipartParams.put(pKey, pValue);
    }

    protected void putInHeaders(String pKey, String pValue) {
        mHeaders.put(pKey, pValue);
    }

    protected JSONObject toJsonObject() {
        return new JSONObject(mParams);
    }

    /**
     * These getters return the live field maps, so anything changed through them changes the
     * request itself.
     */
    Map<String, Object> getParams() {
        return mParams;
    }

    Map<String, DataPart> getMultipartParams() {
        return mMultipartParams;
    }

    Map<String, String> getHeaders() {
        return mHeaders;
    }

    protected void setEndpoint(String pEndpoint) {
        mEndpoint = pEndpoint;
    }

    protected String getEndpoint() {
        return mEndpoint;
    }

    /**
     * Any reflection or setter failure is only printed, so this can return null, and callers pass
     * that null on unchanged.
     */
    T createResponse(int pStatusCode, JSONObject pJSONObject) {
        T response = null;
        try {
            response = mClazz.newInstance();
            response.setResponseCode(pStatusCode);
            response.setResponseJson(pJSONObject);
        } catch (Exception pE) {
            pE.printStackTrace();
        }

        return response;
    }

    public enum Method {
        GET(0, "GET"),
        POST(1, "POST"),
        PUT(2, "PUT"),
        DELETE(3, "DELETE"),
        PATCH(4, "PATCH");

        private final int value;
        private final String name;

        private static SparseArray<Method> sparseArray;
        static {
            // Indexes each constant by its int code, for example 4 maps to PATCH.
            sparseArray = new SparseArray<Method>(4);
            for (Method method : values()) {
                sparseArray.append(method.value, method);
            }
        }

        Method(int pValue, String pName) {
            this.value = pValue;
            this.name = pName;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }
}
