/*
 * Holds the city picker's state and the presenter that fills it. load() runs CityDataLoader off
 * the main thread, reading cached JSON under CITY_DATA or, failing that, the bundled city.data
 * asset. onLoaded shows that data and then asks the server for the province list, sending the
 * local hash when there is one. requestLocation sends the device coordinates to the server; on
 * failure, the device city name is matched against the local tree. Results reach the view as
 * CityChangedEvent and LocationEvent through dispatchEvent.
 */
package com.learn.touch.city;

import android.net.Uri;
import android.os.AsyncTask;

import com.learn.lib.data.http.Request;
import com.learn.lib.data.http.RequestExecutor;
import com.learn.lib.data.http.Response;
import com.learn.lib.data.http.impl.HttpRequest;
import com.learn.lib.util.CodecUtils;
import com.learn.lib.util.CommonUtils;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.BasePresenter;
import com.learn.touch.app.LTApp;
import com.learn.touch.city.model.City;
import com.learn.touch.city.model.CityData;
import com.learn.touch.city.model.LocationData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CitySelectModel extends BaseModel {
    public CitySelectModel(Uri uri) {
        // 0 is passed to CommonUtils.parseInt as the default for the firstLaunch query parameter.
        firstLaunch = CommonUtils.parseInt(uri.getQueryParameter("firstLaunch"), 0);
        setState(2);
    }

    public int firstLaunch;
    public CityData cityData;
    /**
     * Coordinates of the last accepted fix, 0.0 until one arrives; requestLocation sends them as
     * lat and lng.
     */
    public double latitude;
    public double longitude;
    public String cityName;
    /**
     * Server result or local match; null means no location is known. cityName is used only when
     * the location request fails.
     */
    public LocationData location;

    private interface LoadCallback {
        void onLoaded(Object loaded);
    }

    /**
     * Runs loadData on a background thread and passes the result to the callback in onPostExecute,
     * which AsyncTask runs on the main thread.
     */
    private static class CityDataLoader extends AsyncTask<Void, Integer, Object> {
        private Class dataClass;
        private String cacheKey;
        private LoadCallback callback;

        private CityDataLoader(String cacheKey, Class dataClass, LoadCallback callback) {
            this.callback = callback;
            this.dataClass = dataClass;
            this.cacheKey = cacheKey;
        }

        protected Object loadData(Void... params) {
            Object loaded =
                    CommonUtils.fromJson(LTApp.resetConfiguration().getString(cacheKey), dataClass);
            // Falls back to the asset only when the cache is empty or its JSON cannot become
            // dataClass; an IOException is printed and null is returned.
            if (loaded == null) {
                try {
                    InputStream is = LTApp.initInstance().getAssets().open("city.data");
                    int length = is.available();
                    byte[] buffer = new byte[length];
                    is.read(buffer);
                    loaded = CommonUtils.fromJson(new String(CodecUtils.decode(buffer)), dataClass);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return loaded;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return loadData(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (callback != null) {
                callback.onLoaded(o);
            }
        }
    }

    static class CitySelectPresenter extends BasePresenter<CitySelectModel> implements RequestExecutor,
            LoadCallback {

        protected CitySelectPresenter(Uri model) {
            super(new CitySelectModel(model));
        }

        protected CitySelectPresenter(CitySelectModel model) {
            super(model);
        }

        /**
         * onSuccess and onFailure compare a request with these fields by reference, so a replaced
         * request matches neither and its callback is ignored.
         */
        private Request cityRequest;
        private Request locationRequest;

        @Override
        public void onSuccess(Request request, Response response) {
            if (request == cityRequest) {
                CitySelectBean citySelectBean = (CitySelectBean) response.getData();
                // Accepted only if a hash is present and either nothing is loaded locally or the
                // hash differs. Local hash a with server hash a changes nothing; server hash b is
                // cached, dispatched with the current location, then stored in the model.
                if (citySelectBean != null && citySelectBean.data != null && citySelectBean.data.hash != null
                        && ((getModel().cityData != null && !citySelectBean.data.hash.equals(getModel().cityData.hash) || getModel().cityData == null))) {
                    // 缓存
                    LTApp.resetConfiguration().putString("CITY_DATA", new com.google.gson.Gson().toJson(citySelectBean.data));
                    // 刷新界面
                    getModel().dispatchEvent(new CityChangedEvent(citySelectBean.data, getModel().location));
                    getModel().cityData = citySelectBean.data;
                }
            } else if (request == locationRequest) {
                LocationBean locationBean = (LocationBean) response.getData();
                if (locationBean != null && locationBean.data != null) {
                    getModel().dispatchEvent(new LocationEvent(locationBean.data));
                    getModel().location = locationBean.data;
                }
            }
        }

        @Override
        public void onLoaded(Object loaded) {
            // Local data is shown at once, before the network answers; with none, the request goes
            // out without a hash, so any server list with a hash is accepted.
            if (loaded != null && (loaded instanceof CityData)) {
                getModel().cityData = (CityData) loaded;
                getModel().dispatchEvent(new CityChangedEvent(getModel().cityData, getModel().location));
            } else {
                getModel().cityData = null;
            }

            // Cancels an earlier province request so only one is outstanding.
            if (cityRequest != null) {
                LTApp.initInstance().getHttpService().cancel(cityRequest, this, true);
            }

            Map<String, Object> params = new HashMap<String, Object>();
            if (getModel().cityData != null) {
                params.put("hash", getModel().cityData.hash);
            }
            cityRequest = HttpRequest.newGet("/common/province/index", params, CitySelectBean.class);
            LTApp.initInstance().getHttpService().execute(cityRequest, this);
        }

        @Override
        public void onFailure(Request request, Response response) {
            if (request == cityRequest) {
                // A null city makes CityListView keep the list it already shows.
                getModel().dispatchEvent(new CityChangedEvent(null, getModel().location));
            } else if (request == locationRequest) {
                // 定位接口失败时，用本地城市数据匹配定位到的城市名
                if (getModel().cityData != null && getModel().cityData.list != null) {
                    // A province whose own name equals cityName becomes both city and province;
                    // otherwise its children are searched and the parent's name becomes the
                    // province. For example, city X found under province P gives city X and
                    // province P. The first match ends both loops.
                    for (City city : getModel().cityData.list) {
                        if (city != null && city.name != null) {
                            if (city.name.equals(getModel().cityName)) {
                                getModel().location = new LocationData();
                                getModel().location.city = city.name;
                                getModel().location.cityId = city.id;
                                getModel().location.province = city.name;
                                break;
                            } else if (city.childs != null && city.childs.length > 0) {
                                for (City subCity : city.childs) {
                                    if (subCity != null && subCity.name != null
                                            && subCity.name.equals(getModel().cityName)) {
                                        getModel().location = new LocationData();
                                        getModel().location.city = subCity.name;
                                        getModel().location.cityId = subCity.id;
                                        getModel().location.province = city.name;
                                        break;
                                    }
                                }
                                if (getModel().location != null) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // Sent even when nothing matched, carrying the previous location, which is null if
                // none was ever found.
                getModel().dispatchEvent(new LocationEvent(getModel().location));
            }
        }

        @Override
        public void load() {
            // Uses the key that onSuccess writes, so a cached server list is read before the
            // bundled asset.
            new CityDataLoader("CITY_DATA", CityData.class, this).execute();
        }

        @Override
        public void release() {
            if (locationRequest != null) {
                LTApp.initInstance().getHttpService().cancel(locationRequest, this, true);
            }
            if (cityRequest != null) {
                LTApp.initInstance().getHttpService().cancel(cityRequest, this, true);
            }
        }

        public void requestLocation() {
            // Replaces any pending location request, so a stale answer cannot overwrite a newer
            // one.
            if (locationRequest != null) {
                LTApp.initInstance().getHttpService().cancel(locationRequest, this, true);
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("lat", getModel().latitude);
            params.put("lng", getModel().longitude);
            locationRequest = HttpRequest.newGet("/common/location/index", params, LocationBean.class);
            LTApp.initInstance().getHttpService().execute(locationRequest, this);
        }
    }

    static class CityChangedEvent extends TimedEvent {
        public CityData city;
        public LocationData location;

        /**
         * The location travels with the list so the view can reopen the located province after
         * replacing the list.
         */
        protected CityChangedEvent(CityData city, LocationData location) {
            super(System.currentTimeMillis());
            this.city = city;
            this.location = location;
        }
    }

    static class LocationEvent extends TimedEvent {
        public LocationData location;

        protected LocationEvent(LocationData location) {
            super(System.currentTimeMillis());
            this.location = location;
        }
    }
}
