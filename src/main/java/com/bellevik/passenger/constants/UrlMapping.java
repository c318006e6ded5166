/*
 * Builds absolute endpoint URLs. Each call concatenates a fixed path onto a base read from the
 * BaseSettings singleton at that moment, so the result follows whatever base URL is configured
 * when the call is made. Most endpoints go through createResUrl, which uses the single base URL.
 * FIND_USER_MENUS goes through createAuthUrl, which joins the domain URL, a module prefix looked
 * up by key, and the path. createPayUrl and createShopUrl follow the same pattern with the "pay"
 * and "shop" keys.
 */
package com.bellevik.passenger.constants;

import com.jalvivik.aframework.config.BaseSettings;

public class UrlMapping{

    public static String URL_GET_NOTICE(){
        return createResUrl("/notice/queryNoticeReleaseWithin1Week");
    }

    public static String URL_EXECUTELOG_CREATEORUPDATE(){
        return createResUrl("/executeLog/createOrUpdate");
    }

    /**
     * Resolves to the monitor executeLog path under /cqpc. UPDATE_PASSENGER_LOCATION further down
     * resolves to a different path under /location, so callers must choose between the two.
     */
    public static String updatePassengerLocation() {
        return createResUrl("/cqpc/monitor/executeLog/updatePassengerLocation");

    }

    public static String URL_GET_TRAVEL_ORDER_PRICE(){
        return createResUrl("/travelOrder/travelPrice");
    }

    public static String URL_GET_OPTIONS() {
        return createResUrl("/option/sysValues");
    }

    public static String URL_GET_OPTION() {
        return createResUrl("/option/sysValue");
    }

    public static String URL_QUERY_TRAVEL_TIME() {
        return createResUrl("/travelTimeDefine/queryTravelTime");
    }

    public static String URL_QUERY_ALL_TRAVEL_TIME() {
        return createResUrl("/travelTimeDefine/queryAllTravelTime");
    }

    public static String TRAVELORDER_QUERY_BY_ID() {
        return createResUrl("/travelOrder/queryById");
    }

    public static String CANCEL_TRAVEL() {
        return createResUrl("/travelOrder/cancelTravel");
    }

    public static String CREATE_TRAVEL() {
        return createResUrl("/travelOrder/createTravel");
    }

    public static String CHECK_HAS_YY_RECORD() {
        return createResUrl("/travelOrder/checkHasYYRecord");
    }

    public static String QUERY_NOT_FINISHED_NO_YY() {
        return createResUrl("/travelOrder/queryNotFinishedNoYY");
    }


    public static String QUERY_DRIVER_BY_TRAVEL() {
        return createResUrl("/driver/queryDriverByTravel");
    }

    public static String queryDriverByTravelNew() {
        return createResUrl("/driver/queryDriverByTravelNew");
    }

    public static String LOCATION_PASSENGER_ADD_SUBSCRIBE() {
        return createResUrl("/location/passengerAddSubscribe");
    }

    public static String LOCATION_PASSENGER_REMOVE_SUBSCRIBE() {
        return createResUrl("/location/passengerRemoveSubscribe");
    }

    public static String UPDATE_PASSENGER_LOCATION() {
        return createResUrl("/location/updatePassengerLocation");
    }

    public static String URL_COUPONCODE_LIST_USABLE_FOR_ORDER() {
        return createResUrl("/couponCode/listUsableForOrder");
    }

    public static String URL_GET_LOGIN_CODE() {
        return createResUrl("/code/getLoginCode");
    }

    public static String URL_GET_ON_CAR() {
        return createResUrl("/customer/getOnCar");
    }
    /**
     * WX_PAY and ALI_PAY both return /order/appPay, so the URL alone does not tell the two payment
     * channels apart.
     */
    public static String WX_PAY() {
        return createResUrl("/order/appPay");
    }

    public static String ALI_PAY() {
        return createResUrl("/order/appPay");
    }

    public static String CHANGE_2_PROCESSINGY() {
        return createResUrl("/order/change2Processing");
    }

    public static String QUERY_ORDER() {
        return createResUrl("/order/queryOrder");
    }
    public static String SEARCH_HOT_ADDRESS() {
        return createResUrl("/route/searchHotAddress");
    }

    public static String QUERY_ALL_ROUTE_FOR_APP_PASSENGER() {
        return createResUrl("/route/queryAllForAppPassenger");
    }

    public static String complaint_complaintDriver() {
        return createResUrl("/complaint/complaintDriver");
    }

    public static String LOGOUT() {
        return createResUrl("/login/loginout");
    }

    /**
     * Despite its name, this resolves to the GPS-info lookup path. The next method resolves to the
     * city-code lookup.
     */
    public static String CQPC_FIND_SERVICE_AREA_BY_CODE() {
        return createResUrl("/cqpc/cqpc/serviceArea/customerFindByGPSInfo");
    }

    public static String CQPC_FIND_SERVICE_AREA_LIST() {
        return createResUrl("/cqpc/cqpc/serviceArea/customerFindByCityCode");
    }
    public static String CQPC_FIND_SERVICE_AREA_BY_ID() {
        return createResUrl("/cqpc/cqpc/serviceArea/findById");
    }

    public static String CQPC_CALCULATE_PRICE_BY_ORDER() {
        return createResUrl("/cqpc/charge/charge/calculateChargeByOrder");
    }

    public static String PUBLISH_TRAVEL_ORDER() {
        return createResUrl("/cqpc/order/travelOrder/customerPublish");
    }

    public static String QUEY_USABLE_FOR_CQPC_ORDER() {
        return createResUrl("/couponCode/listUsableForCQPCOrder");
    }

    public static String CQPC_TRAVEL_ORDER_FIND_BY_ID() {
        return createResUrl("/cqpc/order/travelOrder/findById");
    }

    public static String CQPC_TRAVEL_ORDER_CANCEL() {
        return createResUrl("/cqpc/order/travelOrder/customerCancel");
    }

    public static String CQPC_DISPATCH_FIDN_BY_ORDER_ID() {
        return createResUrl("/cqpc/dispatch/dispatch/findValidByOrderId");
    }


    public static String CQPC_TRAVEL_ORDER_CONFIRM_ON_BOARD() {
        return createResUrl("/cqpc/dispatch/execute/passengerConfirmOnBoard");
    }

    /**
     * The three CQPC pay URLs mirror the /order/appPay, change2Processing and queryOrder URLs
     * above, but under the /cqpc/pay prefix.
     */
    public static String CQPC_TRAVEL_ORDER_PAY() {
        return createResUrl("/cqpc/pay/order/appPay");
    }
    public static String CQPC_TRAVEL_ORDER_PAY_CHANGE_2_PROCESSING() {
        return createResUrl("/cqpc/pay/order/change2Processing");
    }

    public static String CQPC_TRAVEL_ORDER_PAY_QUERY() {
        return createResUrl("/cqpc/pay/order/queryOrder");
    }

    public static String CQPC_feedback_complaint_complaintDriver() {
        return createResUrl("/cqpc/feedback/complaint/complaintDriver");
    }


	/**
	 * Built through the auth module rather than the plain base URL, so it depends on the domain
	 * URL and the "auth" module entry, not on getBaseUrl.
	 */
	public static String FIND_USER_MENUS() {
		return createAuthUrl("/auth/menu/findUserMenus");
	}

	/*
     *   method for url create
     */

    public static String createResUrl(String url){
        // Plain string concatenation with no separator handling. A base ending in "/api" plus
        // "/order/queryOrder" gives ".../api/order/queryOrder", while a base ending in "/" would
        // produce a double slash.
        return BaseSettings.getInstance().getBaseUrl() + url;
    }

	public static String createAuthUrl(String url) {
		// Reads the singleton twice and joins three parts: the domain, then the value stored under
		// "auth", then the path. Any slashes between the parts must already be present in those
		// values.
		return BaseSettings.getInstance().getDomainUrl()
				+ BaseSettings.getInstance().getModuleByKey("auth") + url;
	}
	/**
	 * Same layout as createAuthUrl, with the module prefix taken from the "pay" key.
	 */
	public static String createPayUrl(String url) {
		return BaseSettings.getInstance().getDomainUrl()
				+ BaseSettings.getInstance().getModuleByKey("pay") + url;
	}

	/**
	 * Same layout as createAuthUrl, with the module prefix taken from the "shop" key.
	 */
	public static String createShopUrl(String url) {
		return BaseSettings.getInstance().getDomainUrl()
				+ BaseSettings.getInstance().getModuleByKey("shop") + url;
	}
}
