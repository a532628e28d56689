/*
 * Shows a bottom popup with two linked wheels, provinces and their cities, and reports each
 * settled choice to a LocationChangeListener. The data is read once, from a one-line JSON asset
 * that maps each province to its city list, when the constructor builds the popup. Moving the
 * province wheel reloads the city wheel at its first entry and reports the pair; stopping the city
 * wheel reports the pair too. setDefaultLocation moves the wheels to a given pair, and show,
 * isShowing and dismiss control the popup.
 */
package com.galmetix.haixiu.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galmetix.haixiu.R;
import com.galmetix.haixiu.profile.adapter.LocationDataAdapter;
import com.galmetix.haixiu.wheel.widget.OnWheelChangedListener;
import com.galmetix.haixiu.wheel.widget.OnWheelScrollListener;
import com.galmetix.haixiu.wheel.widget.WheelView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 城市选择
 */
public class LocationSelector {
    public static final String KEY_ADDRESS_LIST  = "keyAddressList";
    private PopupWindow locationSelPop;
    private WheelView provinceWh;
    private WheelView cityWh;
    private LocationDataAdapter provinceNameAdapter;
    private LocationDataAdapter cityNameAdapter;
    private Map<String, List<String>> locations;
    private List<String> provinceList;
    private List<String> cityList;
    /**
     * provinceScrolling is true while the province wheel scrolls. This stops each step from
     * reloading cities; the reload happens once when scrolling finishes.
     */
    private boolean provinceScrolling = false;

    private LocationChangeListener locationChangeListener;
    private Context context;
    public LocationSelector(Context context){
        initLocationPop(context);
        this.context = context;
    }

    /**
     * 显示选择框,建议由外部设置背景色
     * @param container
     */
    public void show(ViewGroup container){
        if (locationSelPop != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                locationSelPop.showAtLocation(container, Gravity.BOTTOM, 0, 0);
            }else{
                // From Lollipop on, the popup is raised by 48dp instead of sitting at the very
                // bottom; at density 2 that is 96 px.
                int virtualKeyHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
                locationSelPop.showAtLocation(container, Gravity.BOTTOM, 0, virtualKeyHeight);

            }
            locationSelPop.update();
        }

    }

    public boolean isShowing(){
        if (locationSelPop != null){
            return locationSelPop.isShowing();
        }
        return false;
    }

    public void dismiss(){
        if (locationSelPop != null){
            locationSelPop.dismiss();
        }
    }

    public void setLocationChangeListener(LocationChangeListener listener){
        this.locationChangeListener = listener;
    }

    private void initLocationPop(Context context) {

        View locationSel = LayoutInflater.from(context).inflate(R.layout.location_pop, null);
        View popTopLy = locationSel.findViewById(R.id.location_pop_top_ly);
        // Tapping the top area of the popup closes it.
        popTopLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationSelPop.isShowing()) {
                    locationSelPop.dismiss();
                }
            }
        });
        locationSelPop = new PopupWindow(locationSel, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        locationSelPop.setAnimationStyle(R.style.PopupAnimation);
        locationSelPop.setOutsideTouchable(true);
        // A non-null background, together with the outside-touchable and focusable settings, lets
        // a touch outside the popup or the back key dismiss it.
        locationSelPop.setBackgroundDrawable(new BitmapDrawable());
        locationSelPop.setFocusable(true);
        locations = getAddressList(context);

        provinceWh = (WheelView) locationSel.findViewById(R.id.w_province);
        // Provinces follow the HashMap's key-set order, not the order in the file.
        provinceList = new ArrayList<>(locations.keySet().size());
        provinceList.addAll(locations.keySet());
        provinceNameAdapter = new LocationDataAdapter(context);
        provinceNameAdapter.setData(provinceList);
        provinceWh.setViewAdapter(provinceNameAdapter);
        // Reading the first province and its first city here requires the asset to hold at least
        // one province with a non-empty city list.
        firstProvince = provinceList.get(0);

        cityWh = (WheelView) locationSel.findViewById(R.id.w_city);
        cityNameAdapter = new LocationDataAdapter(context);
        cityList = locations.get(provinceList.get(0));
        cityNameAdapter.setData(cityList);
        cityWh.setViewAdapter(cityNameAdapter);
        firstCity = cityList.get(0);

        provinceWh.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // During a drag, each step would otherwise reload the city wheel. While
                // provinceScrolling is set those steps are skipped, and onScrollingFinished
                // reloads once for the settled item.
                if (!provinceScrolling) {

                    changeCity(provinceList.get(newValue));
                }
            }
        });
        provinceWh.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                provinceScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                provinceScrolling = false;
                changeCity(provinceList.get(provinceWh.getCurrentItem()));
            }
        });

        cityWh.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }
        });
        cityWh.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Only a finished city scroll reports a choice; intermediate city changes are
                // ignored.
                updateLocationTxt();
            }
        });
    }

    /**
     * Reads only the first line of location.json, so the whole JSON must sit on one line. Returns
     * null when the asset cannot be opened or read.
     */
    public static Map<String, List<String>> getAddressList(Context ctx) {
        Gson gson = new Gson();
        Map<String, List<String>> result = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(ctx.getResources().getAssets().open("location.json"));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String addressStr = bufReader.readLine();
            bufReader.close();
            result = gson.fromJson(addressStr,
                    new TypeToken<HashMap<String, List<String>>>() {
                    }.getType());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    public String firstProvince = "";
    public String firstCity = "";
    /**
     * Swaps in the chosen province's cities, resets the city wheel to its first entry and reports
     * the new pair. A null or empty key does nothing.
     */
    private void changeCity(String key) {

        if (key != null && !TextUtils.isEmpty(key)) {
            cityList = locations.get(key);
            cityNameAdapter.setData(cityList);
            cityWh.setViewAdapter(cityNameAdapter);
            cityWh.setCurrentItem(0);
            updateLocationTxt();
        }
    }

    private void updateLocationTxt() {
        // Both names are looked up from the wheels' current positions, so the reported pair
        // matches what the wheels show.
        if (locationChangeListener != null){
            String province = provinceList.get(provinceWh.getCurrentItem());
            String city = cityList.get(cityWh.getCurrentItem());
            locationChangeListener.onLocationChanged(province,city);
        }
    }

    private void setWheel(String province,String city){
        if (province == null || TextUtils.isEmpty(province)){
            return;
        }
        // A province with no match leaves the province wheel where it is.
        for (int i = 0, count = provinceList.size(); i < count; i++) {
            if (provinceList.get(i).equals(province)){
                provinceWh.setCurrentItem(i);
                break;
            }
        }
        // An empty city stops here, after only the province step.
        if (TextUtils.isEmpty(city)){
            return;
        }
        // The city is searched in the current cityList, which belongs to whichever province
        // changeCity last loaded.
        for (int i=0,count = cityList.size();i<count;i++){
            if (cityList.get(i).equals(city)){
                cityWh.setCurrentItem(i);
                break;
            }
        }

    }

    public void setDefaultLocation(String province,String city){
        setWheel(province,city);
    }

    public interface  LocationChangeListener{
        public void onLocationChanged(String province, String city);
    }
}
