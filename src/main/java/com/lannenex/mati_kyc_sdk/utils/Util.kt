package com.lannenex.mati_kyc_sdk.utils

import android.content.Context
import android.content.pm.PackageManager.NameNotFoundException
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.webkit.MimeTypeMap
import android.webkit.WebSettings
import com.lannenex.mati_kyc_sdk.R

object Util {
    

    fun getMimeTime(path: String): String? {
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
        // A string Color.parseColor cannot parse is treated as light by returning false.
        try {
            color = Color.parseColor(hex)
        } catch (pE: IllegalArgumentException) {
            pE.printStackTrace()
            return false
        }

        // Weighted luma scaled to 0..1; white gives 1.0 (light), pure blue (0,0,255) gives 0.114
        // (dark).
        val darkness: Double =
            (0.299 * Color.red(color) + 0.587 * Color.green(color)
                    + 0.114 * Color.blue(color)) / 255
       val isDark = darkness < 0.58
        return isDark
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
}
