/*
 * Turns off looping on the media player once it is prepared, so the video plays only once.
 */
package com.lannenex.mati_kyc_sdk.kyc.voiceliveness

import android.media.MediaPlayer

internal object MainVideoPreparedListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(pMediaPlayer: MediaPlayer) {
        pMediaPlayer.isLooping = false
    }
}
