/*
 * Shows a four-step progress indicator made of a horizontal ProgressBar with four oval icons and
 * labels for start, biometric, document and finish. hasBiometricStep and hasDocumentStep hide the
 * middle steps and record flags that setProgress uses to decide how far the bar fills for each
 * state. setProgress posts its work so it runs after layout, turns a pixel target into the bar's
 * progress units, and tints reached ovals with the accent colour and the rest with the progress
 * colour. The flags are read when the posted runnable runs, not when setProgress is called.
 * updateTexts, setDarkMode and setLightMode change only the labels.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.utils.Util;

public class VerificationProgressBar extends FrameLayout {
    private ProgressBar mProgress;
    private ImageView mOval1;
    private ImageView mOval2;
    private ImageView mOval3;
    private ImageView mOval4;

    private TextView mLabel1;
    private TextView mLabel2;
    private TextView mLabel3;
    private TextView mLabel4;

    /**
     * Both flags start false, so until they are set, BIOMETRIC and DOCUMENT each fill to half the
     * width.
     */
    private boolean mHasBiometricStep;
    private boolean mHasDocumentStep;

    public VerificationProgressBar(Context context) {
        this(context, null);
    }

    public VerificationProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_verification_progress, this, true);

        mProgress = findViewById(R.id.progress_bar);
        mOval1 = findViewById(R.id.icon_oval_1);
        mOval2 = findViewById(R.id.icon_oval_2);
        mOval3 = findViewById(R.id.icon_oval_3);
        mOval4 = findViewById(R.id.icon_oval_4);

        mLabel1 = findViewById(R.id.label_1);
        mLabel2 = findViewById(R.id.label_2);
        mLabel3 = findViewById(R.id.label_3);
        mLabel4 = findViewById(R.id.label_4);

        // updateTexts can be called again later to reload all four labels through Strings.get.
        updateTexts();
    }

    public void updateTexts() {
        mLabel1.setText(Strings.get(R.string.label_start));
        mLabel2.setText(Strings.get(R.string.label_biometric_step));
        mLabel3.setText(Strings.get(R.string.label_document_step));
        mLabel4.setText(Strings.get(R.string.label_finish));
    }

    public void setProgress(final VerificationState pState) {
        // posted so the progress bar width is known after layout
        mProgress.post(new Runnable() {
            @Override
            public void run() {
                int width = mProgress.getWidth();
                int progressMax = mProgress.getMax();
                // This converts pixels into progress units. Example: max 100 and width 600 px give
                // 0.1667 units per pixel.
                float pixelToProgressRatio = (float) progressMax / width;

                ColorStateList colorAccent = getResources().getColorStateList(R.color.matiColorAccent);
                ColorStateList colorProgress= getResources().getColorStateList(R.color.matiColorProgress);

                int oval2Width;
                int oval3Width;
                // pState must not be null, because switching on null throws when the runnable
                // runs.
                switch (pState) {
                    case START:
                        mProgress.setProgress(0);
                        mOval1.setBackgroundTintList(colorAccent);
                        mOval2.setBackgroundTintList(colorProgress);
                        mOval3.setBackgroundTintList(colorProgress);
                        mOval4.setBackgroundTintList(colorProgress);
                        break;
                    case BIOMETRIC:
                        if (mHasDocumentStep) {
                            // With both middle steps present, the bar stops 10dp short of one
                            // third. Example: width 600 px at density 2 gives 600/3 - 20 = 180 px,
                            // which is 30 at max 100.
                            oval2Width = width / 3 - Util.dpToPx(VerificationProgressBar.this.getContext(), 10);
                            mProgress.setProgress((int) (oval2Width * pixelToProgressRatio));
                        } else {
                            // Without a document step, only one middle oval remains, so the target
                            // is the midpoint: 300 px, or 50, in the example.
                            oval2Width = width / 2;
                            mProgress.setProgress((int) (oval2Width * pixelToProgressRatio));
                        }
                        mOval1.setBackgroundTintList(colorAccent);
                        mOval2.setBackgroundTintList(colorAccent);
                        mOval3.setBackgroundTintList(colorProgress);
                        mOval4.setBackgroundTintList(colorProgress);
                        break;
                    case DOCUMENT:
                        if (mHasBiometricStep) {
                            // The multiplication happens before the integer division. Example:
                            // 2*600/3 + 20 = 420 px, which is 70 at max 100.
                            oval3Width = 2 * (width) / 3 + Util.dpToPx(VerificationProgressBar.this.getContext(), 10);
                            mProgress.setProgress((int) (oval3Width * pixelToProgressRatio));
                        } else {
                            // Without a biometric step, the document oval is the only middle one,
                            // so the bar stops at half the width, just as BIOMETRIC does without a
                            // document step.
                            oval2Width = width / 2;
                            mProgress.setProgress((int) (oval2Width * pixelToProgressRatio));
                        }
                        mOval1.setBackgroundTintList(colorAccent);
                        mOval2.setBackgroundTintList(colorAccent);
                        mOval3.setBackgroundTintList(colorAccent);
                        mOval4.setBackgroundTintList(colorProgress);
                        break;
                    case FINISH:
                        // FINISH fills to the bar's own max, whatever the width.
                        mProgress.setProgress(progressMax);
                        mOval1.setBackgroundTintList(colorAccent);
                        mOval2.setBackgroundTintList(colorAccent);
                        mOval3.setBackgroundTintList(colorAccent);
                        mOval4.setBackgroundTintList(colorAccent);
                        break;
                    // UNKNOWN falls through here, leaving the progress and all tints as they were.
                    default: break;
                }
            }
        });
    }

    public void setDarkMode() {
        // Only the label colours change; the bar and oval tints keep the colours set by
        // setProgress.
        mLabel1.setTextColor(ContextCompat.getColor(getContext(), R.color.matiPrimaryTextInverse));
        mLabel2.setTextColor(ContextCompat.getColor(getContext(), R.color.matiPrimaryTextInverse));
        mLabel3.setTextColor(ContextCompat.getColor(getContext(), R.color.matiPrimaryTextInverse));
        mLabel4.setTextColor(ContextCompat.getColor(getContext(), R.color.matiPrimaryTextInverse));
    }

    public void setLightMode() {
        mLabel1.setTextColor(ContextCompat.getColor(getContext(), R.color.matiPrimaryText));
        mLabel2.setTextColor(ContextCompat.getColor(getContext(), R.color.matiPrimaryText));
        mLabel3.setTextColor(ContextCompat.getColor(getContext(), R.color.matiPrimaryText));
        mLabel4.setTextColor(ContextCompat.getColor(getContext(), R.color.matiPrimaryText));
    }

    public void hasBiometricStep(boolean hasBiometricStep) {
        mHasBiometricStep = hasBiometricStep;
        // Hidden steps use GONE, which removes them from the layout rather than leaving blank
        // space.
        mOval2.setVisibility(hasBiometricStep ? VISIBLE : GONE);
        mLabel2.setVisibility(hasBiometricStep ? VISIBLE : GONE);
    }

    public void hasDocumentStep(boolean hasDocumentStep) {
        mHasDocumentStep = hasDocumentStep;
        mOval3.setVisibility(hasDocumentStep ? VISIBLE : GONE);
        mLabel3.setVisibility(hasDocumentStep ? VISIBLE : GONE);
    }

    public enum VerificationState {
        START,
        BIOMETRIC,
        DOCUMENT,
        FINISH,
        /**
         * UNKNOWN has no case in setProgress, so passing it changes nothing on screen.
         */
        UNKNOWN
    }
}
