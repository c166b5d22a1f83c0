package com.lannenex.mati_kyc_sdk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.NameNotFoundException
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.annotation.ColorInt
import android.util.TypedValue
import android.webkit.MimeTypeMap
import android.webkit.WebSettings
import android.widget.TextView
import android.widget.Toast
import com.lannenex.mati_kyc_sdk.R

object Util {
    

    fun getMimeType(path: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(path)
        return extension?.let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
        }
    }

    @JvmStatic
    fun showShortMessage(pContext: Context, pMessage: String) {
    }

    @JvmStatic
    fun showShortMessage(pContext: Context, pResId: Int) {
    }

    @JvmStatic
    fun showSmthWrongMessage(pContext: Context) {
        showShortMessage(pContext, R.string.label_something_went_wrong)
    }


    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int {
        // Truncated, not rounded: 10dp at density 2.625 gives 26.25, so 26px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, context.resources.displayMetrics).toInt()
    }

    @JvmStatic
    fun isColorDark(hex :String?): Boolean {
        val color: Int
        // A missing string, or one Color.parseColor cannot parse, is treated as light by
        // returning false.
        try {
            color = Color.parseColor(hex ?: return false)
        } catch (pE: IllegalArgumentException) {
            pE.printStackTrace()
            return false
        }

        // Weighted luma scaled to 0..1; white gives 1.0 (light), pure blue (0,0,255) gives 0.114
        // (dark).
        val darkness: Double =
            (0.299 * Color.red(color) + 0.587 * Color.green(color)
                    + 0.114 * Color.blue(color)) / 255
        return darkness < 0.58
    }

    @JvmStatic
    fun getUserAgent(context: Context): String {
        WebSettings.getDefaultUserAgent(context)

        return String.format(
            "%s %s; Mati SDK %s; %s/%s; Android %s",
            getApplicationName(context),
            getApplicationVersion(context),
            "3.0.1",
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.RELEASE
        )
    }

    private fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // labelRes is 0 when the label is not a string resource, so the raw label is used.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
            stringId
        )
    }

    private fun getApplicationVersion(context: Context): String {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = pi.versionName
            // Before Android P only the int versionCode exists; on P and later, longVersionCode is
            // narrowed to Int.
            val versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else pi.versionCode
            String.format("%s (%s)", version, versionCode)
        } catch (e: NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * The extension with its dot, after the last dot ("scan.tar.jpg" gives ".jpg"); "" for a null
     * name or a name without a dot.
     */
    @JvmStatic
    fun getExtension(pFile: String?): String {
        val index = pFile?.lastIndexOf('.') ?: -1
        return if (index == -1) "" else pFile!!.substring(index)
    }

    /**
     * Shows a short toast: the connection's state when it is off or slow (code -2), else the
     * message, or the placeholder text when the message is null.
     */
    @JvmStatic
    fun showErrorMessage(pContext: Context, pErrorCode: Int, pErrorMessage: String?, pPlaceHolder: Int): Boolean {
        val networkInfo = (pContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        val errorMessage = when {
            networkInfo == null || NetworkInfo.State.DISCONNECTED == networkInfo.state -> "No internet connection."
            pErrorCode == -2 -> "Your internet connection seems to be slow."
            else -> pErrorMessage ?: pContext.getString(pPlaceHolder)
        }
        Toast.makeText(pContext, errorMessage, Toast.LENGTH_SHORT).show()
        return true
    }

    /** Status bar's height in px (24dp when the platform has no such dimension). */
    @JvmStatic
    fun getStatusBarHeight(pContext: Context): Int {
        val resourceId = pContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) pContext.resources.getDimensionPixelSize(resourceId) else dpToPx(pContext, 24f)
    }

    /** Opens the application's details screen in Settings and waits for the result. */
    @JvmStatic
    fun openAppSettingsScreen(pBaseActivity: Activity, pRequestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pBaseActivity.packageName, null))
        pBaseActivity.startActivityForResult(intent, pRequestCode)
    }

    /** A gradient over the text, measured now: call it again after the text changes. */
    @JvmStatic
    fun setTextColorGradient(pTextView: TextView, @ColorInt pColor1: Int, @ColorInt pColor2: Int) {
        pTextView.paint.shader = LinearGradient(pTextView.paint.measureText(pTextView.text.toString()), 0f, 0f,
            pTextView.textSize, intArrayOf(pColor1, pColor2), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
    }
}
