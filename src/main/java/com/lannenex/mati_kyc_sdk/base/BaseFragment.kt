/*
 * Holds the host activity as a BaseActivity between attach and detach for subclasses to use.
 */
package com.lannenex.mati_kyc_sdk.base

import android.content.Context
import android.support.v4.app.Fragment

open class BaseFragment : Fragment() {

    protected var baseActivity: BaseActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Host must extend BaseActivity; otherwise this cast throws ClassCastException.
        baseActivity = context as BaseActivity
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so a detached fragment keeps no host; subclasses must null-check it.
        baseActivity = null
    }
}
