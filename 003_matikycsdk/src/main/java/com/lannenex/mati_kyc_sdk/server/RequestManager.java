/*
 * Runs HTTP requests described by Request objects on a background AsyncTask and hands the typed
 * Response to a Callback on the main thread. The public request variants only choose a base URL
 * (the changeable public one or the fixed private one) and a timeout. They then go through the
 * private request, which builds a RequestTask through its Builder and executes it. The task sends
 * either a multipart body of params and files, or headers with an optional JSON body, then reads
 * the reply and turns it into a response through Request.createResponse. init must run before
 * getInstance, which otherwise returns null.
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

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

	/**
	 * Base unit in milliseconds: callers use 2× (20,000 ms) for normal requests and 12× (120,000
	 * ms) for long ones, applied to both the connect and the read timeout.
	 */
	private static final int DEFAULT_TIMEOUT_DUR = 10 * 1000;

	/**
	 * Singleton created by init; it stays null until init is called.
	 */
	private static RequestManager sRequestManager;
	/**
	 * Base for request and longRequest; changeUrl replaces it, and the endpoint from
	 * Request.getEndpoint is appended by plain concatenation.
	 */
	private String mUrl = "https://api.verify-service.example/api/v1/";
	/**
	 * Base for privateRequest and privateLongRequest; changeUrl leaves it untouched.
	 */
	private String mPrivateUrl = "https://api.verify-service.example/v1/";

	private RequestManager() {
	}

	/**
	 * A second call keeps the existing instance and any URL set through changeUrl.
	 */
	public static void init() {
		if (sRequestManager == null) {
			sRequestManager = new RequestManager();
		}
	}

	public static RequestManager getInstance() {
		return sRequestManager;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Affects later calls only; tasks already built keep the base URL they were given.
	 */
	public void changeUrl(String pNewUrl) {
		this.mUrl = pNewUrl;
	}

	/**
	 * With no callback the task still sends the request, but nothing receives the result.
	 */
	public void request(Request pRequest) {
		request(pRequest, null);
	}

	public <T extends Response> void request(Request<T> pRequest, Callback<T> pCallback) {
		request(mUrl, pRequest, 2 * DEFAULT_TIMEOUT_DUR, pCallback);
	}

	public <T extends Response> void request(String pBaseUrl, Request<T> pRequest, Callback<T> pCallback) {
		request(pBaseUrl, pRequest, 2 * DEFAULT_TIMEOUT_DUR, pCallback);
	}

	public <T extends Response> void longRequest(Request<T> pRequest, Callback<T> pCallback) {
		request(mUrl, pRequest, 12 * DEFAULT_TIMEOUT_DUR, pCallback);
	}

	public <T extends Response> void privateRequest(Request<T> pRequest, Callback<T> pCallback) {
		request(mPrivateUrl, pRequest, 2 * DEFAULT_TIMEOUT_DUR, pCallback);
	}

	public <T extends Response> void privateLongRequest(Request<T> pRequest, Callback<T> pCallback) {
		request(mPrivateUrl, pRequest, 12 * DEFAULT_TIMEOUT_DUR, pCallback);
	}

	/**
	 * Every public variant ends here, and each call builds a fresh task, so concurrent requests
	 * share no per-request state.
	 */
	private <T extends Response> void request(String pBaseUrl, Request<T> pRequest, int pTimeOutDur,
			Callback<T> pCallback) {
		new RequestTask.Builder<>(pRequest)
				.setBaseUrl(pBaseUrl)
				.setTimeOurDur(pTimeOutDur)
				.setCallback(pCallback)
				.build()
				.execute();
	}

	private <T extends Response> void call(Callback<T> pCallback, T pResponse) {
		if (pCallback != null) {
			pCallback.callback(pResponse);
		}
	}

	/**
	 * Does the work in doInBackground and delivery in onPostExecute on the main thread. Negative
	 * codes mark local failures: -2 for a socket timeout or running out of memory while writing a
	 * file, -1 for other I/O, read or JSON failures; otherwise the HTTP status goes to
	 * createResponse.
	 */
	private static class RequestTask<T extends Response> extends android.os.AsyncTask<Void, T, T> {

		private Request<T> mRequest;
		private Callback<T> mCallback;
		private String mBaseUrl;
		private int mTimeOutDur;

		private RequestTask(String pBaseUrl, Request<T> pRequest, int pTimeOurDur, Callback<T> pCallback) {
			this.mBaseUrl = pBaseUrl;
			this.mRequest = pRequest;
			this.mCallback = pCallback;
			this.mTimeOutDur = pTimeOurDur;
		}

		@Override
		protected T doInBackground(Void[] pVoids) {
			HttpURLConnection connection = null;
			String target_url = mBaseUrl + mRequest.getEndpoint();
			T responseObject;
			try {
				URL url = new URL(target_url);
				connection = (HttpURLConnection) url.openConnection();

				connection.setUseCaches(false);
				// Chunked streaming lets the body be sent without knowing its length in advance,
				// so files are streamed rather than buffered whole.
				connection.setChunkedStreamingMode(1024);

				connection.setRequestMethod(mRequest.getMethodName());
				connection.setConnectTimeout(mTimeOutDur);
				connection.setReadTimeout(mTimeOutDur);

				// A non-empty map of file parts selects multipart; plain params then travel as
				// text parts beside the files.
				if (mRequest.getMultipartParams() != null && !mRequest.getMultipartParams().isEmpty()) {

					connection.setDoInput(true);
					connection.setDoOutput(true);

					String lineEnd = "\r\n";
					String twoHyphens = "--";
					// Each part starts with "--*****" plus CRLF, and the body ends with
					// "--*****--" plus CRLF.
					String boundary = "*****";
					int maxBufferSize = 128 * 1024;

					//------------------ CLIENT REQUEST
					connection.setRequestProperty("Connection", "Keep-Alive");
					connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					if (mRequest.getHeaders() != null) {
						for (Map.Entry<String, String> entry : mRequest.getHeaders().entrySet()) {
							connection.setRequestProperty(entry.getKey(), entry.getValue());
						}
					}
					DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

					if (mRequest.getParams() != null) {
						// Each value is written in its string form, e.g. key "age" with 30 becomes
						// a part with name="age", a blank line and then 30.
						for (Map.Entry<String, Object> entry : mRequest.getParams().entrySet()) {
							outputStream.writeBytes(twoHyphens + boundary + lineEnd);
							outputStream.write(("Content-Disposition: form-data; name=\"" +
									entry.getKey() + "\"" + lineEnd + lineEnd + entry.getValue() + lineEnd).getBytes("UTF-8"));
						}
					}

					for (Map.Entry<String, DataPart> entry : mRequest.getMultipartParams().entrySet()) {
						outputStream.writeBytes(twoHyphens + boundary + lineEnd);
						DataPart dataFile = entry.getValue();
						outputStream.writeBytes("Content-Disposition: form-data; name=\"" +
								entry.getKey() + "\"; filename=\"" + dataFile.getFileName() + "\"" + lineEnd);

						if (dataFile.getType() != null && !dataFile.getType().trim().isEmpty()) {
							outputStream.writeBytes("Content-Type: " + dataFile.getType() + lineEnd);
						}

						outputStream.writeBytes(lineEnd);

						FileInputStream fileInputStream = new FileInputStream(new File(dataFile.getFilePath()));
						int bytesAvailable = fileInputStream.available();

						// Chunk size is what available() reports, capped at 128 KB; when it
						// reports the remaining size, a 300 KB file goes out as 128, 128 and 44
						// KB. The loop stops once read returns 0 or -1.
						int bufferSize = Math.min(bytesAvailable, maxBufferSize);
						byte[] buffer = new byte[bufferSize];

						int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
						try {
							while (bytesRead > 0) {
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
							// Closes the file on every path, including the early returns inside
							// the try.
							fileInputStream.close();
						}

						outputStream.writeBytes(lineEnd);
					}
					outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

					outputStream.flush();
					outputStream.close();
				} else {
					if (mRequest.getHeaders() != null && !mRequest.getHeaders().isEmpty()) {
						for (Map.Entry<String, String> entry : mRequest.getHeaders().entrySet()) {
							connection.setRequestProperty(entry.getKey(), entry.getValue());
						}
					}

					// Without params no output stream is opened, so the request goes out with no
					// body.
					if (mRequest.getParams() != null && !mRequest.getParams().isEmpty()) {
						connection.setDoInput(true);
						connection.setDoOutput(true);

						OutputStream os = connection.getOutputStream();
						BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(os, "UTF-8"));

						// Sends the JSON built by the request itself, not the params map directly.
						writer.write(mRequest.toJsonObject().toString());
						writer.flush();
						writer.close();
						os.flush();
						os.close();
					}
				}

				BufferedReader br;
				// 2xx and 304 read the normal stream; any other status reads the error stream,
				// since getInputStream throws for error statuses.
				if (((connection.getResponseCode() >= HttpURLConnection.HTTP_OK &&
						connection.getResponseCode() <= 299) || connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)) {
					br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				} else {
					InputStream errorStream = connection.getErrorStream();
					// A missing error body becomes an empty reader, so the read loop yields
					// nothing.
					br = new BufferedReader(errorStream != null ? new InputStreamReader(errorStream) : new StringReader(""));
				}

				String output;
				StringBuilder sb = new StringBuilder();
				try {
					// Lines are joined without separators, which JSON parsing tolerates.
					while ((output = br.readLine()) != null) {
						sb.append(output);
					}
				} catch (Exception pE) {
					pE.printStackTrace();
					return mRequest.createResponse(-1, new JSONObject());
				}
				// Without a callback the body is not parsed, and a -1 response is returned
				// instead.
				if (mCallback != null) {
					try {
						JSONObject jsonObject;
						// An empty body, e.g. a 204 or an error with no stream, becomes an empty
						// JSON object rather than a parse failure.
						if (sb.length() == 0) {
							jsonObject = new JSONObject();
						} else {
							jsonObject = new JSONObject(sb.toString());
						}

						responseObject = mRequest.createResponse(connection.getResponseCode(), jsonObject);
					} catch (IOException | JSONException pE) {
						return mRequest.createResponse(-1, new JSONObject());
					}
				} else {
					return mRequest.createResponse(-1, new JSONObject());
				}
			} catch (SocketTimeoutException pE) {
				pE.printStackTrace();
				return mRequest.createResponse(-2, new JSONObject());
			} catch (IOException pE) {
				pE.printStackTrace();
				return mRequest.createResponse(-1, new JSONObject());
			} finally {
				// Runs after every return above, so the connection is released on success and
				// failure alike.
				if (connection != null) {
					connection.disconnect();
				}
			}
			return responseObject;
		}

		@Override
		protected void onPostExecute(T pResponse) {
			if (mCallback != null) {
				mCallback.callback(pResponse);
			}
		}

		/**
		 * Runs with no parameters on AsyncTask's default executor and must be called from the main
		 * thread.
		 */
		public void execute() {
			super.execute();
		}

		/**
		 * The base URL defaults to null and the timeout to 20,000 ms; the outer request method
		 * always sets both.
		 */
		private static class Builder<T extends Response> {

			private Request<T> mRequest;
			private String mBaseUrl;
			private int mTimeOutDur = 2 * DEFAULT_TIMEOUT_DUR;
			private Callback<T> mCallback;

			public Builder(@NonNull Request<T> pRequest) {
				mBaseUrl = null;
				mCallback = null;
				mRequest = pRequest;
			}

			public Builder setBaseUrl(String pBaseUrl) {
				this.mBaseUrl = pBaseUrl;
				return this;
			}

			public Builder setTimeOurDur(int pTimeOurDur) {
				this.mTimeOutDur = pTimeOurDur;
				return this;
			}

			public Builder setCallback(Callback<T> pCallback) {
				this.mCallback = pCallback;
				return this;
			}

			public RequestTask<T> build() {
				return new RequestTask<>(mBaseUrl, mRequest, mTimeOutDur, mCallback);
			}
		}
	}

	/**
	 * Called on the main thread with the finished response, including responses with the negative
	 * failure codes.
	 */
	public interface Callback<T extends Response> {
		void callback(T response);
	}
}
