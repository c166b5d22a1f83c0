/*
 * Subclasses the support library FileProvider without adding or overriding any behaviour.
 */
package com.lannenex.mati_kyc_sdk.providers;

import android.support.v4.content.FileProvider;

public class MatiFileProvider extends FileProvider {
}
