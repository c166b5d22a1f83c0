/*
 * Shows a dialog whose window holds a blurred view of the host activity behind the content a
 * subclass returns from onCreateContentView. onCreateDialog builds the blur container and a
 * non-cancelable dialog first; onCreateView then places the content inside that container and sets
 * it as the dialog's view. When the fragment is not shown as a dialog, the content is returned
 * alone without blur. Back-key presses go through dismiss(), and a registered listener is told
 * when the fragment is destroyed.
 */
package com.lannenex.mati_kyc_sdk.base.blur_dialog_fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.base.BaseDialogFragment;
import com.lannenex.mati_kyc_sdk.utils.blur.MatiBlurView;
import com.lannenex.mati_kyc_sdk.utils.blur.RenderScriptBlur;

public class BlurDialogFragment extends BaseDialogFragment
{
    protected ViewGroup mContainer;
    protected View mContentView;
    private MatiBlurView mBlurView;

    private OnDismissListener mOnDismissListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        /* Create custom view as a window background */
        View view = getActivity().getWindow().getDecorView();
        // The activity's root view is the source handed to the blur view.
        ViewGroup root = (ViewGroup) view.getRootView();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The root only supplies layout params here; the container is put into the dialog later,
        // in onCreateView.
        mContainer = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_blur, root, false);
        mBlurView = mContainer.findViewById(R.id.blur_view);
        setupBlurView(root, null);

        // Not cancelable, so back is left to the key listener below, which routes it through
        // dismiss() so subclasses can override the dismissal.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MatiAlertDialog)
                .setCancelable(false)
                .create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Acting only on ACTION_UP dismisses once per press instead of on both key down
                // and key up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    dismiss();
                }

                // Only the back key is consumed, which keeps the system from doing its own back
                // handling. Every other key goes on to the dialog's views.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().getAttributes().windowAnimations = R.style.MatiDialogAnimations;
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if (getShowsDialog())
        {
            mContentView = onCreateContentView(inflater, mContainer, savedInstanceState);
            mContainer.addView(mContentView);
            AlertDialog dialog = (AlertDialog) getDialog();
            dialog.setView(mContainer);
        }
        else
        {
            mContentView = onCreateContentView(inflater, container, savedInstanceState);
            // Embedded use skips the blur wrapper, so the content itself becomes mContainer and
            // must be a ViewGroup.
            mContainer = (ViewGroup) mContentView;
        }

        return mContainer;
    }

    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Subclasses override this to supply the content; the default supplies none.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Fires from onDestroy, not from the dialog's dismissal, so it runs whenever the fragment
        // is destroyed.
        if (mOnDismissListener != null)
        {
            mOnDismissListener.onDismiss();
        }

        super.onDestroy();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag)
    {
        // An IllegalStateException, such as one from showing after state is saved, is printed and
        // swallowed, and -1 is returned in place of the back-stack entry id.
        try
        {
            return super.show(transaction, tag);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        try
        {
            super.show(manager, tag);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    private void setupBlurView(ViewGroup pRoot, Drawable pDrawable)
    {
        /** Setup the View you want to blur */
        MatiBlurView.ControllerSettings controllerSettings = mBlurView.setupWith(pRoot);
        if (pDrawable != null)
            controllerSettings.windowBackground(pDrawable);

        /** Choose a blur algorithm */
        controllerSettings.blurAlgorithm(new RenderScriptBlur(getContext())).blurRadius(15f);
    }

    public void setOnDismissListener(OnDismissListener pOnDismissListener)
    {
        mOnDismissListener = pOnDismissListener;
    }

    public interface OnDismissListener
    {
        public void onDismiss();
    }
}
