/*
 * Wraps the Facebook Android SDK behind one polled state machine. Each public request method
 * starts only while the shared state is idle: it records the pending operation as the state,
 * usually clears the result, and hands the work to the async runner or to a dialog on the UI
 * thread. Listener callbacks later write a JSON string into the shared result and set the state
 * back to idle. A caller therefore polls pollState until it reads 0 and then calls getResults.
 * initialize must run first, because every request uses the SDK objects it stores in Utility and
 * the activity it keeps.
 */
package com.obrario;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.facebook.android.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBMarshal {

	private static final String TAG = "FacebookMarshal";

	/**
	 * The index is what pollState reports to callers; 0 (QS_IDLE) means no request is pending and
	 * a new one may start.
	 */
	public enum QueryState { QS_IDLE(0), QS_LOGIN(1), QS_LOGOUT(2), QS_GETFRIENDS(3),
		QS_GETFRIENDCOUNT(4), QS_FEED(5), QS_INVITE(6), QS_PAGE(7),
		QS_CHECKIN(8), QS_GETUSER(9), QS_FQL(10), QS_GETLIKES(11), QS_CHECKLIKES(12);
		
		private final int index;
		private QueryState( int i ) { index = i; }
		public int index() { return index; }
		};
	/**
	 * Static, so all instances share it; request methods write it on the caller's thread and
	 * listeners write it from callbacks, and volatile makes each write visible across those
	 * threads.
	 */
	private static volatile QueryState queryState = QueryState.QS_IDLE;
	/**
	 * Most request methods clear this to null when they start, and error or cancel callbacks clear
	 * it too; otherwise it holds the text of the last completed response.
	 */
	private static volatile String queryResult = null;
	
	//The default permissions requested at login
	private String defPermissions[] = {"offline_access", "publish_stream", "user_photos",
									    "publish_checkins", "user_likes", "photo_upload"};

	private Activity mainActivity;
	public FBMarshal()
	{ 
	}

	/**
	 * Replaces the shared Facebook object and runner in Utility, so calling it again discards any
	 * session held by the previous object.
	 */
	public void initialize( Activity a_activity, String a_appId )
	{
		Utility.mFacebook = new Facebook( a_appId );
		mainActivity = a_activity;
		Utility.mAsyncRunner = new AsyncFacebookRunner(Utility.mFacebook);
	}
	
	/**
	 * createMarshal overwrites this with a fresh instance on every call; getMarshal returns null
	 * until createMarshal has run once.
	 */
	public static FBMarshal _marshal = null;
	public static FBMarshal createMarshal()
	{
		Log.v("FBMarshal.static", "Creating FBMarshal");
		
		_marshal = new FBMarshal();
		
		return _marshal;
	}

	public static FBMarshal getMarshal()
	{
		return _marshal;
	}
	
	public String getResults()
	{
		return queryResult;
	}
	
	public int pollState()
	{
		return queryState.index();
	}
	
	public boolean isLoggedIn()
	{
		return Utility.mFacebook.isSessionValid();
	}
	
	/**
	 * Returns false only when another request is pending. A string longer than one character is
	 * split on commas with no trimming, so "user_likes, email" yields "user_likes" and " email";
	 * null or a single character falls back to defPermissions.
	 */
	public boolean login( String permissions )
	{
		boolean result = true;
		final String pms[];
		
		//parse the comma separated string into a string array
		if( permissions != null && permissions.length() > 1 )
		{
			pms = permissions.split(",");
		}
		else
		{
			pms = defPermissions;
		}
		if( queryState != QueryState.QS_IDLE )
		{
			result = false;
		}
		else if( Utility.mFacebook.isSessionValid() == false )
		{
			queryState = QueryState.QS_LOGIN;
			
			SessionStore.restore( Utility.mFacebook, mainActivity );
			
			// authorize opens a dialog, so it is posted to the UI thread; the resulting state
			// changes arrive later in MarshalDialogListener.
			mainActivity.runOnUiThread( new Runnable() { 
				public void run()
				{
					Utility.mFacebook.authorize( mainActivity, pms, new MarshalDialogListener() );
				}
			});
		} //end if we need to authorize
		else
		{
			// With a valid session it skips authorize and fetches name and picture directly;
			// queryResult is not cleared here, so the old value stays until the listener writes.
			toast("Logged in! Attempting to fetch user values again.");
			queryState = QueryState.QS_GETUSER;
			Bundle params = new Bundle();
			params.putString( "fields", "name, picture" );
			Utility.mAsyncRunner.request("me", params, new MarshalRequestListener());
		}
		
		
		return result;
	}
	
	/**
	 * The query text goes unchanged to the fql.query method with a null graph path; the reply is
	 * handled by the default branch of MarshalRequestListener.
	 */
	public boolean fql( String a_query )
	{
		boolean result = false;
		
		if( queryState != QueryState.QS_IDLE )
		{
			result = false;			
		}
		else
		{
			queryResult = null;
			queryState = QueryState.QS_FQL;
			
			Bundle params = new Bundle();
			params.putString("method", "fql.query");
			params.putString("query", a_query );
			Utility.mAsyncRunner.request(null, params, new MarshalRequestListener() );
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The dialog's returned values reach the default branch of MarshalDialogListener.onComplete,
	 * which copies every key into the JSON result.
	 */
	public boolean feed( final String a_caption, final String a_description,
						 final String a_picUrl, final String a_name )
	{
		boolean result = false;
		
		if( queryState != QueryState.QS_IDLE )
		{
			result = false;			
		}
		else
		{
			queryResult = null;
			queryState = QueryState.QS_FEED;
		
			mainActivity.runOnUiThread( new Runnable() {
	            public void run() 
	            {
	                Bundle params = new Bundle();
	                params.putString("caption", a_caption);
	                params.putString("description", a_description);
	                params.putString("picture", a_picUrl);
	                params.putString( "name", a_name );
	                
	                Utility.mFacebook.dialog( mainActivity, "feed", params, new MarshalDialogListener() );
	            }
			});
        
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns false both while busy and when there is no valid session; logout runs on a new
	 * runner built around the shared Facebook object.
	 */
	public boolean logout()
	{
		boolean result = false;
		if( queryState == QueryState.QS_IDLE )
		{
			if( Utility.mFacebook.isSessionValid() == false )
			{
				toast("Not logged in.");
			}
			else
			{
				queryResult = null;
				queryState = QueryState.QS_LOGOUT;
				new AsyncFacebookRunner( Utility.mFacebook ).logout( mainActivity, new MarshalRequestListener() );
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Also requires mainActivity, which is null until initialize has run.
	 */
	public boolean getFriends()
	{
		boolean result = false;
		
		if( queryState == QueryState.QS_IDLE && mainActivity != null )
		{
			Bundle params = new Bundle();
			params.putString( "fields", "name, picture, location" );
			queryResult = null;
			queryState = QueryState.QS_GETFRIENDS;
			Utility.mAsyncRunner.request("me/friends", params, new MarshalRequestListener() );
			result = true;
		}
		
		return result;
	}

	public boolean inviteFriends( final String a_friendIds, final String a_message )
	{
		boolean result = false;
		
		if( queryState != QueryState.QS_IDLE )
		{
			result = false;			
		}
		else
		{
			queryResult = null;
			queryState = QueryState.QS_INVITE;
		
			mainActivity.runOnUiThread( new Runnable() {
	            public void run() 
	            {
	                Bundle params = new Bundle();
	                params.putString( "message", a_message );
	                //friend ids come in as a comma separated string
	                if( a_friendIds != null && a_friendIds.length() > 2 )
	                	params.putStringArray( "friends", a_friendIds.split(",") );
	                
	                Utility.mFacebook.dialog( mainActivity, "apprequests", params, new MarshalDialogListener() );
	            }
			});
        
			result = true;
		}
		return result;
	}
	
	public boolean checkLike( final String a_pageId )
	{
		boolean result = false;
		
		if( queryState == QueryState.QS_IDLE && mainActivity != null )
		{	
			queryResult = null;
			queryState = QueryState.QS_CHECKLIKES;
			Bundle params = new Bundle();
			params.putString("method", "fql.query");
			// The page id is appended straight into the FQL text, so it must already be a bare
			// numeric id.
			params.putString( "query", "SELECT uid,page_id,type,profile_section,created_time FROM page_fan WHERE uid=me() AND page_id=" + a_pageId );
			Utility.mAsyncRunner.request(null, params, new MarshalRequestListener() );
			result = true;
		}
		
		return result;
	}	
		
	public boolean getLikes()
	{
		boolean result = false;
		
		if( queryState == QueryState.QS_IDLE && mainActivity != null )
		{	
			queryResult = null;
			queryState = QueryState.QS_GETLIKES;
			Bundle params = new Bundle();
			params.putString("method", "fql.query");
			params.putString( "query", "SELECT uid,page_id,type,profile_section,created_time FROM page_fan WHERE uid=me()" );
			Utility.mAsyncRunner.request(null, params, new MarshalRequestListener() );
			result = true;
		}
		
		return result;
	}
	
	/**
	 * If the user cancels this dialog, onCancel resets to idle and immediately starts getLikes.
	 */
	public boolean page( final String a_appName )
	{
		boolean result = false;
		
		if( queryState == QueryState.QS_IDLE && mainActivity != null )
		{
			queryResult = null;
			queryState = QueryState.QS_PAGE;
			
			mainActivity.runOnUiThread( new Runnable() {
	            public void run() 
	            {
	                Bundle params = new Bundle();
	                Utility.mFacebook.app( mainActivity, a_appName, params, new MarshalDialogListener() );
	            }
			});
		
			result = true;
		}
		return result;
	}
	
	public class MarshalDialogListener implements Facebook.DialogListener 
	{
        public static final String TAG = "LoginAuthListener";

		/**
		 * A completed login does not return to idle. It moves straight to QS_GETUSER, so pollState
		 * never reads 0 between the two steps. Invite results are gathered from keys to[0], to[1],
		 * and so on, up to the first missing index; for example to[0]=A and to[1]=B plus request=R
		 * give {"invitees":["A","B"],"request":"R"}.
		 */
		public void onComplete(Bundle values) 
		{                                                    
			JSONObject json;
			switch( queryState )
			{
			case QS_LOGIN:
				queryResult = null;
				queryState = QueryState.QS_GETUSER;
				//send another request for username and picture
				Bundle params = new Bundle();
				params.putString( "fields", "name, picture" );
				Utility.mAsyncRunner.request("me", params, new MarshalRequestListener());
				break;

			case QS_INVITE:
				json = new JSONObject();
				boolean complete = false;
				int index = 0;
				JSONArray stringArray = new JSONArray();
				while( complete == false )
				{
					if( values.containsKey("to[" + index + "]") )
					{
						stringArray.put( values.getString("to[" + index + "]" ) );
						index++;
					}
					else
					{
						complete = true;
					}
				}
				try {
					json.put( "invitees", stringArray );
					if( values.containsKey( "request" ) )
					{
						json.put("request", values.getString("request"));
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				queryResult = json.toString();
				
				Log.v( TAG, "Request complete!" );
				Log.v( TAG, "queryResult: " + queryResult );
				
				queryState = QueryState.QS_IDLE;
				break;
				
			default: //everything but login and invites
				json = new JSONObject();
				for( String k : values.keySet() )
				{
					try {
						json.put(k, values.get(k));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				queryResult = json.toString();
				
				Log.v( TAG, "Request complete!" );
				Log.v( TAG, "queryResult: " + queryResult );
				
				queryState = QueryState.QS_IDLE;
				break;
			}
		}
		   
		/**
		 * Any dialog failure ends the request with a null result, so callers cannot tell failure
		 * apart from an empty reply.
		 */
		public void onFacebookError(FacebookError error) 
		{
        	Log.v( TAG, "Login auth FACEBOOK error" );
        	queryResult = null;
        	queryState = QueryState.QS_IDLE;
		}
	        
		public void onError(DialogError error) 
		{
        	Log.v( TAG, "Login auth error" );
        	queryResult = null;
        	queryState = QueryState.QS_IDLE;
		}
	        
		/**
		 * The state must be set to idle before getLikes is called, because getLikes refuses to
		 * start unless the state is idle.
		 */
		public void onCancel() 
		{
			Log.v( TAG, "dialog canceled" );
			if( queryState == QueryState.QS_PAGE )
			{
				queryResult = null;
				queryState = QueryState.QS_IDLE;
				getLikes();
			}
			else
			{
				queryResult = null;
				queryState = QueryState.QS_IDLE;
			}
		}
	}//end MarshalDialogListener class

	/**
	 * Despite the name, this only writes to the verbose log; nothing is shown to the user.
	 */
	private void toast( String message )
	{
		Log.v( TAG, message );
	}
	
	/**
	 * Request listener for responses to graph and FQL queries
	 */
	public class MarshalRequestListener extends BaseRequestListener 
	{
		/**
		 * A response starting with '[' is parsed as an array and one starting with '{' as an
		 * object; any other text parses as neither, and the default branch then leaves queryResult
		 * unchanged.
		 */
		public void onComplete( final String response, final Object state )
		{	
			JSONObject jsonObject = null;
			JSONArray jsonArray = null;
			try 
			{
				if( response.startsWith("[") )
				{
					jsonArray = new JSONArray(response);
				}
				else if( response.startsWith("{") )
				{
					jsonObject = new JSONObject(response);
				}
			}
			catch (JSONException e) 
			{
				// Parse errors are not printed for logout, whose raw response text is stored as
				// is.
				if( queryState != QueryState.QS_LOGOUT )
				{
					e.printStackTrace();
				}
				jsonObject = null;
			}
			switch( queryState )
			{
			// Mirrors the dialog listener: a login that completes through this listener chains
			// into the user fetch instead of going idle.
			case QS_LOGIN:
				queryState = QueryState.QS_GETUSER;
				//send another request for username and picture
				Bundle params = new Bundle();
				params.putString( "fields", "name, picture" );
				Utility.mAsyncRunner.request("me", params, new MarshalRequestListener());
				break;
			
			case QS_LOGOUT:
				queryResult = response;
				queryState = QueryState.QS_IDLE;
				break;
			
			default:
				if( jsonObject != null )
				{
					queryResult = jsonObject.toString();
				}
				else if( jsonArray != null )
				{
					queryResult = jsonArray.toString();
				}
				queryState = QueryState.QS_IDLE;
				break;
			}
			Log.v( "FBMarshal", "QueryResult: " + queryResult );
		}
		
		/**
		 * Resets to idle with a null result so the next request can start.
		 */
		public void onFacebookError( FacebookError e, final Object state )
		{
			super.onFacebookError( e, state );
			queryResult = null;
			queryState = QueryState.QS_IDLE;
		}
	}//end MarshalRequestListener class
}//end FBMarshal class
