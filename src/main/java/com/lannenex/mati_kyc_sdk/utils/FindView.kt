package com.lannenex.mati_kyc_sdk.utils

import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.view.View

/** The view of the given id in this fragment's view; the view must be created. */
fun <T : View> Fragment.findView(@IdRes id: Int): T = view!!.findViewById<T>(id)!!
