/*
 * Shows a non-cancelable upload progress dialog with a looping cloud animation, which later turns
 * into a success or an error state. The constructor inflates the view and hides the checkmark,
 * retry button and bottom label; 8 seconds later the bottom label fades in, unless showError has
 * tagged it first. showSuccess fades in a checkmark, and 500 ms later calls the listener's
 * onSuccess and dismisses the dialog. showError swaps in the error title and icon and reveals
 * retry, which calls onRetryClick. The delayed tasks hold only weak references.
 */
package com.lannenex.mati_kyc_sdk.kyc.loading;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;

import java.lang.ref.WeakReference;

public class UploadingDialog {

   private AlertDialog mAlertDialog;
   private OnActionListener mOnActionListener;
   private TextView               mTitle;
   private ImageView              mCheckMark;
   private Animation              mCloudAnimation;
   private View                   mBottomLabel;
   private View                   mRetry;

   public UploadingDialog(@NonNull Context pContext,
         @NonNull OnActionListener pOnActionListener) {
      mOnActionListener = pOnActionListener;
      View view = LayoutInflater.from(pContext).inflate(R.layout.activity_loading, null);
      mTitle = view.findViewById(R.id.label_title);

      mRetry = view.findViewById(R.id.action_retry);
      // Retry starts both invisible and fully transparent, so showError has to make it visible and
      // also fade it in.
      mRetry.setAlpha(0f);
      mRetry.setVisibility(View.INVISIBLE);
      mRetry.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            mOnActionListener.onRetryClick();
         }
      });

      mCheckMark = view.findViewById(R.id.image_checkmark);
      mCheckMark.setAlpha(0f);

      mBottomLabel = view.findViewById(R.id.label_bottom);
      mBottomLabel.setAlpha(0f);
      Log.d("-----------------------", System.currentTimeMillis() + "");
      // The no-argument Handler binds to the looper of the calling thread, so the dialog must be
      // built on a thread that has one, such as the main thread.
      new Handler().postDelayed(new BottomLabelShowRunnable(pContext, mBottomLabel), 8_000);

      mCloudAnimation = AnimationUtils.loadAnimation(pContext, R.anim.cloud_anim);
      View cloud = view.findViewById(R.id.image_cloud);
      cloud.startAnimation(mCloudAnimation);
      // Not cancelable, so back presses and taps outside leave the dialog open until showSuccess
      // dismisses it.
      mAlertDialog = new AlertDialog.Builder(pContext, R.style.MatiAlertDialog)
            .setView(view).setCancelable(false).create();
   }

   public void show() {
      mAlertDialog.show();
   }

   public void showError() {
      // Any non-null tag marks the error state, and BottomLabelShowRunnable checks for it. A label
      // whose 8-second delay is still pending therefore never appears over the error.
      mBottomLabel.setTag(new Object());
      mTitle.setText(R.string.error_title);
      // Setting the repeat count here changes how the running cloud animation repeats once the
      // upload has ended.
      mCloudAnimation.setRepeatCount(1);
      mCheckMark.setImageResource(R.drawable.ic_error);
      mCheckMark.animate().alpha(1f).setDuration(400).start();
      mRetry.setVisibility(View.VISIBLE);
      mRetry.animate().alpha(1f).setDuration(400).start();
      mBottomLabel.animate().alpha(0f).setDuration(200).start();
   }

   public void showSuccess() {
      mCloudAnimation.setRepeatCount(1);
      mCheckMark.setImageResource(R.drawable.ic_checkmark);
      mCheckMark.animate().alpha(1f).setDuration(400).start();
      // The runnable holds the dialog weakly, so a dialog that has already been collected skips
      // both the callback and the dismiss.
      new Handler().postDelayed(new DismissDialogWeakRunnable(this), 500);
   }

   private static class DismissDialogWeakRunnable implements Runnable {

      private WeakReference<UploadingDialog> mDialogRef;

      DismissDialogWeakRunnable(UploadingDialog pDialog) {
         mDialogRef = new WeakReference<>(pDialog);
      }

      @Override public void run() {
         UploadingDialog uploadingDialog = mDialogRef.get();
         if (uploadingDialog != null) {
            uploadingDialog.mOnActionListener.onSuccess();
            uploadingDialog.mAlertDialog.dismiss();
         }
      }
   }

   private static class BottomLabelShowRunnable implements Runnable {

      private WeakReference<Context> mContextRef;
      private WeakReference<View>    mViewRef;

      BottomLabelShowRunnable(Context pContext, View pView) {
         mContextRef = new WeakReference<>(pContext);
         mViewRef = new WeakReference<>(pView);
      }

      @Override public void run() {
         Log.d("-----------------------", System.currentTimeMillis() + "");
         Context context = mContextRef.get();
         View view = mViewRef.get();
         // Only an Activity context can be checked for being destroyed or finishing; other
         // contexts go straight on to the view checks.
         if (context instanceof Activity) {
            if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
               return;
            }
         }
         // A tag is set once an error is shown; the label stays hidden then
         if (view == null || view.getTag() != null) {
            return;
         }
         // Alpha is reset before the fade, so the label always animates from fully transparent to
         // opaque over one second.
         view.setAlpha(0f);
         view.animate().alpha(1f).setDuration(1000).start();

      }
   }

   public interface OnActionListener {
      void onRetryClick();

      void onCancelClick();

      void onSuccess();
   }
}
