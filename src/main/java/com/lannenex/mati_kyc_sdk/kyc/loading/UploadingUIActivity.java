/*
 * Full-screen form of the upload progress, driven by local broadcasts sent through
 * UploadingUIHelper. On the success broadcast it sets RESULT_OK, fades in a checkmark and goes
 * back after 500 ms. On the error broadcast it opens UploadingErrorActivity, and when that returns
 * it passes the result code and data on as its own result and finishes. The bottom label fades in
 * after 2 seconds if the activity is still alive. Receivers are registered in onCreate and removed
 * in onDestroy.
 */
package com.lannenex.mati_kyc_sdk.kyc.loading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lannenex.mati_kyc_sdk.R;

import java.lang.ref.WeakReference;

public class UploadingUIActivity extends AppCompatActivity {
   private static final int REQUEST_CODE_SUCCESS_ACTIVITY = 2;
   private static final int REQUEST_CODE_ERROR_ACTIVITY   = 3;

   private View          mCheckMark;
   private View          mBottomLabel;
   private BroadcastReceiver mSuccessReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context pContext, Intent pIntent) {
         // The result is set first, so the later back press finishes with RESULT_OK for the
         // caller.
         UploadingUIActivity.this.setResult(Activity.RESULT_OK);
         mCheckMark.animate().alpha(1f).setDuration(400).start();
         new Handler().postDelayed(new CloseActivityWeakRunnable(UploadingUIActivity.this), 500);
      }
   };
   private BroadcastReceiver mErrorReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context pContext, Intent pIntent) {
         // The error screen's result becomes this activity's own result in onActivityResult.
         startActivityForResult(new Intent(UploadingUIActivity.this, UploadingErrorActivity.class),
               REQUEST_CODE_ERROR_ACTIVITY);
      }
   };

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_loading);

      mCheckMark = findViewById(R.id.image_checkmark);
      mCheckMark.setAlpha(0f);
      Animation cloudAnimation = AnimationUtils.loadAnimation(this, R.anim.cloud_anim);
      View cloud = findViewById(R.id.image_cloud);
      cloud.startAnimation(cloudAnimation);
      mBottomLabel = findViewById(R.id.label_bottom);
      mBottomLabel.setAlpha(0f);
      new Handler().postDelayed(new BottomLabelShowRunnable(this, mBottomLabel), 2_000);
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
      // LocalBroadcastManager delivers only to receivers registered at send time, so a success or
      // error sent before onCreate runs is lost.
      broadcastManager.registerReceiver(mSuccessReceiver,
            new IntentFilter(UploadingUIHelper.INTENT_FILTER_SHOW_SUCCESS));
      broadcastManager.registerReceiver(mErrorReceiver,
            new IntentFilter(UploadingUIHelper.INTENT_FILTER_SHOW_ERROR));
   }

   @Override protected void onDestroy() {
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
      // Unregistering before super.onDestroy keeps the receivers from touching the views of a
      // destroyed activity.
      broadcastManager.unregisterReceiver(mErrorReceiver);
      broadcastManager.unregisterReceiver(mSuccessReceiver);
      super.onDestroy();
   }

   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_CODE_SUCCESS_ACTIVITY) {
         setResult(resultCode, data);
         finish();
      } else if (requestCode == REQUEST_CODE_ERROR_ACTIVITY) {
         // The code and data pass through unchanged, so whatever the error screen sets reaches the
         // caller of UploadingUIHelper.showProgress.
         setResult(resultCode, data);
         finish();
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   private static class BottomLabelShowRunnable implements Runnable {

      private WeakReference<Activity> mActivityRef;
      private WeakReference<View>     mViewRef;

      BottomLabelShowRunnable(Activity pActivity, View pView) {
         mActivityRef = new WeakReference<>(pActivity);
         mViewRef = new WeakReference<>(pView);
      }

      @Override public void run() {
         Activity activity = mActivityRef.get();
         View view = mViewRef.get();
         // Does nothing when a late post finds the activity or the view gone, or the activity
         // closing.
         if (activity == null || activity.isDestroyed() || activity.isFinishing() || view == null) {
            return;
         }
         view.setAlpha(0f);
         view.animate().alpha(1f).setDuration(1000).start();
      }
   }

   private static class CloseActivityWeakRunnable implements Runnable {

      private WeakReference<Activity> mActivityRef;

      CloseActivityWeakRunnable(Activity pActivity) {
         mActivityRef = new WeakReference<>(pActivity);
      }

      @Override public void run() {
         Activity activity = mActivityRef.get();
         // Skipping an activity that is already finishing avoids a second back press after the
         // user has left.
         if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
         }
         activity.onBackPressed();
      }
   }
}
