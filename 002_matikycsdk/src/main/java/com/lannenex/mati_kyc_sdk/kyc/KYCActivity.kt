/*
 * Runs the whole identity verification flow inside one activity. Each screen is a fragment in the
 * container and reports user actions through its listener callback, and the activity picks the
 * next fragment with replace, which puts every screen on the back stack. Progress lives in three
 * places: verificationSteps holds document groups first and then the biometric steps derived from
 * flow, mVerifiedDocGroups holds the document group being captured, and currentVerificationStep
 * holds the current biometric step. Back navigation pops the stack but skips confirm and upload
 * screens. The activity finishes with RESULT_OK from the verified state or RESULT_CANCELED on
 * exit, and both results carry the verification id.
 */
package com.lannenex.mati_kyc_sdk.kyc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lannenex.mati_kyc_sdk.BaseActivity
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.models.Country
import com.lannenex.mati_kyc_sdk.models.DocumentType
import com.lannenex.mati_kyc_sdk.models.KeyValuePair
import com.lannenex.mati_kyc_sdk.ui.Biometric
import com.lannenex.mati_kyc_sdk.ui.BiometricVerificationStep
import com.lannenex.mati_kyc_sdk.ui.DocumentVerificationStep
import com.lannenex.mati_kyc_sdk.ui.VerificationStep
import com.lannenex.mati_kyc_sdk.ui.common.BaseErrorFragment
import com.lannenex.mati_kyc_sdk.ui.common.ExitAskReasonFragment
import com.lannenex.mati_kyc_sdk.ui.common.ExitFragment
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseCameraFragment
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.ui.common.VerifiedFragment
import com.lannenex.mati_kyc_sdk.ui.document.ConfirmDocReadableFragment
import com.lannenex.mati_kyc_sdk.ui.document.DocUploadErrorFrag
import com.lannenex.mati_kyc_sdk.ui.document.DocUploadFrag
import com.lannenex.mati_kyc_sdk.ui.document.DocumentHintFragment
import com.lannenex.mati_kyc_sdk.ui.document.DocumentInfoFragment
import com.lannenex.mati_kyc_sdk.ui.document.DocumentsOverviewFragment
import com.lannenex.mati_kyc_sdk.ui.document.SelectCountryFrag
import com.lannenex.mati_kyc_sdk.ui.document.SelectDocumentFragment
import com.lannenex.mati_kyc_sdk.ui.document.TakeDocPhotoFrag
import com.lannenex.mati_kyc_sdk.ui.document.UploadSuccessFrag
import com.lannenex.mati_kyc_sdk.ui.media.BiometryErrorFragment
import com.lannenex.mati_kyc_sdk.ui.media.MediaErrorFragment
import com.lannenex.mati_kyc_sdk.ui.media.MediaProcessingCallback
import com.lannenex.mati_kyc_sdk.ui.media.MediaProcessingErrorFragment
import com.lannenex.mati_kyc_sdk.ui.media.SelfieVideoFragment
import com.lannenex.mati_kyc_sdk.ui.media.VoiceLivenessFragment
import com.lannenex.mati_kyc_sdk.ui.selfie.ConfirmSelfieFragment
import com.lannenex.mati_kyc_sdk.ui.selfie.SelfieHintFragment
import com.lannenex.mati_kyc_sdk.ui.selfie.SelfieUploadFragment
import com.lannenex.mati_kyc_sdk.ui.selfie.TakeSelfieFragment
import com.lannenex.mati_kyc_sdk.ui.start.ChooseLanguageFragment
import com.lannenex.mati_kyc_sdk.ui.start.StartVerificationFragment
import com.lannenex.mati_kyc_sdk.ui.utils.Strings
import com.lannenex.mati_kyc_sdk.widgets.MatiToolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.net.URL
import java.util.Locale

const val PRIVACY_POLICY_LINK = "https://kyc-vendor.example/privacypolicy"
const val TERMS_AND_CONDITIONS_LINK = "https://kyc-vendor.example/termsofservice"

class KYCActivity : BaseActivity(), StartVerificationFragment.OnActionListener, SelectCountryFrag.OnActionListener, UploadSuccessFrag.OnActionListener,
	DocumentHintFragment.OnActionListener, TakeDocPhotoFrag.OnActionListener, ConfirmDocReadableFragment.OnActionListener, DocumentInfoFragment.OnActionListener, DocUploadFrag.OnActionListener,
	DocUploadErrorFrag.OnActionListener, SelectDocumentFragment.OnActionListener, ExitFragment.OnActionListener, VerifiedFragment.OnActionListener, SelfieHintFragment.OnActionListener,
	TakeSelfieFragment.OnActionListener, ConfirmSelfieFragment.OnActionListener, SelfieUploadFragment.OnActionListener, BaseErrorFragment.OnActionListener, KYCBaseCameraFragment.OnActionListener,
	DocumentsOverviewFragment.OnActionListener, ChooseLanguageFragment.OnActionListener, ExitAskReasonFragment.OnActionListener, BiometryErrorFragment.OnActionListener,
	MediaProcessingCallback {
	
	companion object {
		/**
		 * Saved-state keys. Only the verified flag and the document group index survive recreation
		 * of the activity.
		 */
		private const val EXTRA_KEY_VERIFIED = "EXTRA_KEY_VERIFIED"
		private const val EXTRA_KEY_VERIFIED_DOC_GROUPS = "EXTRA_KEY_VERIFIED_DOC_GROUPS"
		const val REQUEST_CODE = 2576
	}
	
	/**
	 * Declared nullable, but most uses dereference it with !!, so activity_kyc must contain a
	 * MatiToolbar with the id toolbar.
	 */
	private val mToolbar: MatiToolbar? by lazy { findViewById<MatiToolbar>(R.id.toolbar) }
	private val mRootView: ViewGroup by lazy { findViewById<ViewGroup>(R.id.root) }
	/**
	 * Built once on first use and returned with both OK and CANCELED results. It holds the
	 * verification id as it was at that first use.
	 */
	private val mData by lazy { Intent().apply { putExtra("ARG_VERIFICATION_ID", verificationId) } }
	
	/**
	 * Set only by showVerifiedScreen. Once it is true, the close button finishes with RESULT_OK
	 * instead of opening an exit screen.
	 */
	private var mIsVerified = false
	
	/**
	 * Built once, on first access, from flow: one document step per flow group, followed by the
	 * biometric steps. The when picks the first mode that matches, so liveness wins over selfie
	 * and selfie wins over voice liveness, and voice liveness expands to two steps. Example: two
	 * document groups plus voice+liveness gives [doc0, doc1, VOICE_LIVENESS, SELFIE_VIDEO].
	 */
	private val verificationSteps: List<VerificationStep> by lazy {
		val docVerificationSteps: List<VerificationStep> = flow.verificationSteps.map { DocumentVerificationStep(it) }
		val biometryVerificationSteps: List<VerificationStep> = when {
			flow.hasLivenessVerification() -> {
				listOf(
					BiometricVerificationStep(Biometric.SELFIE_VIDEO)
				)
			}
			flow.hasSelfieVerification() -> {
				listOf(
					BiometricVerificationStep(Biometric.SELFIE)
				)
			}
			flow.hasVoiceLivenessVerification() -> {
				listOf(
					BiometricVerificationStep(Biometric.VOICE_LIVENESS),
					BiometricVerificationStep(Biometric.SELFIE_VIDEO)
				)
			}
			else -> {
				emptyList()
			}
		}
		
		docVerificationSteps + biometryVerificationSteps
	}
	
	/**
	 * Biometric step whose screen is showing. It is null before biometrics start and after the
	 * last step hands over to the verified screen, and onProcessed advances from it.
	 */
	private var currentVerificationStep: VerificationStep? = null
	/**
	 * Index of the document group being captured, which also counts the groups already finished.
	 * It is passed to DocUploadFrag and comes back as pGroup in onDocSuccessfullyUploaded.
	 */
	private var mVerifiedDocGroups = 0
	/**
	 * Keeps the documents overview to at most one showing per run. It is reset by
	 * onStartVerificationSelected.
	 */
	private var mDocumentsOverviewShowed = false
	private var mLivenessUploadTrialCount = 0
	/**
	 * Sent as trial_count with selfie error events. It grows only in onRepeatSelfieBiometricTest.
	 */
	private var mSelfieUploadTrialCount = 0
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_kyc)
		
		// Once the user is verified, closing counts as success. Otherwise the selection and hint
		// screens open the exit screen that asks for a reason, and every other screen opens the
		// plain exit screen.
		mToolbar!!.setOnCloseClickListener {
			if (mIsVerified) {
				setOkAndFinish()
			} else {
				trackEvent("sdk_cancel_screen_displayed")
				val fragment = supportFragmentManager.findFragmentById(R.id.container)
				if (fragment is DocumentsOverviewFragment || fragment is SelectCountryFrag || fragment is SelectDocumentFragment || fragment is DocumentHintFragment) {
					replace(ExitAskReasonFragment.newInstance())
				} else {
					replace(ExitFragment.newInstance())
				}
			}
		}
		
		mToolbar!!.setOnChooseLanguageListener {
			replace(ChooseLanguageFragment.newInstance())
		}
		
		updateConfigsUI()
		
		// After recreation the FragmentManager restores the back stack itself, so the start screen
		// is added only on a fresh launch.
		if (savedInstanceState != null) {
			mIsVerified = savedInstanceState.getBoolean(EXTRA_KEY_VERIFIED)
			mVerifiedDocGroups = savedInstanceState.getInt(EXTRA_KEY_VERIFIED_DOC_GROUPS)
		} else {
			showStartVerificationScreen()
		}
		Strings.setLanguage(this, languageId)
	}
	
	/**
	 * Only these two values are saved. The overview flag, the trial counters and
	 * currentVerificationStep start over after recreation.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		outState.putBoolean(EXTRA_KEY_VERIFIED, mIsVerified)
		outState.putInt(EXTRA_KEY_VERIFIED_DOC_GROUPS, mVerifiedDocGroups)
		super.onSaveInstanceState(outState)
	}
	
	override fun onPrivacyNoticeSelected() {
		val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacypolicy"))
		startActivity(browserIntent)
	}
	
	/**
	 * The start screen is the first back-stack entry, so with one entry or none, back cancels the
	 * whole flow. On the verified screen, back finishes as success. Anywhere else the fragment can
	 * refuse through backPressAllowed, and a fragment that is not a KYCBaseFragment ignores back
	 * entirely.
	 */
	override fun onBackPressed() {
		val fragmentManager = supportFragmentManager
		val count = fragmentManager.backStackEntryCount
		if (count <= 1) {
			setResult(Activity.RESULT_CANCELED, mData)
			finish()
		} else {
			val fragment = fragmentManager.findFragmentById(R.id.container)
			if (fragment is VerifiedFragment) {
				setOkAndFinish()
				return
			}
			
			if (fragment is KYCBaseFragment && fragment.backPressAllowed()) {
				// Pops the current screen, then also pops any confirm or upload screens beneath
				// it. Example: back on DocUploadErrorFrag pops it, then pops DocUploadFrag and
				// ConfirmDocReadableFragment, and lands on TakeDocPhotoFrag so the photo can be
				// retaken.
				super.onBackPressed()
				popBackStackIfNeeded()
			}
		}
	}
	
	override fun onResume() {
		super.onResume()
		val fragmentManager = supportFragmentManager
		val fragment = fragmentManager.findFragmentById(R.id.container)
		// leave the permission error screen once the permission has been granted
		if (fragment is BaseErrorFragment && fragment.isCameraAccessError() && hasCameraPermission()) {
			super.onBackPressed()
			popBackStackIfNeeded()
		}
		if (fragment is BaseErrorFragment && fragment.isMicrophoneAccessError() && hasMicrophonePermission()) {
			super.onBackPressed()
			popBackStackIfNeeded()
		}
	}
	
	/**
	 * Runtime permissions exist from API 23 (M). Below that, the permission granted at install
	 * counts as granted.
	 */
	private fun hasCameraPermission(): Boolean {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(
			this,
			Manifest.permission.CAMERA
		) == PackageManager.PERMISSION_GRANTED
	}
	
	private fun hasMicrophonePermission(): Boolean {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(
			this,
			Manifest.permission.RECORD_AUDIO
		) == PackageManager.PERMISSION_GRANTED
	}
	
	// skips intermediate confirm / upload screens when going back
	private fun popBackStackIfNeeded() {
		val manager = supportFragmentManager
		val fragment = manager.findFragmentById(R.id.container)
		if (fragment is KYCBaseFragment && (fragment is DocUploadFrag || fragment is ConfirmDocReadableFragment || fragment is DocumentInfoFragment || fragment is UploadSuccessFrag
					|| fragment is SelfieUploadFragment || fragment is ConfirmSelfieFragment)) {
			// Pops synchronously so the recursive call sees the new top. The recursion stops at
			// the first screen outside this list, or when the container is empty.
			manager.popBackStackImmediate()
			popBackStackIfNeeded()
		}
	}
	
	/**
	 * Resets document progress so a restart begins at group 0 and shows the overview again. The
	 * reported biometric is the id of the first biometric step, or "none" when the flow has no
	 * biometric step.
	 */
	override fun onStartVerificationSelected() {
		mVerifiedDocGroups = 0
		mDocumentsOverviewShowed = false
		
		val biometric = verificationSteps.firstOrNull { it is BiometricVerificationStep }?.let {
			(it as BiometricVerificationStep).biometricType.id
		} ?: "none"

		trackEvent(
				"mati_verification_start",
				KeyValuePair("biometrics", biometric),
				KeyValuePair("documents_required", flow.verificationSteps.size),
				KeyValuePair("language_selected", flow.language!!.uppercase(Locale.getDefault())),
				KeyValuePair("sdk_platform", "android"),
				KeyValuePair("origin", "mobile_redirect_false")
		)
		showVerificationScreen()
	}
	
	override fun onTermsAndConditionsSelected() {
		val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/termsofservice"))
		startActivity(browserIntent)
	}
	
	override fun onError(pErrorCode: Int) {
		replace(BaseErrorFragment.newInstance(pErrorCode))
	}
	
	/**
	 * The last argument is true here and false in onDelayFinish, where the hint for the back side
	 * of a two-sided document follows.
	 */
	override fun onDocumentCountrySelected(pDocumentType: DocumentType, pDocIssueCountry: Country, pRegion: String?) {
		replace(DocumentHintFragment.newInstance(pDocumentType, pDocIssueCountry, pRegion, true))
	}
	
	override fun onDocumentPhotoTaken(pDocType: DocumentType, pDocIssueCountry: Country, pRegion: String?, pPath: String, pIsFrontSide: Boolean) {
		replace(ConfirmDocReadableFragment.newInstance(pDocType, pDocIssueCountry, pRegion, pPath, pIsFrontSide))
	}
	
	override fun onDocumentPhotoFailed(pDocType: DocumentType, pIsFrontSide: Boolean) {
		replace(DocUploadErrorFrag.newInstance(pDocType, "", pIsFrontSide))
	}
	
	override fun onDocUploadErrorSize(pErrorCode: String, pErrorMessage: String) {
		trackEvent("sdk_input_upload_error")
		replace(DocUploadErrorFrag.newInstance(DocumentType.NATIONAL_ID, pErrorCode, false))
	}
	
	override fun onConfirmDocTextReadable(pDocType: DocumentType, pDocIssueCountry: Country, pRegion: String?, pPath: String, pIsFrontSide: Boolean) {
		trackEvent(
				"sdk_uploading_start",
				KeyValuePair("doc_side", if (pIsFrontSide) "front" else "back"),
				KeyValuePair("document_country", pDocIssueCountry.name),
				KeyValuePair("doc_type", pDocType.toString().lowercase(Locale.getDefault()))
		)
		// This and onDocumentProcessingConfirmed lead to the same upload screen.
		// mVerifiedDocGroups is passed as the group index so the upload callback can tell which
		// group finished.
		replace(DocUploadFrag.newInstance(mVerifiedDocGroups, pDocType, pDocIssueCountry, pRegion, pPath, pIsFrontSide))
	}
	
	override fun onDocumentProcessingConfirmed(pDocType: DocumentType, pDocIssueCountry: Country, pRegion: String?, pPath: String, pIsFrontSide: Boolean) {
		trackEvent(
				"sdk_uploading_start",
				KeyValuePair("doc_side", if (pIsFrontSide) "front" else "back"),
				KeyValuePair("document_country", pDocIssueCountry.name),
				KeyValuePair("doc_type", pDocType.toString().lowercase(Locale.getDefault()))
		)
		replace(DocUploadFrag.newInstance(mVerifiedDocGroups, pDocType, pDocIssueCountry, pRegion, pPath, pIsFrontSide))
	}
	
	/**
	 * Going back here uses the normal back handling, which also skips the confirm screens below.
	 */
	override fun onDocumentProcessingRejected() {
		onBackPressed()
	}
	
	override fun onRetakePhotoRequested() {
		onBackPressed()
	}
	
	/**
	 * After the front of a two-sided document, the hint opens again for the back side. Otherwise
	 * the document screens for the current group are chosen again by showDocVerificationIfNeeded.
	 */
	override fun onDelayFinish(pDocType: DocumentType, pDocIssueCountry: Country, pRegion: String?, pIsFrontSide: Boolean) {
		if (pDocType.bothSidesNeeded() && pIsFrontSide) {
			replace(DocumentHintFragment.newInstance(pDocType, pDocIssueCountry, pRegion, false))
		} else {
			showDocVerificationIfNeeded()
		}
	}
	
	/**
	 * A finished front side of a two-sided document shows the success screen first. Otherwise the
	 * group is done. If pGroup is the last group, control passes to the step after the last
	 * document step. If not, the next group's selection opens. Example with two groups:
	 * lastDocGroupIdx is 1, so pGroup 0 raises mVerifiedDocGroups to 1 and shows group 1, while
	 * pGroup 1 moves on to biometrics or the verified screen.
	 */
	override fun onDocSuccessfullyUploaded(pIsFrontSide: Boolean, pType: DocumentType, pGroup: Int, pCountry: Country, pRegion: String?) {
		trackEvent(
				"sdk_document_uploaded",
				KeyValuePair("doc_side", if (pIsFrontSide) "front" else "back"),
				KeyValuePair("document_country", pCountry.name),
				KeyValuePair("doc_type", pType.toString().lowercase(Locale.getDefault()))
		)
		if (pType.bothSidesNeeded() && pIsFrontSide) {
			replace(UploadSuccessFrag.newInstance(pType, pCountry, pRegion, pIsFrontSide))
		} else {
			val lastDocGroupIdx = verificationSteps.filterIsInstance<DocumentVerificationStep>().size - 1
			if (pGroup == lastDocGroupIdx) {
				currentVerificationStep = openNextScreen(verificationSteps.last { it is DocumentVerificationStep })
			} else {
				mVerifiedDocGroups++
				showDocVerificationIfNeeded()
			}
		}
	}
	
	override fun onDocUploadError(pIsFrontSide: Boolean, pType: DocumentType, pCountry: Country, pErrorCode: String) {
		trackEvent(
				"sdk_input_upload_error",
				KeyValuePair("input_type", if (pIsFrontSide) "doc_front" else "doc_back"),
				KeyValuePair("document_country", pCountry.name),
				KeyValuePair("doc_type", pType.toString().lowercase(Locale.getDefault()))
		)
		replace(DocUploadErrorFrag.newInstance(pType, pErrorCode, pIsFrontSide))
	}
	
	override fun onRetakeIneSelected() {
		onBackPressed()
	}
	
	/**
	 * Countries that have regions go through SelectCountryFrag first. Otherwise the hint opens
	 * straight away with an empty region string.
	 */
	override fun onDocumentSelected(pDocIssueCountry: Country, pDocType: DocumentType) {
		trackEvent("select_document_country", KeyValuePair("Country", pDocIssueCountry), KeyValuePair("DocType", pDocType))
		if (!countriesRepo.shouldShowSelectRegion(pDocIssueCountry.code, pDocType)) {
			onDocumentCountrySelected(pDocType, pDocIssueCountry, "")
		} else {
			replace(SelectCountryFrag.newInstance(pDocIssueCountry, pDocType, true))
		}
	}
	
	override fun onStartCapturingSelected(pDocType: DocumentType, pDocIssueCountry: Country, pRegion: String?, pIsFrontSide: Boolean) {
		trackEvent("sdk_document_start",
				KeyValuePair("doc_side", if (pIsFrontSide) "front" else "back"),
				KeyValuePair("document_country", pDocIssueCountry.name),
				KeyValuePair("doc_type", pDocType.toString().lowercase(Locale.getDefault()))
		)
		replace(TakeDocPhotoFrag.newInstance(pDocType, pDocIssueCountry, pRegion, pIsFrontSide))
	}
	
	/**
	 * A picked file goes to DocumentInfoFragment instead of the camera confirm screen. Back
	 * handling skips both of these screens.
	 */
	override fun onDocPhotoPicked(pDocType: DocumentType, pDocIssueCountry: Country, pRegion: String?, pFilePath: String, pIsFrontSide: Boolean) {
		trackEvent(
				"sdk_document_start",
				KeyValuePair("doc_side", if (pIsFrontSide) "front" else "back"),
				KeyValuePair("document_country", pDocIssueCountry.name),
				KeyValuePair("doc_type", pDocType.toString().lowercase(Locale.getDefault()))
		)
		replace(DocumentInfoFragment.newInstance(pDocType, pDocIssueCountry, pRegion, pFilePath, pIsFrontSide))
	}

	override fun onStartSelfieSelected() {
		trackEvent("sdk_selfie_instructions_displayed")
		replace(TakeSelfieFragment.newInstance())
	}
	
	override fun onSelfiePhotoTaken(pPath: String) {
		trackEvent("sdk_selfie_take_clicked")
		replace(ConfirmSelfieFragment.newInstance(pPath))
	}
	
	override fun onConfirmSelfiePhoto(pPath: String) {
		trackEvent("sdk_selfie_upload_clicked")
		replace(SelfieUploadFragment.newInstance(pPath))
	}
	
	override fun onRetakeSelfiePhotoRequested() {
		trackEvent("sdk_selfie_retake_clicked")
		onBackPressed()
	}
	
	/**
	 * In selfie flows the selfie is the only biometric step, so a successful upload goes straight
	 * to the verified screen.
	 */
	override fun onSelfieUploadSuccess() {
		trackEvent("sdk_selfie_uploaded")
		showVerifiedScreen()
	}
	
	override fun onSelfieUploadError(pErrorCode: String) {
		trackEvent("sdk_error_selfie_displayed", KeyValuePair("trial_count", mSelfieUploadTrialCount))
		replace(BiometryErrorFragment.newInstance(pErrorCode))
	}
	
	/**
	 * The event reports the count before it is increased, so the first retry sends 0. Back then
	 * passes the upload and confirm screens and returns to TakeSelfieFragment, as long as the
	 * error screen allows back.
	 */
	override fun onRepeatSelfieBiometricTest() {
		trackEvent("sdk_error_selfie_try_again_clicked", KeyValuePair("trial_count", mSelfieUploadTrialCount))
		mSelfieUploadTrialCount++
		onBackPressed()
	}
	
	override fun onErrorActionSelected(errorCode: Int) {
		onBackPressed()
	}
	
	override fun onDoneClicked() {
		setOkAndFinish()
	}
	
	override fun onCancelClicked() {
		onBackPressed()
	}
	
	/**
	 * Both exit confirmations finish with RESULT_CANCELED. The one without arguments reports an
	 * empty reason.
	 */
	override fun onExitConfirmed(reason: String) {
		trackEvent("mati_cancel_confirm", KeyValuePair("reason", reason))
		setResult(Activity.RESULT_CANCELED, mData)
		finish()
	}
	
	override fun onExitConfirmed() {
		trackEvent("mati_cancel_confirm", KeyValuePair("reason", ""))
		setResult(Activity.RESULT_CANCELED, mData)
		finish()
	}
	
	override fun onCameraAccessDenyClicked() {
		trackEvent("sdk_camera_denied", KeyValuePair("camera-blocked", true))
		replace(BaseErrorFragment.newInstance(BaseErrorFragment.ERROR_CODE_CAMERA_ACCESS))
	}
	
	override fun onConfirmDocumentOverview() {
		trackEvent("sdk_instructions_document_read")
		showDocVerificationIfNeeded()
	}
	
	/**
	 * Applies the language to the toolbar and the strings, then leaves the language screen through
	 * the normal back handling.
	 */
	override fun onChooseLanguageClicked(languageId: String) {
		this.languageId = languageId
		mToolbar?.setLanguage(languageId)
		Strings.setLanguage(this, languageId)
		onBackPressed()
	}
	
	/**
	 * The logo is fetched on the IO dispatcher and set on the main thread, and lifecycleScope
	 * cancels the work if the activity is destroyed first. Any failure is logged and leaves the
	 * toolbar logo unchanged. The toolbar language is set at once, without waiting for the
	 * download.
	 */
	private fun updateConfigsUI() {
		flow.logoUrl?.let { logo ->
			lifecycleScope.launch(Dispatchers.Main) {
				val bitmap = lifecycleScope.async(Dispatchers.IO) {
					try {
						val con = URL(logo).openConnection()
						con.useCaches = true
						con.getInputStream().use { BitmapFactory.decodeStream(it) }
					} catch (e: Exception) {
						Log.e("ContentValues", e.message ?: e.toString())
						null
					}
				}.await()
				
				bitmap?.let { mToolbar?.setLogo(it) }
			}
		}
		mToolbar!!.setLanguage(languageId)
	}
	
	fun enableUserActions() {
	}
	
	fun disableUserActions() {
	}
	
	/**
	 * Sets mIsVerified before the fragment appears, so close and back already finish with success.
	 */
	private fun showVerifiedScreen() {
		mIsVerified = true
		mToolbar!!.hideBackButton()
		trackEvent("mati_verification_finished")
		replace(VerifiedFragment.newInstance())
	}
	
	/**
	 * The transition is set after finish: 0 means no enter animation for what lies below, and the
	 * activity slides out downwards.
	 */
	private fun setOkAndFinish() {
		setResult(Activity.RESULT_OK, mData)
		finish()
		overridePendingTransition(0, R.anim.slide_out_to_bottom)
	}
	
	/**
	 * Every screen change goes through this method. The class name serves as both the fragment tag
	 * and the back-stack name. commitAllowingStateLoss lets callbacks navigate even after the
	 * state has been saved. executePendingTransactions then applies the change at once, so a
	 * findFragmentById that follows sees the new screen. Errors from that step are only logged.
	 */
	private fun replace(pKYCBaseFragment: KYCBaseFragment, pWithAnimation: Boolean = true) {
		val tag = pKYCBaseFragment.javaClass.name
		val fragmentManager = supportFragmentManager
		val transaction = fragmentManager.beginTransaction()
		if (pWithAnimation) {
			// The first two animations play on forward navigation, and the last two play when the
			// entry is popped.
			transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right_slow)
		}
		transaction.replace(R.id.container, pKYCBaseFragment, tag)
			.addToBackStack(tag)
			.commitAllowingStateLoss()
		try {
			fragmentManager.executePendingTransactions()
		} catch (whatever: Exception) {
			Log.e("KYCActivity", whatever.message ?: whatever.toString())
		}
	}
	
	/**
	 * On API 23 and above, the light-status-bar flag switches the status icons to dark and a
	 * matching color is used, so view must be non-null there. Older versions only get the plain
	 * color.
	 */
	fun setLightStatusBar(view: View?) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			var flags = view!!.systemUiVisibility
			flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
			view.systemUiVisibility = flags
			window.statusBarColor = ContextCompat.getColor(this, R.color.matiColorPrimaryDarkThemeLightV23)
		} else {
			window.statusBarColor = ContextCompat.getColor(this, R.color.matiColorPrimaryDarkThemeLight)
		}
	}
	
	/**
	 * Resetting the toolbar's systemUiVisibility to 0 removes the light-status-bar flag that
	 * setLightStatusBar sets on the toolbar.
	 */
	fun clearLightStatusBar(view: View?) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mToolbar!!.systemUiVisibility = 0
		}
		window.statusBarColor = ContextCompat.getColor(this, R.color.matiColorPrimaryDarkThemeDark)
	}
	
	/**
	 * Adjusts the toolbar and background for the given screen. Camera and confirm screens hide the
	 * toolbar, and capture and upload screens use the dark theme. The back button follows
	 * backPressAllowed, and the close button is hidden on exit and upload screens.
	 */
	fun updateView(pKYCBaseFragment: KYCBaseFragment) {
		if (pKYCBaseFragment is StartVerificationFragment) {
			mToolbar!!.showChooseLanguage()
		} else {
			mToolbar!!.hideChooseLanguage()
		}
		
		mToolbar!!.visibility = if ((pKYCBaseFragment is TakeSelfieFragment) || (pKYCBaseFragment is ConfirmSelfieFragment) || (pKYCBaseFragment is TakeDocPhotoFrag) || (pKYCBaseFragment is DocumentInfoFragment) || (pKYCBaseFragment is ConfirmDocReadableFragment)) {
			View.GONE
		} else {
			View.VISIBLE
		}
		
		var windowBackgroundColor = if ((pKYCBaseFragment is TakeDocPhotoFrag) || (pKYCBaseFragment is DocUploadFrag) || (pKYCBaseFragment is DocumentInfoFragment) || (pKYCBaseFragment is ConfirmDocReadableFragment) || (pKYCBaseFragment is TakeSelfieFragment) || (pKYCBaseFragment is SelfieUploadFragment) || (pKYCBaseFragment is ConfirmSelfieFragment)) {
			mToolbar!!.changeTheme(MatiToolbar.Theme.DARK)
			clearLightStatusBar(mToolbar)
			R.color.matiBackgroundColorDark
		} else {
			mToolbar!!.changeTheme(MatiToolbar.Theme.LIGHT)
			setLightStatusBar(mToolbar)
			R.color.matiBackgroundColorLight
		}
		
		when {
			// Runs after the dark/light choice so that it overrides both the toolbar theme and the
			// background color for these media screens.
			pKYCBaseFragment is VoiceLivenessFragment || pKYCBaseFragment is VoiceLivenessFragment || pKYCBaseFragment is SelfieVideoFragment -> {
				mToolbar!!.changeTheme(MatiToolbar.Theme.VL)
				windowBackgroundColor = R.color.matiPrimaryText
			}
		}
		if (pKYCBaseFragment.backPressAllowed()) {
			mToolbar!!.showBackButton()
		} else {
			mToolbar!!.hideBackButton()
		}
		if ((pKYCBaseFragment is ExitFragment) || (pKYCBaseFragment is ExitAskReasonFragment) || (pKYCBaseFragment is DocUploadFrag) || (pKYCBaseFragment is SelfieUploadFragment)) {
			mToolbar!!.hideCloseButton()
		} else {
			mToolbar?.showCloseButton()
		}
		
		// Applied last so that the media-screen override above takes effect.
		mRootView.setBackgroundColor(ContextCompat.getColor(this, windowBackgroundColor))
	}
	
	private fun showStartVerificationScreen() {
		replace(StartVerificationFragment.newInstance(), false)
	}
	
	private fun showVerificationScreen() {
		showDocVerificationIfNeeded()
	}
	
	/**
	 * Returns whether the selfie hint was shown. openNextScreen ignores this result.
	 */
	private fun showSelfieVerificationIfNeeded(): Boolean {
		if (flow.hasSelfieVerification()) {
			replace(SelfieHintFragment.newInstance())
			return true
		}
		return false
	}
	
	/**
	 * Chooses the first screen for the current document group. Flows with biometrics but no
	 * documents jump straight to the first biometric step. With more than one group, the documents
	 * overview comes first, and only once; confirming it calls this method again.
	 */
	private fun showDocVerificationIfNeeded() {
		if (!flow.hasDocVerification() && (flow.hasBiometricVerification())) {
			currentVerificationStep = openNextScreen(null)
			return
		}
		
		if (!mDocumentsOverviewShowed) {
			val overviewSteps = verificationSteps.filterIsInstance<DocumentVerificationStep>()
			
			if (overviewSteps.size > 1) {
				mDocumentsOverviewShowed = true
				trackEvent("sdk_instructions_upload_screen_displayed")
				replace(DocumentsOverviewFragment.newInstance())
				return
			}
		}
		
		val docVerificationSteps = verificationSteps.filterIsInstance<DocumentVerificationStep>()
		// One group with a single document type needs no document choice, only a country. In every
		// other case, SelectDocumentFragment offers the acceptable documents of group
		// mVerifiedDocGroups, with the flag true only for group 0.
		when {
			docVerificationSteps.size == 1 && docVerificationSteps[0].acceptableDocuments.size == 1 -> {
				val documentType = docVerificationSteps[0].acceptableDocuments[0]
				val supportedCountries: List<String> = flow.supportedCountries
				
				when {
					// With several supported countries, a first entry of US or CA opens country
					// selection without a preset. Any other first entry is used directly for the
					// hint.
					supportedCountries.size > 1 -> when (supportedCountries[0]) {
						"US", "CA" -> replace(SelectCountryFrag.newInstance(null, documentType, false))
						else -> {
							val country = countriesRepo.getCountryByCode(supportedCountries[0])
							replace(DocumentHintFragment.newInstance(documentType, country, null, true))
						}
					}
					// A single country may still need a region choice, which countriesRepo
					// decides. With no supported countries, the user picks a country on
					// SelectCountryFrag with no preset.
					supportedCountries.isNotEmpty() -> when {
						countriesRepo.shouldShowSelectRegion(supportedCountries[0], docVerificationSteps[0].acceptableDocuments[0]) -> {
							val country = countriesRepo.getCountryByCode(supportedCountries[0])
							replace(SelectCountryFrag.newInstance(country, documentType, true))
						}
						else -> {
							val country = countriesRepo.getCountryByCode(supportedCountries[0])
							replace(DocumentHintFragment.newInstance(documentType, country, null, true))
						}
					}
					else -> replace(SelectCountryFrag.newInstance(null, documentType, false))
				}
			}
			else -> replace(SelectDocumentFragment.newInstance(docVerificationSteps[mVerifiedDocGroups].acceptableDocuments, mVerifiedDocGroups == 0))
		}
	}
	
	/**
	 * Moves from the current biometric step to the next. Example: after VOICE_LIVENESS comes
	 * SELFIE_VIDEO. After SELFIE_VIDEO as the last step, the verified screen opens and the step
	 * becomes null.
	 */
	override fun onProcessed() {
		currentVerificationStep = openNextScreen(currentVerificationStep)
	}
	
	override fun onProcessingError(errorCode: String) {
		trackEvent("sdk_error_liveness_displayed", KeyValuePair("trial_count", mLivenessUploadTrialCount))
		replace(MediaProcessingErrorFragment.newInstance(errorCode))
	}
	
	override fun onError(title: String, subtitle: String) {
		trackEvent("sdk_error_liveness_displayed", KeyValuePair("trial_count", mLivenessUploadTrialCount))
		replace(MediaErrorFragment.newInstance(title, subtitle))
	}
	
	/**
	 * Uses the asynchronous pop without popBackStackIfNeeded, so only the top screen is removed.
	 */
	override fun retryUpload() {
		supportFragmentManager.popBackStack()
	}
	
	/**
	 * Shows the screen for the step after the given one, where null means before the first step.
	 * It returns that next step, or, when the given step is the last, shows the verified screen
	 * and returns null. Callers pass null only in flows without documents, or pass the last
	 * document step or the current biometric step, so the next step is biometric. Example: [doc0,
	 * doc1, VOICE_LIVENESS, SELFIE_VIDEO] with doc1 gives index 1, so VoiceLivenessFragment opens
	 * and VOICE_LIVENESS is returned.
	 */
	private fun openNextScreen(currentVerificationStep: VerificationStep?): VerificationStep? {
		val currentStepIdx = if (currentVerificationStep != null) {
			verificationSteps.indexOf(currentVerificationStep)
		} else {
			-1
		}
		
		return if (verificationSteps.lastIndex == currentStepIdx) {
			showVerifiedScreen()
			null
		} else {
			val nextVerificationStep = verificationSteps[currentStepIdx + 1]
			when (nextVerificationStep) {
				is DocumentVerificationStep -> {
					throw Exception("Can't do anything about it =(")
				}
				is BiometricVerificationStep -> {
					when (nextVerificationStep.biometricType) {
						Biometric.SELFIE -> showSelfieVerificationIfNeeded()
						Biometric.VOICE_LIVENESS -> replace(VoiceLivenessFragment.newInstance())
						Biometric.SELFIE_VIDEO -> replace(SelfieVideoFragment.newInstance())
						else -> {}
					}
				}
			}
			
			nextVerificationStep
		}
	}
}
