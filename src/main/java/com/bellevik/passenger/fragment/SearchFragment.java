/*
 * Lets the user pick a city and then a place in it, and hands the chosen place back to the caller.
 * The arguments decide the flow. Type 0 loads getAllFromCities, and any other type loads
 * getToCitiesByFCCode for fcCode. dealData then either selects a city at once through setCity or
 * shows the city list. The flag isSelectCity decides whether the shared ListView rows are cities
 * from cityInfos or places from placeInfoList, and row clicks branch on it. Place lists arrive
 * through the AddressService input-tips listener, and every text edit or city change restarts that
 * search while the loading view is shown.
 */
package com.bellevik.passenger.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevik.passenger.R;
import com.bellevik.passenger.constants.TransferParameter;
import com.bellevik.passenger.moudle.intercity_carpool.IntercityCarpoolFragment;
import com.bellevik.passenger.route.AddressService;
import com.bellevik.passenger.route.CityInfo;
import com.bellevik.passenger.route.PlaceInfo;
import com.jalvivik.aframework.base.fragment.BaseFragment;
import com.jalvivik.aframework.base.fragment.FragmentParam;
import com.jalvivik.aframework.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * Reads the arguments hint, type, fcCode, locationCode, lat and lng, so an arguments Bundle must
 * be set before the view is created.
 */
public class SearchFragment extends BaseFragment {

	ListView		listView;
	EditText		searchEdit;
	EditText		cityEdit;
	View			loadView;
	TextView		cityName;
	TextView		cityTips;
	View			citySelectBtn;
	PlaceAdapter	adapter;
	/**
	 * The city the place search runs in; it is null until dealData or a city row click sets it,
	 * and it is passed to searchTips and to the finish listener.
	 */
	CityInfo	selectCity;
	/**
	 * Backs CityAdapter directly; each city callback replaces it, and clear and add on CityAdapter
	 * change this same list.
	 */
	List<CityInfo>          cityInfos;

	public interface OnLocationSearchFinishListener {
		void locationSearchFinish(CityInfo cityinfo, PlaceInfo placeInfo, int type);
	}

	/**
	 * Optional; when it is null, a picked place still goes out through transferParam.
	 */
	private OnLocationSearchFinishListener mLocationSearchFinishListener = null;

	/**
	 * 设置搜索完成监听器.
	 *
	 * @param listener 设置的监听器.
	 */
	public void setLocationSearchFinishListener(OnLocationSearchFinishListener listener) {
		mLocationSearchFinishListener = listener;
	}

	/**
	 * Swaps the list for the loading view while a city or place request is pending; hidewait
	 * reverses it.
	 */
	private void showwait() {
		loadView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	private void hidewait() {
		loadView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private String			nowText;
	/**
	 * Backs PlaceAdapter, whose clear and add edit this list, and place clicks index into it by
	 * row position.
	 */
	private List<PlaceInfo>	placeInfoList	= new ArrayList<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, null);
		adapter = new PlaceAdapter(getActivity());
		loadView = view.findViewById(R.id.search_load);
		listView = (ListView) view.findViewById(R.id.search_list);
		citySelectBtn = view.findViewById(R.id.city_select);
		cityName = (TextView) view.findViewById(R.id.city_name);
		cityTips = (TextView) view.findViewById(R.id.city_tips);
		searchEdit = (EditText) view.findViewById(R.id.search_edit);
		cityEdit = (EditText) view.findViewById(R.id.city_edit);
		// Read again whenever the normal hint is restored after the fixed-point hint.
		searchEdit.setHint(getArguments().getString("hint"));
		citySelectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches to city mode: rows now come from cityInfos, search is disabled, and the
				// next row click counts as a city choice.
				cityEdit.setVisibility(View.VISIBLE);
				citySelectBtn.setVisibility(View.GONE);
				isSelectCity = true;
				CityAdapter cityAdapter = new CityAdapter(getActivity());
				listView.setAdapter(cityAdapter);
				cityTips.setVisibility(View.VISIBLE);
				searchEdit.setEnabled(false);
				searchEdit.setHint(getArguments().getString("hint"));
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// In city mode the click picks a city instead of a place, then returns before any
				// place is delivered.
				if (isSelectCity) {
					selectCity = cityInfos.get(position);
					listView.setAdapter(adapter);
					// Shows the city's own place list at once, before any search result arrives.
					adapter.clear();
					// selectCity is set first because clearing the text fires the TextWatcher,
					// which cancels the current search and starts searchTips with empty text for
					// the new city.
					searchEdit.setText("");
					adapter.add(selectCity.getPlaceInfos());
					adapter.notifyDataSetChanged();
					cityName.setText(selectCity.getName());
					cityTips.setVisibility(View.GONE);
					searchEdit.setEnabled(true);
					isSelectCity = false;
					cityEdit.setVisibility(View.GONE);
					citySelectBtn.setVisibility(View.VISIBLE);
					// A fixed-point city with type 1 locks the search box under a fixed hint, so
					// only listed places can be picked; otherwise the box is enabled and focused
					// with the keyboard shown.
					if (selectCity.isFixedPoint() && getArguments().getInt("type") == 1) {
						searchEdit.setHint("当前城市只能在推荐点下车");
						searchEdit.setEnabled(false);
					} else {
						searchEdit.setHint(getArguments().getString("hint"));
						searchEdit.setEnabled(true);
						resetFocus(searchEdit);
					}
					return;
				}
				if(mLocationSearchFinishListener != null)
				{
					// The same row object goes to the listener and, below, into the PLACE_MSG
					// param for IntercityCarpoolFragment.
					mLocationSearchFinishListener.locationSearchFinish(selectCity, placeInfoList.get(position),
							getArguments().getInt("type"));
				}
				FragmentParam param = new FragmentParam(TransferParameter.PLACE_MSG);
				param.put("cityInfo", selectCity);
				param.put("placeInfo", placeInfoList.get(position));
				param.put("type", getArguments().getInt("type"));
				getBaseApplication().transferParam(IntercityCarpoolFragment.class.getName(), param);
				// Hides the keyboard before leaving through onBackPressed.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				getActivity().onBackPressed();
			}
		});
		AddressService.getInstance().setInputtipsListener(new AddressService.InputtipsListener() {

			@Override
			public void onReturn(final List<PlaceInfo> placeInfos) {
				// Clears at once, even while the hot-address request below is pending, so the
				// final list holds only this callback's results.
				adapter.clear();
				// Hot addresses are merged only for type 0, when the locationCode argument equals
				// the selected city's code and both lat and lng are non-empty.
				if (getArguments().getInt("type") == 0 && getArguments().getString("locationCode").equals(selectCity.getCityCode())
						&& !StringUtil.IsEmptyOrNullString(getArguments().getString("lat"))
						&& !StringUtil.IsEmptyOrNullString(getArguments().getString("lng"))) {
					AddressService.getInstance().searchHotAddress(Double.parseDouble(getArguments().getString("lat")),
							Double.parseDouble(getArguments().getString("lng")),
							getArguments().getString("locationCode"),
							new AddressService.PlacesSearchListener() {

								@Override
								public void onReturn(List<PlaceInfo> value) {
									// hot addresses go in front of the first non-recommended place
									int index = placeInfos.size();
									// Example: types [1, 1, 0, 2] give index 2, so hot addresses
									// land after the two type 1 rows; an empty list or one of only
									// type 1 rows leaves index at size and appends them.
									for (int i = 0; i < placeInfos.size(); i++) {
										if (placeInfos.get(i).getType() != 1) {
											index = i;
											break;
										}
									}
									placeInfos.addAll(index, value);
									adapter.add(placeInfos);
									// Setting the adapter again switches the list back from
									// CityAdapter and makes it reread placeInfoList.
									listView.setAdapter(adapter);
									hidewait();
								}
							});
				} else {
					adapter.add(placeInfos);
					listView.setAdapter(adapter);
					hidewait();
				}
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Each edit first cancels the running search, so afterTextChanged can start a new
				// one for the trimmed text.
				AddressService.getInstance().cancelSearch();
			}

			@Override
			public void afterTextChanged(Editable s) {
				String newText = s.toString().trim();
				AddressService.getInstance().searchTips(newText, selectCity);
				// The loading view stays until the input-tips listener calls hidewait.
				showwait();
			}
		});
		TextView searchCancel = (TextView) view.findViewById(R.id.search_cancel);
		searchCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		// Runs after all listeners are set, so the city load and any searchTips it starts report
		// to them.
		initData();
		return view;
	}

	/**
	 * Disables search and shows loading until a city is known; both branches end in dealData.
	 */
	private void initData() {
		showwait();
		cityTips.setVisibility(View.GONE);
		searchEdit.setEnabled(false);
		int type = getArguments().getInt("type");
		if (type == 0) {
			AddressService.getInstance().getAllFromCities(new AddressService.CitiesSearchListener() {

				@Override
				public void onReturn(List<CityInfo> value) {
					cityInfos = value;
					dealData();
				}
			});
		} else {
			AddressService.getInstance().getToCitiesByFCCode(getArguments().getString("fcCode"), new AddressService.CitiesSearchListener() {

				@Override
				public void onReturn(List<CityInfo> value) {
					cityInfos = value;
					dealData();
				}
			});
		}
	}

        /**
         * Empty list: only the loading view is hidden and search stays disabled. Type 0: the city
         * whose code equals fcCode is chosen and the method returns early, skipping hidewait, so
         * loading lasts until the place search returns; with no match the city list is shown.
         * Other types: a single city is chosen at once, while several show the city list.
         */
        private void dealData() 
        {
            int type = getArguments().getInt("type");
            if (cityInfos.isEmpty()) 
            {
                hidewait();
            } 
            else if (type == 0) 
            {
                for (CityInfo cityInfo : cityInfos) 
                {
                    if (cityInfo.getCityCode().equals(getArguments().getString("fcCode"))) 
                    {
                        selectCity = cityInfo;
                        setCity(selectCity);
                        return;
                    }
                }
                CityAdapter cityAdapter = new CityAdapter(getActivity());
                listView.setAdapter(cityAdapter);
                cityAdapter.notifyDataSetChanged();
                cityTips.setVisibility(View.VISIBLE);
            } 
            else 
            {
                if (cityInfos.size() == 1) 
                {
                    selectCity = cityInfos.get(0);
                    setCity(selectCity);
                } 
                else 
                {
                    CityAdapter cityAdapter = new CityAdapter(getActivity());
                    listView.setAdapter(cityAdapter);
                    cityAdapter.notifyDataSetChanged();
                    cityTips.setVisibility(View.VISIBLE);
                }
            }
            hidewait();
        }

	/**
	 * Callers pass selectCity, so the fixed-point check on selectCity and the name from cityInfo
	 * refer to the same city.
	 */
	private void setCity(CityInfo cityInfo) {
		if (selectCity.isFixedPoint() && getArguments().getInt("type") == 1) {
			searchEdit.setHint("当前城市只能在推荐点下车");
			searchEdit.setEnabled(false);
		} else {
			searchEdit.setHint(getArguments().getString("hint"));
			searchEdit.setEnabled(true);
			// Focus and the keyboard are requested 300 ms later, on the UI thread, rather than straight away.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					resetFocus(searchEdit);
				}
			};
			searchEdit.postDelayed(task, 300);
		}
		cityName.setText(cityInfo.getName());
		cityTips.setVisibility(View.GONE);
		isSelectCity = false;
		cityEdit.setVisibility(View.GONE);
		citySelectBtn.setVisibility(View.VISIBLE);
		// Empty text asks for the city's default place list, which comes back through the
		// input-tips listener.
		AddressService.getInstance().searchTips("", selectCity);
	}

	/**
	 * Starts true, so row clicks before any city is chosen count as city picks.
	 */
	private boolean	isSelectCity	= true;

	/**
	 * Reads cityInfos on each call instead of a copy, so the field must be set before the adapter
	 * is attached, and reassigning it changes what is shown.
	 */
	public class CityAdapter extends BaseAdapter {

		private LayoutInflater	mInflater	= null;

		public CityAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return cityInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return cityInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void clear() {
			cityInfos.clear();
		}

		public void add(CityInfo cityInfo) {
			cityInfos.add(cityInfo);
		}

		public void add(List<CityInfo> cityInfos) {
			for (CityInfo cityinfo : cityInfos) {
				add(cityinfo);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_list_item, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.search_item_title);
				viewHolder.describe = (TextView) convertView.findViewById(R.id.search_item_describe);
				viewHolder.type = (TextView) convertView.findViewById(R.id.search_item_type);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Only the title and tag colour are set here; city rows share the place row layout.
			viewHolder.type.setTextColor(getResources().getColor(R.color.word_005));
			viewHolder.title.setText(cityInfos.get(position).getName());
			return convertView;
		}
	};

	/**
	 * Reads placeInfoList on each call, so edits through clear and add show after
	 * notifyDataSetChanged or a new setAdapter.
	 */
	public class PlaceAdapter extends BaseAdapter {

		private LayoutInflater	mInflater	= null;

		public PlaceAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return placeInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return placeInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void clear() {
			placeInfoList.clear();
		}

		public void add(PlaceInfo placeInfo) {
			placeInfoList.add(placeInfo);
		}

		/**
		 * The parameter shadows the field; each element is appended to the field through
		 * add(PlaceInfo).
		 */
		public void add(List<PlaceInfo> placeInfoList) {
			for (PlaceInfo placeinfo : placeInfoList) {
				add(placeinfo);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_list_item, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.search_item_title);
				viewHolder.describe = (TextView) convertView.findViewById(R.id.search_item_describe);
				viewHolder.type = (TextView) convertView.findViewById(R.id.search_item_type);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.type.setTextColor(getResources().getColor(R.color.main_color));
			viewHolder.title.setText(placeInfoList.get(position).getName());
			viewHolder.describe.setVisibility(View.VISIBLE);
			viewHolder.describe.setText(placeInfoList.get(position).getDistrict());
			// Type 0 and type 1 rows show a tag with fixed labels; any other type hides it, which
			// also clears a tag that a recycled row left visible.
			if (placeInfoList.get(position).getType() == 0) {
				viewHolder.type.setVisibility(View.VISIBLE);
				viewHolder.type.setText("常用");
			} else if (placeInfoList.get(position).getType() == 1) {
				viewHolder.type.setVisibility(View.VISIBLE);
				viewHolder.type.setText("推荐");
			} else {
				viewHolder.type.setVisibility(View.GONE);
			}
			return convertView;
		}
	};

	/**
	 * Makes the box focusable, focuses it and asks the input method to show the keyboard for it.
	 */
	private void resetFocus(EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
	}

	/**
	 * Holds one row's three text views for reuse by both adapters.
	 */
	static class ViewHolder {

		public TextView	title;
		public TextView	describe;
		public TextView	type;
	}
}
