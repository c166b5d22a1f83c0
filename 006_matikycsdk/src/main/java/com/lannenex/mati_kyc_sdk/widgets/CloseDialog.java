/*
 * Builds a modal confirmation dialog with two choices: continue, which only closes it, and cancel,
 * which runs the click listener the caller passes in. When shown from a BaseActivity, it restyles
 * and retitles its views from the SDK's configurations whenever they change.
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

public class CloseDialog extends Dialog
{
    public CloseDialog(@NonNull Context context, View.OnClickListener pOnCancelRegistrationClickListener)
    {
        super(context, R.style.MatiAlertDialog);
        setContentView(R.layout.dialog_close);

        // A click that reaches the root layout also closes the dialog, so it behaves like the
        // continue button.
        findViewById(R.id.layout_root).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        final TextView title = findViewById(R.id.label_title);
        final TextView continueButton = findViewById(R.id.action_continue);
        final TextView cancel = findViewById(R.id.action_cancel);
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        // The dialog does not dismiss itself for this button, so the passed listener must close or
        // finish whatever it needs.
        cancel.setOnClickListener(pOnCancelRegistrationClickListener);

        // Colours and texts from the configuration apply only when the context is a BaseActivity.
        // Otherwise the layout defaults stay. The observer is removed when the dialog is dismissed.
        if (context instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity)context;
            final Observer<Configurations> configurationsObserver = new Observer<Configurations>() {
                @Override
                public void onChanged(@Nullable Configurations pConfigurations) {
                    // A null configuration leaves the current texts and colours unchanged.
                    if (pConfigurations != null) {
                        Configurations.Global global = pConfigurations.getGlobal();
                        title.setTextColor(global.getTitleTextColor());
                        // Continue takes the secondary button style and texts, while cancel takes
                        // the main button style and the primary text.
                        continueButton.setBackground(global.getSecondaryButtonBackgroundGradient());
                        continueButton.setTextColor(global.getSecondaryButtonTextColor());
                        cancel.setBackground(global.getMainButtonBackgroundGradient());
                        cancel.setTextColor(global.getMainButtonTextColor());

                        Configurations.CloseDialog closeDialog = pConfigurations.getCloseDialog();
                        title.setText(closeDialog.getTitle());
                        continueButton.setText(closeDialog.getSecondaryButtonText());
                        cancel.setText(closeDialog.getPrimaryButtonText());
                    }
                }
            };
            // The activity is the lifecycle owner, so updates are tied to its lifecycle as well as
            // to the dialog.
            Mati.getInstance().getConfigurations().observe(baseActivity, configurationsObserver);
            // A dialog holds a single dismiss listener, so a caller that sets its own later
            // replaces this one and the observer then stays registered.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Mati.getInstance().getConfigurations().removeObserver(configurationsObserver);
                }
            });
        }
    }
}
