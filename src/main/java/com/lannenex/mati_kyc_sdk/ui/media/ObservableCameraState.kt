/*
 * Turns camera2 capture-session configuration results into LiveData. Each outcome publishes a
 * State subclass carrying the session, and only lifecycle-active observers receive it.
 */
package com.lannenex.mati_kyc_sdk.ui.media

import android.hardware.camera2.CameraCaptureSession
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer

class ObservableCameraState : CameraCaptureSession.StateCallback() {

    val state = MutableLiveData<State>()

    fun observe(lifecycle: LifecycleOwner, callback: (State) -> Unit) {
        // The !! holds because both callbacks here only post non-null states.
        state.observe(lifecycle, Observer { callback(it!!) })
    }

    fun removeObservers(lifecycle: LifecycleOwner) {
        state.removeObservers(lifecycle)
    }

    override fun onConfigured(session: CameraCaptureSession) {
        state.value = StateConfigured(session)
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        state.value = StateError(session)
    }

    abstract class State(val session: CameraCaptureSession)

    class StateError(session: CameraCaptureSession) : State(session)

    class StateConfigured(session: CameraCaptureSession) : State(session)
}
