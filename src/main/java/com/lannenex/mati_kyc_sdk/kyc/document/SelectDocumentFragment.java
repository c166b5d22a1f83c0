/*
 * Lets the user choose an issuing country and one of the document types passed in, then reports
 * that pair to the host activity. newInstance stores the types as id strings in the arguments, and
 * onCreate turns them back into types. onCreateView inflates one clickable row per type, loads the
 * countries, then sets whether the rows start enabled. The rows stay disabled and half transparent
 * until a country is chosen, either automatically when exactly one is available or through a
 * searchable dialog. A row click passes the chosen country and that row's type to the activity,
 * which must implement OnActionListener.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.R;
import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.KYCBaseFragment;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.SearchableListDialog;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectDocumentFragment extends KYCBaseFragment implements DocumentInterface
{
    /**
     * Arguments key under which newInstance stores the type ids that onCreate reads back.
     */
    private static final String EXTRA_KEY_TYPES = "EXTRA_KEY_TYPES";

    /**
     * Alpha is applied to the whole row container: 1.0 once a country is chosen, 0.5 while none
     * is.
     */
    private static final float ALPHA_ENABLED_ACTION_BUTTON = 1.0F;
    private static final float ALPHA_DISABLED_ACTION_BUTTON = 0.5F;

    private OnActionListener mOnActionListener;

    private TextView mSelectedCountryLabel;
    private ViewGroup mDocsLayout;

    /**
     * Refilled from CountriesManager each time the view is built; showCountriesDialog does nothing
     * while it is empty.
     */
    private List<Country> mCountries = new ArrayList<>();

    /**
     * Set together with mSelectedCountry only in setSelectedCountry; a null mSelectedCountry means
     * no choice has been made yet.
     */
    private String mSelectedCountryName;
    private Country mSelectedCountry;
    private TextView mSelectCountryTV;

    /**
     * Dialog callback that casts the clicked item back to Country, since the dialog is filled from
     * mCountries.
     */
    private SearchableListDialog.SearchableItem mCountriesSelectedItem = new SearchableListDialog.SearchableItem()
    {
        @Override
        public void onSearchableItemClicked(Object item, int position)
        {
            setSelectedCountry((Country) item);
        }
    };
    
    private Group mCountryGroup;
    private List<IdentityDocument.Type> mTypes = new ArrayList<>();

    /**
     * Bundle has no slot for the enum, so each type is stored by its getId string; the list keeps
     * the iteration order of pDocs, which becomes the row order.
     */
    public static SelectDocumentFragment newInstance(Collection<IdentityDocument.Type> pDocs) {
        SelectDocumentFragment fragment = new SelectDocumentFragment();
        Bundle bundle = new Bundle();
        ArrayList<String> list = new ArrayList<>();
        for (IdentityDocument.Type type : pDocs) {
            list.add(type.getId());
        }
        bundle.putStringArrayList(EXTRA_KEY_TYPES, list);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // OnActionListener.
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        assert getArguments() != null;
        // Each id is mapped back with fromId in stored order, so mTypes matches the order given to
        // newInstance.
        final List<String> types = getArguments().getStringArrayList(EXTRA_KEY_TYPES);
        assert types != null;

        for (String id : types) {
            mTypes.add(IdentityDocument.Type.fromId(id));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_select_document, container, false);
        mSelectCountryTV = view.findViewById(R.id.selected_country_tv_select_document_frag);
        mSelectedCountryLabel = view.findViewById(R.id.label_country_selected);

        mDocsLayout = view.findViewById(R.id.docs_container_ll_select_document_frag);
        TextView countryLabel = view.findViewById(R.id.label_country);
        TextView outerTitleTV = view.findViewById(R.id.outer_title_tv_start_verification_frag);
        mCountryGroup = view.findViewById(R.id.group_country);

        // The label is the localized country string with a colon appended.
        countryLabel.setText(Strings.get(R.string.label_country).concat(":"));
        outerTitleTV.setText(Strings.get(R.string.label_select_document));
        
        // Each row is inflated with container for its layout params but not attached (false), then
        // added to mDocsLayout at the end of the loop.
        for (final IdentityDocument.Type type : mTypes)
        {
            View itemView = inflater.inflate(R.layout.item_document, container, false);
            TextView titleTV = itemView.findViewById(R.id.title_tv_document_item);
            ImageView mainIV = itemView.findViewById(R.id.main_iv_item_document);

            titleTV.setText(Strings.get(type.getTitleRes()));
            mainIV.setImageResource(type.getImageRes());

            // The click captures this row's type but reads mSelectedCountry at click time, so it
            // reports the latest choice; a disabled row does not fire clicks, so this runs only
            // after a country has been set.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The listener is null after onDetach, and a click then sends nothing.
                    if (mOnActionListener != null) {
                        mOnActionListener.onDocumentSelected(mSelectedCountry, type);
                    }
                }
            });
            mDocsLayout.addView(itemView);
        }

        // Must run before setUpViewComponents. With a single country this sets
        // mSelectedCountry, and setUpViewComponents reads it to decide whether the rows start
        // enabled. The rows must already be in mDocsLayout, because setDocsSelectable only touches
        // existing children.
        initCountries();
        setUpViewComponents();
        return view;
    }

    private void initCountries()
    {
        // Clearing before adding keeps the list from growing duplicates when the view is rebuilt.
        mCountries.clear();
        mCountries.addAll(CountriesManager.getInstance().getCountries());
        // With exactly one country it is chosen at once and shown as a fixed label instead of the
        // picker text; with zero or several, the picker is shown and nothing is chosen here.
        if (mCountries.size() == 1)
        {
            setSelectedCountry(mCountries.get(0));
            mSelectCountryTV.setVisibility(View.GONE);
            mCountryGroup.setVisibility(View.VISIBLE);
            mSelectedCountryLabel.setText(mSelectedCountryName);
        }
        else
        {
            mSelectCountryTV.setVisibility(View.VISIBLE);
            mCountryGroup.setVisibility(View.GONE);
        }
    }

    private void setUpViewComponents()
    {
        KYCActivity activity = getKYCActivity();
        if (activity == null) return;

        // mSelectedCountry survives view recreation, so a rebuilt screen keeps an earlier
        // choice and its enabled rows.
        if (mSelectedCountry == null)
        {
            mSelectCountryTV.setText(Strings.get(R.string.label_select_country));
            setDocsSelectable(false);
        }
        else
        {
            mSelectCountryTV.setText(mSelectedCountryName);
            setDocsSelectable(true);
        }

        // Tapping the picker text opens the country dialog.
        mSelectCountryTV.setOnClickListener(new SingleClickListener()
        {
            @Override
            public void onSingleClick(View pView) {
                showCountriesDialog();
            }
        });
    }

    private void showCountriesDialog()
    {
        // No dialog is shown without an attached activity or with an empty country list.
        if (getActivity() == null || mCountries.isEmpty()) {
            return;
        }

        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(mCountries);
        searchableListDialog.setTitle(Strings.get(R.string.label_select_country));
        searchableListDialog.setOnSearchableItemClickListener(mCountriesSelectedItem);
        // Shown through the activity's platform fragment manager, not the support one.
        searchableListDialog.show(getActivity().getFragmentManager(),"TAG");
    }

    /**
     * Called from both initCountries and the dialog callback, so name, object, picker text and row
     * state change together in one place; country must be non-null because getName is called on
     * it.
     */
    private void setSelectedCountry(Country country)
    {
        mSelectedCountryName = country.getName();
        mSelectedCountry = country;
        mSelectCountryTV.setText(mSelectedCountryName);
        setDocsSelectable(true);
    }

    private void setDocsSelectable(boolean selectable)
    {
        // Enables or disables every row, then fades the whole container; for example, false leaves
        // all rows disabled and the container at alpha 0.5.
        for (int i = 0; i < mDocsLayout.getChildCount(); i++)
        {
            mDocsLayout.getChildAt(i).setEnabled(selectable);
        }
        mDocsLayout.setAlpha(selectable ? ALPHA_ENABLED_ACTION_BUTTON : ALPHA_DISABLED_ACTION_BUTTON);
    }

    @Override
    public void onDetach()
    {
        // Cleared before super, so row clicks that arrive after detach are dropped.
        mOnActionListener = null;
        super.onDetach();
    }
    
    @Override
    protected boolean backPressAllowed()
    {
        // Tells the base class that back press is not allowed on this screen.
        return false;
    }
    
    @Override
    protected VerificationProgressBar.VerificationState getVerificationState()
    {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress()
    {
        return true;
    }

    @Override
    public IdentityDocument.Type getDocumentType()
    {
        // No document type is fixed on this screen, so it returns null.
        return null;
    }

    /**
     * Must be implemented by the host activity, because onAttach casts the context to it.
     */
    public interface OnActionListener
    {
        void onDocumentSelected(Country pSelectedCountry, IdentityDocument.Type pType);
    }
}
