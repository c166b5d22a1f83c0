/*
 * Dialog fragment whose only content is a message passed in through newInstance and kept in its
 * arguments.
 */
package com.lannenex.mati_kyc_sdk.ui.utils

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

/**
 * Shows an error message with an OK button that closes it.
 */
class ErrorDialog : DialogFragment() {

    /**
     * The arguments are set only by newInstance, so a dialog built any other way has none and
     * throws here. The null button listener still lets OK dismiss the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(activity)
            .setMessage(arguments!!.getString(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private const val ARG_MESSAGE = "message"

        // Keeping the message in the arguments rather than in a field lets the framework restore
        // it when the fragment is recreated.
        @JvmStatic
        fun newInstance(message: String): ErrorDialog = ErrorDialog().apply {
            arguments = Bundle().apply { putString(ARG_MESSAGE, message) }
        }
    }
}
