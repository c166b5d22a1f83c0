/*
 * Describes one upload file: its path, file name, and type from Util.getMimeTime.
 */
package com.lannenex.mati_kyc_sdk.server

import com.lannenex.mati_kyc_sdk.ui.utils.Util
import java.io.File

data class DataPart(val filePath: String) {
    val fileName: String = File(filePath).name
    val type: String? = Util.getMimeTime(filePath)
}
