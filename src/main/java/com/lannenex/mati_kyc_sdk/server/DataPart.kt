package com.lannenex.mati_kyc_sdk.server

import com.lannenex.mati_kyc_sdk.utils.Util
import java.io.File

data class DataPart(
    @Suppress("MemberVisibilityCanBePrivate")
    val filePath: String
) {

    val fileName: String = File(filePath).name
    /**
     * Worked out once at construction from the path; nullable, so callers must handle null.
     */
    val type: String? = Util.getMimeTime(filePath)

}
