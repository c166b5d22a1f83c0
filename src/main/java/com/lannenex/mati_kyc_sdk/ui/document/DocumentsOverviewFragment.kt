/*
 * Shows the documents a verification flow asks for and lets the user confirm having them. The list
 * and title are built in onViewCreated from the flow's verification steps. The confirm button
 * reports to the host activity through kycActivity and does nothing while that is null.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.adapters.DocumentsOverviewAdapter
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.ui.utils.findView

class DocumentsOverviewFragment : KYCBaseFragment(R.layout.frag_documents_overview) {

    companion object {
        /**
         * Takes no arguments, since all data comes from the flow when the view is created.
         */
        fun newInstance() = DocumentsOverviewFragment()
    }

    interface OnActionListener {

        fun onConfirmDocumentOverview()
    }

    override fun backPressAllowed(): Boolean {
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findView<TextView>(R.id.action_primary).setOnClickListener {
            // Tells the host activity that the user confirmed the listed documents.
            kycActivity?.onConfirmDocumentOverview()
        }

        val recycler = findView<RecyclerView>(R.id.recycler_view)
        // A new adapter is made each time the view is created, so the list is rebuilt whenever the
        // view is recreated.
        val adapter = DocumentsOverviewAdapter()
        recycler.adapter = adapter
        // With no flow, the adapter keeps no data and the list stays empty.
        flow?.let {
            adapter.setData(it.verificationSteps)
        }

        // The title wording comes from the adapter's grouping check, so it must run after setData.
        // With no flow, the check runs on an empty adapter.
        findView<TextView>(R.id.label_title).text =
            if (adapter.isFourDocumentsInOneGroup()) {
                requireContext().getString(R.string.label_provide_one_of_these_documents)
            } else {
                requireContext().getString(R.string.label_provide_following_documents)
            }
        findView<TextView>(R.id.label_subtitle).text =
            requireContext().getString(R.string.label_please_confirm_documents_available)
        findView<TextView>(R.id.action_primary).text =
            requireContext().getString(R.string.label_i_confirm)

        // The label text is set first, then the button styling is applied.
        setUpMainActionButton(findView<TextView>(R.id.action_primary))

    }
}
