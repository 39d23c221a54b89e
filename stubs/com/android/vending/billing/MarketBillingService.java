// Stand-in for Google Play's billing service, which is not rebuilt here. Its binder answers
// CHECK_BILLING_SUPPORTED with RESULT_OK, and REQUEST_PURCHASE with RESULT_OK and a request id;
// then it broadcasts that purchase's response code and its state: unpaid (CANCELED), unless a
// test's own call to setPaid(true) makes it PURCHASED.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class MarketBillingService extends Service {
	private static boolean sPaid;
	private long mRequestId;

	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IMarketBillingService.Stub() {
			public Bundle sendBillingRequest(Bundle request) {
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", 0);
				if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
					response.putLong("REQUEST_ID", ++mRequestId);
					String app = request.getString("PACKAGE_NAME");
					final Intent responseCode = new Intent("com.android.vending.billing.RESPONSE_CODE")
							.setPackage(app).putExtra("REQUEST_ID", mRequestId).putExtra("RESPONSE_CODE", 0);
					final Intent purchase = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
							.setPackage(app).putExtras(request).putExtra("PURCHASE_STATE", sPaid ? 0 : 1)
							.putExtra("PURCHASE_TIME", System.currentTimeMillis());
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							sendBroadcast(responseCode);
							sendBroadcast(purchase);
						}
					});
				}
				return response;
			}
		};
	}
}
