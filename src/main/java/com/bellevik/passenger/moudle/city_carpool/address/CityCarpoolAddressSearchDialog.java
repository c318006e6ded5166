/*
 * Lets the passenger pick a city and then a place for a carpool departure or destination, shown as
 * a full-screen dialog sliding in from the bottom. The search title view drives it through
 * onModelChange and onPlaceInputComplete, while city data comes from a service-area request and
 * place results from the CityCarpoolAddressService singleton through onReturn. The current city
 * code, name and service id are shared fields set by the constructor and by city clicks. They are
 * then reused by place searches and handed to the selection listener when a list item is tapped.
 * switchModel keeps exactly one content panel visible at a time.
 */
package com.bellevik.passenger.moudle.city_carpool.address;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.androidcommon.adapter.BGADivider;
import cn.bingoogolapple.androidcommon.adapter.BGAOnRVItemClickListener;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.bellevik.passenger.R;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.moudle.city_carpool.address.adapter.PlaceInfoAdapter;
import com.bellevik.passenger.moudle.city_carpool.address.service.CityCarpoolAddressService;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.model.PlaceInfo;
import com.jalvivik.aframework.model.ServiceArea;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amap.CFAMapUtil;
import com.jalvivik.aframework.vendor.amap.CFLocation;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.widget.city_index.CharacterParser;
import com.jalvivik.aframework.widget.city_index.CityIndexModel;
import com.jalvivik.aframework.widget.city_index.PinyinComparator;
import com.jalvivik.aframework.widget.city_index.ViewCityIndexList;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class CityCarpoolAddressSearchDialog extends DialogFragment implements View.OnClickListener, CityCarpoolAddressService.PlaceSearchResultListener, ViewCityAndPlaceInfoSearchTitle.ViewCityAndLocaleSearchTitleInterface, ViewCityIndexList.OnCityClickInterface, BGAOnRVItemClickListener {

    /**
     * Panel states for switchModel; currentSearchModel is compared with CITY_SELECT_MODEL to
     * ignore typed input and search results while the city list is active.
     */
    private static final int SEARCH_FAILED_MODEL = -1;
    private static final int CITY_SELECT_MODEL = 1;
    private static final int PLACE_SELECT_MODEL = 2;
    private static final int LOADING_MODEL = 3;

    /**
     * Holds the last model value reported by the title view through onModelChange.
     */
    private int currentSearchModel = CITY_SELECT_MODEL;

    private View rootView;
    private LinearLayout loadingLayout;
    private LinearLayout cityListLayout;
    private LinearLayout searchFailedLayout;
    private RecyclerView placeInfoRv;
    ViewCityAndPlaceInfoSearchTitle viewCityAndLocaleSearchTitle;
    ViewCityIndexList viewCityIndexList;
    TextView moreCityBtn;
    ImageView indicatorView;
    TextView locationCityNameTv;
    PlaceInfoAdapter placeInfoAdapter;

    protected AnimationDrawable mloadingAd;

    /**
     * Cached after the first successful service-area load, so later switches to the city list
     * reuse it without a new request.
     */
    List<ServiceArea> serviceAreaList = null;
    private String currentSearchCityCode = null;
    private String currentCityName = null;
    private String currentServiceId = null;
    /**
     * Compared with "fromAddress" and "toAddress" in initView and onModelChange; any other value
     * takes neither of those branches.
     */
    private String currentSelectType = "";
    /**
     * Reverse-geocoded address whose POIs feed queryNearbyPlace; when null, that method shows an
     * empty place list.
     */
    private RegeocodeAddress regeocodeAddress = null;


    CityCarpoolAddressSelectInterface carpoolAddressSelectInterface;

    public void setCityCarpoolAddressSelectListener(CityCarpoolAddressSelectInterface carpoolAddressSelectInterface) {
        this.carpoolAddressSelectInterface = carpoolAddressSelectInterface;
    }

    /**
     * Values are stored as given; on a departure dialog, any blank city name, code or service id
     * makes initView start from the city list.
     */
    public CityCarpoolAddressSearchDialog(String selectType, String currentSearchCityCode, String currentCityName, String currentServiceId, RegeocodeAddress regeocodeAddress) {
        this.currentSelectType = selectType;
        this.currentSearchCityCode = currentSearchCityCode;
        this.currentCityName = currentCityName;
        this.currentServiceId = currentServiceId;
        this.regeocodeAddress = regeocodeAddress;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.TranslucentNoTitle);
        CityCarpoolAddressService.getInstance().setPlaceSearchResultListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stretches the dialog window to the screen width while keeping its current height.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        getDialog().getWindow().setLayout(dm.widthPixels, getDialog().getWindow().getAttributes().height);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the window attributes below then make the dialog fill the
        // screen, anchor at the bottom and use the bottom slide animation.
        rootView = inflater.inflate(R.layout.dialog_address_search, null);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        Window window = getDialog().getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        lp.windowAnimations = R.style.BottomDialogAnimation;
        window.setAttributes(lp);

        // initView must run after rootView is assigned, since every view lookup goes through it.
        initView();

        return rootView;
    }

    private void initView() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout searchTitleLayout = (LinearLayout) rootView.findViewById(R.id.searchTitleLayout);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);
        indicatorView = (ImageView) rootView.findViewById(R.id.indicatorView);
        // The indicator's drawable must be an AnimationDrawable or this cast throws; switchModel
        // starts and stops it.
        this.mloadingAd = (AnimationDrawable) indicatorView.getDrawable();
        cityListLayout = (LinearLayout) rootView.findViewById(R.id.cityListLayout);
        searchFailedLayout = (LinearLayout) rootView.findViewById(R.id.searchFailedLayout);
        placeInfoRv = (RecyclerView) rootView.findViewById(R.id.placeInfoRv);
        moreCityBtn = (TextView) rootView.findViewById(R.id.moreCityBtn);
        locationCityNameTv = (TextView) rootView.findViewById(R.id.locationCityNameTv);

        // The title view receives this dialog as its callback, so its mode and input changes reach
        // onModelChange and onPlaceInputComplete.
        viewCityAndLocaleSearchTitle = new ViewCityAndPlaceInfoSearchTitle(getContext(), this);
        viewCityAndLocaleSearchTitle.setLayoutParams(params);
        searchTitleLayout.addView(viewCityAndLocaleSearchTitle);

        // Starts with no cities; data is set once the service areas load or from the cached list.
        viewCityIndexList = new ViewCityIndexList(getContext(), new ArrayList<CityIndexModel>());
        viewCityIndexList.setLayoutParams(params);
        viewCityIndexList.setOnCityClickListener(this);
        cityListLayout.addView(viewCityIndexList);

        placeInfoAdapter = new PlaceInfoAdapter(placeInfoRv);
        placeInfoAdapter.setOnRVItemClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        placeInfoRv.setLayoutManager(layoutManager);
        placeInfoRv.addItemDecoration(BGADivider.newBitmapDivider().setStartSkipCount(1));
        placeInfoRv.setAdapter(placeInfoAdapter);

        moreCityBtn.setOnClickListener(this);


        viewCityAndLocaleSearchTitle.setSelectType(currentSelectType);
        // For a departure, the label shows the located city, or an unknown marker when there is no
        // last address. If any of city name, code or service id is blank, the title starts in city
        // mode and the full service-area list is requested with a null code.
        if (currentSelectType.equals("fromAddress")) {
            locationCityNameTv.setText("当前定位城市：" + (CFLocation.getInstance().getLastAddress() == null ? "未知" : CFAMapUtil.removeSuffix(CFLocation.getInstance().getLastAddress().getCity())));
            if (StringUtil.isBlank(currentCityName) || StringUtil.isBlank(currentSearchCityCode) || StringUtil.isBlank(currentServiceId)) {
                viewCityAndLocaleSearchTitle.setCityName("未知");
                viewCityAndLocaleSearchTitle.switchModel(ViewCityAndPlaceInfoSearchTitle.CITY_MODEL);
                loadServiceAreaList(null);
            } else {
                viewCityAndLocaleSearchTitle.setCityName(currentCityName);
                viewCityAndLocaleSearchTitle.switchModel(ViewCityAndPlaceInfoSearchTitle.PLACE_MODEL);
            }
        }
        // A destination with a known service id goes straight to place mode; without one nothing
        // is switched here.
        if (currentSelectType.equals("toAddress") && (!StringUtil.isBlank(currentServiceId))) {
            viewCityAndLocaleSearchTitle.switchModel(ViewCityAndPlaceInfoSearchTitle.PLACE_MODEL);
        }
    }

    /**
     * Each case hides three of the four panels and shows one; the loading animation runs only in
     * LOADING_MODEL. Any other value leaves the views unchanged.
     */
    private void switchModel(int modelType) {
        switch (modelType) {
            case SEARCH_FAILED_MODEL:
                loadingLayout.setVisibility(View.GONE);
                placeInfoRv.setVisibility(View.GONE);
                cityListLayout.setVisibility(View.GONE);
                searchFailedLayout.setVisibility(View.VISIBLE);
                mloadingAd.stop();
                break;
            case CITY_SELECT_MODEL:
                loadingLayout.setVisibility(View.GONE);
                placeInfoRv.setVisibility(View.GONE);
                cityListLayout.setVisibility(View.VISIBLE);
                searchFailedLayout.setVisibility(View.GONE);
                mloadingAd.stop();
                break;
            case PLACE_SELECT_MODEL:
                loadingLayout.setVisibility(View.GONE);
                placeInfoRv.setVisibility(View.VISIBLE);
                cityListLayout.setVisibility(View.GONE);
                searchFailedLayout.setVisibility(View.GONE);
                mloadingAd.stop();
                break;
            case LOADING_MODEL:
                loadingLayout.setVisibility(View.VISIBLE);
                placeInfoRv.setVisibility(View.GONE);
                cityListLayout.setVisibility(View.GONE);
                searchFailedLayout.setVisibility(View.GONE);
                mloadingAd.start();
                break;
            default:
                break;
        }
    }

    /**
     * Maps each area to a model with its name, city code and id as text, and sets the index letter
     * to the upper-cased first character of getSelling for the name. It then sorts with
     * PinyinComparator. One fixed city name is forced to letter C whatever getSelling returns, and
     * the input list must not be null.
     */
    public static List<CityIndexModel> createIndexModelData(List<ServiceArea> serviceAreaList) {
        List<CityIndexModel> data = new ArrayList<>();
        for (ServiceArea serviceArea : serviceAreaList) {
            data.add(new CityIndexModel(serviceArea.getName(), serviceArea.getCityCode(), serviceArea.getId().toString()));
        }

        PinyinComparator pinyinComparator = new PinyinComparator();

        CharacterParser characterParser = CharacterParser.getInstance();

        for (CityIndexModel cm : data) {
            cm.setTopc(characterParser.getSelling(cm.getName()).substring(0, 1).toUpperCase());
            if (cm.getName().equals("重庆")) {
                cm.setTopc("C");
            }
        }
        Collections.sort(data, pinyinComparator);

        return data;
    }

    /**
     * A blank code hides the more-cities button, and a null code is sent as empty text. On success
     * the list is cached, converted and shown; on failure the failed panel appears.
     */
    private void loadServiceAreaList(String cityCode) {
        if (StringUtil.isBlank(cityCode)) {
            moreCityBtn.setVisibility(View.GONE);
        }
        Map<String, String> params = new HashMap<>();
        params.put("cityCode", cityCode == null ? "" : cityCode);
        RequestOnceV2.ResponseListener responseListener = new RequestOnceV2.ResponseListener() {
            @Override
            public void onResponse(ResponseEntity entity) {
                if (entity.isSuccess()) {
                    serviceAreaList = entity.pareToArray("serviceArea", ServiceArea.class);
                    viewCityIndexList.setCityData(createIndexModelData(serviceAreaList));
                    switchModel(CITY_SELECT_MODEL);
                } else {
                    switchModel(SEARCH_FAILED_MODEL);
                }
            }
        };

        RequestUtilV2.request(UrlMapping.CQPC_FIND_SERVICE_AREA_LIST(), params, responseListener);
    }

    public void show(String tag) {
        // Shows on whatever activity MyActivityManager reports as current, which must be a
        // FragmentActivity or the cast throws.
        FragmentActivity activity = (FragmentActivity) MyActivityManager.getInstance().currentActivity();
        this.show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Builds place entries of type 3 from the geocoded POIs that lie inside the current service
     * area. The size check runs after each add, so the list stops at 11 entries: the eleventh add
     * makes the size 11, which is greater than 10. Both branches show the place panel, the null
     * branch with an empty list.
     */
    private void queryNearbyPlace() {
        List<PlaceInfo> placeInfoList = new ArrayList<>();
        if (regeocodeAddress != null) {
            for (int i = 0; i < regeocodeAddress.getPois().size(); i++) {
                PoiItem poiItem = regeocodeAddress.getPois().get(i);
                if (CityCarpoolAddressService.getInstance().checkInServiceArea(new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude()), currentServiceId)) {
                    PlaceInfo placeInfo = new PlaceInfo();
                    placeInfo.setName(poiItem.getTitle());
                    // District text joins province, city, district and POI snippet with no
                    // separator.
                    placeInfo.setDistrict(regeocodeAddress.getProvince() + regeocodeAddress.getCity() + regeocodeAddress.getDistrict() + poiItem.getSnippet());
                    placeInfo.setLat(poiItem.getLatLonPoint().getLatitude());
                    placeInfo.setLng(poiItem.getLatLonPoint().getLongitude());
                    placeInfo.setType(3);
                    placeInfo.setAdCode(regeocodeAddress.getAdCode());
                    placeInfoList.add(placeInfo);

                    if (placeInfoList.size() > 10) {
                        break;
                    }
                }
            }
            placeInfoAdapter.setData(placeInfoList);
            switchModel(PLACE_SELECT_MODEL);
        } else {
            placeInfoAdapter.setData(placeInfoList);
            switchModel(PLACE_SELECT_MODEL);
        }
    }

    /**
     * Shows loading first, so every branch below must switch to another panel, either directly or
     * when a request completes.
     */
    @Override
    public void onModelChange(int modelType) {
        currentSearchModel = modelType;
        switchModel(LOADING_MODEL);
        if (modelType == CITY_SELECT_MODEL) {
            if (serviceAreaList == null) {
                if (CFLocation.getInstance().getLastAddress() == null) {
                    loadServiceAreaList(null);
                } else {
                    // Builds a city-level code from the located adCode by keeping its first three
                    // characters and appending 000, so 510104 becomes 510000; the adCode needs at
                    // least three characters.
                    loadServiceAreaList(CFLocation.getInstance().getLastAddress().getAdCode().substring(0, 3) + "000");
                }
            } else {
                viewCityIndexList.setCityData(createIndexModelData(serviceAreaList));
                switchModel(CITY_SELECT_MODEL);
            }
        } else if (modelType == PLACE_SELECT_MODEL) {
            // Clears old results before place mode is filled. For a departure, nearby POIs are
            // listed only when a located address exists and its adCode is contained in the service
            // area's real city code; otherwise an empty list waits for typed input.
            placeInfoAdapter.clear();
            if (currentSelectType.equals("toAddress")) {
                switchModel(PLACE_SELECT_MODEL);
            } else {
                if (CFLocation.getInstance().getLastAddress() != null && CityCarpoolAddressService.getInstance().getServiceAreaById(currentServiceId).getRealCityCode().contains(CFLocation.getInstance().getLastAddress().getAdCode())) {
                    queryNearbyPlace();
                } else {
                    switchModel(PLACE_SELECT_MODEL);
                }
            }
        }
    }

    @Override
    public void onPlaceInputComplete(String newPlaceStr) {
        // Ignored while the city list is active or the text is blank; the results are handled by
        // onReturn.
        if (currentSearchModel != CITY_SELECT_MODEL && !StringUtil.isBlank(newPlaceStr)) {
            switchModel(LOADING_MODEL);
            CityCarpoolAddressService.getInstance().searchPlaceByKey(newPlaceStr, currentSearchCityCode, currentServiceId);
        }
    }

    @Override
    public void onCancelClick() {
        // The keyboard is hidden before dismissing.
        viewCityAndLocaleSearchTitle.hideKeyboard();
        this.dismiss();
    }

    @Override
    public void onCityClick(int position, String cityCode, String cityId) {
        // A false result clears the three current fields, so later searches and selections carry
        // nulls. A true result copies the area's code, name and id and moves the title to place
        // mode. The position and cityCode arguments are not used.
        CityCarpoolAddressService.getInstance().checkServiceAreaInCache(cityId).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(@NonNull Boolean aBoolean) throws Exception {
                if (!aBoolean) {
                    viewCityAndLocaleSearchTitle.setCityName("未知");
                    switchModel(SEARCH_FAILED_MODEL);
                    currentSearchCityCode = null;
                    currentCityName = null;
                    currentServiceId = null;
                } else {
                    ServiceArea serviceArea = CityCarpoolAddressService.getInstance().getServiceAreaById(cityId);
                    viewCityAndLocaleSearchTitle.setCityName(serviceArea.getName());
                    currentSearchCityCode = serviceArea.getCityCode();
                    currentCityName = serviceArea.getName();
                    currentServiceId = serviceArea.getId().toString();
                    viewCityAndLocaleSearchTitle.switchModel(ViewCityAndPlaceInfoSearchTitle.PLACE_MODEL);
                }
            }
        });
    }

    @Override
    public void onRVItemClick(ViewGroup parent, View itemView, int position) {
        if (carpoolAddressSelectInterface != null) {
            // Passes the tapped entry with its own adCode, plus the current city name and service
            // id; the dialog is dismissed even when no listener is set.
            carpoolAddressSelectInterface.onSelectComplete(placeInfoAdapter.getData().get(position), placeInfoAdapter.getData().get(position).getAdCode(), currentCityName, currentServiceId);
        }
        viewCityAndLocaleSearchTitle.hideKeyboard();
        this.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.moreCityBtn) {
            // Requests the full service-area list, the same way a departure without a city does,
            // after showing loading.
            switchModel(LOADING_MODEL);
            loadServiceAreaList(null);
        }
    }

    @Override
    public void onReturn(List<PlaceInfo> placeInfoList) {
        // Results arriving while the city list is active are dropped; an empty list still replaces
        // the adapter data but shows the failed panel.
        if (currentSearchModel != CITY_SELECT_MODEL) {
            placeInfoAdapter.setData(placeInfoList);
            if (placeInfoList.isEmpty()) {
                switchModel(SEARCH_FAILED_MODEL);
            } else {
                switchModel(PLACE_SELECT_MODEL);
            }
        }
    }

    /**
     * Receives the chosen place when a list item is tapped, together with the dialog's current
     * city name and service id.
     */
    public interface CityCarpoolAddressSelectInterface {
        public void onSelectComplete(PlaceInfo placeInfo, String adCode, String currentCityName, String currentServiceId);
    }
}
