/*
 * Runs a full-screen dialog where the rider picks a city and then a place, either for a departure
 * (type 0) or for a destination. showSearchDialog stores the request JSON, initData asks
 * AddressService for candidate cities, and dealData either preselects a city or opens the city
 * list. switchSelectModel flips one ListView between the city list and the place list. In place
 * mode, clearing or editing the query drives the text watcher, which loads the city's own places
 * or fetches input tips through the shared AddressService listener. One item-click handler serves
 * both lists; it reports the chosen city and place through OnLocationSearchFinishListener and
 * closes the dialog.
 */
package com.bellevik.passenger.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.R;
import com.bellevik.passenger.route.AddressService;
import com.bellevik.passenger.route.CityInfo;
import com.bellevik.passenger.route.PlaceInfo;
import com.jalvivik.aframework.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Views are bound once, in onCreate, while the search state in the fields below is rebuilt by
 * initData on every showSearchDialog call.
 */
public class LocationSearchDialog extends Dialog {

    View rootView;
    Context mContext;

    public LocationSearchDialog(Context context) {
        super(context);
        this.mContext=context;
    }
    View search_load;
    EditText searchEdit;
    EditText cityEdit;
    ListView mListView;
    TextView cityTips;
    TextView localTips;
    TextView cityName;
    LocationFailedView locationFailedView;
    /**
     * 0 means departure and any other value means destination; it picks the hint text, the city
     * source in initData and the city rule in dealData, and it is passed back to the listener.
     */
    int type;
    PlaceAdapter adapter;
    /**
     * City list from AddressService; it backs CityAdapter and is indexed by list position while
     * isSelectCity is true.
     */
    List<CityInfo> cityInfos;
    /**
     * City whose places are listed; it is null until dealData or a city tap sets it, and
     * afterTextChanged ignores input while it is null.
     */
    CityInfo selectCity;
    View citySelectBtn;
    /**
     * Compared with the selected city's code; only a match lets an empty departure query add
     * nearby hot addresses around lat and lng.
     */
    String locationCode;
    String lat;
    String lng;
    /**
     * For departures, the city code that dealData preselects; for destinations, the key passed to
     * getToCitiesByFCCode.
     */
    String fcCode;

    /**
     * Dialog runs onCreate on the first show(), so these views exist only after showSearchDialog
     * has called show; anything that touches them must come later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background plus a MATCH_PARENT layout lets the inflated view fill
        // the screen instead of sitting in the default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_dialog_location_search, null);
        setContentView(rootView);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        initView();

    }
    private void initView(){
        search_load = findViewById(R.id.search_load); // 等待状态
        mListView = (ListView) findViewById(R.id.search_list); // 搜索列表view
        citySelectBtn = findViewById(R.id.city_select);
        cityName = (TextView) findViewById(R.id.city_name);
        cityTips = (TextView) findViewById(R.id.city_tips);
        localTips = (TextView) findViewById(R.id.local_tips);

        searchEdit = (EditText) findViewById(R.id.search_edit); // 搜索输入
        cityEdit = (EditText) findViewById(R.id.city_edit);
        locationFailedView = (LocationFailedView) findViewById(R.id.search_failed); // 结果为空view

        adapter = new PlaceAdapter(mContext);
        mListView.setAdapter(adapter);

        if (type == 0) {
            searchEdit.setHint("你要从哪里出发?");
        } else {
            searchEdit.setHint("你要到哪里去?");
        }

        citySelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the city list; switchSelectModel clears the query, and the watcher
                // ignores that because isSelectCity is already true.
                isSelectCity = true;
                switchSelectModel();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same handler serves both lists, so position indexes cityInfos in city mode
                // and mPlaceInfoList in place mode; isSelectCity tells which adapter is showing.
                if (isSelectCity) {
                    isSelectCity = false;
                    selectCity = cityInfos.get(position);
                    // A fixed-point city with exactly one place needs no second step: that place
                    // is reported at once, so a city holding one point closes the dialog on the
                    // first tap. Any other city opens its place list.
                    if (selectCity.isFixedPoint() && selectCity.getPlaceInfos().size() == 1 ) {
                        if (mLocationSearchFinishListener != null) {
                            mLocationSearchFinishListener.locationSearchFinish(selectCity, selectCity.getPlaceInfos().get(0), type);
                        }

                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

                        hideSearchDialog();
                    } else {
                        switchSelectModel();
                    }

                } else {
                    if (mLocationSearchFinishListener != null) {
                        mLocationSearchFinishListener.locationSearchFinish(selectCity, mPlaceInfoList.get(position), type);
                    }

                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

                    hideSearchDialog();
                }
            }
        });

        // AddressService is a singleton holding one tips listener, so this registration replaces
        // any earlier one; results of searchTips arrive here.
        AddressService.getInstance().setInputtipsListener(new AddressService.InputtipsListener() {
            @Override
            public void onReturn(List<PlaceInfo> placeInfos) {
                mPlaceInfoList.clear();
                mPlaceInfoList.addAll(placeInfos);
                // Setting the adapter again is how the list redraws after mPlaceInfoList, which
                // PlaceAdapter reads directly, has been refilled.
                mListView.setAdapter(adapter);
                // hidewait makes the list visible, so the empty check must come after it to hide
                // the list again and show the failure view.
                hidewait();
                if (placeInfos.isEmpty()) {
                    mListView.setVisibility(View.GONE);
                    locationFailedView.setVisibility(View.VISIBLE);
                    localTips.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    locationFailedView.setVisibility(View.GONE);
                    localTips.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Called before every edit, so each search that afterTextChanged starts follows a
                // cancel of the previous one.
                AddressService.getInstance().cancelSearch();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newText = s.toString().trim();
                // Queries count only in place mode with a chosen city, so the clearing done in
                // city mode falls through. Trimmed text that is empty, for example a few spaces,
                // loads the default list instead of tips.
                if (!isSelectCity && selectCity != null) {
                    showwait();
                    if (StringUtil.IsEmptyOrNullString(newText)) {
                        searchHotAndTjAddress();
                    } else {
                        AddressService.getInstance().searchTips(newText, selectCity);
                    }
                }
            }
        });

        TextView searchCancel = (TextView) findViewById(R.id.search_cancel);

        searchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchDialog();
            }
        });
    }
    private String nowText;
    /**
     * Rebuilds the list for an empty query: the selected city's own places first. For a departure
     * in the located city with known coordinates, nearby hot addresses follow them, unless the
     * city is a fixed-point city, which only offers its own places.
     */
    public void searchHotAndTjAddress() {
        // Emptied at once; in the hot-address branch it stays empty until the callback refills it,
        // while the wait view shown by afterTextChanged covers it.
        mPlaceInfoList.clear();
        if (type == 0
                && selectCity.getCityCode().equals(locationCode)
                && !selectCity.isFixedPoint()
                && !StringUtil.IsEmptyOrNullString(lat)
                && !StringUtil.IsEmptyOrNullString(lng)) {
            // lat and lng must be numeric text, because Double.parseDouble throws
            // NumberFormatException on anything else.
            AddressService.getInstance().searchHotAddress(
                    Double.parseDouble(lat),
                    Double.parseDouble(lng),
                    locationCode, new AddressService.PlacesSearchListener() {
                        @Override
                        public void onReturn(List<PlaceInfo> placeInfoList) {
                            mPlaceInfoList.addAll(selectCity.getPlaceInfos());
                            mPlaceInfoList.addAll(placeInfoList);
                            mListView.setAdapter(adapter);
                            hidewait();
                        }
                    });

        } else {
            mPlaceInfoList.addAll(selectCity.getPlaceInfos());
            mListView.setAdapter(adapter);
            hidewait();
        }
        // Runs in both branches right away, before any hot-address result, and clears a failure
        // view left by an earlier empty tips search.
        locationFailedView.setVisibility(View.GONE);
    }

    /**
     * Caches the three text views of one search_list_item row in the row's tag, so recycled rows
     * skip findViewById; both adapters inflate that same layout.
     */
    static class ViewHolder {
        public TextView title;
        public TextView describe;
        public TextView type;
    }
    /**
     * Reads and edits the dialog's cityInfos directly instead of holding its own list;
     * switchSelectModel builds a new one each time city mode opens. Each row sets only the title
     * and the tag colour.
     */
    public class CityAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        Context mContext;
        public CityAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public int getCount() {
            return cityInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return cityInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void clear() {
            cityInfos.clear();
        }

        public void add(CityInfo p) {
            cityInfos.add(p);
        }

        public void add(List<CityInfo> p) {
            for (CityInfo cityInfo : p) {
                add(cityInfo);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(com.bellevik.passenger.R.layout.search_list_item, null);
                holder.title = (TextView) view.findViewById(com.bellevik.passenger.R.id.search_item_title);
                holder.describe = (TextView) view.findViewById(com.bellevik.passenger.R.id.search_item_describe);
                holder.type = (TextView) view.findViewById(com.bellevik.passenger.R.id.search_item_type);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.type.setTextColor(mContext.getResources().getColor(com.bellevik.passenger.R.color.word_005));
            holder.title.setText(cityInfos.get(i).getName());

            return view;
        }
    }

    /**
     * Shows name and district from mPlaceInfoList; callers refresh it by setting it on the
     * ListView again, not through notifyDataSetChanged.
     */
    public class PlaceAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        Context mContext;
        public PlaceAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public int getCount() {
            return mPlaceInfoList.size();
        }

        @Override
        public Object getItem(int i) {
            return mPlaceInfoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(com.bellevik.passenger.R.layout.search_list_item, null);
                holder.title = (TextView) view.findViewById(com.bellevik.passenger.R.id.search_item_title);
                holder.describe = (TextView) view.findViewById(com.bellevik.passenger.R.id.search_item_describe);
                holder.type = (TextView) view.findViewById(com.bellevik.passenger.R.id.search_item_type);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.type.setTextColor(mContext.getResources().getColor(com.bellevik.passenger.R.color.main_color));
            holder.title.setText(mPlaceInfoList.get(i).getName());
            holder.describe.setVisibility(View.VISIBLE);
            holder.describe.setText(mPlaceInfoList.get(i).getDistrict());
            // Type 0 gets the 常用 tag, type 1 the 推荐 tag, and any other type hides the tag; it is
            // hidden explicitly because a recycled row may still carry an earlier row's label.
            if (mPlaceInfoList.get(i).getType() == 0) {
                holder.type.setVisibility(View.VISIBLE);
                holder.type.setText("常用");
            } else if (mPlaceInfoList.get(i).getType() == 1) {
                holder.type.setVisibility(View.VISIBLE);
                holder.type.setText("推荐");
            } else {
                holder.type.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * showwait and hidewait only swap the loading view and the list; the failure view and the tips
     * are left as they are.
     */
    private void showwait() {
        search_load.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }

    private void hidewait() {
        search_load.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    public void setLocationSearchFinishListener(OnLocationSearchFinishListener listener){
        mLocationSearchFinishListener = listener;
    }

    /**
     * Receives the chosen city, the chosen place and the dialog's type, so one listener can tell a
     * departure from a destination.
     */
    public interface OnLocationSearchFinishListener {
        void locationSearchFinish(CityInfo cityInfo, PlaceInfo placeInfo, int type);
    }

    private OnLocationSearchFinishListener mLocationSearchFinishListener = null;

    /**
     * Starts in city mode; while true the ListView holds a CityAdapter and typed queries are
     * ignored.
     */
    private boolean isSelectCity = true; // 城市选择
    /**
     * Shared by PlaceAdapter, the tips listener and searchHotAndTjAddress; each refill clears it
     * first.
     */
    private List<PlaceInfo> mPlaceInfoList = new ArrayList<PlaceInfo>();

    JSONObject searchData = null;

    /**
     * Needs searchData from showSearchDialog, and its "type" key must be present because
     * getInteger's result is unboxed into an int. isSelectCity starts true, so dealData opens the
     * city list unless it picks a city.
     */
    private void initData() {
        isSelectCity = true;
        type = 0;
        locationCode = null;
        lat = null;
        lng = null;
        fcCode = null;

        type = searchData.getInteger("type");
        locationCode = searchData.getString("locationCode");
        lat = searchData.getString("lat");
        lng = searchData.getString("lng");
        fcCode = searchData.getString("fcCode");

        // The query box stays disabled and the wait view stays up until the city list arrives and
        // dealData picks a mode.
        showwait();
        cityTips.setVisibility(View.GONE);
        localTips.setVisibility(View.VISIBLE);
        searchEdit.setEnabled(false);

        // Departures fetch every origin city through getAllFromCities; destinations fetch their
        // cities by fcCode.
        if (type == 0) {
            AddressService.getInstance().getAllFromCities(new AddressService.CitiesSearchListener() {
                @Override
                public void onReturn(List<CityInfo> cityInfos) {
                    LocationSearchDialog.this.cityInfos = cityInfos;
                    dealData();
                }
            });
        } else {
            AddressService.getInstance().getToCitiesByFCCode(fcCode, new AddressService.CitiesSearchListener() {
                @Override
                public void onReturn(List<CityInfo> cityInfos) {
                    LocationSearchDialog.this.cityInfos = cityInfos;
                    dealData();
                }
            });
        }
    }

    /**
     * Chooses the starting mode from the fetched cities. With no cities, it opens an empty city
     * list. A departure preselects the city whose code equals fcCode, so a match on the third
     * entry opens that city's places directly; with no match, the city list opens. A destination
     * skips the city step only when exactly one city came back.
     */
    private void dealData() {
        if (cityInfos.isEmpty()) {
            switchSelectModel();
            hidewait();
            return;
        }
        if (type == 0) {
            for (CityInfo cityInfo : cityInfos) {
                if (cityInfo.getCityCode().equals(fcCode)) {
                    selectCity = cityInfo;
                    isSelectCity = false;
                    // the wait view is hidden by the search that clearing the text starts
                    switchSelectModel();
                    return;
                }
            }

            isSelectCity = true;
            switchSelectModel();

        } else {
            if (cityInfos.size() == 1) {
                selectCity = cityInfos.get(0);
                isSelectCity = false;
                switchSelectModel();
            } else {
                isSelectCity = true;
                switchSelectModel();
            }
        }
        hidewait();
    }

    /**
     * 重新对EditText获取焦点，并弹出输入法
     */
    private void resetFocus(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * show() comes first because on its first call it runs onCreate, which builds rootView and the
     * views initData touches.
     */
    public void showSearchDialog(JSONObject data) {

        searchData = data;
        this.show();
        rootView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right));
        initData();
    }

    /**
     * Dismisses only when slide_out_right ends, so the slide plays while the dialog is still
     * showing.
     */
    public void hideSearchDialog() {
        final Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right);
        rootView.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                LocationSearchDialog.this.dismiss();
            }
        });
    }

    /**
     * Callers set isSelectCity, and for place mode also selectCity, before calling. Both branches
     * clear the query: in city mode the watcher ignores it, and in place mode it triggers the
     * empty-text search that fills the place list.
     */
    private void switchSelectModel() {
        if (isSelectCity) {
            searchEdit.setText("");
            cityEdit.setVisibility(View.VISIBLE);
            citySelectBtn.setVisibility(View.GONE);

            CityAdapter adapter = new CityAdapter(mContext);
            mListView.setAdapter(adapter);
            cityTips.setVisibility(View.VISIBLE);
            localTips.setVisibility(View.GONE);
            searchEdit.setEnabled(false);
            if (type == 0) {
                searchEdit.setHint("你要从哪里出发?");
            } else {
                searchEdit.setHint("你要到哪里去?");
            }
        } else {
            searchEdit.setText("");
            cityName.setText(selectCity.getName());
            cityTips.setVisibility(View.GONE);
            localTips.setVisibility(View.VISIBLE);
            searchEdit.setEnabled(true);
            cityEdit.setVisibility(View.GONE);
            citySelectBtn.setVisibility(View.VISIBLE);

            // A fixed-point city offers only its listed places, so typing is disabled; the
            // clearing above still loads those places.
            if (selectCity.isFixedPoint()) {
                searchEdit.setHint("当前城市只能选择推荐点");
                searchEdit.setEnabled(false);
            } else {
                if (type == 0) {
                    searchEdit.setHint("你要从哪里出发?");
                } else {
                    searchEdit.setHint("你要到哪里去?");
                }
                searchEdit.setEnabled(true);
                // Fixed-point cities skip this, so the keyboard opens only when typing is
                // possible.
                resetFocus(searchEdit);
            }

        }
    }
}
