/*
 * Keeps the user's chosen city in a lazily created shared instance, read from the CITY_SELECTED
 * configuration JSON on first access and written back on each accepted save. When nothing is
 * stored, the name falls back to the home_city string and the id to 239.
 */
package com.learn.touch.city;

import android.text.TextUtils;

import com.learn.lib.util.CommonUtils;
import com.learn.touch.R;
import com.learn.touch.app.LTApp;
import com.learn.touch.city.model.City;

public class CitySelectionStore {
    private City selectedCity;

    private CitySelectionStore() {
        selectedCity = CommonUtils
                .fromJson(LTApp.resetConfiguration().getString("CITY_SELECTED"), City.class);
    }

    private static CitySelectionStore instance = null;
    public static CitySelectionStore getInstance() {
        if (instance == null) {
            synchronized (CitySelectionStore.class) {
                if (instance == null) {
                    instance = new CitySelectionStore();
                }
            }
        }
        return instance;
    }

    public void saveSelectedCity(City city) {
        // A null city or one with an empty name is ignored, and the previous choice stays.
        if (city != null && !TextUtils.isEmpty(city.name)) {
            LTApp.resetConfiguration().putString("CITY_SELECTED", new com.google.gson.Gson().toJson(city));
            selectedCity = city;
        }
    }

    public City getSelectedCity() {
        return selectedCity;
    }

    public String getCityName() {
        return selectedCity == null ? LTApp.initInstance().getString(R.string.home_city) : selectedCity.name;
    }

    public int getCityId() {
        return selectedCity == null ? 239 : selectedCity.id;
    }
}
