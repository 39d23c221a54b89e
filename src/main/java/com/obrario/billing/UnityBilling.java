/*
 * Passes in-app purchase requests to a BillingService and reports their outcome through a state
 * that callers poll. The constructor binds the service to the activity, registers an observer with
 * ResponseHandler and asks whether billing is supported. The observer's callbacks then set
 * isBillingSupported and runState asynchronously. PurchaseItem moves runState to RUNNING when the
 * request is accepted, and the observer later moves it to SUCCESS or FAIL. PollState turns that
 * state into null, "RUN", a hash token or "FAIL", so callers construct first, wait for support to
 * be reported, then purchase and poll.
 */
package com.obrario.billing;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.velberel.tenzi.CustomUnityActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.iharder.Base64;

public class UnityBilling {

	/**
	 * IDLE means no accepted request, RUNNING means a request is awaiting its result, and SUCCESS
	 * or FAIL are set by the observer callbacks.
	 */
	public enum RunState { IDLE, RUNNING, SUCCESS, FAIL };
	private final static String TAG = "UnityBilling";
	/**
	 * Appended as decimal text after the item ID and installation ID before hashing, so the
	 * success token depends on all three.
	 */
	private final static int     SALT = 1245007;

	private BillingService           mService;
	private UnityPurchaseObserver    mPurchaseObserver;
	private CustomUnityActivity      mActivity;

	/**
	 * Written by PurchaseItem and by the observer callbacks, and read by PollState.
	 */
	RunState runState;				
	/**
	 * Starts false, so PurchaseItem refuses every request until onBillingSupported reports true.
	 */
	boolean  isBillingSupported = false;
	
	/**
	 * Kept so PollState can build the success token for the last requested item; the item ID
	 * passed to the observer is only logged.
	 */
	private String itemIdentifier;



	/**
	 * Receives responses routed through ResponseHandler and turns them into isBillingSupported and
	 * runState changes on the outer instance.
	 */
	private class UnityPurchaseObserver extends PurchaseObserver {
		public UnityPurchaseObserver(Handler handler) {
			super(mActivity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			isBillingSupported = supported;
			Log.i("PurchaseObserver", "[PurchaseObserver] IS Billing supported: " + isBillingSupported);
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String a_itemID,
				int quantity, long purchaseTime, String developerPayload) {
			Log.i("PurchaseObserver", "IN ON PURCHASE STATE CHANGE");
			
			if ( developerPayload == null ) {
				Log.i("PurchaseObserver", "DeveloperPayload:" + a_itemID + " and purchase state:" + purchaseState.toString());
			} else {
				Log.i("PurchaseObserver", "DeveloperPayload:" + a_itemID + ", purchase state:" + purchaseState.toString() + " and dp: " + developerPayload);
			}
			
			// The state is set whatever a_itemID is; only PURCHASED counts as success, and
			// CANCELED is split out just for its log line.
			if ( purchaseState == Consts.PurchaseState.PURCHASED ) {
				Log.i("PurchaseObserver", "PURCHASE SUCCESSFUL!");
				runState = RunState.SUCCESS;
			} else if (purchaseState == Consts.PurchaseState.CANCELED ) {
				Log.i("PurchaseObserver", "PURCHASE CANCELED");
				runState = RunState.FAIL;
			} else {
				Log.i("PurchaseObserver", "PURCHASE FAIL :(");
				runState = RunState.FAIL;
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			// A RESULT_OK response leaves runState at RUNNING, so the final outcome comes from
			// onPurchaseStateChange.
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				Log.i("PurchaseObserver", "ERROR: " + responseCode.toString() );
				runState = RunState.FAIL;
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		}
	}

	public UnityBilling(Activity a_activity) {
		System.out.println("Creating unity billing service...");
		mService           = new BillingService();
		// The cast throws ClassCastException unless the activity is a CustomUnityActivity; it must
		// be assigned before the observer is built, because the observer's constructor passes
		// mActivity to its superclass.
		mActivity          = (CustomUnityActivity) a_activity;

		mService.setContext(mActivity);
		
		mPurchaseObserver  = new UnityPurchaseObserver(mActivity.getHandler());
		ResponseHandler.register(mPurchaseObserver);

		runState = RunState.IDLE;

		// Called last, after the observer is registered, so the support answer has a listener to
		// reach.
		mService.checkBillingSupported();
	}

	// Base64-encoded SHA-256 digest of the message, or null if SHA-256 is unavailable
	private String calculateHash(String a_message)
	{ 
		String s = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			md.update(a_message.getBytes());

			byte byteData[] = md.digest();

			// A SHA-256 digest is 32 bytes, which Base64 encodes as 44 characters including
			// padding.
			s = Base64.encodeBytes(byteData);

		} catch (NoSuchAlgorithmException ex) {
		}
		
		return s;	
	}

	public boolean CheckBillingSupport( ) {
		return isBillingSupported;
	}
	
	public String GetInstallationID()
	{
		return Installation.id(mActivity);
	}

	public boolean PurchaseItem( String a_itemID, String a_developerPayload )
	{
		boolean success = false;
		
		Log.i(TAG, "2.1 PurchaseItem successfully triggered.");
		if ( ! isBillingSupported )
		{
			Log.i(TAG, "Billing is NOT supported");
		}
		else
		{
			// Clears any SUCCESS or FAIL left by an earlier purchase; if requestPurchase returns
			// false the state stays IDLE and the method returns false.
			runState = RunState.IDLE;
			
			itemIdentifier = a_itemID;
			
			if ( mService.requestPurchase(a_itemID, a_developerPayload) )
			{
				runState = RunState.RUNNING;
				success  = true;
			}
		}
		
		return success;
	}

	public String PollState()
	{
		String retval = null;

		// Nothing here resets runState, so after SUCCESS every poll returns the same token until
		// the next PurchaseItem, and the default branch covers FAIL.
		switch ( runState )
		{
		case IDLE:    
			break;

		case RUNNING: 
			retval = "RUN";
			break;

		case SUCCESS: 
			Log.i(TAG, "POLL STATE: PURCHASE SUCCESS");
			Log.i(TAG, "GET SHA KEY FOR " + 
					   itemIdentifier + 
					   GetInstallationID() + 
					   SALT );
			
			// For item "gems" and installation ID "abc", the hashed string is "gemsabc1245007".
			retval = calculateHash( itemIdentifier + 
					                GetInstallationID() + 
					                SALT );
			
			break;
		default: retval = "FAIL";
		}

		return retval;
	}

	
}
