/*
 * Shows a selfie-upload failure screen. newInstance stores an int error code in the arguments, and
 * onViewCreated reads it back to choose an icon, title and subtitle. The single action button
 * calls back to the host activity, which must implement OnActionListener and is held only between
 * onAttach and onDetach. The fragment also tells its base class that back presses are allowed and
 * that the progress bar is shown at the biometric step.
 */
package com.lannenex.mati_kyc_sdk.kyc.selfie;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.BaseErrorFragment;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

public class TakeSelfieErrorFragment extends KYCBaseFragment {
	/**
	 * Both newInstance and onViewCreated must use this key, or the screen always falls back to the
	 * default branch.
	 */
	private static final String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";

	/**
	 * The host implements this; it is called when the user taps the action button.
	 */
	public interface OnActionListener {
		void onRetakeSelfieSelected();
	}

	/**
	 * Non-null only from onAttach until onDetach.
	 */
	private OnActionListener mOnActionListener;

	/**
	 * The code travels in the arguments Bundle, so it is still available when the system recreates
	 * the fragment.
	 */
	public static TakeSelfieErrorFragment newInstance(int errorCode) {
		final Bundle args = new Bundle();
		args.putInt(EXTRA_ERROR_CODE, errorCode);

		final TakeSelfieErrorFragment fragment = new TakeSelfieErrorFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host context must implement OnActionListener, or this cast throws ClassCastException
		// when the fragment is attached.
		mOnActionListener = (OnActionListener) context;
	}

	@Override
	public void onDetach() {
		// Cleared before super.onDetach so the detached fragment keeps no reference to its former
		// host.
		mOnActionListener = null;
		super.onDetach();
	}

	@Override
	protected boolean backPressAllowed() {
		return true;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Passing false leaves the fragment manager to add the view to the container; adding it
		// here too would attach it twice.
		return inflater.inflate(R.layout.fragment_take_selfie_error, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final ImageView iconIV = view.findViewById(R.id.icon_take_selfie_error);
		final TextView titleTV = view.findViewById(R.id.label_title_take_selfie_error);
		final TextView subtitleTV = view.findViewById(R.id.label_subtitle_take_selfie_error);
		final TextView actionTV = view.findViewById(R.id.action_primary);
		actionTV.setText(Strings.get(R.string.action_doc_upload_error));
		actionTV.setOnClickListener(mActionClickListener);
		setUpMainActionButton(actionTV);
		// Without arguments the code stays 0, which falls through to the default branch.
		int errorCode = 0;
		if (getArguments() != null) {
			// Bundle.getInt returns 0 when the key is absent, so a missing code also lands on the
			// default screen.
			errorCode = getArguments().getInt(EXTRA_ERROR_CODE);
		}
		// Only 400 and 413 get their own icon and texts; every other value, including 0, shows the
		// generic warning screen.
		switch (errorCode) {
			case BaseErrorFragment.ERROR_CODE_FACE_NOT_DETECTED:
				iconIV.setImageResource(R.drawable.ic_face);
				titleTV.setText(Strings.get(R.string.title_first_selfie_upload_error));
				subtitleTV.setText(Strings.get(R.string.subtitle_first_selfie_upload_error));
				break;
			case BaseErrorFragment.ERROR_CODE_LARGE_IMAGE:
				iconIV.setImageResource(R.drawable.ic_camera);
				titleTV.setText(Strings.get(R.string.title_second_selfie_upload_error));
				subtitleTV.setText(Strings.get(R.string.subtitle_second_selfie_upload_error));
				break;
			default:
				iconIV.setImageResource(R.drawable.ic_warning);
				titleTV.setText(Strings.get(R.string.something_went_wrong));
				subtitleTV.setText(Strings.get(R.string.internet_connection_error));
				break;
		}
	}

	/**
	 * Field initializers run at construction, so this listener already exists when onViewCreated
	 * assigns it, even though it is declared below that method.
	 */
	private View.OnClickListener mActionClickListener = new SingleClickListener() {
		@Override
		public void onSingleClick(View v) {
			// The listener is cleared in onDetach, so a click arriving after detach is ignored.
			if (mOnActionListener != null) {
				mOnActionListener.onRetakeSelfieSelected();
			}
		}
	};

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        // Places the progress indicator on the biometric step for this screen.
        return VerificationProgressBar.VerificationState.BIOMETRIC;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return true;
    }
}
