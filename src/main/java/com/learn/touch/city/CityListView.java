/*
 * Builds the city picker screen: a header showing the located city, with a relocate button and a
 * tappable location area, above a RecyclerView of provinces that open into grids of cities, three
 * per row. createView must run first, because it creates the header views, the adapter and the
 * layout manager that dispatchEvent and the adapter use. Model events drive the screen: a
 * LocationEvent updates the header and opens the located province, and a CityChangedEvent replaces
 * the province list. Taps go to the CitySelectView callbacks reached through getPresenter():
 * choosing a city, relocating, or picking the located city.
 */
package com.learn.touch.city;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.learn.touch.R;
import com.learn.touch.app.BaseModel;
import com.learn.touch.app.LTApp;
import com.learn.touch.city.model.City;
import com.learn.touch.city.model.CityData;
import com.learn.touch.city.model.LocationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CityListView extends CitySelectContract.CitySelectPresenterBase implements View.OnClickListener {
    private TextView relocateButton;
    private TextView locationText;
    private TextView locationClickText;
    /**
     * Null until createView runs; the adapter uses layoutManager to scroll a province row to the
     * top.
     */
    private CityAdapter adapter;
    private LinearLayoutManager layoutManager;

    public CityListView(CitySelectContract.CitySelectView view) {
        super(view);
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.city_select_fragment, null);
        locationText = (TextView) contentView.findViewById(R.id.city_location);
        locationClickText = (TextView) contentView.findViewById(R.id.city_location_click);
        relocateButton = (TextView) contentView.findViewById(R.id.city_relocation);
        relocateButton.setOnClickListener(this);
        contentView.findViewById(R.id.city_location_area).setOnClickListener(this);
        RecyclerView cityList = (RecyclerView) contentView.findViewById(R.id.city_list);
        layoutManager = new LinearLayoutManager(getPresenter().getActivity());
        cityList.setLayoutManager(layoutManager);
        adapter = new CityAdapter();
        cityList.setAdapter(adapter);
        return contentView;
    }

    @Override
    public void dispatchEvent(BaseModel.TimedEvent event) {
        if (event instanceof CitySelectModel.LocationEvent) {
            LocationData location = ((CitySelectModel.LocationEvent) event).location;
            // locationText is null until createView has run, so an earlier location event is
            // dropped.
            if (locationText != null) {
                // A null location means neither the server nor the local name match found a city;
                // the fragment shows the settings dialog only when both GPS and network providers
                // are off.
                if (location == null) {
                    locationText.setText(getStringById(R.string.city_select_location_fail));
                    locationClickText.setVisibility(View.GONE);
                    getPresenter().showLocationSettingsDialog();
                } else {
                    locationText.setText(getString2(R.string.city_select_location_at, location.city));
                    locationClickText.setVisibility(View.VISIBLE);
                    if (adapter != null && !TextUtils.isEmpty(location.province)) {
                        adapter.expandProvince(location.province);
                    }
                }
            }
        } else if (event instanceof CitySelectModel.CityChangedEvent) {
            CityData city = ((CitySelectModel.CityChangedEvent) event).city;
            LocationData location = ((CitySelectModel.CityChangedEvent) event).location;
            // A null or empty list, as sent when the province request fails, is ignored and the
            // current list stays.
            if (city != null && city.list != null && city.list.length > 0 && adapter != null) {
                adapter.setCities(city.list);
                // setCities closes every province, so the located one is reopened after the list
                // is replaced.
                if (location != null && !TextUtils.isEmpty(location.province)) {
                    adapter.expandProvince(location.province);
                }
            }
        }
    }

    @Override
    public void hideSoftKeyboard() {

    }

    /**
     * One row per province. expanded holds one flag per row and is replaced together with cities
     * in setCities; it is null before the first setCities, when getItemCount is 0 and no row is
     * bound.
     */
    private class CityAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List<City> cities;
        private boolean[] expanded;
        /**
         * Holds the three cells of the row being filled in bindProvince; all rows share it, and it
         * only has meaning within one bind loop.
         */
        private TextView[] cityViews;

        @Override
        public int getItemCount() {
            return cities.size();
        }

        public CityAdapter() {
            cities = new ArrayList<City>();
            cityViews = new TextView[3];
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int type) {
            return inflateViewHolder(vg, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int type) {
            bindProvince((ProvinceViewHolder) vh, type);
        }

        public void bindProvince(ProvinceViewHolder holder, int position) {
            City city = cities.get(position);
            holder.provinceName.setText(city.name);
            holder.provinceName.setOnClickListener(this);
            // onClick reads the City from view_tag_1 and, only for a City with children, this
            // position from view_tag_2.
            holder.provinceName.setTag(R.id.view_tag_1, city);
            holder.provinceName.setTag(R.id.view_tag_2, Integer.valueOf(position));

            // Holders are recycled, so both branches set the visibility from this position's flag.
            if (expanded[position]) {
                holder.cityListArea.setVisibility(View.VISIBLE);
            } else {
                holder.cityListArea.setVisibility(View.GONE);
            }

            // 每行放三个城市
            if (city.childs != null && city.childs.length > 0) {
                // Clears rows left by an earlier bind of a recycled holder.
                holder.cityListContainer.removeAllViews();
                for (int i = 0; i < city.childs.length; i++) {
                    // i % 3 == 0 inflates a fresh row and keeps its three cells; the next two
                    // indices fill cells 1 and 2 of that row. With 7 cities the rows hold indices
                    // 0 to 2, 3 to 5 and 6, and cells 1 and 2 of the last row stay as the row
                    // layout defines them.
                    if (i % 3 == 0) {
                        View convertView = LayoutInflater.from(LTApp.initInstance()).inflate(R.layout.city_list_row, null);
                        cityViews[0] = (TextView) convertView.findViewById(R.id.city1);
                        cityViews[1] = (TextView) convertView.findViewById(R.id.city2);
                        cityViews[2] = (TextView) convertView.findViewById(R.id.city3);
                        holder.cityListContainer.addView(convertView);
                        cityViews[0].setText(city.childs[i].name);
                        // More than 7 characters gives text size 10, 6 or 7 gives 12, and 5 or
                        // fewer keeps the layout size; each row is freshly inflated, so no reset
                        // is needed.
                        if (city.childs[i].name.length() > 7) {
                            cityViews[0].setTextSize(10);
                        } else if (city.childs[i].name.length() > 5) {
                            cityViews[0].setTextSize(12);
                        }
                        cityViews[0].setOnClickListener(this);
                        cityViews[0].setTag(R.id.view_tag_1, city.childs[i]);
                        cityViews[0].setVisibility(View.VISIBLE);
                    } else if (i % 3 == 1) {
                        cityViews[1].setText(city.childs[i].name);
                        if (city.childs[i].name.length() > 7) {
                            cityViews[1].setTextSize(10);
                        } else if (city.childs[i].name.length() > 5) {
                            cityViews[1].setTextSize(12);
                        }
                        cityViews[1].setOnClickListener(this);
                        cityViews[1].setTag(R.id.view_tag_1, city.childs[i]);
                        cityViews[1].setVisibility(View.VISIBLE);
                    } else if (i % 3 == 2) {
                        cityViews[2].setText(city.childs[i].name);
                        if (city.childs[i].name.length() > 7) {
                            cityViews[2].setTextSize(10);
                        } else if (city.childs[i].name.length() > 5) {
                            cityViews[2].setTextSize(12);
                        }
                        cityViews[2].setOnClickListener(this);
                        cityViews[2].setTag(R.id.view_tag_1, city.childs[i]);
                        cityViews[2].setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Matches the first province with exactly this name. It opens only if it has children, and
         * other open provinces stay open; the row is scrolled to the top either way. If nothing
         * matches, nothing changes.
         */
        public void expandProvince(String province) {
            for (int i = 0; i < cities.size(); i++) {
                if (cities.get(i).name.equals(province)) {
                    if (cities.get(i).childs != null && cities.get(i).childs.length > 0) {
                        expanded[i] = true;
                        notifyDataSetChanged();
                    }
                    layoutManager.scrollToPositionWithOffset(i, 0);
                    break;
                }
            }
        }

        /**
         * A null or empty array is ignored, so the old list stays; otherwise a new all-false flag
         * array of the same length closes every province.
         */
        public void setCities(City[] cities1) {
            if (cities1 == null || cities1.length == 0) {
                return;
            }
            cities.clear();
            cities.addAll(Arrays.asList(cities1));
            expanded = new boolean[cities1.length];
            notifyDataSetChanged();
        }

        public ProvinceViewHolder inflateViewHolder(ViewGroup vg, int type) {
            View convertView = LayoutInflater.from(vg.getContext()).inflate(R.layout.city_list_item, vg, false);
            return new ProvinceViewHolder(convertView);
        }

        @Override
        public void onClick(View v) {
            City city = (City) v.getTag(R.id.view_tag_1);
            // A City with children is a province header. Tapping an open one closes it; tapping a
            // closed one closes all others, opens it and scrolls it to the top. With row 2 open,
            // tapping row 4 leaves only row 4 open.
            if (city.childs != null && city.childs.length > 0) {
                int position = ((Integer) v.getTag(R.id.view_tag_2)).intValue();
                if (expanded[position]) {
                    expanded[position] = false;
                    notifyDataSetChanged();
                } else {
                    Arrays.fill(expanded, false);
                    expanded[position] = true;
                    notifyDataSetChanged();
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            } else {
                // A City without children is a final choice.
                getPresenter().onCitySelected(city);
            }
        }
    }

    private class ProvinceViewHolder extends RecyclerView.ViewHolder {
        private TextView provinceName;
        private LinearLayout cityListArea;
        private LinearLayout cityListContainer;

        private ProvinceViewHolder(View itemView) {
            super(itemView);
            this.provinceName = (TextView) itemView.findViewById(R.id.province_name);
            this.cityListArea = (LinearLayout) itemView.findViewById(R.id.city_list_area);
            this.cityListContainer = (LinearLayout) itemView.findViewById(R.id.city_list_container);
        }
    }

    @Override
    public void onClick(View v) {
        // Asks for a server location from the last accepted coordinates and shows the locating
        // text, with the hint hidden, until the next LocationEvent arrives.
        if (v.getId() == R.id.city_relocation) {
            getPresenter().relocate();
            if (locationText != null) {
                locationText.setText(R.string.city_select_location_ing);
                locationClickText.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.city_location_area) {
            getPresenter().onLocationClicked();
        }
    }
}
