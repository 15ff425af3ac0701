/*
 * Hosts the city picker: creates CitySelectPresenter from the launch Uri or an existing model,
 * builds CityListView as the list part, and starts loading city data once the activity exists. A
 * LocationHelper follows the lifecycle: it is created with this as listener in onCreate, started
 * in onStart, stopped in onStop, and unregistered and dropped in onDestroy. Each device fix stores
 * coordinates in the model and, while no location is known, asks the presenter for one from the
 * server. A chosen city is saved in CitySelectionStore; then the screen either opens home on first
 * launch or returns the city as its result.
 */
package com.learn.touch.city;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.learn.lib.util.AndroidUtils;
import com.learn.touch.R;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.BaseView;
import com.learn.touch.city.model.City;

public class CitySelectFragment extends CitySelectContract.CitySelectView implements
        BDLocationListener {
    @Override
    protected BasePresenter<CitySelectModel> createPresenter(Uri uri) {
        return new CitySelectModel.CitySelectPresenter(uri);
    }

    @Override
    protected BasePresenter<CitySelectModel> createPresenter(CitySelectModel model) {
        return new CitySelectModel.CitySelectPresenter(model);
    }

    @Override
    public String getPageName() {
        return "city_select";
    }

    @Override
    public void onCitySelected(City city) {
        if (city != null && AndroidUtils.isActivityAlive(getActivity())) {
            Intent data = new Intent();
            data.putExtra("city", city);
            CitySelectionStore.getInstance().saveSelectedCity(city);
            // The store is written first in both cases. firstLaunch above 0 opens the home Uri and
            // finishes; otherwise the city goes back as RESULT_OK under the "city" extra.
            if (getModel().firstLaunch > 0) {
                startActivity(new Intent(Intent.ACTION_VIEW, buildUri("home")));
                getActivity().finish();
            } else {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    }

    @Override
    public boolean onBackPressed2() {
        // True only on first launch, the same case in which onActivityCreated hides the close
        // button.
        return getModel().firstLaunch > 0;
    }

    @Override
    protected CitySelectContract.CitySelectPresenterBase createPresenter() {
        // The list part comes from createCityView, which a subclass can override to supply another
        // CitySelectPresenterBase.
        return createCityView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTitleView().setText(R.string.city_select_title);
        if (getModel().firstLaunch > 0) {
            getCloseButton().setVisibility(View.GONE);
        } else {
            getCloseButton().setImageResource(R.drawable.navi_close);
        }
        // Starts the background read of cached or bundled city data; the presenter's onLoaded then
        // sends the province list request.
        getPresenter2().load();
    }

    @Override
    public void onConnectHotSpotMessage(String arg1, int arg2) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered here, before onStart first starts the client.
        locationHelper = new LocationHelper();
        locationHelper.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationHelper != null) {
            locationHelper.removeListener(this);
            locationHelper.stop();
            // Set to null so a later onStart or onStop does nothing.
            locationHelper = null;
        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        if (location != null) {
            int locType = location.getLocType();
            AndroidUtils.debugPrint((Object) ("onReceiveLocation: getLocType=" + locType));
            // 只采用这几种定位结果类型的坐标和城市
            if (locType == 161 || locType == 66 || locType == 61 || locType == 65) {
                getModel().longitude = location.getLongitude();
                getModel().latitude = location.getLatitude();
                getModel().cityName = location.getCity();
            }
        }
        // Each callback retries the server lookup while no location is known; requestLocation
        // cancels the previous request, so only the latest one counts.
        if (getModel().location == null) {
            ((CitySelectModel.CitySelectPresenter) getPresenter2()).requestLocation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (locationHelper != null) {
            locationHelper.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationHelper != null) {
            locationHelper.stop();
        }
    }

    /**
     * Requests a server location even when one is already known, using the last accepted
     * coordinates.
     */
    @Override
    public void relocate() {
        ((CitySelectModel.CitySelectPresenter) getPresenter2()).requestLocation();
    }

    @Override
    public void onLocationClicked() {
        // Does nothing until a location exists; the City built here carries only the id and name
        // of that location.
        if (getModel().location != null) {
            City city = new City();
            city.id = getModel().location.cityId;
            city.name = getModel().location.city;
            onCitySelected(city);
        }
    }

    @Override
    public void showLocationSettingsDialog() {
        if (AndroidUtils.isActivityAlive(getActivity())) {
            LocationManager locationManager = (LocationManager) getActivity()
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkProvider = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // Either provider being on is enough to skip the dialog; the dialog also shows
                // when no LocationManager is available.
                if (gpsProvider || networkProvider) {
                    return;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.city_location_manager_msg);
            builder.setNegativeButton(R.string.city_location_manager_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(R.string.city_location_manager_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            AlertDialog dialog = builder.create();
            // Not cancelable, so only its two buttons close it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private LocationHelper locationHelper = null;

    protected CitySelectContract.CitySelectPresenterBase createCityView() {
        return new CityListView(this);
    }
}
