/*
 * Subclasses the support library FileProvider unchanged, so all its content-URI file sharing is
 * inherited.
 */
package com.lannenex.mati_kyc_sdk.ui.utils;

import android.support.v4.content.FileProvider;

public class MatiFileProvider extends FileProvider {
}
