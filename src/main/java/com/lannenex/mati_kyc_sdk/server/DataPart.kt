package com.lannenex.mati_kyc_sdk.server

import com.lannenex.mati_kyc_sdk.utils.Util
import java.io.File

data class DataPart(
    @Suppress("MemberVisibilityCanBePrivate")
    val filePath: String
) {

    var fileName: String = File(filePath).name
        private set
    /**
     * Worked out once at construction from the path; nullable, so callers must handle null.
     */
    var type: String? = Util.getMimeType(filePath)
        private set

    /**
     * The form the Java requests use: the part's file name and type are given.
     */
    constructor(fileName: String, filePath: String, type: String?) : this(filePath) {
        this.fileName = fileName
        this.type = type
    }
}
