/*
 * Turns camera2 device state callbacks into LiveData values that lifecycle-aware observers
 * receive. Each state carries its CameraDevice so observers can use or close it.
 */
package com.lannenex.mati_kyc_sdk.kyc.media

import android.hardware.camera2.CameraDevice
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData

internal class CameraCallback : CameraDevice.StateCallback() {
  val state = MutableLiveData<State>()

  override fun onOpened(camera: CameraDevice) {
    // LiveData.setValue must run on the main thread, so these callbacks need to arrive on the main
    // looper.
    state.value = OpenedState(camera)
  }

  override fun onDisconnected(camera: CameraDevice) {
    state.value = DisconnectedState(camera)
  }

  override fun onError(camera: CameraDevice, error: Int) {
    state.value = ErrorState(camera, error)
  }

  fun observeState(lifecycle: LifecycleOwner, observer: (State) -> Unit) {
    // The !! holds because this class only ever assigns non-null State objects.
    state.observe(lifecycle) { observer(it!!) }
  }

  fun removeObservers(lifecycle: LifecycleOwner) = state.removeObservers(lifecycle)

  abstract class State(val camera: CameraDevice)
  class OpenedState(camera: CameraDevice) : State(camera)
  class DisconnectedState(camera: CameraDevice) : State(camera)
  /**
   * error is the int code that CameraDevice.StateCallback.onError passes in.
   */
  class ErrorState(camera: CameraDevice, val error: Int) : State(camera)
}
