/*
 * Shows a login button that runs a two-step server authorization, then launches KYCActivity and
 * reports the outcome through a MatiCallback. authorise fetches an authorization token, uses its
 * access token to create a verification, and publishes a LoadingState, ErrorState or SuccessState
 * to vm. The observer set up in onViewCreated turns each state into a visible view: the progress
 * indicator, a tappable retry error text, or the coloured button. The KYC flow's result comes back
 * through onActivityResult under REQUEST_CODE.
 */
package com.lannenex.mati_kyc_sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity
import com.lannenex.mati_kyc_sdk.models.IdToken
import com.lannenex.mati_kyc_sdk.server.RequestManager
import com.lannenex.mati_kyc_sdk.server.request.CreateVerificationRequest
import com.lannenex.mati_kyc_sdk.server.request.NewAuthorizationTokenRequest
import com.lannenex.mati_kyc_sdk.server.response.CreateVerificationResponse
import com.lannenex.mati_kyc_sdk.utils.findView
import kotlinx.coroutines.launch

// Request code used when starting the KYC flow
private const val REQUEST_CODE = 7623

class MatiFragment : Fragment(R.layout.frag_login_button) {
    /**
     * LiveData keeps its latest value, so a state set by authorise before the view exists is still
     * delivered once the observer becomes active.
     */
    val vm by lazy { MutableLiveData<State>() }

    /**
     * This is evaluated once, at construction. Context is null until the fragment is attached, so
     * the cast yields null then, and a listener is supplied by assigning this property.
     */
    var callbackListener: MatiCallback? = (context as? MatiCallback)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val progress: View = findView(R.id.progress)
        val matiBtn: MatiLoginButton = findView(R.id.matiBtn)
        val errorTxt: TextView = findView(R.id.errorTxt)

        // The observer is tied to the view lifecycle. Each state shows exactly one of the progress
        // indicator, the button or the error text.
        vm.observe(viewLifecycleOwner) { state ->
            when (state) {
                is SuccessState -> {
                    progress.visibility = View.INVISIBLE
                    errorTxt.visibility = View.INVISIBLE

                    // If the id token cannot be parsed, the state is replaced with an ErrorState
                    // that carries the same clientId, metadata and flowId. This observer then
                    // renders that state as a retryable error.
                    IdToken.fromBase64(state.idToken)?.let { token ->
                        matiBtn.setBackgroundColor(token.flow.color)
                        // A dark flow background gets the inverse text colour, and a light one
                        // gets the primary text colour, so the label stays readable.
                        matiBtn.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                if (token.flow.isDarkBackgroundColor) R.color.matiPrimaryTextInverse else R.color.matiPrimaryText
                            )
                        )
                        matiBtn.visibility = View.VISIBLE
                        // The listener captures this SuccessState, so every click launches the KYC
                        // flow with the same tokens and verification id.
                        matiBtn.setOnClickListener {
                            val intent = Intent(context, KYCActivity::class.java)
                                .apply {
                                    putExtra("ARG_ID_TOKEN", state.idToken)
                                    putExtra("ARG_VOICE_TXT", state.voiceDataTxt)
                                    putExtra("ARG_CLIENT_ID", state.clientId)
                                    putExtra("ARG_ACCESS_TOKEN", state.accessToken)
                                    putExtra(
                                        "ARG_VERIFICATION_ID",
                                        state.verificationId
                                    )

                                    // The metadata extra is added only when metadata is present.
                                    // It is serialized with Metadata.toJson.
                                    state.metadata?.let {
                                        putExtra(
                                            "ARG_METADATA",
                                            Metadata.toJson(it)
                                        )
                                    }
                                }

                            startActivityForResult(intent, REQUEST_CODE)
                        }
                        // onSuccess fires here, with a null second argument, as soon as the button
                        // is ready. A successful KYC flow triggers onSuccess again from
                        // onActivityResult.
                        callbackListener?.onSuccess(LoginResult(true, null))
                    } ?: kotlin.run {
                        vm.value = ErrorState(
                            state.clientId,
                            state.metadata,
                            state.flowId,
                            error = "Unable to parse Id token"
                        )
                    }
                }
                is ErrorState -> {
                    progress.visibility = View.INVISIBLE
                    matiBtn.visibility = View.INVISIBLE
                    errorTxt.visibility = View.VISIBLE
                    errorTxt.text = state.error
                    // Tapping the error reruns authorise with the clientId, flowId and metadata
                    // the error state kept.
                    errorTxt.setOnClickListener {
                        authorise(state.clientId, state.flowId, state.metadata)
                    }

                    // onError fires each time an ErrorState is delivered, including on retries
                    // that fail again.
                    callbackListener?.onError(LoginError().apply {
                        message = state.error
                    })
                }
                else -> {
                    progress.visibility = View.VISIBLE
                    matiBtn.visibility = View.INVISIBLE
                    errorTxt.visibility = View.INVISIBLE
                }
            }
        }
    }


    /**
     * The two requests run in order inside lifecycleScope, so the work stops if the fragment is
     * destroyed. Each result is cast to its expected response type, and any other type throws
     * ClassCastException.
     */
    fun authorise(clientId: String, flowId: String?, metadata: Metadata?) {
        vm.value = LoadingState()
        lifecycleScope.launch {
            val authReponse = RequestManager.getInstance()
                .baseRequest(
                    NewAuthorizationTokenRequest(
                        clientId,
                        flowId
                    )
                ) as NewAuthorizationTokenRequest.Response

            // A failure with no server message falls back to the generic label string.
            if (!authReponse.isSuccess()) {
                vm.value =
                    ErrorState(
                        clientId,
                        metadata,
                        flowId,
                        authReponse.errorMessage
                            ?: requireContext().getString(R.string.label_something_went_wrong)
                    )

                return@launch
            }

            // Creating the verification needs the access token from the first response, which is
            // why the calls cannot run in parallel.
            val response =
                RequestManager.getInstance()
                    .baseRequest(
                        CreateVerificationRequest(
                            authReponse.accessToken,
                            flowId,
                            metadata
                        )
                    ) as CreateVerificationResponse

            if (!response.isSuccess) {
                vm.value =
                    ErrorState(
                        clientId,
                        metadata,
                        flowId,
                        response.errorMessage
                            ?: requireContext().getString(R.string.label_something_went_wrong)
                    )

                return@launch
            }

            // The success state merges the tokens from the first response with the ids and voice
            // text from the second.
            vm.value =
                SuccessState(
                    clientId,
                    metadata,
                    flowId,
                    authReponse.accessToken,
                    authReponse.idToken,
                    response.id,
                    response.identityId,
                    response.voiceDataText
                )
        }
    }

    /**
     * Only REQUEST_CODE is handled. RESULT_OK reports the returned verification id, or the generic
     * label if the id is absent. Every other result code, including cancellation, calls onCancel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    callbackListener?.onSuccess(
                        LoginResult(
                            true,
                            data?.getStringExtra("ARG_VERIFICATION_ID")
                                ?: getString(R.string.label_something_went_wrong)
                        )
                    )
                }
                else -> {
                    callbackListener?.onCancel()
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The observer's else branch handles LoadingState, and any other subclass added later, as "in
     * progress".
     */
    abstract class State

    class LoadingState : State()

    data class SuccessState(
        val clientId: String,
        val metadata: Metadata?,
        val flowId: String?,
        val accessToken: String,
        val idToken: String,
        val verificationId: String,
        val userIdentityId: String,
        val voiceDataTxt: String?
    ) : State()

    /**
     * The clientId, metadata and flowId are kept so that tapping the error text can repeat the
     * same authorise call.
     */
    data class ErrorState(
        val clientId: String,
        val metadata: Metadata?,
        val flowId: String?,
        val error: String
    ) : State()
}
