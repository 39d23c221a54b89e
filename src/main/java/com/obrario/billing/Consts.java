/*
 * Holds the market's action names and bundle keys, plus two enums whose integer codes are their
 * declaration positions: each valueOf(int) indexes values(), so RESULT_OK is 0, RESULT_ERROR is 6,
 * PURCHASED is 0, CANCELED is 1 and REFUNDED is 2.
 */
package com.obrario.billing;

// The market's names and codes, as its billing service and broadcasts use them.
public class Consts {
	public enum ResponseCode {
		/**
		 * Reordering or inserting constants shifts every code that valueOf and ordinal() produce.
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			// An index outside 0 to 6 throws ArrayIndexOutOfBoundsException instead of returning
			// null.
			return values()[index];
		}
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			// Here the valid indexes are 0 to 2; any other value throws.
			return values()[index];
		}
	}

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	public static final String PURCHASE_STATE = "PURCHASE_STATE";
	public static final String PURCHASE_TIME = "PURCHASE_TIME";
}
