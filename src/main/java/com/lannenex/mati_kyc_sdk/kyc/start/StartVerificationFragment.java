/*
 * Runs the opening screen of the verification flow: a language picker, a terms link and a start
 * button. Picking a language writes it into the shared Mati configuration, stores the
 * configuration again and relabels the screen through Strings. The start button either reuses the
 * identity the host activity already holds or creates one on the server. A new identity waits for
 * the countries list to load before its id and two tokens go to the host through OnActionListener.
 * A failed creation passes only its response code.
 */
package com.lannenex.mati_kyc_sdk.kyc.start;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.adapters.LanguageAdapter;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.CountriesManager;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.Language;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.CreateIdentityRequest;
import com.lannenex.mati_kyc_sdk.server.response.CreateIdentityResponse;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

import java.util.List;

public class StartVerificationFragment extends KYCBaseFragment {
    /**
     * Cast from the host context in onAttach, so the host must implement OnActionListener. It is
     * nulled on detach, which is why every call checks it first.
     */
    protected OnActionListener mOnActionListener;
    private TextView mTermsAndConditionsTV;
    private TextView mInnerTitleTV;
    private TextView mSelectLanguageTitleTV;
    private Spinner mLanguageSP;
    private TextView mActionTV;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed() {
        return false;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.START;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.frag_start_verification, container, false);

        mTermsAndConditionsTV = root.findViewById(R.id.terms_and_conditions_tv_start_verification_frag);
        mInnerTitleTV = root.findViewById(R.id.inner_title_tv_start_verification_frag);
        mSelectLanguageTitleTV = root.findViewById(R.id.select_language_title_tv_start_verification_frag);
        mLanguageSP = root.findViewById(R.id.selected_language_sp_start_verification_frag);
        mActionTV = root.findViewById(R.id.action_primary);
        setUpMainActionButton(mActionTV);

        setUpSpinner(root.getContext());

        // Sets every label from Strings in the current language; the language listener calls this
        // again after a change.
        updateTexts();

        mTermsAndConditionsTV.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                if (mOnActionListener != null)
                    mOnActionListener.onTermsAndConditionsSelected();
        }
        });

        mActionTV.setOnClickListener(actionClickListener);

        return root;
    }

    /**
     * Relies on the spinner's adapter listing languages in the same order as Language.values(),
     * since the position is used as an enum index.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
            final Configurations config = Mati.getInstance().getConfigurations().getValue();
            // With no configuration loaded the selection is ignored and the texts stay in their
            // current language.
            if (config != null) {
                config.setLanguage(Language.values()[pPosition].getId());
                // The same config object is stored back after a null, so the stored value changes
                // twice instead of being set to the object it already holds.
                Mati.getInstance().setConfigurations(null);
                Mati.getInstance().setConfigurations(config);
                updateTexts();

                // The activity's progress bar is refreshed after the screen texts.
                if (getKYCActivity() != null)
                    getKYCActivity().updateVerificationProgress();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> pAdapterView) {

        }
    };

    private View.OnClickListener actionClickListener =new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            final KYCActivity activity = getKYCActivity();
            if (activity == null)
                return;

            // An identity id already stored on the activity is reused with its front-document and
            // video tokens, and no server call is made.
            if  (activity.getUserIdentityId() != null) {
                if (mOnActionListener != null)
                    mOnActionListener.onStartVerificationSelected(activity.getUserIdentityId(), activity.getFrontDocToken(), activity.getVideoToken());
            } else {
                // Input stays blocked and the dialog stays up until a non-empty country list
                // arrives on the success path, or until the creation fails.
                activity.disableUserActions();
                activity.showProgressDialog(null);
                // Creates the identity from the client id and metadata held by the Mati singleton;
                // the response decides between continuing and reporting an error.
                RequestManager.getInstance().privateRequest(new CreateIdentityRequest<>(
                        Mati.getInstance().getClientId(),
                        Mati.getInstance().getMetadata(),
                        CreateIdentityResponse.class
                ), new RequestManager.Callback<CreateIdentityResponse>() {
                    @Override
                    public void callback(final CreateIdentityResponse pResponse) {
                        // The callback can arrive after the activity is gone, and then nothing
                        // touches it.
                        if (activity.isDestroyed())
                            return;

                        if (pResponse.isSuccess()) {

                            // Proceed only once the countries list is loaded
                            CountriesManager.getInstance().getCountriesLiveData().observe(getViewLifecycleOwner(), new Observer<List<Country>>() {
                                @Override
                                public void onChanged(List<Country> countries) {
                                    if (activity.isDestroyed())
                                        return;

                                    // A null or empty list keeps waiting. Only a non-empty list
                                    // translates the country names, unblocks the screen and passes
                                    // the new identity to the host.
                                    if (countries != null && !countries.isEmpty()) {
                                        CountriesManager.getInstance().translateCountries();
                                        activity.enableUserActions();
                                        activity.dismissProgressDialog();
                                        if (mOnActionListener != null)
                                            mOnActionListener.onStartVerificationSelected(pResponse.getId(), pResponse.getFrontDocToken(), pResponse.getVideoToken());
                                    }
                                }
                            });

                        } else {
                            // On failure, input and the dialog are restored before the host gets
                            // the response code.
                            activity.enableUserActions();
                            activity.dismissProgressDialog();
                            if (mOnActionListener != null)
                                mOnActionListener.onError(pResponse.getResponseCode());
                        }
                    }
                });
            }
        }
    };

    /**
     * Picks the spinner position whose language id matches the configured one. The loop keeps the
     * last match and falls back to 0; for example, if the configured id equals the third
     * language's id, pos ends as 2.
     */
    private void setUpSpinner(@NonNull Context context) {
        final LanguageAdapter adapter = new LanguageAdapter(context);
        mLanguageSP.setAdapter(adapter);

        final Configurations config = Mati.getInstance().getConfigurations().getValue();

        if (config != null) {
            int pos = 0;
            final Language[] languages = Language.values();
            for (int i = 0; i < languages.length; i++) {
                if (config.getLanguage().equals(languages[i].getId()))
                    pos = i;
            }

            mLanguageSP.setSelection(pos);
        }

        // The listener is attached only after the initial selection is set.
        mLanguageSP.setOnItemSelectedListener(itemSelectedListener);
    }

    private void updateTexts() {
        mSelectLanguageTitleTV.setText(Strings.get(R.string.label_select_language));
        mInnerTitleTV.setText(Strings.get(R.string.label_verify_your_identity));
        initTermsAndConditionsLabel();
        mActionTV.setText(Strings.get(R.string.label_start));
    }

    /**
     * Underlines the terms phrase inside the full agreement sentence. The full text must contain
     * the phrase, because a missing phrase makes indexOf return -1, which setSpan rejects. For
     * example, a phrase of length 5 found at index 15 is underlined from 15 up to, but not
     * including, 20.
     */
    private void initTermsAndConditionsLabel() {
        final String termsAndConditionsAll = Strings.get(R.string.label_old_mati_agreement);
        final String termsAndConditions = Strings.get(R.string.label_user_terms_and_cond);
        SpannableString termsAndConditionsSpannable = new SpannableString(termsAndConditionsAll);

        termsAndConditionsSpannable.setSpan(new UnderlineSpan(), termsAndConditionsAll.indexOf(termsAndConditions),
                termsAndConditionsAll.indexOf(termsAndConditions) + termsAndConditions.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTermsAndConditionsTV.setText(termsAndConditionsSpannable);
    }

    public interface OnActionListener {
        void onStartVerificationSelected(String pId, String pFrontDocToken, String pVideoToken);

        void onTermsAndConditionsSelected();

        void onError(int pResponseCode);
    }
}
