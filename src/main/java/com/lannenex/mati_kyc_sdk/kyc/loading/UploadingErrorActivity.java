/*
 * Shows the upload error screen under an untitled toolbar. The toolbar's back image and the retry
 * button both just go back, which returns control to the activity that started this one.
 */
package com.lannenex.mati_kyc_sdk.kyc.loading;

import android.os.Bundle;
import android.view.View;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;

public class UploadingErrorActivity extends BaseToolbarActivity {
   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_uploading_error);
      initToolbar(findViewById(R.id.toolbar), null);
      findViewById(R.id.action_retry).setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View pView) {
            onBackPressed();
         }
      });
   }

   @Override protected int getTitleResource() {
      return 0;
   }
}
