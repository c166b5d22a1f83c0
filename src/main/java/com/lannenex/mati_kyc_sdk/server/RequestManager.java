/*
 * Sends Request objects through HttpURLConnection on AsyncTask background threads and hands the
 * resulting Response to an optional callback. The singleton keeps two base URLs. Each public entry
 * point picks one of them and a timeout (20000 or 120000 ms) and passes them to the private
 * request method, which builds a RequestTask through its Builder and starts it. The task appends
 * the request's endpoint to the base URL and writes either a multipart body (when file parts
 * exist) or a JSON body. It then reads the reply into a JSONObject and wraps it in the request's
 * response type. init must run before getInstance returns a usable object.
 */
package com.lannenex.mati_kyc_sdk.server;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
    private static final int DEFAULT_TIMEOUT_DUR = 10000;
    private static RequestManager sRequestManager;
    private String mUrl = "https://api.verification.example/api/v1/";
    private String mPrivateUrl = "https://api.verification.example/v1/";


    private RequestManager() {

    }

    /**
     * Creates the shared instance only once; later calls keep the existing instance and whatever
     * URLs were changed on it.
     */
    public static void init() {
        if (sRequestManager == null)
            sRequestManager = new RequestManager();
    }

    /**
     * Returns null until init has been called.
     */
    public static RequestManager getInstance() {
        return sRequestManager;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Only requests started afterwards see the new URL, because each task receives the base URL
     * string when it is built.
     */
    public void changeUrl(String pNewUrl) {
        mUrl = pNewUrl;
    }

    /**
     * Changes only the private base URL, which the private variants use.
     */
    public void changePrivateUrl(String pNewUrl) {
        mPrivateUrl = pNewUrl;
    }

    /**
     * Fire-and-forget: there is no callback and the Cancelable is dropped, so the response is
     * discarded once the task finishes.
     */
    public void request(Request pRequest) {
        request(pRequest, null);
    }

    public <T extends Response> Cancelable request(Request<T> pRequest, Callback<T> pCallback) {
        return request(mUrl, pRequest, 20000, pCallback);
    }

    public <T extends Response> Cancelable longRequest(Request<T> pRequest, Callback<T> pCallback) {
        return request(mUrl, pRequest, 120000, pCallback);
    }

    public <T extends Response> Cancelable privateRequest(Request<T> pRequest, Callback<T> pCallback) {
        return request(mPrivateUrl, pRequest, 20000, pCallback);
    }

    public <T extends Response> Cancelable privateLongRequest(Request<T> pRequest, Callback<T> pCallback) {
        return request(mPrivateUrl, pRequest, 120000, pCallback);
    }

    /**
     * Shared path for the four public variants. The timeout is applied to both connecting and
     * reading, so 120000 allows up to two minutes for each phase separately. The task starts at
     * once and is returned so the caller can suppress its callback later.
     */
    private <T extends Response> Cancelable request(String pBaseUrl, Request<T> pRequest, int pTimeOutDur, Callback<T> pCallback) {
        RequestTask requestTask = new RequestTask.Builder<>(pRequest)
                .setBaseUrl(pBaseUrl)
                .setTimeOurDur(pTimeOutDur)
                .setCallback(pCallback)
                .build();
        // AsyncTask must be started from the main thread and only once per instance, which is why
        // every call builds a fresh task.
        requestTask.execute();

        return requestTask;
    }

    public interface Callback<T extends Response> {
        void callback(T response);
    }

    /**
     * Runs one HTTP exchange. The failures it catches become responses with code -1, -2 or 408
     * rather than propagating to the caller.
     */
    private static class RequestTask<T extends Response> extends AsyncTask<Void, T, T> implements Cancelable {
        private String mBaseUrl;
        private Request<T> mRequest;
        private Callback<T> mCallback;
        private int mTimeOutDur;
        /**
         * Set by cancel; it is checked between file chunks during an upload and again before the
         * callback would run.
         */
        private boolean mIsCanceled = false;

        @Override
        public void cancel() {
            // The open connection is not aborted. This only stops further file chunks from being
            // written and keeps onPostExecute from calling the callback.
            mIsCanceled = true;
        }

        private RequestTask(String pBaseUrl, Request<T> pRequest, int pTimeOurDur, Callback<T> pCallback) {
            mBaseUrl = pBaseUrl;
            mRequest = pRequest;

            mCallback = pCallback;
            mTimeOutDur = pTimeOurDur;
        }

        @Override
        protected T doInBackground(Void... pVoids) {
            HttpURLConnection connection = null;
            T response;
            // The endpoint is appended as-is, so a base ending in '/' plus endpoint "users" yields
            // the base followed directly by "users".
            String targetUrl = mBaseUrl + mRequest.getEndpoint();

            try {
                URL url = new URL(targetUrl);
                connection = (HttpURLConnection) url.openConnection();

                connection.setUseCaches(false);
                // Streams every body in 1024-byte chunks without a Content-Length, so
                // HttpURLConnection does not need to hold the whole upload in memory first.
                connection.setChunkedStreamingMode(1024);
                connection.setRequestMethod(mRequest.getMethodName());
                connection.setConnectTimeout(mTimeOutDur);
                connection.setReadTimeout(mTimeOutDur);
                // A single file part switches the whole body to multipart/form-data, and the plain
                // params are then sent as text fields instead of JSON.
                if (mRequest.getMultipartParams() != null && !mRequest.getMultipartParams().isEmpty()) {
                    connection.setDoInput(true); // Allow Inputs
                    connection.setDoOutput(true); // Allow Outputs
                    String lineEnd = "\r\n";
                    String twoHyphens = "--";
                    String boundary = "*****";
                    int bytesRead, bytesAvailable, bufferSize;
                    byte[] buffer;
                    // Files are copied in slices of at most 128 KB, that is 131072 bytes.
                    int maxBufferSize = 128 * 1024;
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    // The boundary is fixed, so each part starts with the line "--*****" and the
                    // body ends with "--*****--".
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    // Request headers are applied after the two defaults above, so a request
                    // header with the same name replaces them.
                    if (mRequest.getHeaders() != null) {
                        for (Map.Entry<String, String> entry : mRequest.getHeaders().entrySet()) {
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

                    if (mRequest.getParams() != null) {
                        for (Map.Entry<String, Object> entry : mRequest.getParams().entrySet()) {
                            // Each plain param becomes a text field, written as UTF-8.
                            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            outputStream.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd + lineEnd + entry.getValue() + lineEnd).getBytes("UTF-8"));
                        }
                    }

                    // File parts are written only when no part is keyed by the empty string.
                    // Otherwise the body holds just the text fields and the closing delimiter.
                    if (!mRequest.getMultipartParams().containsKey("")) {
                        for (Map.Entry<String, DataPart> entry : mRequest.getMultipartParams().entrySet()) {
                            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            DataPart dataFile = entry.getValue();
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + dataFile.getFileName() + "\"" + lineEnd);
                            // The part's Content-Type line is left out when the type is null or
                            // blank.
                            if (dataFile.getType() != null && !dataFile.getType().trim().isEmpty())
                                outputStream.writeBytes("Content-Type: " + dataFile.getType() + lineEnd);
                            outputStream.writeBytes(lineEnd);

                            FileInputStream fileInputStream = new FileInputStream(new File(dataFile.getFilePath()));
                            // available() is treated as the bytes left in the file. For example, a
                            // 300000-byte file goes out as 131072, 131072 and 37856 bytes. After
                            // that available() is 0, the zero-length read returns 0 and the loop
                            // ends. An empty file writes no bytes at all.
                            bytesAvailable = fileInputStream.available();

                            bufferSize = Math.min(bytesAvailable, maxBufferSize);
                            buffer = new byte[bufferSize];

                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                            // A read or write failure on this file ends the task with code -1 and
                            // skips the rest of the body. The finally closes the file on every
                            // path, including when cancel stops the loop early.
                            try {
                                while (bytesRead > 0 && !mIsCanceled) {
                                    try {
                                        outputStream.write(buffer, 0, bufferSize);
                                    } catch (OutOfMemoryError pE) {
                                        // Running out of memory while writing a chunk ends the
                                        // task with code -1. The enclosing finally blocks still
                                        // close the file and disconnect.
                                        pE.printStackTrace();
                                        return mRequest.createResponse(-1, new JSONObject());
                                    }
                                    bytesAvailable = fileInputStream.available();
                                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                                }
                            } catch (IOException pE) {
                                pE.printStackTrace();
                                return mRequest.createResponse(-1, new JSONObject());
                            } finally {
                                fileInputStream.close();
                            }
                            outputStream.writeBytes(lineEnd);
                        }
                    }
                    // The closing delimiter is written even when cancel cut a file short, so the
                    // body is still terminated.
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    outputStream.flush();
                    outputStream.close();
                } else {
                    if (mRequest.getHeaders() != null && !mRequest.getHeaders().isEmpty()) {
                        for (Map.Entry<String, String> entry : mRequest.getHeaders().entrySet()) {
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }

                    // A JSON body is sent only when params exist, so a request with no params
                    // sends no body at all.
                    if (mRequest.getParams() != null && !mRequest.getParams().isEmpty()) {
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        OutputStream outputStream = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        // The params map is serialized by JSONObject, for example {count=3}
                        // becomes {"count":3}.
                        writer.write(mRequest.toJsonObject().toString());
                        writer.flush();
                        writer.close();
                        outputStream.flush();
                        outputStream.close();
                    }
                }

                BufferedReader br;

                // The first getResponseCode call sends the request if needed, and later calls
                // return the same status. 2xx and 304 are read from the input stream; any other
                // status is read from the error stream.
                if ((connection.getResponseCode() >= 200 && connection.getResponseCode() <= 299) || connection.getResponseCode() == 304) {
                    br = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                } else {
                    // An error status with an empty body has no error stream; it reads as an empty
                    // body.
                    InputStream errorStream = connection.getErrorStream();
                    br = new BufferedReader(errorStream != null ? new InputStreamReader(errorStream) : new StringReader(""));
                }


                // readLine strips the line breaks, so a multi-line body is joined into one string
                // before parsing.
                StringBuilder sb = new StringBuilder();
                String output;

                try {
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }
                } catch (IOException pE) {
                    pE.printStackTrace();
                    return mRequest.createResponse(-1, new JSONObject());
                }

                try {
                    JSONObject jsonObject;

                    // An empty body becomes {}. A body starting with '[' is wrapped under the key
                    // "array", so [1,2] gives {"array":[1,2]}. Anything else must parse as a JSON
                    // object, or the task returns code -1.
                    if (sb.length() == 0)
                        jsonObject = new JSONObject();
                    else if (sb.toString().startsWith("["))
                    {
                        JSONArray jsonArray = new JSONArray(sb.toString());
                        jsonObject = new JSONObject();
                        jsonObject.put("array", jsonArray);
                    }
                    else
                        jsonObject = new JSONObject(sb.toString());

                    // Only this path keeps the server's real HTTP status; every other outcome gets
                    // a code set by the task.
                    response = mRequest.createResponse(connection.getResponseCode(), jsonObject);
                } catch (JSONException pE) {
                    pE.printStackTrace();

                    return mRequest.createResponse(-1, new JSONObject());
                }
            } catch (SocketTimeoutException pE) {
                // This catch must come before the IOException one, because SocketTimeoutException
                // is a subclass of it. A connect or read timeout therefore reports 408 instead of
                // -2.
                pE.printStackTrace();
                return mRequest.createResponse(408, new JSONObject());
            } catch (IOException pE) {
                pE.printStackTrace();
                // Any other I/O failure, such as an unknown host or a malformed URL, maps to -2.
                return mRequest.createResponse(-2, new JSONObject());
            } finally {
                // Runs on every return path above, including the early -1 returns inside the try.
                if (connection != null)
                    connection.disconnect();
            }

            return response;
        }

        @Override
        protected void onPostExecute(T pResponse) {
            // Runs on the main thread. The response can be null if createResponse failed, and a
            // canceled task drops it without notice.
            if (!mIsCanceled && mCallback != null) {
                mCallback.callback(pResponse);
            }
        }

        /**
         * Starts the task with an empty parameter list; doInBackground does not read its
         * arguments.
         */
        public void execute() {
            super.execute();
        }

        /**
         * The setters return the raw Builder type, so the chained call in request ends in a raw
         * RequestTask. The timeout defaults to 20000 ms, and the base URL and callback default to
         * null.
         */
        private static class Builder<T extends Response> {
            private int mTimeOutDur = 20000;
            private String mBaseUrl = null;
            private Request<T> mRequest;
            private Callback<T> mCallback = null;

            public Builder(@NonNull Request<T> pRequest) {
                mRequest = pRequest;
            }

            public RequestTask.Builder setBaseUrl(String pBaseUrl) {
                mBaseUrl = pBaseUrl;
                return this;
            }

            public RequestTask.Builder setTimeOurDur(int pTimeOurDur) {
                mTimeOutDur = pTimeOurDur;
                return this;
            }

            public RequestTask.Builder setCallback(Callback<T> pCallback) {
                mCallback = pCallback;
                return this;
            }

            public RequestTask<T> build() {
                return new RequestTask<>(mBaseUrl, mRequest, mTimeOutDur, mCallback);
            }
        }
    }

    /**
     * Returned by every request variant except the void one. Cancelling sets a flag and does not
     * interrupt the transfer.
     */
    public interface Cancelable {
        void cancel();
    }
}
