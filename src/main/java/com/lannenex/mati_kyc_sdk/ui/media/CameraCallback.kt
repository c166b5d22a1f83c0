/*
 * Turns camera2 device state callbacks into a LiveData of State objects, each carrying the
 * CameraDevice and, for errors, the camera2 error code. The callbacks set the LiveData value
 * directly, so they must be delivered on the main thread. Observers added through observeState get
 * the latest state and every later one while their lifecycle is active.
 */
package com.lannenex.mati_kyc_sdk.ui.media

import android.hardware.camera2.CameraDevice
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData

/**
 * Wrapper class for [CameraDevice.StateCallback].
 *
 */
class CameraCallback : CameraDevice.StateCallback() {

   val state = MutableLiveData<State>()

   override fun onOpened(camera: CameraDevice) {
      state.value = OpenedState(camera)
   }

   override fun onDisconnected(camera: CameraDevice) {
      state.value = DisconnectedState(camera)
   }

   override fun onError(camera: CameraDevice, error: Int) {
      state.value = ErrorState(camera, error)
   }

   fun observeState(lifecycle: LifecycleOwner, observer: (State) -> Unit) {
      // The !! relies on no null being stored; this class itself only sets non-null states.
      state.observe(lifecycle) { observer(it!!) }
   }

   fun removeObservers(lifecycle: LifecycleOwner) {
      state.removeObservers(lifecycle)
   }

   abstract class State(val camera: CameraDevice)
   class OpenedState(camera: CameraDevice) : State(camera)
   class DisconnectedState(camera: CameraDevice) : State(camera)
   class ErrorState(camera: CameraDevice, val error: Int) : State(camera)
}
