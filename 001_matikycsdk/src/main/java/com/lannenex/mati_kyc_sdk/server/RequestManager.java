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

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class RequestManager {
    private static final int DEFAULT_TIMEOUT_DUR = 1000 * 10;
    /**
     * Holds the single instance; stays null until init() runs, so getInstance() returns null
     * before that.
     */
    private static RequestManager sRequestManager;
    private String mUrl;
    private String mPrivateUrl;

    /**
     * Private so instances come only from init(). Endpoints are appended to these bases with no
     * separator, so each base ends in "/".
     */
    private RequestManager() {
        mUrl = "https://api.mati.io/api/v1/";
        mPrivateUrl = "https://api.mati.io/v1/";
    }
    
    /**
     * Initialize the RequestManager
     */
    public static void init() {
        // Only the first call creates the instance. Later calls keep it, including any url set
        // with changeUrl.
        if (sRequestManager == null) {
            sRequestManager = new RequestManager();
        }
    }

    /**
     * Get instance of RequestManger
     *
     * @return {@link RequestManager}
     */
    public static RequestManager getInstance() {
        // Null until init() has been called.
        return sRequestManager;
    }

    /**
     * Get public url
     *
     * @return Url chars sequence
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Change the public url
     *
     * @param pNewUrl New url's string
     */
    public void changeUrl(String pNewUrl) {
        // Affects only request() and longRequest() calls made after this. Private requests keep
        // their own base. Endpoints are concatenated directly, so the new url needs a trailing
        // "/".
        mUrl = pNewUrl;
    }

    /**
     * Make a request to the server without a callback
     *
     * @param pRequest Custom request from {@link Request}
     */
    public void request(Request pRequest) {
        // The result is dropped and the returned Cancelable is discarded.
        this.request(pRequest, null);
    }

    /**
     * Make a call request to the server with the public url
     *
     * @param pRequest  Custom request from {@link Request}
     * @param pCallback Callback that will notify when the request is finished
     * @param <T>       Response type
     * @return Cancel interface {@link Cancelable}
     */
    public <T extends Response> Cancelable request(Request<T> pRequest, Callback<T> pCallback) {
        // 1000 * 20 = 20 000 ms, used separately as the connect timeout and the read timeout.
        return request(mUrl, pRequest, 1000 * 20, pCallback);
    }

    /**
     * Make a call request to the server with specific base url
     *
     * @param pBaseUrl  Base url
     * @param pRequest  Custom request from {@link Request}
     * @param pCallback Callback that will notify when the request is finished
     * @param <T>       Response type
     * @return Cancel interface {@link Cancelable}
     */
    public <T extends Response> Cancelable request(String pBaseUrl, Request<T> pRequest, Callback<T> pCallback) {
        return request(pBaseUrl, pRequest, 1000 * 20, pCallback);
    }

    /**
     * Make a long call request to the server
     *
     * @param pRequest  Custom request from {@link Request}
     * @param pCallback Callback that will notify when the request is finished
     * @param <T>       Response type
     * @return Cancel interface {@link Cancelable}
     */
    public <T extends Response> Cancelable longRequest(Request<T> pRequest, Callback<T> pCallback) {
        // 1000 * 120 = 120 000 ms for each of connect and read, meant for slow uploads.
        return request(mUrl, pRequest, 1000 * 120, pCallback);
    }

    /**
     * Make a call request to the server specific for private client apps
     *
     * @param pRequest  Custom request from {@link Request}
     * @param pCallback Callback that will notify when the request is finished
     * @param <T>       Response type
     * @return Cancel interface {@link Cancelable}
     */
    public <T extends Response> Cancelable privateRequest(Request<T> pRequest, Callback<T> pCallback) {
        return request(mPrivateUrl, pRequest, 1000 * 20, pCallback);
    }

    /**
     * Make a long call request to the server specific for private client apps
     *
     * @param pRequest  Custom request from {@link Request}
     * @param pCallback Callback that will notify when the request is finished
     * @param <T>       Response type
     * @return Cancel interface {@link Cancelable}
     */
    public <T extends Response> Cancelable privateLongRequest(Request<T> pRequest, Callback<T> pCallback) {
        return request(mPrivateUrl, pRequest, 1000 * 120, pCallback);
    }

    /**
     * All public overloads end here. Each call builds a new task, because an AsyncTask can be
     * executed only once, and starts it before returning the handle.
     */
    private <T extends Response> Cancelable request(String pBaseUrl, Request<T> pRequest, int pTimeOutDur, Callback<T> pCallback) {
        RequestTask requestTask = new RequestTask.Builder<>(pRequest)
                .setBaseUrl(pBaseUrl)
                .setTimeOurDur(pTimeOutDur)
                .setCallback(pCallback)
                .build();
        requestTask.execute();
        return requestTask;
    }

    /**
     * Callback interface that will notify when the request is finished
     *
     * @param <T> Response type
     */
    public interface Callback<T extends Response> {
        /**
         * Callback interface that will notify when the request is finished
         *
         * @param pResponse Response of the request
         */
        void callback(T pResponse);
    }

    /**
     * Basic cancelable interface
     */
    public interface Cancelable {
        /**
         * Try to cancel the request
         */
        void cancel();
    }

    /**
     * cancel() only sets a flag. The upload stops sending further file chunks, but the closing
     * boundary is still written and the response is still read. Only the callback is suppressed.
     */
    private static class RequestTask<T extends Response> extends AsyncTask<Void, T, T> implements Cancelable {
        private Request<T> mRequest;
        private Callback<T> mCallback;
        private String mBaseUrl;
        private int mTimeOutDur;
        private boolean mIsCanceled = false;

        private RequestTask(String pBaseUrl, Request<T> pRequest, int pTimeOurDur, Callback<T> pCallback) {
            mBaseUrl = pBaseUrl;
            mRequest = pRequest;
            mCallback = pCallback;
            mTimeOutDur = pTimeOurDur;
        }

        @Override
        public void cancel() {
            mIsCanceled = true;
        }

        @Override
        protected T doInBackground(Void... pVoids) {
            HttpURLConnection httpURLConnection = null;
            // Plain concatenation, so the base must end with "/" or the endpoint must start with
            // one.
            String targetUrl = mBaseUrl + mRequest.getEndpoint();
            try {
                URL url = new URL(targetUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setUseCaches(false);
                // Streams the body in 1024-byte chunks, so large files are not buffered in memory
                // to compute a Content-Length.
                httpURLConnection.setChunkedStreamingMode(1024);
                httpURLConnection.setRequestMethod(mRequest.getMethodName());
                httpURLConnection.setConnectTimeout(mTimeOutDur);
                httpURLConnection.setReadTimeout(mTimeOutDur);
                // A non-empty multipart map switches the whole body to multipart/form-data. Simple
                // params are then sent as form fields instead of JSON.
                if (mRequest.getMultipartParams() != null && !mRequest.getMultipartParams().isEmpty()) {
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    String lineEnd = "\r\n";
                    String twoHyphens = "--";
                    // The boundary string must never occur inside any field value or file content.
                    String boundary = "*****";
                    DataOutputStream outputStream;
                    int bytesRead, bytesAvailable, bufferSize;
                    byte[] buffer;
                    int maxBufferSize = 1024 * 128;
                    httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpURLConnection.setRequestProperty(
                            "Content-Type", "multipart/form-data;boundary=" + boundary);

                    //write headers
                    if (mRequest.getHeaders() != null) {
                        for (Map.Entry<String, String> header : mRequest.getHeaders().entrySet()) {
                            httpURLConnection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }

                    outputStream = new DataOutputStream(httpURLConnection.getOutputStream());

                    //write simple params
                    if (mRequest.getParams() != null) {
                        for (Map.Entry<String, Object> param : mRequest.getParams().entrySet()) {
                            // Each field is written as a boundary line, a disposition line, a
                            // blank line, then the value. A null value is written as the text
                            // "null". The value is written as UTF-8 bytes.
                            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            outputStream.writeBytes(
                                    "Content-Disposition: form-data; name=\"" + param.getKey() + "\""
                                            + lineEnd);
                            outputStream.writeBytes(lineEnd);
                            outputStream.write((param.getValue() + lineEnd).getBytes("UTF-8"));
                        }
                    }

                    //write the multipart params
                    for (Map.Entry<String, DataPart> entry : mRequest.getMultipartParams().entrySet()) {
                        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        DataPart dataFile = entry.getValue();
                        outputStream.writeBytes(
                                "Content-Disposition: form-data; name=\"" + entry.getKey() +
                                        "\"; filename=\"" + dataFile.getFileName() + "\"" + lineEnd);
                        // The part's Content-Type line is left out when the type is null or blank.
                        if (dataFile.getType() != null && !dataFile.getType().trim().isEmpty()) {
                            outputStream.writeBytes("Content-Type: " + dataFile.getType() + lineEnd);
                        }
                        outputStream.writeBytes(lineEnd);

                        // A missing file throws FileNotFoundException, which the outer IOException
                        // handler turns into -1.
                        FileInputStream fileInputStream = new FileInputStream(new File(dataFile.getFilePath()));
                        bytesAvailable = fileInputStream.available();
                        // Chunks are at most 1024 * 128 = 131 072 bytes. A 50 000-byte file gets a
                        // 50 000-byte buffer.
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        buffer = new byte[bufferSize];
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        try {
                            while (bytesRead > 0) {
                                // Stops sending file data only. The request still finishes and its
                                // response is read.
                                if (mIsCanceled) {
                                    break;
                                }
                                try {
                                    outputStream.write(buffer, 0, bufferSize);
                                } catch (OutOfMemoryError pE) {
                                    pE.printStackTrace();
                                    return mRequest.createResponse(-2, new JSONObject());
                                }
                                bytesAvailable = fileInputStream.available();
                                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                            }
                        } catch (Exception pE) {
                            pE.printStackTrace();
                            return mRequest.createResponse(-1, new JSONObject());
                        } finally {
                            fileInputStream.close();
                        }
                        // CRLF ends this part before the next boundary line.
                        outputStream.writeBytes(lineEnd);
                    }
                    // The closing delimiter is the boundary with "--" on both sides.
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    outputStream.flush();
                    outputStream.close();
                } else {
                    if (mRequest.getHeaders() != null && !mRequest.getHeaders().isEmpty()) {
                        for (Map.Entry<String, String> header : mRequest.getHeaders().entrySet()) {
                            httpURLConnection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // The JSON body is sent only when params exist, so a GET with no params sends
                    // no body. Any JSON Content-Type must come from the request's own headers.
                    if (mRequest.getParams() != null && !mRequest.getParams().isEmpty()) {
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setDoOutput(true);
                        OutputStream os = httpURLConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(mRequest.toJsonObject().toString());
                        writer.flush();
                        writer.close();
                        os.flush();
                        os.close();
                    }
                }
                BufferedReader br;
                // && binds tighter than ||, so 2xx and 304 are read from the input stream and
                // every other status from the error stream.
                if (httpURLConnection.getResponseCode() >= 200
                        && httpURLConnection.getResponseCode() <= 299
                        || httpURLConnection.getResponseCode() == 304) {
                    br = new BufferedReader(new InputStreamReader((httpURLConnection.getInputStream())));
                } else {
                    InputStream errorStream = httpURLConnection.getErrorStream();
                    br = new BufferedReader(errorStream != null ? new InputStreamReader(errorStream) : new StringReader(""));
                }
                StringBuilder sb = new StringBuilder();
                String output;
                try {
                    // readLine drops line breaks, and the lines are joined with nothing between
                    // them.
                    while ((output = br.readLine()) != null) {
                        sb.append(output);
                    }
                } catch (Exception pE) {
                    pE.printStackTrace();
                    return mRequest.createResponse(-1, new JSONObject());
                }
                try {
                    JSONObject jsonObject;
                    // An empty body, e.g. from a 204, still yields the real status code with an
                    // empty JSONObject.
                    if (sb.length() == 0) {
                        jsonObject = new JSONObject();
                    } else {
                        // A body that is not a JSON object, such as an array or HTML, throws
                        // JSONException and is reported as -1.
                        jsonObject = new JSONObject(
                                sb.toString());
                    }
                    return mRequest.createResponse(
                            httpURLConnection.getResponseCode(),
                            jsonObject
                    );
                } catch (IOException | JSONException pE) {
                    pE.printStackTrace();
                    return mRequest.createResponse(-1, new JSONObject());
                }
            } catch (SocketTimeoutException pE) {
                pE.printStackTrace();
                return mRequest.createResponse(-2, new JSONObject());
            } catch (IOException pE) {
                pE.printStackTrace();
                return mRequest.createResponse(-1, new JSONObject());
            } finally {
                // Runs on every path, including the early returns inside the upload loop.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(T pResponse) {
            if (!mIsCanceled && mCallback != null) {
                mCallback.callback(pResponse);
            }
        }

        public void execute() {
            super.execute();
        }

        /**
         * Defaults to a 20 000 ms timeout and a null base url. A null base would be concatenated
         * as the text "null".
         */
        private static class Builder<T extends Response> {
            private Request<T> mRequest;
            private Callback<T> mCallback;
            private String mBaseUrl;
            private int mTimeOutDur;

            public Builder(@NonNull Request<T> pRequest) {
                mTimeOutDur = 1000 * 20;
                mBaseUrl = null;
                mCallback = null;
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
}
