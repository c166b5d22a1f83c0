/*
 * Comparator that sorts android.util.Size values by pixel count, smallest first.
 */
package com.lannenex.mati_kyc_sdk.ui.utils

import android.util.Size

/**
 * Orders sizes by area (width times height).
 */
class AreaComparator : Comparator<Size> {
    /**
     * Areas are computed as longs because 50000 × 50000 would overflow an Int; signum turns the
     * difference into -1, 0 or 1.
     */
    override fun compare(lhs: Size, rhs: Size): Int =
        java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
}
