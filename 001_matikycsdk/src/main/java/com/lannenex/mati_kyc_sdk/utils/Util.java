/*
 * Static helpers for the SDK's screens; the private constructor keeps the class from being
 * instantiated. The error-toast methods share one path: the placeholder and "something went wrong"
 * overloads settle on a message text, then the three-argument showErrorMessage checks connectivity
 * through hasInternetConnection and shows a short toast. The unit conversions all read the
 * context's DisplayMetrics, and getStatusBarHeight falls back on dpToPx. The remaining helpers
 * open the app's settings page, paint a gradient into a TextView's text and build the slide
 * animations for action buttons.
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
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.lannenex.mati_kyc_sdk.R;

public class Util {

    private Util() { }

    /**
     * Returns the text from the last dot to the end, dot included: "scan.front.jpg" gives ".jpg",
     * "file." gives ".", and null or a name without a dot gives "".
     */
    public static String getExtension(String pFile) {
        int index = pFile == null ? -1 : pFile.lastIndexOf('.');

        if (index == -1) {
            return "";
        }

        return pFile.substring(index, pFile.length());
    }

    public static boolean hasInternetConnection(Context pContext) {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline; any state other than DISCONNECTED, such as CONNECTING, counts as online.
        ConnectivityManager connManager = (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        return (networkInfo != null && !NetworkInfo.State.DISCONNECTED.equals(networkInfo.getState()));
    }

    /**
     * Shows toast message using long showing time.
     */
    public static void showMessage(Context pContext, String pMessage) {
        Toast.makeText(pContext, pMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows toast message using short showing time.
     */
    public static void showShortMessage(Context pContext, String pMessage) {
        Toast.makeText(pContext, pMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows toast message using short showing time.
     */
    public static void showShortMessage(Context pContext, @StringRes int pMessageResId) {
        Toast.makeText(pContext, pMessageResId, Toast.LENGTH_SHORT).show();
    }

    public static void showSmthWrongMessage(Context pContext) {
        showShortMessage(pContext, R.string.something_went_wrong);
    }

    public static void showErrorMessageOrSmthWrong(Context pContext, int pErrorCode, String pErrorMessage) {
        showErrorMessage(pContext, pErrorCode, pErrorMessage, R.string.something_went_wrong);
    }

    /**
     * A null pErrorMessage is replaced by the pPlaceHolder string, so the delegate always gets a
     * non-null text and, unless the error code or connectivity overrides it, shows it.
     */
    public static boolean showErrorMessage(Context pContext, int pErrorCode, String pErrorMessage, int pPlaceHolder) {
        String errorMessage = pErrorMessage == null ? pContext.getString(pPlaceHolder) : pErrorMessage;

        return showErrorMessage(pContext, pErrorCode, errorMessage);
    }

    /**
     * Shows message using short time.
     *
     * @return whether a message was shown
     */
    public static boolean showErrorMessage(Context pContext, int pErrorCode, String pErrorMessage) {
        String errorMessage;

        // The checks run in order: being offline overrides both the error code and the message,
        // and code -2 overrides the message. Only when neither applies is pErrorMessage used, and
        // a null there means no toast and a false result.
        if (!hasInternetConnection(pContext)) {
            errorMessage = "No internet connection.";
        } else if (pErrorCode == -2) {
            errorMessage = "Your internet connection seems to be slow.";
        } else {
            errorMessage = pErrorMessage;
        }

        if (errorMessage != null) {
            showShortMessage(pContext, errorMessage);
        }

        return errorMessage != null;
    }

    /**
     * Returns Status bar's height in px.
     */
    public static int getStatusBarHeight(Context pContext) {
        int result = 0;
        // Looks up the platform's own status_bar_height dimension. An identifier of 0 means it was
        // not found, and the height then falls back to 24dp, for example 63px at density 2.625.
        int resourceId = pContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = pContext.getResources().getDimensionPixelSize(resourceId);
        } else {
            result = dpToPx(pContext, 24);
        }
        return result;
    }

    /**
     * Converts density pixels to pixels.
     *
     * @return pixels
     */
    public static int dpToPx(Context context, float dp){
        // The cast truncates toward zero: 10dp at density 2.625 is 26.25, which becomes 26px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts pixels to density pixels.
     *
     * @return density pixels
     */
    public static int pxToDp(Context context, float px) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Truncates as well: 100px at density 2.625 is 38.09, which becomes 38dp.
        return (int) (px / displayMetrics.density);
    }

    /**
     * Converts scale independent pixels to pixels.
     *
     * @return pixels
     */
    public static int spToPx(Context context, float sp){
        // The result follows the user's font scale as well as the density.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts pixels to scale independent pixels.
     *
     * @return scale independent pixels
     */
    public static int pxToSp(Context context, float px) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Uses scaledDensity, which includes the user's font scale, so it reverses spToPx apart
        // from the truncation.
        return (int) (px / displayMetrics.scaledDensity);
    }

    /**
     * Opens the application's details screen in Settings and waits for the result.
     */
    public static void openAppSettingsScreen(Activity pBaseActivity, int pRequestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:<this app's package>" URI so Settings opens this app's details page.
        // The result comes back to the activity's onActivityResult under pRequestCode.
        Uri uri = Uri.fromParts("package", pBaseActivity.getPackageName(), null);
        intent.setData(uri);
        pBaseActivity.startActivityForResult(intent, pRequestCode);
    }

    /**
     * Used to set the gradient to the text view text.
     */
    public static void setTextColorGradient(TextView pTextView, @ColorInt int pColor1, @ColorInt int pColor2) {
        // The gradient runs from (text width, 0), which gets pColor1, to (0, text size), which
        // gets pColor2, and CLAMP repeats the end colours beyond those points. The shader is set
        // on the view's Paint, so it applies to later draws of that TextView.
        Shader textShader = new LinearGradient(pTextView.getPaint().measureText(pTextView.getText().toString()),
                0f, 0f, pTextView.getTextSize(), new int[]{pColor1, pColor2}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
        pTextView.getPaint().setShader(textShader);
    }

    public static Animation createSlideInActionButtonAnimation() {
        // Starts one full parent width to the left and ends at the view's own position, so the
        // view slides in from the left edge.
        Animation in = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );

        in.setDuration(200);
        return in;
    }

    public static Animation createSlideOutActionButtonAnimation() {
        // Starts at the view's own position and ends one full parent width to the right, so the
        // view slides out past the right edge.
        Animation out = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );

        out.setDuration(200);
        return out;
    }

}
