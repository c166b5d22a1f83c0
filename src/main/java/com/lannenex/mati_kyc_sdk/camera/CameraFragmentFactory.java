/*
 * Single place that builds the capture screens' camera fragment, passing the front-or-back choice
 * straight to CameraFragment.newInstance.
 */
package com.lannenex.mati_kyc_sdk.camera;

/**
 * Creates the camera fragment that the capture screens embed.
 */
public class CameraFragmentFactory {

    public static BaseCameraFragment createNewFragment(boolean useFrontCamera) {
        return CameraFragment.newInstance(useFrontCamera);
    }
}
