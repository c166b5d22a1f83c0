/*
 * Shows a captured document photo and asks the user whether its text is readable, then passes the
 * answer to the host activity. newInstance packs the document type, issuing country, region,
 * identity id, photo path and side into arguments. onCreate unpacks them into fields, and
 * onViewCreated loads the photo and wires two buttons. The yes button hands every unpacked value
 * back unchanged through onConfirmDocTextReadable, and the retake button calls
 * onRetakePhotoRequested. The host must implement OnActionListener, and the listener is held only
 * between onAttach and onDetach.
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

public class ConfirmDocReadableFragment extends KYCBaseFragment {
  /**
   * The six document fields below are filled from the arguments in onCreate and returned as they
   * are when the user confirms, so the argument Bundle is what carries them across fragment
   * recreation.
   */
  private String                  mPhotoPath;
  private IdentityDocument.Type   mDocType;
  private Country                 mDocIssueCountry;
  private String                  mRegion;
  private String                  mDocIdentityId;
  private boolean                 mIsFrontSide;
  private OnActionListener mOnActionListener;

  private static final String EXTRA_KEY_PHOTO_PATH = "EXTRA_KEY_PHOTO_PATH";
  private static final String EXTRA_KEY_DOC_TYPE = "EXTRA_KEY_DOC_TYPE";
  private static final String EXTRA_KEY_DOC_ISSUE_COUNTRY = "EXTRA_KEY_DOC_ISSUE_COUNTRY";
  private static final String EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION";
  private static final String EXTRA_KEY_DOC_IDENTITY_ID = "EXTRA_KEY_DOC_IDENTITY_ID";
  private static final String EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE";

  /**
   * pDocType must be non-null because getId is called on it. The type is stored as its id string
   * and rebuilt with fromId in onCreate, while the country is stored as a Serializable.
   */
  public static ConfirmDocReadableFragment newInstance(IdentityDocument.Type pDocType,
                                                       Country pDocIssueCountry,
                                                       String pRegion,
                                                       String pDocIdentityId,
                                                       String pPath, boolean pIsFrontSide) {
    ConfirmDocReadableFragment frag = new ConfirmDocReadableFragment();
    Bundle args = new Bundle();
    args.putString(EXTRA_KEY_DOC_TYPE, pDocType.getId());
    args.putSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY, pDocIssueCountry);
    args.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion);
    args.putString(EXTRA_KEY_DOC_IDENTITY_ID, pDocIdentityId);
    args.putString(EXTRA_KEY_PHOTO_PATH, pPath);
    args.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Throws ClassCastException if the host context does not implement OnActionListener, so only
    // an implementing activity can host this screen.
    mOnActionListener = (OnActionListener) context;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Expects the arguments written by newInstance, and each value is read back under the same key
    // it was stored with.
    assert getArguments() != null;
    Bundle args = getArguments();
    mDocType = IdentityDocument.Type.fromId(args.getString(EXTRA_KEY_DOC_TYPE));
    mDocIssueCountry = (Country) args.getSerializable(EXTRA_KEY_DOC_ISSUE_COUNTRY);
    mRegion = args.getString(EXTRA_KEY_DOC_ISSUE_REGION);
    mDocIdentityId = args.getString(EXTRA_KEY_DOC_IDENTITY_ID);
    mPhotoPath = args.getString(EXTRA_KEY_PHOTO_PATH);
    mIsFrontSide = args.getBoolean(EXTRA_KEY_FRONT_SIDE);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_confirm_doc_readable, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final ImageView documentImageView = view.findViewById(R.id.main_iv_confirt_doc_readable_frag);
    final TextView primaryActionTV = view.findViewById(R.id.action_primary);
    final TextView secondaryActionTV = view.findViewById(R.id.action_secondary);

    // The yes button is the primary action and retake is the secondary one; only the primary one
    // is passed to setUpMainActionButton.
    primaryActionTV.setText(Strings.get(R.string.label_yes_picture_is_clear));
    secondaryActionTV.setText(Strings.get(R.string.label_no_retake));

    primaryActionTV.setOnClickListener(mPrimaryActionClickListener);
    secondaryActionTV.setOnClickListener(mSecondaryActionClickListener);
    setUpMainActionButton(primaryActionTV);

    // Memory and disk caching are both off, so the file at mPhotoPath is decoded afresh on each
    // view creation, and a retaken photo saved to the same path is not shown from a stale cached
    // copy.
    Glide.with(this).load(mPhotoPath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(documentImageView);
  }

  @Override
  public void onDetach() {
    // Cleared so that a click arriving after detach is dropped by the null checks in the click
    // listeners instead of reaching the departed activity.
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
    // The verification progress bar is hidden here, even though the screen still reports the
    // document state.
    return false;
  }

  private View.OnClickListener mPrimaryActionClickListener = new SingleClickListener() {
    @Override
    public void onSingleClick(View pView) {
      // Null once the fragment is detached, in which case the click is ignored.
      if (mOnActionListener != null) {
        mOnActionListener.onConfirmDocTextReadable(mDocType, mDocIssueCountry,mRegion, mDocIdentityId, mPhotoPath, mIsFrontSide);
      }
    }
  };

  private View.OnClickListener mSecondaryActionClickListener = new SingleClickListener() {
    @Override
    public void onSingleClick(View pView) {
      if (mOnActionListener != null) {
        mOnActionListener.onRetakePhotoRequested();
      }
    }
  };

  /**
   * Implemented by the host activity. onConfirmDocTextReadable receives exactly the values that
   * were given to newInstance, in the same order.
   */
  public interface OnActionListener {
    void onRetakePhotoRequested();
    void onConfirmDocTextReadable(IdentityDocument.Type pDocType,
                                  Country pDocIssueCountry,
                                  String pRegion, String pDocIdentityId,
                                  String pPath,
                                  boolean pIsFrontSide);
  }
}
