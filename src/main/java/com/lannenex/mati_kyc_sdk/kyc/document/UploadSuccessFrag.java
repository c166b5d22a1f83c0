/*
 * Shows an upload successful title for one second, then passes the document details it was created
 * with to the host activity. newInstance packs type, issuing country, region, identity id and side
 * into the arguments, and onCreate unpacks them into fields. onViewCreated schedules mRunnable,
 * which hands those fields unchanged to onDelayFinish. onDestroyView cancels the pending callback,
 * so leaving the screen before the delay ends reports nothing.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class UploadSuccessFrag extends KYCBaseFragment
{
    /**
     * Delay in milliseconds before onDelayFinish: 1000, one second.
     */
    private static final int SCREEN_DELAY_MILLIES = 1000;

    private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
    private static final String EXTRA_KEY_ISSUE_COUNTRY = "EXTRA_KEY_ISSUE_COUNTRY";
    private static final String EXTRA_KEY_DOC_IDENTITY_ID = "EXTRA_KEY_DOC_IDENTITY_ID";
    private static final String EXTRA_KEY_FRONT_SIDE = "EXTRA_KEY_FRONT_SIDE";
    private static final String EXTRA_KEY_DOC_ISSUE_REGION = "EXTRA_KEY_DOC_ISSUE_REGION";


    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnActionListener mOnActionListener;

    private IdentityDocument.Type mDocType;
    private Country mDocIssueCountry;
    private String mRegion;
    private String mDocIdentityId;
    private boolean mIsFrontSide;
    /**
     * Holds the pending delay; it is null once the view has been destroyed.
     */
    private Handler mHandler;
    
    public static UploadSuccessFrag newInstance(IdentityDocument.Type pDocumentType,
                                                Country pDocIssueCountry,
                                                String pRegion,
                                                String pDocIdentityId,
                                                boolean pIsFrontSide)
    {
        UploadSuccessFrag fragment = new UploadSuccessFrag();
        Bundle bundle = new Bundle();

        bundle.putString(EXTRA_KEY_TYPE, pDocumentType.getId());
        bundle.putSerializable(EXTRA_KEY_ISSUE_COUNTRY, pDocIssueCountry);
        bundle.putString(EXTRA_KEY_DOC_ISSUE_REGION, pRegion);
        bundle.putString(EXTRA_KEY_DOC_IDENTITY_ID, pDocIdentityId);
        bundle.putBoolean(EXTRA_KEY_FRONT_SIDE, pIsFrontSide);
        
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // OnActionListener.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        assert args != null;

        // Fields are restored from the arguments, so they stay the same for the life of the
        // fragment and are forwarded exactly as given.
        mDocType = IdentityDocument.Type.fromId(args.getString(EXTRA_KEY_TYPE));
        mDocIssueCountry = (Country) args.getSerializable(EXTRA_KEY_ISSUE_COUNTRY);
        mRegion = args.getString(EXTRA_KEY_DOC_ISSUE_REGION);
        mDocIdentityId = args.getString(EXTRA_KEY_DOC_IDENTITY_ID);
        mIsFrontSide = args.getBoolean(EXTRA_KEY_FRONT_SIDE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.frag_upload_success, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        TextView titleTV = view.findViewById(R.id.inner_title_tv_upload_success_frag);
        titleTV.setText(Strings.get(R.string.label_upload_successful));

        // Scheduled on the current thread's looper each time the view is created, so a recreated
        // view waits the full second again.
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, SCREEN_DELAY_MILLIES);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancelling here stops the callback from firing after the view is gone; clearing the
        // field lets the next onViewCreated start with a fresh Handler.
        if (mHandler != null)
        {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }
    
    @Override
    public void onDetach()
    {
        // Cleared before super; mRunnable checks for null, so a late run sends nothing.
        mOnActionListener = null;

        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed()
    {
        return false;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState()
    {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress()
    {
        return true;
    }
    
    /**
     * Forwards the stored fields once per scheduled delay; for example, a back side passes false
     * as pFrontSide.
     */
    private Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mOnActionListener != null)
            {
                mOnActionListener.onDelayFinish(mDocType, mDocIssueCountry, mRegion, mDocIdentityId, mIsFrontSide);
            }
        }
    };

    /**
     * Must be implemented by the host activity, because onAttach casts the context to it.
     */
    public interface OnActionListener
    {
        void onDelayFinish(IdentityDocument.Type pDocumentType,
                           Country pDocIssueCountry,
                           String pRegion,
                           String pDocIdentityId,
                           boolean pFrontSide);
    }
}
