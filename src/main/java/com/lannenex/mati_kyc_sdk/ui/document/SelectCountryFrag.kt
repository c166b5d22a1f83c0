/*
 * Lets the user pick the country, and for some countries a region, that issued an identity
 * document, then hands the choice to the hosting activity. newInstance stores the document type,
 * an optional preselected country and a region-only flag as arguments. onCreate fixes the country
 * when only one supported country remains, and onViewCreated lays out the country row, the region
 * row and the Next button. Picks made in the searchable dialogs update mSelectedCountry and
 * mSelectedRegion, then rerun setupRegions and setPrimaryButton, so the button is enabled only
 * when the selection is complete.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.models.Country
import com.lannenex.mati_kyc_sdk.models.DocumentType
import com.lannenex.mati_kyc_sdk.models.Province
import com.lannenex.mati_kyc_sdk.models.State
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.ui.utils.findView
import com.lannenex.mati_kyc_sdk.widgets.SearchableListDialog

class SelectCountryFrag : KYCBaseFragment(R.layout.fragment_select_country) {
  private var mSelectedCountry: Country? = null
  /**
   * Holds the region title as shown in the dialog, not its code; it is turned into a code only
   * when Next is clicked.
   */
  private var mSelectedRegion: String? = null
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mSelectedCountry = requireArguments().getSerializable(EXTRA_KEY_SELECTED_COUNTRY) as Country?
    val countries = kycActivity?.countriesRepo?.filterSupported(flow?.supportedCountries)
    // A single supported country overrides the country from the arguments, so the user is never
    // asked to choose.
    if (countries != null && countries.size == 1) {
      mSelectedCountry = countries.first()
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The !! requires the id stored by newInstance to resolve to a DocumentType.
    val documentType = DocumentType.fromId(requireArguments().getString(EXTRA_KEY_TYPE))!!
    val isSelectRegionOnly = requireArguments()
      .getBoolean(EXTRA_KEY_SELECT_REGION_ONLY)
    val docTypeIcon = view.findViewById<ImageView>(R.id.main_iv_select_country_frag)
    setUpMainActionButton(findView<TextView>(R.id.action_primary))
    docTypeIcon.setImageResource(documentType.imageRes)
    val list = kycActivity?.countriesRepo?.filterSupported(flow?.supportedCountries)
    // The !! requires kycActivity and its countriesRepo to be present by the time the view is
    // created.
    setUpViewComponents(documentType, isSelectRegionOnly, list!!)
    // The region starts null here, so a country that needs a region starts with a disabled button.
    setPrimaryButton(mSelectedCountry?.code, mSelectedRegion, documentType)
  }

  /**
   * Shows the region row only when the repo says this country and document type need one, then
   * fills in its placeholder or chosen title and binds its dialog.
   */
  private fun setupRegions(countryCode: String, documentType: DocumentType) {
    if (kycActivity!!.countriesRepo.shouldShowSelectRegion(countryCode, documentType)) {
      findView<TextView>(R.id.selected_region_tv_select_country_frag).visibility =
        View.VISIBLE
      findView<View>(R.id.group_select_region)
        .visibility = View.VISIBLE
    } else {
      findView<TextView>(R.id.selected_region_tv_select_country_frag).visibility =
        View.GONE
      findView<View>(R.id.group_select_region)
        .visibility = View.GONE
    }
    // No region chosen yet: "US" and "CA" get their own prompt and any other code gets an empty
    // label.
    if (mSelectedRegion == null) {
      findView<TextView>(R.id.selected_region_tv_select_country_frag).text =
        when (mSelectedCountry!!.code) {
          "US" -> requireContext().getString(R.string.label_select_state_of_document)
          "CA" -> requireContext().getString(R.string.label_select_province)
          else -> ""
        }
    } else {
      findView<TextView>(R.id.selected_region_tv_select_country_frag).text =
        mSelectedRegion
    }
    // The listener is rebound on each call, so after a country change the dialog lists that
    // country's regions: State titles for "US", Province titles for "CA", and an empty list
    // otherwise.
    findView<TextView>(R.id.selected_region_tv_select_country_frag)
      .setOnClickListener {
        showStatesDialog(
          when (countryCode) {
            "US" -> State.values().map { it.title }
            "CA" -> Province.values().map { it.title }
            else -> emptyList()
          }, documentType
        )
      }
  }

  private fun setUpViewComponents(
    documentType: DocumentType,
    isSelectRegionOnly: Boolean,
    countries: List<Country>
  ) {
    // For example, three countries and no region-only flag give true; a single country or the
    // region-only flag gives false, which locks the country.
    val canChooseCountries: Boolean = countries.size != 1 && !isSelectRegionOnly
    if (mSelectedCountry != null) {
      if (canChooseCountries) {
        findView<TextView>(R.id.selected_country_tv_select_country_frag).text =
          mSelectedCountry?.name
        findView<View>(R.id.group_select_country)
          .visibility = View.VISIBLE
      } else {
        // When the country is locked, the title shows the document title and the country name on
        // two lines, and the country row is hidden.
        findView<TextView>(R.id.inner_title_tv_select_country_frag).text =
          String.format(
            "%s\n%s",
            requireContext().getString(documentType.titleRes),
            mSelectedCountry!!.name
          )
        findView<View>(R.id.group_select_country)
          .visibility = View.GONE
      }
      // Region setup runs only once a country is known; showCountriesDialog runs it again after a
      // new pick.
      setupRegions(mSelectedCountry!!.code, documentType)
    } else {
      findView<TextView>(R.id.inner_title_tv_select_country_frag).text =
        requireContext().getString(documentType.titleRes)
      findView<View>(R.id.group_select_country).visibility = View.VISIBLE
      findView<TextView>(R.id.selected_country_tv_select_country_frag).text =
        requireContext().getString(R.string.label_select_country_of_document)
    }
    findView<TextView>(R.id.selected_country_tv_select_country_frag)
      .setOnClickListener {
        // The listener is set in both branches, but it opens the dialog only when choosing is
        // allowed.
        if (canChooseCountries) showCountriesDialog(countries, documentType)
      }
  }

  fun setPrimaryButton(
    selectedCountryCode: String?,
    selectedRegion: String?,
    documentType: DocumentType
  ) {
    // For example, with "US" and a region the repo requires, a null region gives false, and
    // picking a state gives true.
    val isEnabled = selectedCountryCode != null && (
      !kycActivity!!.countriesRepo.shouldShowSelectRegion(selectedCountryCode, documentType) ||
        selectedRegion != null
      )
    findView<TextView>(R.id.action_primary).isEnabled = isEnabled
    findView<TextView>(R.id.action_primary).alpha =
      if (isEnabled) ALPHA_ENABLED_ACTION_BUTTON else ALPHA_DISABLED_ACTION_BUTTON
    findView<TextView>(R.id.action_primary).text =
      requireContext().getString(R.string.label_next)
    val documentTypeFromArguments = DocumentType.fromId(requireArguments().getString(EXTRA_KEY_TYPE))!!
    // The listener captures the values from this call, so every change to the selection must call
    // this method again, as both dialog handlers do.
    findView<TextView>(R.id.action_primary).setOnClickListener {
      if (isEnabled) {
        // Region titles become codes through Province or State; any other country sends a null
        // region.
        mOnActionListener.onDocumentCountrySelected(
          documentTypeFromArguments,
          mSelectedCountry!!, when (selectedCountryCode) {
            "CA" -> Province.codeFromTitle(selectedRegion)
            "US" -> State.codeFromTitle(selectedRegion)
            else -> null
          }
        )
      }
    }
  }

  private fun showStatesDialog(regions: List<String>, documentType: DocumentType) {
    // Does nothing if the fragment is no longer attached to an activity.
    if (activity == null) return
    val searchableListDialog: SearchableListDialog<String> =
      SearchableListDialog.newInstance(regions)
    when (mSelectedCountry!!.code) {
      "US" -> searchableListDialog.setTitle(requireContext().getString(R.string.label_select_state_of_document))
      "CA" -> searchableListDialog.setTitle(requireContext().getString(R.string.label_select_province))
    }
    searchableListDialog.setOnSearchableItemClickListener(object :
      SearchableListDialog.SearchableItem<String> {
      override fun onSearchableItemClicked(region: String, position: Int) {
        // Picking the region that is already selected changes nothing.
        if (mSelectedRegion != region) {
          mSelectedRegion = region
          findView<TextView>(R.id.selected_region_tv_select_country_frag).text =
            mSelectedRegion
          setPrimaryButton(
            mSelectedCountry?.code,
            mSelectedRegion, documentType
          )
        }
      }
    })
    searchableListDialog.show(parentFragmentManager, "TAG")
  }

  private fun showCountriesDialog(countries: List<Country>, documentType: DocumentType) {
    val searchableListDialog: SearchableListDialog<Country> =
      SearchableListDialog.newInstance(countries)
    searchableListDialog.setTitle(requireContext().getString(R.string.label_select_country_of_document))
    searchableListDialog.setOnSearchableItemClickListener(object :
      SearchableListDialog.SearchableItem<Country> {
      override fun onSearchableItemClicked(country: Country, position: Int) {
        // Picking the current country again keeps the chosen region.
        if (mSelectedCountry != country) {
          // A new country invalidates the previously chosen region
          mSelectedRegion = null
          mSelectedCountry = country
          findView<TextView>(R.id.selected_country_tv_select_country_frag).text =
            country.name
          // Region visibility is updated first, so the button check that follows uses the new
          // country.
          setupRegions(country.code, documentType)
          setPrimaryButton(
            mSelectedCountry?.code,
            mSelectedRegion, documentType
          )
        }
      }
    })
    searchableListDialog.show(parentFragmentManager, "TAG")
  }

  override fun backPressAllowed(): Boolean {
    return true
  }

  /**
   * Read on every access; the cast throws unless the hosting activity implements OnActionListener.
   */
  private val mOnActionListener: OnActionListener
    get() = kycActivity as OnActionListener

  interface OnActionListener {
    fun onDocumentCountrySelected(
      pDocumentType: DocumentType,
      pDocIssueCountry: Country,
      pRegion: String?
    )
  }

  companion object {
    private const val EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE"
    private const val EXTRA_KEY_SELECTED_COUNTRY = "EXTRA_KEY_SELECTED_COUNTRY"
    private const val EXTRA_KEY_SELECT_REGION_ONLY = "EXTRA_KEY_SELECT_REGION_ONLY"
    private const val ALPHA_DISABLED_ACTION_BUTTON = 0.5f
    private const val ALPHA_ENABLED_ACTION_BUTTON = 1f
    /**
     * The preselected country may be null, in which case the screen opens with the country prompt.
     */
    fun newInstance(
      pSelectedCountry: Country?,
      pDocumentType: DocumentType,
      pIsSelectRegionOnly: Boolean
    ): SelectCountryFrag {
      val selectCountryFrag = SelectCountryFrag()
      val args = Bundle()
      args.putSerializable(EXTRA_KEY_SELECTED_COUNTRY, pSelectedCountry)
      args.putString(EXTRA_KEY_TYPE, pDocumentType.id)
      args.putBoolean(EXTRA_KEY_SELECT_REGION_ONLY, pIsSelectRegionOnly)
      selectCountryFrag.arguments = args
      return selectCountryFrag
    }
  }
}
