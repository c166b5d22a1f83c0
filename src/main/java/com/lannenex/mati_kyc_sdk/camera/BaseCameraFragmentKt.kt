package com.lannenex.mati_kyc_sdk.camera

internal const val MAX_PREVIEW_WIDTH = 1920
internal const val MAX_PREVIEW_HEIGHT = 1080

internal const val EXTRA_KEY_FRONT_CAMERA = "EXTRA_KEY_FRONT_CAMERA"

/**
 * Matched in onRequestPermissionsResult; any other code is passed to the superclass.
 */
internal const val REQUEST_CODE_CAMERA_PERMISSION = 211
