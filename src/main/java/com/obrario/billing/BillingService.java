/*
 * Builds billing requests, sends them to the market's billing service and routes the answers to
 * ResponseHandler. setContext comes first: it registers this object for the response-code and
 * purchase-state broadcasts and supplies the package name and bindService. send either runs a
 * request on the connected binder, or binds and queues the request until onServiceConnected runs
 * the queue. run stores each sent purchase under the request id that the service returns, so that
 * onReceive can match the later response-code broadcast to it. Purchase-state broadcasts go
 * straight to ResponseHandler.
 */
package com.obrario.billing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;

// Sends billing requests to the market's billing service, binding it first, and receives the
// market's broadcasts about sent purchases.
public class BillingService extends BroadcastReceiver implements ServiceConnection {
	private final static String TAG = "BillingService";

	private Context mContext;
	private IMarketBillingService mService;
	private boolean mBound;
	/**
	 * Holds requests made while a bind is in progress; onServiceConnected drains it and then
	 * clears it.
	 */
	private final ArrayList<Bundle> mPendingRequests = new ArrayList<Bundle>();
	/**
	 * Holds purchases whose response-code broadcast has not come yet, keyed by the service's
	 * request id; onReceive removes each entry, so a second broadcast with the same id finds
	 * nothing.
	 */
	private final HashMap<Long, RequestPurchase> mSentPurchases = new HashMap<Long, RequestPurchase>();

	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}
	}

	public class RestoreTransactions {
	}

	/**
	 * Must run before any request, because request and send dereference mContext.
	 */
	public void setContext(Context context) {
		mContext = context;
		IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
	}

	public boolean checkBillingSupported() {
		return send(request("CHECK_BILLING_SUPPORTED"));
	}

	public boolean requestPurchase(String itemId, String developerPayload) {
		Bundle request = request("REQUEST_PURCHASE");
		request.putString(Consts.BILLING_REQUEST_ITEM_ID, itemId);
		request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
		return send(request);
	}

	private Bundle request(String method) {
		Bundle request = new Bundle();
		request.putString(Consts.BILLING_REQUEST_METHOD, method);
		request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
		request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
		return request;
	}

	// Sends the request now when bound, else keeps it until the market's service is connected.
	private boolean send(Bundle request) {
		if (mService != null) {
			return run(request);
		}
		// A failed bind leaves mBound false, so the request is dropped and false is returned; the
		// next send tries to bind again.
		if (!mBound) {
			mBound = mContext.bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION)
					.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		}
		if (mBound) {
			mPendingRequests.add(request);
		}
		// Here, true means only that the request is queued; any answer arrives later through
		// ResponseHandler.
		return mBound;
	}

	private boolean run(Bundle request) {
		try {
			Bundle response = mService.sendBillingRequest(request);
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
					response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
			// Of the two builders here, only requestPurchase puts an item id, and this check is
			// how purchases are told apart from the billing check.
			if (request.containsKey(Consts.BILLING_REQUEST_ITEM_ID)) {
				mSentPurchases.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID),
						new RequestPurchase(request.getString(Consts.BILLING_REQUEST_ITEM_ID),
								request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD)));
			} else {
				ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
			}
			return true;
		} catch (RemoteException e) {
			Log.w(TAG, "Billing request failed", e);
			// A remote failure records nothing and passes no answer to ResponseHandler.
			return false;
		}
	}

	// A null binder means that no market answered: the pending requests are dropped.
	public void onServiceConnected(ComponentName name, IBinder binder) {
		mService = IMarketBillingService.Stub.asInterface(binder);
		for (Bundle request : mPendingRequests) {
			if (mService != null) run(request);
		}
		mPendingRequests.clear();
	}

	public void onServiceDisconnected(ComponentName name) {
		// Clearing mBound lets the next send bind again instead of queueing on a connection that
		// is gone.
		mService = null;
		mBound = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
			// -1 is read when the broadcast has no id; an id with no stored purchase passes
			// nothing on.
			RequestPurchase request = mSentPurchases.remove(intent.getLongExtra(Consts.BILLING_RESPONSE_REQUEST_ID, -1));
			if (request != null) {
				// A missing code defaults to RESULT_ERROR's ordinal, which ResponseCode.valueOf
				// maps back to RESULT_ERROR.
				ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.valueOf(
						intent.getIntExtra(Consts.BILLING_RESPONSE_RESPONSE_CODE,
							Consts.ResponseCode.RESULT_ERROR.ordinal())));
			}
		} else {
			// The filter admits only two actions, so this branch handles purchase-state changes; a
			// missing state reads as CANCELED and a missing time reads as 0.
			ResponseHandler.purchaseResponse(
					Consts.PurchaseState.valueOf(intent.getIntExtra(Consts.PURCHASE_STATE,
							Consts.PurchaseState.CANCELED.ordinal())),
					intent.getStringExtra(Consts.BILLING_REQUEST_ITEM_ID),
					intent.getLongExtra(Consts.PURCHASE_TIME, 0),
					intent.getStringExtra(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD));
		}
	}
}
