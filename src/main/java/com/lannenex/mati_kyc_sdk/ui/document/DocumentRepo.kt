/*
 * Turns socket events into a stream of per-input verification results and lets a caller wait once
 * for the result of one input. The init block subscribes to SocketManager.liveEvents for the given
 * lifecycle and writes each relevant event into liveVerification. observeFor then filters that
 * stream by input id and group index and unsubscribes after the first match.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lannenex.mati_kyc_sdk.models.MediaVerificationError
import com.lannenex.mati_kyc_sdk.models.VerificationResult
import com.lannenex.mati_kyc_sdk.server.InputStatus
import com.lannenex.mati_kyc_sdk.server.RoomJoined
import com.lannenex.mati_kyc_sdk.server.SocketEvent
import com.lannenex.mati_kyc_sdk.server.SocketManager
import com.lannenex.mati_kyc_sdk.server.VerificationResultEvent

class DocumentRepo(lifecycleOwner: LifecycleOwner, socketManager: SocketManager) {

    private val liveVerification = MutableLiveData<VerificationResult>()

    init {
        socketManager.liveEvents.observe(lifecycleOwner, object : Observer<SocketEvent> {
            override fun onChanged(event: SocketEvent?) {
                if (event is VerificationResultEvent) {
                    liveVerification.value = VerificationResult(event.data)
                } else if (event is RoomJoined) {
                    // Each input with a final status is pushed in turn. LiveData keeps only the
                    // latest value, so an observer that is inactive during this loop sees just the
                    // last result.
                    for (input in event.inputs) {
                        when (input.status) {
                            InputStatus.SUCCESS -> liveVerification.value =
                                VerificationResult(input.id, input.group, null)
                            // Failures reported at join time all carry the id of
                            // MediaVerificationError.OTHER. Statuses other than SUCCESS and ERROR
                            // produce no result.
                            InputStatus.ERROR -> liveVerification.value =
                                VerificationResult(
                                    input.id, input.group,
                                    MediaVerificationError.OTHER.id
                                )
                            else -> {}
                        }
                    }
                }
            }
        })
    }

    fun observeFor(lifecycle: LifecycleOwner, inputId: String, groupIdx: Int = 0, observer: Observer<VerificationResult>) {
        liveVerification.observe(lifecycle, object: Observer<VerificationResult> {
            // the value already held when subscribing is ignored; with none held, nothing is skipped
            private var shouldSkip = liveVerification.value != null
            override fun onChanged(verification: VerificationResult?) {
                if (shouldSkip) {
                    shouldSkip = false
                } else
                if (verification?.inputId == inputId && verification.groupIdx == groupIdx) {
                    observer.onChanged(verification)
                    // Removing itself makes the subscription one-shot, so the caller gets at most
                    // one matching result per observeFor call.
                    liveVerification.removeObserver(this)
                }
            }
        })
    }
}
