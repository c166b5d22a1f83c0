/*
 * Base for activities with a MatiToolbar: the toolbar's left image acts as back, a non-empty title
 * also switches the background to the accent colour, and closing slides the activity out to the
 * bottom. Subclasses give the title as a string resource, where 0 means no title.
 */
package com.lannenex.mati_kyc_sdk.kyc;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;

public abstract class BaseToolbarActivity extends BaseActivity {
   protected abstract int getTitleResource();

   protected void initToolbar(MatiToolbar pMatiToolbar, @Nullable String pTitle) {
      pMatiToolbar.setStatusBarHeightMargin();
      pMatiToolbar.setOnLeftImageClickListener(new SingleClickListener() {
         @Override public void onSingleClick(View pView) {
            onBackPressed();
         }
      });
      // A null or empty title leaves both the toolbar's title and its background colour as they
      // were.
      if (!TextUtils.isEmpty(pTitle)) {
         pMatiToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.accent2));
         pMatiToolbar.setTitle(pTitle);
      }
   }

   /**
    * The title is getTitleResource()'s text, none when it is 0.
    */
   protected void initToolbar(MatiToolbar pMatiToolbar) {
      initToolbar(pMatiToolbar, getTitleResource() == 0 ? null : getString(getTitleResource()));
   }

   @Override public void finish() {
      super.finish();
      // Called after super.finish() so this exit animation replaces the default one; the 0 means
      // no enter animation for the screen underneath.
      overridePendingTransition(0, R.anim.slide_out_to_bottom);
   }

}
