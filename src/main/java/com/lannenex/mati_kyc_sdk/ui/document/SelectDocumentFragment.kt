/*
 * Lets the user pick an issuing country, then one of the document types given in the arguments,
 * and reports the pair to the hosting activity. newInstance stores the type ids and the back-press
 * flag in the arguments, and the lazy types list reads them back. onViewCreated adds one row per
 * type, then loads the supported countries and either preselects the only one or leaves the rows
 * disabled. The rows stay disabled until a country is chosen from the searchable dialog.
 * setSelectedCountry and setDocsSelectable act on the rows already in the container, so the rows
 * must be added first.
 */
package com.lannenex.mati_kyc_sdk.ui.document

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.lannenex.mati_kyc_sdk.R
import com.lannenex.mati_kyc_sdk.models.Country
import com.lannenex.mati_kyc_sdk.models.DocumentType
import com.lannenex.mati_kyc_sdk.models.KeyValuePair
import com.lannenex.mati_kyc_sdk.ui.common.KYCBaseFragment
import com.lannenex.mati_kyc_sdk.ui.utils.findView
import com.lannenex.mati_kyc_sdk.widgets.SearchableListDialog

internal class SelectDocumentFragment : KYCBaseFragment(
    R.layout.fragment_select_document
),
    DocumentInterface {
    /**
     * The host activity must implement this to receive the chosen country and document type.
     */
    interface OnActionListener {
        fun onDocumentSelected(pDocIssueCountry: Country, pDocType: DocumentType)
    }

    /**
     * Kept on the instance rather than in the saved state, so a view rebuilt on the same instance
     * reuses an earlier choice.
     */
    private var mSelectedCountry: Country? = null
    /**
     * Needs the list written by newInstance; the !! throws if the fragment was built without it.
     */
    private val types: List<DocumentType> by lazy {
        requireArguments().getStringArrayList(EXTRA_KEY_TYPES)!!.map {
            DocumentType.fromId(
                it
            )
        }
    }

    /**
     * A null activity gives a null listener, but an activity that does not implement
     * OnActionListener makes the cast throw.
     */
    private val onActionListener: OnActionListener?
        get() = kycActivity as OnActionListener?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The selection label depends only on the number of types: one type gives "CountryOnly",
        // two or more give "CountryAndType".
        trackEvent(
            "sdk_select_doc_country_displayed",
            KeyValuePair("selection", if (types.size == 1) "CountryOnly" else "CountryAndType")
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
            view,
            savedInstanceState
        )

        /* outerTitle */
        val outerTitleTV = view.findViewById<TextView>(R.id.outer_title_tv_start_verification_frag)
        outerTitleTV.text = requireContext().getString(R.string.label_select_document)

        /* types */
        val documentContainer = findView<LinearLayout>(R.id.docs_container_ll_select_document_frag)

        types.filterNotNull().forEach {
            val v: View = LayoutInflater.from(context)
                .inflate(
                    R.layout.item_document,
                    documentContainer,
                    false
                )
            val titleTV = v.findViewById<TextView>(R.id.title_tv_document_item)
            val mainIV = v.findViewById<ImageView>(R.id.main_iv_item_document)

            titleTV.text = requireContext().getString(it.titleRes)
            mainIV.setImageResource(it.imageRes)

            // Rows start disabled and are enabled only once a country is set, so a click does not
            // reach this listener before then and the !! has a value.
            v.setOnClickListener { _ ->
                onActionListener?.onDocumentSelected(mSelectedCountry!!, it)
            }

            documentContainer.addView(v)
        }

        /* country */
        val selectedCountryTV = findView<TextView>(R.id.selected_country_tv_select_document_frag)
        // Keeps only the countries that the repository reports as supported for the current flow;
        // the !! throws if there is no activity or repository.
        val countries = kycActivity?.countriesRepo?.filterSupported(flow?.supportedCountries)!!

        // If there is only one supported country
        if (countries.size == 1) {
            val country = countries.first()
            setSelectedCountry(country)
            findView<TextView>(R.id.label_country).text =
                requireContext().getString(R.string.label_country) + ": " + country.name
            selectedCountryTV.visibility = View.GONE
            findView<Group>(R.id.group_country).visibility = View.VISIBLE
            selectedCountryTV.text = country.name

            // If there is more than one supported country
        } else {
            // With several countries, or none, the picker text is shown instead of the static
            // label.
            selectedCountryTV.visibility = View.VISIBLE
            findView<Group>(R.id.group_country).visibility = View.GONE
        }

        /* country - not selected yet, documents disabled */
        if (mSelectedCountry == null) {
            selectedCountryTV.text = requireContext().getString(R.string.label_select_country)
            setDocsSelectable(false)

            /* country - already selected, documents enabled */
        } else {
            selectedCountryTV.text = mSelectedCountry?.name
            setDocsSelectable(true)
        }
        selectedCountryTV.setOnClickListener { showCountriesDialog(countries) }
    }

    private fun showCountriesDialog(countries: List<Country>) {
        // A detached fragment has no activity to host the dialog.
        if (activity == null)
            return

        // An empty list shows no dialog, so the rows stay disabled.
        if (countries.isNotEmpty()) {
            val searchableListDialog = SearchableListDialog.newInstance(countries)
            searchableListDialog.setTitle(requireContext().getString(R.string.label_select_country))
            searchableListDialog.setOnSearchableItemClickListener(object :
                SearchableListDialog.SearchableItem<Country> {
                override fun onSearchableItemClicked(
                    item: Country,
                    position: Int
                ) {
                    // Choosing a country enables the document rows.
                    setSelectedCountry(item)
                }
            })

            searchableListDialog.show(
                requireFragmentManager(),
                "TAG"
            )
        }
    }

    private fun setSelectedCountry(country: Country) {
        mSelectedCountry = country
        findView<TextView>(R.id.selected_country_tv_select_document_frag).text = country.name
        setDocsSelectable(true)
    }

    /**
     * Each row is enabled or disabled on its own, while the alpha is set once on the container: 1
     * when selectable, 0.5 when not.
     */
    private fun setDocsSelectable(selectable: Boolean) {
        val container = findView<ViewGroup>(R.id.docs_container_ll_select_document_frag)
        for (i in 0 until container.childCount) {
            container.getChildAt(i).isEnabled = selectable
        }

        container.alpha = if (selectable) ALPHA_ENABLED_ACTION_BUTTON else ALPHA_DISABLED_ACTION_BUTTON
    }

    /**
     * Reads the flag that newInstance stored in the arguments.
     */
    override fun backPressAllowed(): Boolean = requireArguments().getBoolean(EXTRA_KEY_BACK_PRESSED_ALLOWED)

    /**
     * No document type is fixed yet on this screen, so it reports none.
     */
    override fun getDocumentType(): DocumentType? = null

    companion object {
        private const val EXTRA_KEY_TYPES = "EXTRA_KEY_TYPES"
        private const val EXTRA_KEY_BACK_PRESSED_ALLOWED = "EXTRA_KEY_BACK_PRESSED_ALLOWED"
        private const val ALPHA_DISABLED_ACTION_BUTTON = .5f
        private const val ALPHA_ENABLED_ACTION_BUTTON = 1f

        /**
         * Types are passed as ids so they fit in a Bundle, and they keep the order of the given
         * collection.
         */
        fun newInstance(
            pDocs: Collection<DocumentType>,
            backPressAllowed: Boolean
        ): SelectDocumentFragment {
            val frag = SelectDocumentFragment()
            val args = Bundle()
            val list: ArrayList<String> = ArrayList()

            for (type in pDocs) {
                list.add(type.id)
            }
            args.putStringArrayList(
                EXTRA_KEY_TYPES,
                list
            )
            args.putBoolean(
                EXTRA_KEY_BACK_PRESSED_ALLOWED,
                backPressAllowed
            )
            frag.arguments = args

            return frag
        }
    }
}
