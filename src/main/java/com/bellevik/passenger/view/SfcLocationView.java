/*
 * A departure-and-destination panel for a carpool order: it shows the order's from and to places,
 * travel time, passenger count and carry items, and hands each tap to the order process manager as
 * a numbered step. The place searches go through a reused LocationSearchDialog, and the chosen
 * city and place are written into the manager's TravelOrderProcess before the panel redraws from
 * that shared state. initRoute fills the departure from a device location, asking AddressService
 * whether any route starts there. init must be called before any click, search or redraw, because
 * every one of them reads the manager.
 */
package com.bellevik.passenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.bellevik.passenger.MyApplication;
import com.bellevik.passenger.R;
import com.bellevik.passenger.manager.TravelOrderProcessManager;
import com.bellevik.passenger.moudle.intercity_carpool.IntercityCarpoolFragment;
import com.bellevik.passenger.route.AddressService;
import com.bellevik.passenger.route.CityInfo;
import com.bellevik.passenger.route.PlaceInfo;
import com.bellevik.passenger.utils.CustomerAnimationUitl;
import com.bellevik.passenger.utils.DateFormatUtil;
import com.jalvivik.aframework.base.fragment.BaseFragment;
import com.jalvivik.aframework.util.DisplayUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.amap.CFAMapUtil;

import java.util.Calendar;

public class SfcLocationView extends LinearLayout {
    BaseFragment mFragment;

    private View fromBtn;
    private View toBtn;
    private TextView fromLocation;
    private TextView toLocation;

    private View dateAndHasPassengerAndCarryLayout;
    private View dateBtn;
    private View hasPassengerAndCarryBtn;
    private TextView date;
    private TextView hasPassenger;
    private ImageView kid;
    private ImageView pet;
    private ImageView luggage;

    private OnLocationSelectedListener mLocationSelectedListener = null;

    // 定位得到的出发地信息
    private PlaceInfo mLocationPlaceInfo = null;
    /**
     * Set together with mLocationPlaceInfo only by initRoute, and cleared there when no route
     * exists; searchLocation reads both to add the located position and city code to a departure
     * search.
     */
    private CityInfo mLocationCityInfo = null;

    private TravelOrderProcessManager mManager;
    /**
     * Created on the first search and then reused for every later one.
     */
    private LocationSearchDialog locationSearchDialog;

    public SfcLocationView(Context context) {
        super(context);
    }

    /**
     * 构造函数 - 加载布局文件
     *
     * @param context 上下文
     * @param attrs   属性集
     */
    public SfcLocationView(Context context, AttributeSet attrs) {
        // Only this constructor inflates the layout and binds the child views; the other two leave
        // every view field null.
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_sfc_location, this, true);
        initView();
    }

    public SfcLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLocationSelectedListener(OnLocationSelectedListener mLocationSelectedListener) {
        this.mLocationSelectedListener = mLocationSelectedListener;
    }

    public void init(IntercityCarpoolFragment fragment, TravelOrderProcessManager manager) {
        this.mFragment = fragment;
        this.mManager = manager;

    }

    /**
     * 初始化控件
     */
    private void initView() {
        fromBtn = this.findViewById(R.id.from_btn);
        toBtn = this.findViewById(R.id.to_btn);
        fromLocation = (TextView) this.findViewById(R.id.from_location);
        toLocation = (TextView) this.findViewById(R.id.to_location);

        dateAndHasPassengerAndCarryLayout = this.findViewById(R.id.date_hasPassenger_carry_layout);
        dateBtn = this.findViewById(R.id.date_btn);
        hasPassengerAndCarryBtn = this.findViewById(R.id.has_passenger_and_carry_btn);
        date = (TextView) this.findViewById(R.id.date);
        hasPassenger = (TextView) this.findViewById(R.id.has_passenger);
        kid = (ImageView) this.findViewById(R.id.carry_kid);
        pet = (ImageView) this.findViewById(R.id.carry_pet);
        luggage = (ImageView) this.findViewById(R.id.carry_luggage);

        initEvent();
    }

    private void initEvent() {
        // 点击出发地
        fromBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button sends a fixed step number to the manager: 1 departure, 2
                // destination, 3 time, 4 passengers and carry items.
                mManager.doOneProcessByName(1);
            }
        });

        // 点击目的地
        toBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mManager.doOneProcessByName(2);
            }
        });

        // 点击出行时间
        dateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mManager.doOneProcessByName(3);
            }
        });

        // 点击乘车人数和携带事物
        hasPassengerAndCarryBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mManager.doOneProcessByName(4);
            }
        });
    }

    /**
     * 搜索起点
     */
    public void searchFromLocation() {
        searchLocation(0);
    }

    /**
     * 搜索终点
     */
    public void searchToLocation() {
        searchLocation(1);
    }

    /**
     * type is 0 for the departure and 1 for the destination. That same value goes into the search
     * data and comes back in the finish callback.
     */
    private void searchLocation(int type) {
        if (locationSearchDialog == null)
            locationSearchDialog = new LocationSearchDialog(getContext());

        // A destination search needs a departure city, because onLocationSelect builds the route
        // from the departure code; without one the user only gets a toast and no dialog opens.
        if (type == 1 && mManager.getTravelOrderProcess().getFcCityInfo() == null) {
            ToastUtil.show(getContext(), "请先选择有效出发地");
        } else {
            JSONObject searchData = new JSONObject();
            if (mManager.getTravelOrderProcess().getFcCityInfo() == null) {
                // With no departure city yet, the code is sent as an empty string rather than left
                // out.
                searchData.put("fcCode", "");
            } else {
                searchData.put("fcCode", mManager.getTravelOrderProcess().getFcCityInfo().getCityCode());
            }
            searchData.put("type", type);
            // Only a departure search carries the located position and city code. The lat and lng
            // keys are added only after initRoute has stored a located place.
            if (type == 0) {
                if (mLocationPlaceInfo != null) {
                    searchData.put("lat", mLocationPlaceInfo.getLat());
                    searchData.put("lng", mLocationPlaceInfo.getLng());
                }
                if (mLocationCityInfo == null) {
                    searchData.put("locationCode", "");
                } else {
                    searchData.put("locationCode", mLocationCityInfo.getCityCode());
                }
            }
            locationSearchDialog.showSearchDialog(searchData);
            // The listener is set again on each search, so it replaces the one from the last call
            // on the shared dialog.
            locationSearchDialog.setLocationSearchFinishListener(new LocationSearchDialog.OnLocationSearchFinishListener() {
                @Override
                public void locationSearchFinish(CityInfo cityInfo, PlaceInfo placeInfo, int type) {
                    onLocationSelect(cityInfo, placeInfo, type);
                }
            });
        }
    }

    /**
     * @param cityInfo  城市信息
     * @param placeInfo 地点信息
     * @param type      类型 0:fc  1:to
     */
    private void onLocationSelect(CityInfo cityInfo, PlaceInfo placeInfo, int type) {
        // If either value is null, nothing in the order changes and the page is not redrawn.
        if (cityInfo == null || placeInfo == null) {
            ToastUtil.show(getContext(), "数据传输错误，请重新设置地址");
        } else {
            // 判断如果更改了城级code，则重置to，route
            if (type == 0) {
                // Example: the departure city code was A and the new pick has code B, so the
                // destination and route are cleared and step 2 is marked unfinished. Picking
                // another place in city A keeps them. A first pick, with no departure city yet,
                // resets nothing.
                if (mManager.getTravelOrderProcess().getFcCityInfo() != null && !cityInfo.getCityCode().equals(mManager.getTravelOrderProcess().getFcCityInfo().getCityCode())) {
                    setTcAndRouteNull();
                    mManager.unFinishProcessByName(2);
                }
                mManager.getTravelOrderProcess().setFcCityInfo(cityInfo);
                mManager.getTravelOrderProcess().setFcPlaceInfo(placeInfo);
            } else {
                mManager.getTravelOrderProcess().setTcCityInfo(cityInfo);
                mManager.getTravelOrderProcess().setTcPlaceInfo(placeInfo);

                // This relies on a departure city being set, which searchLocation checks before it
                // opens a destination search.
                String fcCode = mManager.getTravelOrderProcess().getFcCityInfo().getCityCode();
                String tcCode = mManager.getTravelOrderProcess().getTcCityInfo().getCityCode();
                // The route is looked up by the pair of departure and destination city codes and
                // replaces any earlier route.
                mManager.getTravelOrderProcess().setRoute(AddressService.getInstance().getOneRoute(fcCode, tcCode));
            }

            // The outside listener is told before the page redraws, and it gets the same type
            // value, 0 or 1.
            if (mLocationSelectedListener != null) {
                mLocationSelectedListener.locationSelected(cityInfo, placeInfo, type);
            }

            changePageView();
        }
    }


    /**
     * 定位成功后需要初始化路线详情
     *
     * @param regeocodeAddress
     * @param latLng
     */
    public void initRoute(RegeocodeAddress regeocodeAddress, String placeName, LatLng latLng) {
        // The answer comes back through a callback, so the order state and the page change only
        // when onReturn runs, not when this method returns.
        AddressService.getInstance().getRoutesByFCCode(regeocodeAddress, latLng, new AddressService.RouteExistSearchListener() {
            @Override
            public void onReturn(boolean isRouteExist, String fCCityCode, boolean isCityLevel) {
                if (isRouteExist) {
                    String cityName;
                    // The displayed name comes from the geocoded city when the route match is at
                    // city level, and otherwise from the district. In both cases it passes through
                    // CFAMapUtil.removeSuffix.
                    if (isCityLevel) {
                        cityName = CFAMapUtil.removeSuffix(regeocodeAddress.getCity());
                    } else {
                        cityName = CFAMapUtil.removeSuffix(regeocodeAddress.getDistrict());
                    }
                    CityInfo cityInfo = new CityInfo();
                    cityInfo.setCityCode(fCCityCode);
                    cityInfo.setName(cityName);
                    // When the located code equals the current departure code, the existing
                    // CityInfo, with its name, is kept. Only a new or different code replaces it,
                    // and a different code also clears the destination and route.
                    if (mManager.getTravelOrderProcess().getFcCityInfo() == null) {
                        mManager.getTravelOrderProcess().setFcCityInfo(cityInfo);
                    } else if (!mManager.getTravelOrderProcess().getFcCityInfo().getCityCode().equals(fCCityCode)) {
                        setTcAndRouteNull();
                        mManager.unFinishProcessByName(2);
                        mManager.getTravelOrderProcess().setFcCityInfo(cityInfo);
                    }

                    // The departure place is always replaced by the located point, even when the
                    // city is kept.
                    PlaceInfo placeInfo = new PlaceInfo();
                    placeInfo.setLat(latLng.latitude);
                    placeInfo.setLng(latLng.longitude);
                    placeInfo.setName(placeName);
                    mManager.getTravelOrderProcess().setFcPlaceInfo(placeInfo);
                    mLocationCityInfo = cityInfo;
                    mLocationPlaceInfo = placeInfo;
                    // Step 1 is marked finished only on this branch. The no-route branch marks
                    // steps 1 and 2 unfinished.
                    mManager.finishProcessByName(1);
                } else {
                    // No route from here clears the whole trip, both ends and the route, plus the
                    // stored located place, so later departure searches carry no position.
                    mManager.getTravelOrderProcess().setFcCityInfo(null);
                    mManager.getTravelOrderProcess().setFcPlaceInfo(null);
                    mManager.getTravelOrderProcess().setTcCityInfo(null);
                    mManager.getTravelOrderProcess().setTcPlaceInfo(null);
                    mManager.getTravelOrderProcess().setRoute(null);

                    mLocationCityInfo = null;
                    mLocationPlaceInfo = null;

                    mManager.unFinishProcessByName(1);
                    mManager.unFinishProcessByName(2);

                    // The failure dialog depends on a flag held in MyApplication.
                    if (MyApplication.isShowLoactionFailedDialog) {
                        new LocationFailedDialog(getContext()).showDialog();
                    }
                }

                // Runs on both branches, so the page always shows the state the callback left
                // behind.
                changePageView();
            }
        });
    }

    /**
     * 当fromCode发生改变时，则需要重置tc跟route
     */
    private void setTcAndRouteNull() {
        mManager.getTravelOrderProcess().setTcCityInfo(null);
        mManager.getTravelOrderProcess().setTcPlaceInfo(null);
        mManager.getTravelOrderProcess().setRoute(null);
    }

    /**
     * Redraws every field from the manager's order. A side that lacks either its city or its place
     * shows the placeholder text, and a complete side shows "city.place", for example
     * "CityName.PlaceName".
     */
    public void changePageView() {
        if (mManager.getTravelOrderProcess().getFcCityInfo() == null || mManager.getTravelOrderProcess().getFcPlaceInfo() == null) {
            setFromLocationText("当前不在服务区");
        } else {
            setFromLocationText(mManager.getTravelOrderProcess().getFcCityInfo().getName() + "." + mManager.getTravelOrderProcess().getFcPlaceInfo().getName());
        }

        if (mManager.getTravelOrderProcess().getTcCityInfo() == null || mManager.getTravelOrderProcess().getTcPlaceInfo() == null) {
            setToLocationText("请选择目的地址");
        } else {
            setToLocationText(mManager.getTravelOrderProcess().getTcCityInfo().getName() + "." + mManager.getTravelOrderProcess().getTcPlaceInfo().getName());
        }

        setTravelTime(mManager.getTravelOrderProcess().getTravelOrderDate());
        setCarryData(mManager.getTravelOrderProcess().getCarryData());
        setPassengerCount(mManager.getTravelOrderProcess().getPassengerCount());
    }

    /**
     * 点击详情重置pageview
     */
    public void resetPageView() {
        dateAndHasPassengerAndCarryLayout.setVisibility(GONE);

        setFromLocationText("你从哪里出发？");
        setToLocationText("你要到哪里去？");
        setTravelTime(null);
        setCarryData(null);
        setPassengerCount(0);
    }

    /**
     * 设置出发地地址
     *
     * @param text
     */
    public void setFromLocationText(String text) {
        fromLocation.setText(text);
    }

    /**
     * 设置目的地址
     *
     * @param text
     */
    public void setToLocationText(String text) {
        toLocation.setText(text);
    }

    /**
     * 设置出行时间
     *
     * @param calendar
     */
    public void setTravelTime(Calendar calendar) {
        // A null calendar leaves the text on "leave now". Otherwise it is replaced by the
        // formatted plan time.
        date.setText("立即出行");
        if (calendar != null) {
            date.setText(DateFormatUtil.formatPlanTime(calendar.getTime()));
        }
    }

    /**
     * 显示携带事物
     *
     * @param data
     */
    public void setCarryData(JSONObject data) {
        // A null object hides all three icons. Otherwise each icon is hidden first and shown only
        // when its key "luggage", "pet" or "kid" reads true.
        if (data == null) {
            luggage.setVisibility(GONE);
            kid.setVisibility(GONE);
            pet.setVisibility(GONE);
        } else {
            luggage.setVisibility(GONE);
            if (data.getBoolean("luggage")) {
                luggage.setVisibility(VISIBLE);
            }

            pet.setVisibility(GONE);
            if (data.getBoolean("pet")) {
                pet.setVisibility(VISIBLE);
            }

            kid.setVisibility(GONE);
            if (data.getBoolean("kid")) {
                kid.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * 设置乘车人数
     *
     * @param passengerCount
     */
    public void setPassengerCount(int passengerCount) {
        // Zero shows the question prompt; for example, 3 shows "3人".
        if (passengerCount == 0) {
            hasPassenger.setText("乘车人数?");
        } else {
            hasPassenger.setText(passengerCount + "人");
        }
    }

    public void showDateAndHasPassengerLayout() {
        // The row slides in from the top over 48dp, turned into pixels for the current screen
        // density.
        CustomerAnimationUitl.slide_in_top(
                dateAndHasPassengerAndCarryLayout,
                DisplayUtil.dip2px(
                        getContext(), 48.0F),
                -1L);
    }

    /************************** 接口 ***************************/

    /**
     * 地点选择完成监听
     */
    public interface OnLocationSelectedListener {

        /**
         * type is 0 for the departure and 1 for the destination, matching onLocationSelect.
         */
        public void locationSelected(CityInfo cityInfo, PlaceInfo placeInfo, int type);
    }
}
