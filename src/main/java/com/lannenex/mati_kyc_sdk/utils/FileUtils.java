/*
 * Gives the SDK one private folder under the app's files directory, and two ways to reach its
 * files. getStorageDir is the shared base: getPath copies picked content into it, and the SDK's
 * other pictures go there too. getProviderAuthority asks the package manager for the authority
 * declared for MatiFileProvider, so the value follows whatever the merged manifest says rather
 * than a constant.
 */
package com.lannenex.mati_kyc_sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.lannenex.mati_kyc_sdk.providers.MatiFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the SDK: the folder that pictures go to, the FileProvider authority that shares them
 * with the camera app, and the file behind an image that the user picked.
 */
public class FileUtils {
    /**
     * Folder name under getFilesDir. The tests build the same path by hand, so renaming it means
     * changing them too.
     */
    private static final String STORAGE_DIR = "mati_global_id_sdk";

    /**
     * The SDK's picture folder inside the app's files, created when missing.
     */
    public static File getStorageDir(Context context) {
        File dir = new File(context.getFilesDir(), STORAGE_DIR);
        // mkdirs returns false both when the folder already exists and when it cannot be made.
        // Either way the File is returned, so callers only see a failure when they write into it.
        dir.mkdirs();
        return dir;
    }

    /**
     * The authority that the host's merged manifest gives MatiFileProvider.
     */
    public static String getProviderAuthority(Context context) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the manifest declares no such provider. Flag 0 asks
        // for no extra metadata.
        ProviderInfo info = context.getPackageManager().getProviderInfo(
                new ComponentName(context, MatiFileProvider.class), 0);
        return info.authority;
    }

    /**
     * A readable file path for the picked image: the path of a file Uri, or a copy of the content
     * in the storage folder. Null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already names a readable path, so it is returned with no copy and no
        // existence check.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Content Uris have no usable path, so the bytes go to a new file named picked_ plus the
        // millisecond clock plus .jpg.
        File copy = new File(getStorageDir(context), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            // openInputStream may return null, and try-with-resources skips closing a null
            // resource.
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        return copy.getAbsolutePath();
    }
}
