/*
 * Static helpers for the SDK's UI: file-extension parsing, connectivity checks, toast messages,
 * unit conversion, the app settings screen, a text gradient and slide animations. The
 * error-message helpers chain together. The placeholder variant fills in default text, then the
 * core variant checks connectivity and the -2 response code before showing a short toast.
 */
package com.lannenex.mati_kyc_sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.lannenex.mati_kyc_sdk.R;

public class Util {

	private Util() {
	}

	/**
	 * Extract extension from a pFile
	 *
	 * @param pFile file name or file path.
	 * @return extension of file including the dot, or empty {@link String} if it does not exist.
	 */
	public static String getExtension(String pFile) {
		// Takes everything from the last dot: "photo.jpg" gives ".jpg" and "a.tar.gz" gives ".gz",
		// while null or "README" give an empty string.
		int index = pFile == null ? -1 : pFile.lastIndexOf('.');
		if( index == -1 ) {
			return "";
		}
		return pFile.substring(index, pFile.length());
	}

	/**
	 * @param pContext context app.
	 * @return <code>true</code> if having internet connection.
	 */
	public static boolean hasInternetConnection(Context pContext) {
		ConnectivityManager connManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// Only an explicit DISCONNECTED state counts as offline, so a CONNECTING or SUSPENDED
		// network reports true.
		return !(networkInfo == null || NetworkInfo.State.DISCONNECTED.equals(networkInfo.getState()));
	}

	/**
	 * Show toast message
	 *
	 * @param pContext context app.
	 * @param pMessage message for show.
	 */
	public static void showMessage(Context pContext, String pMessage) {
		Toast.makeText(pContext, pMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Show toast message
	 *
	 * @param pContext context app.
	 * @param pMessage message for show.
	 */
	public static void showShortMessage(Context pContext, String pMessage) {
		Toast.makeText(pContext, pMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show toast message
	 *
	 * @param pContext    context app.
	 * @param pStringResId String resource to show it.
	 */
	public static void showShortMessage(Context pContext, int pStringResId) {
		Toast.makeText(pContext, pStringResId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show toast message like smthWrong
	 *
	 * @param pContext context app.
	 */
	public static void showSmthWrongMessage(Context pContext) {
		showShortMessage(pContext, R.string.something_went_wrong);
	}

	public static void showErrorMessageOrSmthWrong(Context pContext, int pResponseCode, String pMessage) {
		showErrorMessage(pContext, pResponseCode, pMessage, R.string.something_went_wrong);
	}

	public static boolean showErrorMessage(Context pContext, int pResponseCode, String pMessage, int pPlaceHolder) {
		// The placeholder resource is used only when the message is null; an empty string is kept
		// as is.
		String message = pMessage == null ? pContext.getString(pPlaceHolder) : pMessage;
		return showErrorMessage(pContext, pResponseCode, message);
	}

	public static boolean showErrorMessage(Context pContext, int pResponseCode, String pMessage) {
		String message;
		// Connectivity takes precedence over the code: offline shows the no-connection text even
		// for a -2 response, which RequestManager returns on timeouts.
		if (!Util.hasInternetConnection(pContext)) {
			message = "No internet connection.";
		} else if (pResponseCode == -2) {
			message = "Your internet connection seems to be slow.";
		} else {
			message = pMessage;
		}
		if (message != null) {
			Util.showShortMessage(pContext, message);
		}
		// True when a toast was shown; it is false only when the device is online, the code is not
		// -2 and the message is null.
		return message != null;
	}

	public static int getStatusBarHeight(Context pContext) {
		int result = 0;
		// Looks up the platform dimension by name; the result is 0 if that resource does not
		// exist.
		int resourceId = pContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = pContext.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static int dpToPx(final Context context, final float dp) {
		// Truncates toward zero: at density 1.5, both 10 dp and 10.5 dp give 15 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int pxToDp(final Context context, final float px) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Also truncates: 25 px at density 1.5 is 16.67 and yields 16.
		return (int) (px / displayMetrics.density);
	}

	public static int spToPx(final Context context, final float sp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
	}

	public static int pxToSp(final Context context, final float px) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return (int) (px / displayMetrics.scaledDensity);
	}

	public static void openAppSettingsScreen(Activity pBaseActivity, int pRequestCode) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", pBaseActivity.getPackageName(), null);
		intent.setData(uri);
		pBaseActivity.startActivityForResult(intent, pRequestCode);
	}

	public static void setTextColorGradient(TextView pTextView, int pColor1, int pColor2) {
		// The gradient runs from (text width, 0) in pColor1 to (0, text size) in pColor2 and is
		// clamped beyond those points. The width is measured once, so text changes need another
		// call.
		Shader textShader = new LinearGradient(pTextView.getPaint().measureText(pTextView.getText().toString()), 0, 0, pTextView.getTextSize(),
				new int[]{
						pColor1, pColor2
				}, new float[]{0, 1}, Shader.TileMode.CLAMP);
		pTextView.getPaint().setShader(textShader);
	}

	public static Animation createSlideInActionButtonAnimation() {
		// Starts one parent width to the left of its place and slides into it in 200 ms.
		Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);

		in.setDuration(200);
		return in;
	}

	public static Animation createSlideOutActionButtonAnimation() {
		// Slides from its place to one parent width to the right in 200 ms.
		Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 1f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);

		out.setDuration(200);
		return out;
	}
}
