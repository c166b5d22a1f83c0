/*
 * Shows an upload failure for one document side, with an illustration picked by document type and
 * side, a title and subtitle, the error message, and a try-again button. newInstance stores the
 * type id, the message and the side in arguments, onCreate restores them, and onViewCreated builds
 * the view from them. The button reports to the host activity through onRetakeIneSelected, and the
 * host is held only between onAttach and onDetach. getDocumentType exposes the restored type
 * through DocumentInterface.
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
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class DocUploadErrorFrag extends KYCBaseFragment implements DocumentInterface {
  /**
   * These defaults are overwritten from the arguments in onCreate, so they only apply before it
   * runs.
   */
  private IdentityDocument.Type   mDocType = IdentityDocument.Type.NATIONAL_ID;
  private String                  mErrorMessage;
  private boolean                 mIsFrontSide = false;
  private OnActionListener        mOnActionListener;

  private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
  private static final String EXTRA_KEY_ERROR_MESSAGE = "EXTRA_KEY_ERROR_MESSAGE";
  private static final String EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE";

  /**
   * pDocType must be non-null because getId is called on it. The type travels as its id string and
   * is rebuilt with fromId in onCreate.
   */
  public static DocUploadErrorFrag newInstance(final IdentityDocument.Type pDocType, final String pErrorMessage, boolean pIsFrontSide) {
    final DocUploadErrorFrag frag = new DocUploadErrorFrag();
    final Bundle args = new Bundle();
    args.putString(EXTRA_KEY_TYPE, pDocType.getId());
    args.putString(EXTRA_KEY_ERROR_MESSAGE, pErrorMessage);
    args.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Throws ClassCastException when the host context does not implement OnActionListener.
    mOnActionListener = (OnActionListener) context;
  }

  @Override
  public void onDetach() {
    // Cleared so that a late click is ignored by the null check in mActionClickListener.
    mOnActionListener = null;
    super.onDetach();
  }

  @Override
  protected boolean backPressAllowed() {
    return true;
  }

  @Override
  protected VerificationProgressBar.VerificationState getVerificationState() {
    return VerificationProgressBar.VerificationState.DOCUMENT;
  }

  @Override
  protected boolean isShowVerificationProgress() {
    // The verification progress bar is shown on this screen at the document step.
    return true;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Expects the arguments written by newInstance.
    assert getArguments() != null;
    mDocType = IdentityDocument.Type.fromId(getArguments().getString(EXTRA_KEY_TYPE));
    mErrorMessage = getArguments().getString(EXTRA_KEY_ERROR_MESSAGE);
    mIsFrontSide = getArguments().getBoolean(EXTRA_KEY_FRONT_SIDE);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.frag_doc_upload_error, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    final ImageView mainIV = view.findViewById(R.id.main_iv_doc_upload_error_frag);
    final TextView errorMessageTV = view.findViewById(R.id.error_message_tv_doc_upload_error_frag);
    final TextView innerSubtitleTV = view.findViewById(R.id.inner_subtitle_tv_doc_upload_error_frag);
    final TextView innerTitleTV = view.findViewById(R.id.inner_title_tv_doc_upload_error_frag);
    final TextView actionTV = view.findViewById(R.id.action_primary);


    actionTV.setText(Strings.get(R.string.label_try_again));
    actionTV.setOnClickListener(mActionClickListener);
    setUpMainActionButton(actionTV);

    int imageId;
    // Passports and proof of address use a single image, while national ID and driving license
    // pick the front or back image from mIsFrontSide. Any other type throws
    // IllegalArgumentException, and a null type throws NullPointerException at the switch, so the
    // view cannot be built for either.
    switch (mDocType) {
      case PASSPORT:
        imageId = R.drawable.ic_passport;
        break;
      case NATIONAL_ID:
        imageId = mIsFrontSide ? R.drawable.ic_national_id_front : R.drawable.ic_national_id_back;
        break;
      case DRIVING_LICENSE:
        imageId = mIsFrontSide ? R.drawable.ic_driving_license_front : R.drawable.ic_driving_license_back;
        break;
      case PROOF_OF_ADDRESS:
        imageId = R.drawable.ic_proof_of_address;
        break;
      default:
        throw new IllegalArgumentException("Document type not found");
    }

    // Loaded with memory and disk caching off, so the drawable is decoded again on each view
    // creation.
    Glide.with(view.getContext()).load(imageId).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(mainIV);

    // For two-sided documents, the side label becomes the title and the document name becomes the
    // subtitle; for example, a national ID back shows the back-side label with the national ID
    // name beneath it. One-sided documents show their name as the title and leave the subtitle as
    // inflated.
    if (mDocType.bothSidesNeeded()) {
      innerSubtitleTV.setText(Strings.get(mDocType.getTitleRes()));
      innerTitleTV.setText(Strings.get(mIsFrontSide ? R.string.label_front_side : R.string.label_back_side));
    } else {
      innerTitleTV.setText(Strings.get(mDocType.getTitleRes()));
    }

    errorMessageTV.setText(mErrorMessage);
  }

  @Override
  public IdentityDocument.Type getDocumentType() {
    return mDocType;
  }

  private View.OnClickListener mActionClickListener = new SingleClickListener() {
    @Override
    public void onSingleClick(View pView) {
      // Ignored when the fragment is detached.
      if (mOnActionListener != null) {
        mOnActionListener.onRetakeIneSelected();
      }
    }
  };

  /**
   * Implemented by the host activity, which decides where the try-again button leads.
   */
  public interface OnActionListener {
    void onRetakeIneSelected();
  }
}
