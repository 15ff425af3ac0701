/*
 * Pairs the abstract screen class, built on PresenterActivity and declaring the callbacks the list
 * makes on user actions, with the abstract base for the list part, built on BaseView;
 * CitySelectFragment and CityListView extend them.
 */
package com.learn.touch.city;

import com.learn.touch.app.BaseView;
import com.learn.touch.app.PresenterActivity;
import com.learn.touch.city.model.City;

public class CitySelectContract {
    abstract static class CitySelectView extends PresenterActivity<CitySelectPresenterBase, CitySelectModel> {
        public abstract void onCitySelected(City city);

        public abstract void relocate();

        public abstract void onLocationClicked();

        public abstract void showLocationSettingsDialog();
    }

    abstract static class CitySelectPresenterBase extends BaseView<CitySelectView> {
        public CitySelectPresenterBase(CitySelectView view) {
            super(view);
        }
    }
}
