/*
 * Shows a language list and a primary button, and passes the list's current selection to the
 * hosting activity when the button is clicked. The host is captured as a listener on attach and
 * released on detach. The list adapter exists only when a flow is present. It is seeded with the
 * activity's current language id.
 */
package com.lannenex.mati_kyc_sdk.ui.start

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.adapters.LanguageAdapter
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.ui.utils.findView

class ChooseLanguageFragment : KYCBaseFragment(R.layout.frag_choose_language) {

    protected var mOnActionListener: OnActionListener? = null
    private var mLanguageAdapter: LanguageAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnActionListener; any other host makes this cast throw on
        // attach.
        mOnActionListener = context as OnActionListener
    }

    override fun onDetach() {
        mOnActionListener = null
        super.onDetach()
    }

    override fun backPressAllowed(): Boolean {
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpMainActionButton(findView<TextView>(R.id.action_primary))
        findView<TextView>(R.id.action_primary).setOnClickListener {
            // The selection is read at click time, so it reflects the latest choice made in the
            // list. Without a flow there is no list, and the click does nothing.
            mLanguageAdapter?.let { kycActivity?.onChooseLanguageClicked(it.selectedLanguageId) }
        }
        updateTexts()

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        flow?.let {
            // kycActivity is asserted non-null here, so it must be available whenever a flow
            // exists.
            mLanguageAdapter = LanguageAdapter(kycActivity!!.languageId, kycActivity!!, this)
            recyclerView.adapter = mLanguageAdapter
        }
    }


    /**
     * Re-reads both strings from resources through the current context on each call.
     */
    fun updateTexts() {
        findView<TextView>(R.id.label_title).text = requireContext().getString(R.string.label_choose_your_language)
        findView<TextView>(R.id.action_primary).text = requireContext().getString(R.string.label_choose)
    }

    companion object {

        fun newInstance(): ChooseLanguageFragment {
            return ChooseLanguageFragment()
        }
    }

    interface OnActionListener {
        fun onChooseLanguageClicked(languageId: String)
    }
}
