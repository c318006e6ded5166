/*
 * Defines int constants used as message, request and navigation codes. The groups sit in separate
 * ranges: 201–213, 1001–1003, 222–223, and the negatives -100 and -300. No two values here are
 * equal, so a switch over them cannot match two cases at once.
 */
package com.bellevik.passenger.constants;

public class TransferParameter {
	public final static int PLACE_MSG = 201;
	public final static int SHOW_SEARCH_MSG = 202;
	public final static int START_CREATE_TRAVEL_ORDER = 203;
	public final static int INIT_MSG = 204;
	public final static int PUBLISH_MSG = 205;
	public final static int START_TRAVEL = 206;
	public final static int POSITION_CHANGE = 207;
	public final static int REGEO_LOCATION = 208;
	public final static int SEARCH_FROMCITY = 209;
	public final static int SEACH_TOCITY = 210;
	public final static int START_YY_TRAVEL = 211;
	public final static int PLAN_TIME_CHANGE = 212;
	public final static int TRAVEL_PRICE_DETAIL = 213;

	/**
	 * These three request codes sit in the 1000 range, so none of them can equal one of the 2xx
	 * values above.
	 */
	public final static int REQUESTCODE_PICK = 1001;
	public final static int REQUESTCODE_TAKE = 1002;
	public final static int REQUESTCODE_CUTTING = 1003;
	public final static int START_QCPC_TRAVEL = -100;

	public final static int SWITCH_MAIN_MENU = -300;
	public final static int JUMP = 222;
	public final static int JUMP_WEB = 223;

}
