/*
 * Confirmation dialog with a title and two buttons: the caller passes the cancel button's listener
 * to the constructor and sets the continue button's listener with setNegativeButtonClickListener.
 * Tapping the root layout dismisses it. With a BaseActivity context, it observes the Mati
 * configurations to colour the cancel button and set texts, and stops observing on dismiss.
 */
package com.lannenex.mati_kyc_sdk.widgets;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.base.BaseActivity;
import com.lannenex.mati_kyc_sdk.utils.Strings;

public class CloseDialog extends Dialog {

    private TextView mContinueButton;

    /**
     * The given listener is bound to the action_cancel view, while the continue view gets its
     * listener later from setNegativeButtonClickListener.
     */
    public CloseDialog(@NonNull final Context context, final View.OnClickListener pOnCancelRegistrationClickListener) {
        super(context, R.style.MatiAlertDialog);

        // Inflate the dialog's layout.
        setContentView(R.layout.dialog_close);

        // Dismiss when the root layout is tapped
        findViewById(R.id.layout_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The root layout is the tap target for closing the dialog outside the buttons.
                dismiss();
            }
        });

        // Extract the views from the layout
        final TextView cancel = findViewById(R.id.action_cancel);
        mContinueButton = findViewById(R.id.action_continue);
        final TextView title = findViewById(R.id.label_title);

        cancel.setOnClickListener(pOnCancelRegistrationClickListener);

        // Colour and texts are applied only when the context is a BaseActivity, which serves as
        // the lifecycle owner, until the dialog is dismissed. Otherwise the layout defaults stay.
        if (context instanceof BaseActivity) {
            final Observer<Configurations> configurationsObserver = new Observer<Configurations>() {
                @Override
                public void onChanged(@Nullable final Configurations pConfigurations) {
                    // A null configuration skips only the colour. The three texts are still set on
                    // every change.
                    if (pConfigurations != null)
                        cancel.setBackgroundColor(pConfigurations.getColor());
                    title.setText(Strings.get(R.string.title_close_dialog));
                    cancel.setText(Strings.get(R.string.primary_button_close_dialog));
                    mContinueButton.setText(Strings.get(R.string.secondary_button_close_dialog));
                }
            };
            Mati.getInstance().getConfigurations().observe((BaseActivity) context, configurationsObserver);
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Without this, the observer would keep updating this closed dialog for as
                    // long as the activity stays alive.
                    Mati.getInstance().getConfigurations().removeObserver(configurationsObserver);
                }
            });
        }
    }

    public void setNegativeButtonClickListener(final View.OnClickListener clickListener) {
        // mContinueButton is bound in the constructor, so this works right after creation.
        mContinueButton.setOnClickListener(clickListener);
    }
}
