/*
 * Toolbar activity base whose subclasses also supply an indicator position and a description
 * resource.
 */
package com.lannenex.mati_kyc_sdk.kyc;

public abstract class BaseIndicatorActivity extends BaseToolbarActivity {

   protected abstract int getIndicatorPosition();

   protected abstract int getDescResource();
}
