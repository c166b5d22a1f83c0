package com.lannenex.mati_kyc_sdk.base

import android.content.Context
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    protected var activity: BaseActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Host must extend BaseActivity; otherwise this cast throws ClassCastException.
        activity = context as BaseActivity
    }

    override fun onDetach() {
        super.onDetach()
        activity = null
    }
}
