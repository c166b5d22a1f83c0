/*
 * A confirmation dialog for closing the flow. Tapping the root layout or the continue button
 * dismisses it, and the cancel button runs the listener the caller passes in. When it is shown
 * from a BaseActivity, it observes the SDK's shared configuration to style and label its title and
 * buttons. It stops observing when it is dismissed.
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

public class CloseDialog extends Dialog {

    public CloseDialog(@NonNull Context context, View.OnClickListener pOnCancelRegistrationClickListener) {
        super(context, R.style.MatiAlertDialog);
        setContentView(R.layout.dialog_close);

        // The root layout fills the dialog, so a tap that lands on it rather than on a child that
        // handles clicks dismisses the dialog.
        findViewById(R.id.layout_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final TextView title = findViewById(R.id.label_title);
        final TextView continueButton = findViewById(R.id.action_continue);
        final TextView cancel = findViewById(R.id.action_cancel);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The "Cancel Registration" behaviour is supplied by the caller
        cancel.setOnClickListener(pOnCancelRegistrationClickListener);

        // Set the actual configuration for the close dialog
        if (context instanceof BaseActivity) {
            // Styling is applied only when shown from a BaseActivity. Otherwise the layout's
            // defaults remain. The observer reapplies every delivered configuration until the dialog
            // is dismissed.
            final Observer<Configurations> configurationsObserver = new Observer<Configurations>() {
                @Override
                public void onChanged(@Nullable Configurations pConfigurations) {
                    // A null configuration changes nothing, so the views keep whatever was applied
                    // last, or the layout defaults if nothing has been applied.
                    if (pConfigurations != null) {
                        Configurations.Global cfgGlobal = pConfigurations.getGlobal();

                        title.setTextColor(cfgGlobal.getTitleTextColor());

                        continueButton.setBackground(cfgGlobal.getSecondaryButtonBackgroundGradient());
                        continueButton.setTextColor(cfgGlobal.getSecondaryButtonTextColor());

                        cancel.setBackground(cfgGlobal.getMainButtonBackgroundGradient());
                        cancel.setTextColor(cfgGlobal.getMainButtonTextColor());

                        // Set the close dialog title and button texts
                        Configurations.CloseDialog cfgCloseDialog = pConfigurations.getCloseDialog();

                        title.setText(cfgCloseDialog.getTitle());
                        continueButton.setText(cfgCloseDialog.getSecondaryButtonText());
                        cancel.setText(cfgCloseDialog.getPrimaryButtonText());
                    }
                }
            };
            // The observe call is bound to the activity's lifecycle, so updates arrive only while
            // that activity is active, and a current value is delivered once it becomes active.
            Mati.getInstance().getConfigurations().observe((BaseActivity) context, configurationsObserver);
            // Without this removal the observer would keep updating this dialog's views after
            // dismissal for as long as the activity lives.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Mati.getInstance().getConfigurations().removeObserver(configurationsObserver);
                }
            });
        }
    }

}
