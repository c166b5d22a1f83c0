/*
 * Shows the selfie instructions screen, with an animated face preview and a terms/privacy line
 * holding two tappable links. Continue asks for the camera permission and then launches
 * TakeSelfieActivity for a result. A successful selfie makes this activity finish with RESULT_OK.
 * Back press finishes it with RESULT_CANCELED. Both outcomes return the same mData intent, tagged
 * in onCreate with check value 1; StartINEActivity uses 2.
 */
package com.lannenex.mati_kyc_sdk.kyc.start;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.lannenex.mati_kyc_sdk.MatiLoginManager;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseToolbarActivity;
import com.lannenex.mati_kyc_sdk.kyc.IdentityVerificationHelper;
import com.lannenex.mati_kyc_sdk.kyc.login.TakeSelfieActivity;
import com.lannenex.mati_kyc_sdk.utils.PermissionsManager;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar;

public class StartFaceActivity extends BaseToolbarActivity {
    private static final int REQUEST_CODE_FACE = 102;

    /**
     * Result intent for both success and cancel, created once so the check tag set in onCreate is
     * present either way.
     */
    private Intent mData = new Intent();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_face);
        mData.putExtra(MatiLoginManager.EXTRA_KEY_CHECK, 1);

        MatiToolbar topToolbar = findViewById(R.id.toolbar);
        initToolbar(topToolbar, getString(getTitleResource()));

        // The face animation is loaded from a raw resource and skips Glide's disk cache, so it is
        // read from the packaged resource instead of being written to disk again.
        Glide.with(this)
                .load(R.raw.face)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into((ImageView) findViewById(R.id.image_view_gif));
        setTermsPrivacySpannable(findViewById(R.id.label_terms_privacy));

        findViewById(R.id.action_continue).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                ensurePermissions(new String[]{Manifest.permission.CAMERA}, false, new PermissionsManager.OnPermissionsResultListener() {
                    @Override
                    public void onPermissionsResult(PermissionsManager.Result pResult) {
                        // Verification state is reset before every selfie launch, so each tap
                        // starts a fresh attempt.
                        IdentityVerificationHelper.reset();
                        Intent intent = new Intent(StartFaceActivity.this, TakeSelfieActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_FACE);
                        // Slides the next screen in from the bottom, with no exit animation for
                        // this one.
                        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FACE) {
            // Any other result code leaves this screen open so the user can press Continue again;
            // other request codes go to the base class.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, mData);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so the cancel, with its check tag, is already recorded
        // when the activity finishes.
        setResult(RESULT_CANCELED, mData);
        super.onBackPressed();
    }

    @Override
    protected int getTitleResource() {
        return R.string.selfie;
    }

    private void openUrl(String pUrl) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
        startActivity(browserIntent);
    }

    /**
     * Turns two literal phrases inside the terms_privacy string into accent-colored links that
     * open in a browser. The localized string must contain both phrases exactly, because indexOf
     * returns -1 for a missing one and setSpan then throws IndexOutOfBoundsException. Only the
     * first occurrence of each phrase becomes a link.
     */
    private void setTermsPrivacySpannable(TextView pTextView) {
        String termsPrivacy = getString(R.string.terms_privacy);
        String terms = "Términos y condiciones de servicio";
        String privacy = "Aviso de privacidad";

        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(termsPrivacy);

        final int spanColor = ContextCompat.getColor(this, R.color.accent2);

        ClickableSpan cspanTerms = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openUrl("https://legal.example/terms");
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // Calling super keeps the standard link styling, such as the underline; only the
                // color is replaced.
                super.updateDrawState(textPaint);
                textPaint.setColor(spanColor);
            }
        };

        // Example: the phrase is 34 characters long, so if it started at index 20 the span would
        // cover [20, 54). EXCLUSIVE_EXCLUSIVE means text inserted at either edge does not join the
        // link.
        spannableBuilder.setSpan(cspanTerms, termsPrivacy.indexOf(terms), termsPrivacy.indexOf(terms) + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan cspanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openUrl("https://legal.example/privacy");
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setColor(spanColor);
            }
        };

        spannableBuilder.setSpan(cspanPrivacy, termsPrivacy.indexOf(privacy), termsPrivacy.indexOf(privacy) + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        pTextView.setText(spannableBuilder);
        // Without LinkMovementMethod, taps never reach the spans' onClick, so the text is colored
        // but not clickable.
        pTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
