/*
 * Lets the user choose the country that issued a document and, when that country and document type
 * call for it, a state. Countries come from the CountriesManager singleton, and when it lists
 * exactly one, that country is picked without asking. Whether the state picker is shown is decided
 * by CountriesManager.shouldShowSelectRegion for the current country and type. The Next button
 * stays disabled at half opacity until a country and any required state are chosen. On Next the
 * host receives the type, the country and the state code converted from its title, or null when no
 * state is needed.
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
import com.lannenex.mati_kyc_sdk.models.State;
import com.lannenex.mati_kyc_sdk.utils.SingleClickListener;
import com.lannenex.mati_kyc_sdk.utils.Strings;
import com.lannenex.mati_kyc_sdk.widgets.SearchableListDialog;
import com.lannenex.mati_kyc_sdk.widgets.VerificationProgressBar;

import java.util.ArrayList;
import java.util.List;

public class SelectCountryFrag extends KYCBaseFragment {

    /**
     * The host context, cast in onAttach; null after onDetach, which makes the Next handler return
     * early.
     */
    private OnActionListener mOnActionListener;

    private static final String EXTRA_KEY_TYPE = "EXTRA_KEY_TYPE";
    private static final String EXTRA_KEY_SELECTED_COUNTRY = "EXTRA_KEY_SELECTED_COUNTRY";
    private static final String EXTRA_KEY_SELECT_REGION_ONLY = "EXTRA_KEY_SELECT_REGION_ONLY";

    private static final float ALPHA_ENABLED_ACTION_BUTTON = 1f;
    private static final float ALPHA_DISABLED_ACTION_BUTTON = 0.5f;

    /**
     * Reused list, cleared and refilled in initCountries, and also passed to the country dialog,
     * so its items are Country objects.
     */
    private List<Country> mCountries = new ArrayList<>();
    /**
     * Titles of every State value in enum order; the chosen title is turned back into a code with
     * State.codeFromTitle.
     */
    private List<String> mRegions;

    private IdentityDocument.Type mDocumentType;
    private Country mSelectedCountry;
    /**
     * Kept alongside mSelectedCountry so the label can be set without calling getName again; stays
     * null while no country is chosen.
     */
    private String mSelectedCountryName;
    /**
     * Null until a state is picked, and not cleared when the country changes, so an earlier pick
     * still counts for a later country that needs a state.
     */
    private String mSelectedRegionName;
    /**
     * When true and a country was passed in, the country picker is hidden and only the state can
     * be chosen.
     */
    private boolean mIsSelectRegionOnly;

    private TextView mSelectedCountryTV;
    private TextView mSelectedRegionTV;
    private TextView mActionTV;
    private Group mSelectCountryGroup;
    private Group mSelectRegionGroup;
    private TextView mInnerTitleTV;

    public interface OnActionListener {
        void onDocumentCountrySelected(IdentityDocument.Type documentType,
                                       Country docIssueCountry,
                                       String region);
    }

    public static SelectCountryFrag newInstance(Country pSelectedCountry,
                                                IdentityDocument.Type pDocumentType,
                                                boolean pIsSelectRegionOnly) {
        SelectCountryFrag fragment = new SelectCountryFrag();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_KEY_SELECTED_COUNTRY, pSelectedCountry);
        args.putString(EXTRA_KEY_TYPE, pDocumentType.getId());
        args.putBoolean(EXTRA_KEY_SELECT_REGION_ONLY, pIsSelectRegionOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mOnActionListener = (OnActionListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        assert args != null;
        mDocumentType = IdentityDocument.Type.fromId(args.getString(EXTRA_KEY_TYPE));
        // The passed country may be null, in which case the user must pick one.
        mSelectedCountry = (Country) args.getSerializable(EXTRA_KEY_SELECTED_COUNTRY);
        if (mSelectedCountry != null) {
            mSelectedCountryName = mSelectedCountry.getName();
        }
        mIsSelectRegionOnly = args.getBoolean(EXTRA_KEY_SELECT_REGION_ONLY);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_country, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView docTypeIcon = view.findViewById(R.id.main_iv_select_country_frag);
        mSelectedCountryTV = view.findViewById(R.id.selected_country_tv_select_country_frag);
        mSelectedRegionTV = view.findViewById(R.id.selected_region_tv_select_country_frag);
        mSelectCountryGroup = view.findViewById(R.id.group_select_country);
        mSelectRegionGroup = view.findViewById(R.id.group_select_region);
        mActionTV = view.findViewById(R.id.action_primary);
        mActionTV.setText(Strings.get(R.string.label_next));
        mActionTV.setOnClickListener(actionClickListener);
        setUpMainActionButton(mActionTV);
        mInnerTitleTV = view.findViewById(R.id.inner_title_tv_select_country_frag);
        TextView selectCountryTV = view.findViewById(R.id.select_country_tv_select_country_frag);
        TextView selectRegionTV = view.findViewById(R.id.select_region_tv_select_country_frag);

        // Document types other than the four listed fall back to a globe icon.
        int drawableRes;
        switch (mDocumentType) {
            case PASSPORT:
                drawableRes = R.drawable.image_passport;
                break;
            case NATIONAL_ID:
                drawableRes = R.drawable.image_national_id;
                break;
            case DRIVING_LICENSE:
                drawableRes = R.drawable.image_driving_license;
                break;
            case PROOF_OF_ADDRESS:
                drawableRes = R.drawable.image_proof_of_address;
                break;
            default:
                drawableRes = R.drawable.ic_earth;
        }
        docTypeIcon.setImageResource(drawableRes);
        selectCountryTV.setText(Strings.get(R.string.label_select_country_of_document));
        selectRegionTV.setText(Strings.get(R.string.label_select_state_of_document));

        // The views are looked up before this because initCountries may call setSelectedCountry,
        // which writes to them; it also runs before setUpViewComponents, which reads the selection
        // it makes.
        initCountries();
        initRegions();
        setUpViewComponents();
    }

    @Override
    public void onDetach() {
        mOnActionListener = null;
        super.onDetach();
    }

    @Override
    protected boolean backPressAllowed() {
        return true;
    }

    @Override
    protected VerificationProgressBar.VerificationState getVerificationState() {
        return VerificationProgressBar.VerificationState.DOCUMENT;
    }

    @Override
    protected boolean isShowVerificationProgress() {
        return true;
    }

    private View.OnClickListener actionClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View pView) {
            // Repeats the disabled-button rule in code, so Next does nothing without a country or,
            // when one is required, a state.
            if (mOnActionListener == null || mSelectedCountry == null) {
                return;
            }
            // Holds whether the current country and type require a state.
            boolean usSelected = shouldShowSelectRegion();
            if (usSelected && mSelectedRegionName == null) {
                return;
            }
            mOnActionListener.onDocumentCountrySelected(mDocumentType,
                    mSelectedCountry,
                    usSelected ? State.codeFromTitle(mSelectedRegionName) : null);
        }
    };

    private SearchableListDialog.SearchableItem mCountriesSelectedItem = new SearchableListDialog.SearchableItem() {
        @Override
        public void onSearchableItemClicked(Object item, int position) {
            // The cast holds because this listener is only given to the dialog built from
            // mCountries.
            setSelectedCountry((Country) item);
        }
    };

    private SearchableListDialog.SearchableItem mRegionsSelectedItem = new SearchableListDialog.SearchableItem() {
        @Override
        public void onSearchableItemClicked(Object item, int position) {
            // Items are the title strings from mRegions, so toString gives the title itself.
            mSelectedRegionName = item.toString();
            mSelectedRegionTV.setText(mSelectedRegionName);
            // The state picker is shown only once a country is chosen, so choosing a state
            // completes the selection.
            mActionTV.setEnabled(true);
            mActionTV.setAlpha(ALPHA_ENABLED_ACTION_BUTTON);
        }
    };

    private void initCountries() {
        mCountries.clear();
        mCountries.addAll(CountriesManager.getInstance().getCountries());
        // With exactly one country there is nothing to choose, so it is selected at once; with
        // zero or several, the selection is left as it was.
        if (mCountries.size() == 1) {
            setSelectedCountry(mCountries.get(0));
        }
    }

    private void initRegions() {
        mRegions = new ArrayList<>();
        for (State state : State.values()) {
            mRegions.add(state.getTitle());
        }
    }

    private void setUpViewComponents() {
        KYCActivity activity = getKYCActivity();
        // Without the KYC activity, setup stops, so the labels, button state and click listeners
        // are left as the layout defines them.
        if (activity == null) {
            return;
        }

        // Example: with a single listed country, or region-only mode with a country given, the
        // title shows the document title and country name on two lines and the country row is
        // hidden.
        if (mSelectedCountry != null && (mCountries.size() == 1 || mIsSelectRegionOnly)) {
            mInnerTitleTV.setText(String.format("%s\n%s",
                    Strings.get(mDocumentType.getTitleRes()),
                    mSelectedCountry.getName()));
            mSelectCountryGroup.setVisibility(View.GONE);
        } else {
            mInnerTitleTV.setText(Strings.get(mDocumentType.getTitleRes()));
            mSelectCountryGroup.setVisibility(View.VISIBLE);
        }

        if (mSelectedCountry == null) {
            mSelectedCountryTV.setText(Strings.get(R.string.label_select_country_of_document));
            mActionTV.setEnabled(false);
            mActionTV.setAlpha(ALPHA_DISABLED_ACTION_BUTTON);
        } else {
            mSelectedCountryTV.setText(mSelectedCountryName);
            // The state row is only made visible here, never hidden; when no state is needed it
            // stays as the layout sets it.
            if (shouldShowSelectRegion()) {
                mSelectRegionGroup.setVisibility(View.VISIBLE);
                if (mSelectedRegionName == null) {
                    mActionTV.setEnabled(false);
                    mActionTV.setAlpha(ALPHA_DISABLED_ACTION_BUTTON);
                }
            }
        }

        if (mSelectedRegionName == null) {
            mSelectedRegionTV.setText(Strings.get(R.string.label_select_state_of_document));
        } else {
            mSelectedRegionTV.setText(mSelectedRegionName);
        }
        // The listeners are attached again each time the view is created, because the views are
        // new after recreation.
        mSelectedRegionTV.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                showStatesDialog();
            }
        });
        mSelectedCountryTV.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View pView) {
                showCountriesDialog();
            }
        });
    }

    /**
     * Example: choosing a country that needs a state while no state is picked shows the state row
     * and disables Next at alpha 0.5; choosing one that needs none hides the row and enables Next.
     */
    private void setSelectedCountry(Country country) {
        mSelectedCountryName = country.getName();
        mSelectedCountry = country;
        mSelectedCountryTV.setText(mSelectedCountryName);
        mSelectRegionGroup.setVisibility(shouldShowSelectRegion() ? View.VISIBLE : View.GONE);
        boolean enabled = !shouldShowSelectRegion() || mSelectedRegionName != null;
        mActionTV.setEnabled(enabled);
        mActionTV.setAlpha(enabled ? ALPHA_ENABLED_ACTION_BUTTON : ALPHA_DISABLED_ACTION_BUTTON);
    }

    private void showStatesDialog() {
        // A dialog is shown only while the fragment is attached to an activity.
        if (getActivity() == null) {
            return;
        }
        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(mRegions);
        searchableListDialog.setTitle(Strings.get(R.string.label_select_state_of_document));
        searchableListDialog.setOnSearchableItemClickListener(mRegionsSelectedItem);
        // Uses the activity's framework FragmentManager, not the fragment's child manager.
        searchableListDialog.show(getActivity().getFragmentManager(), "TAG");
    }

    private void showCountriesDialog() {
        // An empty country list opens no dialog, so the user cannot get past this screen.
        if (getActivity() == null || mCountries.isEmpty()) {
            return;
        }
        SearchableListDialog searchableListDialog = SearchableListDialog.newInstance(mCountries);
        searchableListDialog.setTitle(Strings.get(R.string.label_select_country_of_document));
        searchableListDialog.setOnSearchableItemClickListener(mCountriesSelectedItem);
        searchableListDialog.show(getActivity().getFragmentManager(), "TAG");
    }

    private boolean shouldShowSelectRegion() {
        // The country may be null; how that case is handled is up to CountriesManager.
        return CountriesManager.getInstance().shouldShowSelectRegion(mSelectedCountry, mDocumentType);
    }
}
