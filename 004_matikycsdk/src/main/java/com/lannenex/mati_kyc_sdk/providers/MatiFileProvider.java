package com.lannenex.mati_kyc_sdk.providers;

import androidx.core.content.FileProvider;

/**
 * The SDK's own {@link FileProvider} subclass.
 */
public class MatiFileProvider extends FileProvider {
}
