/*
 * Loads the country list from the server, optionally filters it by the configured supported
 * countries, and exposes it as LiveData. It can then republish the list with translated names and
 * pinned countries first. init creates the single instance and starts the request, and getInstance
 * returns null until init has run. The server callback fills mCountriesMap, which
 * translateCountries later reads, so translating before the response arrives publishes an empty
 * list. shouldShowSelectRegion is a standalone rule for when a region choice applies.
 */
package com.lannenex.mati_kyc_sdk.kyc.document;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.models.Countries;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.server.RequestManager;
import com.lannenex.mati_kyc_sdk.server.request.GetCountriesRequest;
import com.lannenex.mati_kyc_sdk.server.response.GetCountriesResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CountriesManager {

  /**
   * Holds null until a server response is processed, and getCountries turns that null into an
   * empty list.
   */
  private                  MutableLiveData<List<Country>> mCountries = new MutableLiveData<>();
  private                  HashMap<String, Country>       mCountriesMap;
  private static           CountriesManager               sInstance;

  private CountriesManager() {
    mCountriesMap = new HashMap<>();
    mCountries.setValue(null);
    initCountries();
  }

  public static void init() {
    // Each call builds a new instance and sends a new request, replacing any earlier instance.
    sInstance = new CountriesManager();
  }

  public static CountriesManager getInstance() {
    return sInstance;
  }

  public LiveData<List<Country>> getCountriesLiveData() {
    return mCountries;
  }

  public List<Country> getCountries() {
    return mCountries.getValue() == null ? new ArrayList<>() : mCountries.getValue();
  }

  private void initCountries() {
    RequestManager.getInstance().privateRequest(new GetCountriesRequest<>(Mati.getInstance().getClientId(), GetCountriesResponse.class), new RequestManager.Callback<GetCountriesResponse>() {
      @Override
      public void callback(GetCountriesResponse pResponse) {
        // On a failed response, or when no configuration is loaded yet, nothing is published and
        // the list stays as it was.
        if (pResponse.isSuccess()) {
          Configurations config = Mati.getInstance().getConfigurations().getValue();
          if (config != null) {
            String[] supportedCountries = config.getSupportedCountries();
            if (supportedCountries != null && supportedCountries.length > 0) {
              // Codes are looked up in the response map one by one, and codes the server does not
              // return are skipped. For example, with supported ["MX","XX"], only MX is kept if XX
              // is absent. Entries are added to the existing map rather than to a fresh one.
              for (String supportedCountry: supportedCountries) {
                Country country = pResponse.getCountries().get(supportedCountry);
                if (country != null) {
                  mCountriesMap.put(supportedCountry, country);
                }
              }
            } else {
              // An empty or absent supported list means that every country from the response is
              // kept.
              mCountriesMap = new HashMap<>(pResponse.getCountries());
            }
            mCountries.setValue(new ArrayList<>(mCountriesMap.values()));
          }
        }
      }
    });
  }

  public boolean shouldShowSelectRegion(Country pCountry, IdentityDocument.Type pDocType) {
    // Requires a non-null country with a non-null code. Only US documents of type driving license
    // or national ID return true, so a US passport or any non-US document returns false.
    if (!pCountry.getCode().equals(Countries.US.name())) {
      return false;
    } else {
      return pDocType == IdentityDocument.Type.DRIVING_LICENSE
              || pDocType == IdentityDocument.Type.NATIONAL_ID;
    }
  }

  public void translateCountries() {
    List<Country> translatedValues = new ArrayList<>();
    for (Country country: mCountriesMap.values()) {
      String code = country.getCode();
      // Falls back to the server name when no displayed name exists for the code in the default
      // configuration's language. Each entry is a new Country that keeps the original unsupported
      // flag.
      String value = Countries.getDisplayedName(code, Configurations.getDefault().getLanguage());
      translatedValues.add(new Country(code, value != null ? value : country.getName(), country.isUnsupported()));
    }

    Collections.sort(translatedValues);

    // Move pinned countries to the top, in their configured order
    Configurations config = Mati.getInstance().getConfigurations().getValue();
    // Pinning is skipped when no configuration is loaded or no pinned codes are set, which leaves
    // the sorted order as it is.
    if (config != null && config.getPinnedCountries() != null && config.getPinnedCountries().length > 0) {
      int pinned = 0;
      for (int i = 0; i < config.getPinnedCountries().length; i++) {
        Country country = getCountryByCode(translatedValues, config.getPinnedCountries()[i]);
        if (translatedValues.remove(country)) {
          // Each pinned country found goes right after the ones placed before it, so pinned
          // countries lead in configured order. For example, pinned ["MX","US"] puts MX at 0 and
          // then US at 1. Math.min keeps the index within bounds. A code not in the list yields
          // null, remove(null) returns false, and the code is skipped.
          translatedValues.add(Math.min(pinned++, translatedValues.size()), country);
        }
      }
    }

    mCountries.setValue(translatedValues);
  }

  private Country getCountryByCode(List<Country> list, String code) {
    // A linear scan that returns the first match, or null when the code is absent or is itself
    // null.
    for (Country country : list) {
      if (country.getCode().equals(code)) {
        return country;
      }
    }
    return null;
  }
}
