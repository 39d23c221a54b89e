/*
 * Hosts the billing wrapper and exposes entry points that forward to it. onCreate builds the
 * Handler before UnityBilling, because UnityBilling's constructor reads it through getHandler. The
 * purchase, support, installation-ID and poll methods each return false or null while unityBilling
 * is not yet created.
 */
package com.velberel.tenzi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.obrario.android.app.BaseActivity;
import com.obrario.billing.UnityBilling;

public class CustomUnityActivity extends BaseActivity
{
    private final static String TAG = "TENZI";

	private UnityBilling unityBilling;
    private Handler mHandler;
    private boolean loaded = false;



	@Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);

      toast("Creating external handler...");

      // Must come before new UnityBilling(this), whose constructor hands getHandler() to its
      // purchase observer.
      mHandler = new Handler();

      toast("Handler created! Now creating Unity Billing...");

      unityBilling = new UnityBilling(this);

      toast("Unity Billing created!");

    }

	@Override
	public void onNewIntent(Intent aIntent)
	{
      super.onNewIntent( aIntent );
	}

	public UnityBilling getUnityBilling( )
	{
		return unityBilling;
	}
	
	// Argument has the form "itemID" or "itemID/developerPayload"
	public boolean PurchaseItem(String a_itemAndDeveloperID)
	{
		boolean result;
		String  itemID         = null;
		String  developerID    = null;
		String  itemAndDevID[] = null;

		result = false;

		if ( a_itemAndDeveloperID != null )
		{
			// "gems/xyz" gives item "gems" with payload "xyz", and "gems" gives a null payload;
			// with "a/b/c" the payload is "b" and "c" is dropped.
			itemAndDevID = a_itemAndDeveloperID.split("/");

			toast("XOXOXO Purchase request recieved..." + itemAndDevID[0] );

			if ( unityBilling != null )
			{
				itemID      = itemAndDevID[0];
				developerID = itemAndDevID.length > 1 ? itemAndDevID[1] : null;

				result = unityBilling.PurchaseItem(itemID, developerID);
			}
		}

		return result;
	}

	public boolean CheckBillingSupport()
	{
		toast("XOXOXOX CheckBillingSupport ...");
		return ( unityBilling == null ? false : unityBilling.CheckBillingSupport() );
	}

	public String GetInstallationID()
	{
		return ( unityBilling == null ? null : unityBilling.GetInstallationID() );
	}

	public String PollState()
	{
		return ( unityBilling == null ? null : unityBilling.PollState() );
	}

	public Handler getHandler( )
	{
		return mHandler;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Clears the application-wide loaded flag each time this activity starts.
		TenziApplication.SetLoaded(false);
	}

	public boolean isLoaded(){
		return loaded;
	}

	@Override
    public void onSaveInstanceState(Bundle outState)
    {
		// The superclass only saves state while loaded is true.
		if (loaded) {
		    super.onSaveInstanceState(outState);
		}
	}

	/**
	 * Only writes a verbose log entry; nothing is shown on screen.
	 */
	private void toast( String message )
	{
		Log.v( TAG, message );
	}
	
	public void RecordScore( int a_score, String a_scoreBoard ) 
	{
	}

	
	public void RecordAchievement( String a_achievement )
	{
	}
}
