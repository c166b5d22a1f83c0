/*
 * Shows the document photo just taken and asks the user whether it is clear enough to use or
 * should be retaken. The factory method packs the document type id, issuing country, region,
 * identity id, photo path and side flag into the fragment arguments, and onCreate unpacks them
 * into fields. The host context must implement OnActionListener, since onAttach casts it. The
 * primary button hands every unpacked value back through onDocumentProcessingConfirmed, and the
 * secondary button calls onDocumentProcessingRejected so the host can return to capture.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class DocumentInfoFragment extends KYCBaseFragment {
    /**
     * Set from the host context in onAttach and cleared in onDetach, so both click handlers check
     * it for null before calling it.
     */
    private OnActionListener mOnActionListener;

    private static final String EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH";
    private static final String EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE";
    private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
    private static final String EXTRA_KEY_DOC_ISSUE_COUNTRY = "EXTRA_KEY_DOC_ISSUE_COUNTRY";
    private static final String EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION";
    private static final String EXTRA_KEY_DOC_IDENTITY_ID = "EXTRA_KEY_DOC_IDENTITY_ID";

    private String mFilePath;
    private boolean mIsFrontSide;
    private IdentityDocument.Type mDocumentType;
    private Country mDocIssueCountry;
    private String mRegion;
    private String mDocIdentityId;

    public interface OnActionListener {
        void onDocumentProcessingConfirmed(IdentityDocument.Type documentType,
                                           Country docIssueCountry,
                                           String region,
                                           String docIdentityId,
                                           String filePath,
                                           boolean isFrontSide);

        void onDocumentProcessingRejected();
    }

    public static DocumentInfoFragment newInstance(IdentityDocument.Type pDocType,
                                                   Country pDocIssueCountry,
                                                   String pRegion,
                                                   String pDocIdentityId,
                                                   String pFilePath, boolean pIsFrontSide) {
        // The type is stored as its id string and rebuilt with Type.fromId in onCreate, so a type
        // must round-trip through getId and fromId; a null pDocType fails here on getId.
        DocumentInfoFragment fragment = new DocumentInfoFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_KEY_TYPE, pDocType.getId());
        args.putSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY, pDocIssueCountry);
        args.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion);
        args.putString(EXTRA_KEY_DOC_IDENTITY_ID, pDocIdentityId);
        args.putString(EXTRA_KEY_PHOTO_PATH, pFilePath);
        args.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting activity does not implement OnActionListener,
        // so every host of this fragment must implement it.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        assert args != null;
        // Every field is rebuilt from the arguments, which the framework keeps across recreation,
        // so the fragment needs no saved-state handling of its own.
        mDocumentType = IdentityDocument.Type.fromId(args.getString(EXTRA_KEY_TYPE));
        mDocIssueCountry = (Country) args.getSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY);
        mRegion = args.getString(EXTRA_KEY_DOC_ISSUE_REGION);
        mDocIdentityId = args.getString(EXTRA_KEY_DOC_IDENTITY_ID);
        mFilePath = args.getString(EXTRA_KEY_PHOTO_PATH);
        // getBoolean returns false when the key is absent, so a missing flag reads as the back
        // side.
        mIsFrontSide = args.getBoolean(EXTRA_KEY_FRONT_SIDE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_document_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView documentImageView = view.findViewById(R.id.main_iv_doc_info_frag);
        TextView actionTV = view.findViewById(R.id.action_primary);
        TextView secondaryActionTV = view.findViewById(R.id.action_secondary);
        actionTV.setText(Strings.get(R.string.label_yes_picture_is_clear));
        secondaryActionTV.setText(Strings.get(R.string.label_no_retake));
        setUpMainActionButton(actionTV);

        actionTV.setOnClickListener(mActionClickListener);
        secondaryActionTV.setOnClickListener(mSecondaryActionClickListener);
        // Memory and disk caching are both off, so the image is read from the file at mFilePath
        // each time the view is built and a file replaced at the same path shows its current
        // content.
        Glide.with(this)
                .load(mFilePath)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(documentImageView);
    }

    @Override
    public void onDetach() {
        // Dropping the reference here means a click that arrives after detach does nothing instead
        // of calling a finished host.
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed() {
        // Back is allowed, so the user can leave this screen without choosing either action.
        return true;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        // The verification progress bar is hidden on this screen, though it still reports the
        // document stage.
        return false;
    }

    /**
     * Passes all argument values back unchanged, including the file path and side flag, so the
     * host can process the same photo it has just shown.
     */
    private View.OnClickListener mActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            if (mOnActionListener != null)
                mOnActionListener.onDocumentProcessingConfirmed(mDocumentType,
                        mDocIssueCountry,
                        mRegion,
                        mDocIdentityId,
                        mFilePath,
                        mIsFrontSide);
        }
    };

    private View.OnClickListener mSecondaryActionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            // Rejection carries no data; the host decides what retaking means.
            if (mOnActionListener != null)
                mOnActionListener.onDocumentProcessingRejected();
        }
    };

}
