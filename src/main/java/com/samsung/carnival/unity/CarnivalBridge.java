/*
 * A static bridge that Unity calls to drive the Carnival SDK client, which reports back by sending
 * named messages to the Unity object "Carnival". Results never travel inside those messages. They
 * are parked in the static fields LastError, LastMessage and LastDict, and the getters expose
 * them. Initalize must run first, because it creates the shared client; until then, the other
 * client calls set an error and send INT_OnError. Connect stores the unclaimed prizes that
 * ItemsDelivered later reports, and LoadCurrentActivity stores the activity that CompleteActivity
 * submits.
 */
package com.samsung.carnival.unity;

import android.util.Log;

import com.samsung.carnival.sdk.Carnival;
import com.samsung.carnival.sdk.CarnivalApiClient;
import com.samsung.carnival.sdk.entities.Activity;
import com.samsung.carnival.sdk.entities.UnclaimedVirtualPrize;
import com.samsung.carnival.sdk.http.ResponseError;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CarnivalBridge {
	
	/**
	 * Holds either Connect's prize map or LoadCurrentActivity's ID and message map, whichever ran
	 * last; a null activity resets it to null.
	 */
	private static Map LastDict;
	private static String LastError;
	private static String LastMessage;
	/**
	 * Set from the latest successful Connect, possibly to null; cleared only when delivery reports
	 * no error.
	 */
	private static List<UnclaimedVirtualPrize> UnclaimedPrizes;
	/**
	 * The activity that CompleteActivity submits; it stays null until a load returns one.
	 */
	private static Activity activity;
	public static CarnivalApiClient client;
	/**
	 * Gates the extra logging here and in the activity-result forwarder.
	 */
	public static boolean Testing = false;
	static String TAG = "Carnival_Unity_SDK";
	
	/**
	 * Serializes whichever map Connect or LoadCurrentActivity stored last, or gives "null" when
	 * there is none.
	 */
	public static String GetLastDict()
	{
		return (LastDict == null ? JSONObject.NULL : new JSONObject(LastDict)).toString();
	}
	
	public static String GetLastError()
	{
		return LastError;
	}
	
	public static String GetLastMessage()
	{
		return LastMessage;
	}
	
	public static void Initalize(int ENV,boolean _Testing, String CanivalAppId,String samsungClientID,String samsungSecretKey, android.app.Activity activity)
	{
		
		// Kept when ENV is outside 0 to 2; for example, ENV 7 matches no case and stays
		// EVALUATION.
		Carnival.Environment environment = Carnival.Environment.EVALUATION;
		Testing = _Testing;
		switch(ENV)
		{
		case 0:
			environment = Carnival.Environment.EVALUATION;
			break;
		case 1:
			environment = Carnival.Environment.STAGING;
			break;
		case 2:
			environment = Carnival.Environment.LIVE;
			break;
		}
		
		if(Testing)
		{
			Log.i(TAG,"Initalize called");
			Log.i(TAG,"Environment: " + environment);
			Log.i(TAG,"Carnival App Id: " + CanivalAppId);
			Log.i(TAG,"Samsung Client Id: " + samsungClientID);
			// Only whether a secret was given is logged, never its value.
			Log.i(TAG,"Samsung Secret Key: " + (samsungSecretKey == null ? "null" : "<redacted>"));
			Log.i(TAG,"Debug " + Testing);
		}
		
		
		client = new CarnivalApiClient(environment, samsungClientID, samsungSecretKey, CanivalAppId, activity);
				
		if(client != null)
			CarnivalBridge.SendMessage("INT_InitComplete");
		else
		{
			CarnivalBridge.LastError = "Unable to Initalize client!";
			Log.i(TAG,CarnivalBridge.LastError);
			CarnivalBridge.SendMessage("INT_OnError");
		}
	}
	
	public static void SetPauseState(String isPaused)
	{
		boolean _IsPaused = false;
		
		// Guards the index-0 read below, which would throw on an empty string.
		if(isPaused.length() == 0)
			Log.i(TAG,"Bad retrieval of pause state!");
		else
		{
			char[] pausestate = isPaused.toCharArray();
			// Only a leading lowercase 'y' pauses: "yes" pauses, while "Y" or "no" resumes.
			_IsPaused = (pausestate[0] == 'y');
			
			if(client != null)
			{
				Log.i(TAG,"SetPauseState = " + pausestate[0] + ":"+_IsPaused);
			
				if(_IsPaused)
				{
					Log.i(TAG,"Pausing SDK");
					client.onPause();
				}
				else
				{
					Log.i(TAG,"Resuming SDK");
					client.onResume();
				}
			}
			else
				Log.i(TAG, "Unable to Pause/Resume due to client == null");
		}	
	}
	
	public static void showLastImportantPopup()
	{
		if(client == null)
		{
			CarnivalBridge.LastError = "Client is null. Cannot run method \"showLastImportantPopup\"";
			Log.i(TAG,CarnivalBridge.LastError);
			CarnivalBridge.SendMessage("INT_OnError");
		}
		else
			client.showLastImportantPopup();
	}	
	
	public static void Connect (android.app.Activity CurrentActivity)
	{ 
		if(client == null)
		{
			CarnivalBridge.LastError = "Client is null. Cannot run method \"Connect\"";
			Log.i(TAG,CarnivalBridge.LastError);
			CarnivalBridge.SendMessage("INT_OnError");
		}
		else
		{
		
			Date date = new Date();
			if(Testing)
				Log.i(TAG,"Beginning Login call to carnival at " + date);
			
					// The callback fires later, so Connect returns before any result is stored.
					client.connect(new Carnival.ConnectionCallback() {
	
						@Override
						public void onComplete(String CarnivalEntityID,
								List<UnclaimedVirtualPrize> unclaimedVirtualPrizes,
								ResponseError error) {
			
							if(error != null)
							{
								CarnivalBridge.LastError = "Failed to connect to Carnival. Details: " + error.getMessage();
								Log.i(TAG,CarnivalBridge.LastError);
								SendMessage("INT_OnError");
							}
							else 
							{
								Log.i(TAG,"Logged into Canival: " + CarnivalEntityID);
								// On success, LastMessage carries the entity ID for
								// GetLastMessage.
								CarnivalBridge.LastMessage = CarnivalEntityID;
			
				
								// Stored even when null, which makes ItemsDelivered report that
								// there is nothing to deliver.
								CarnivalBridge.UnclaimedPrizes = unclaimedVirtualPrizes;
								if (unclaimedVirtualPrizes != null) {
									//parse and send prizes 
									Map dictionary = new HashMap();
									for (int i = 0; i < unclaimedVirtualPrizes.size(); i++) {
										UnclaimedVirtualPrize prize = unclaimedVirtualPrizes.get(i);
			
										// Each prize becomes a nested map of its fields, keyed by
										// its ID in the outer map; a duplicate ID overwrites the
										// earlier entry.
										Map prizeContainer = new HashMap();
										prizeContainer.put("virtual_prize_id", prize.getId());
										prizeContainer.put("name", prize.getName());
										prizeContainer.put("description", prize.getDescription());
										prizeContainer.put("message", prize.getMessage());
										
										// The date is sent as Date.toString text, not as a
										// timestamp.
										prizeContainer.put("awardDate", prize.getAwardDate().toString());
										
										dictionary.put(prize.getId(), prizeContainer);
									}
			
									CarnivalBridge.LastDict = dictionary;
									// Sent before INT_LoggedIn, so the prize map is already in
									// LastDict when the login message arrives.
									SendMessage("INT_RecievedUnclaimedPrizes");
								}
			
								CarnivalBridge.SendMessage("INT_LoggedIn");						
							}
						}
			
					});
			
			
		}		
			
	}
	
	public static void ItemsDelivered()
	{
		
		// Checked before the client, so an empty or absent list only logs and sends no error
		// message.
		if(UnclaimedPrizes == null || UnclaimedPrizes.size() == 0)
		{
			Log.i(TAG,"No items to deliver");
		}
		else
		{
			
			if(client == null)
			{
				CarnivalBridge.LastError = "Client is null. Cannot run method \"ItemsDelivered\"";
				Log.i(TAG,CarnivalBridge.LastError);
				CarnivalBridge.SendMessage("INT_OnError");
			}
		else
		client.itemsDelivered(UnclaimedPrizes, new Carnival.Callback<List<UnclaimedVirtualPrize>>() {

			@Override
			public void onComplete(List<UnclaimedVirtualPrize> entity,
					ResponseError error) {
	
				if(error != null)
				{
					CarnivalBridge.LastError = "Failed to deliver Carnival Prizes. Details: " + error.getMessage();
					Log.i(TAG,CarnivalBridge.LastError);
					CarnivalBridge.SendMessage("INT_OnError");
				}
				else
					 UnclaimedPrizes = null;
			}
	
		});
		
		}
		
	}
	
	public static void LoadCurrentActivity(){
	
		if(client == null)
		{
			CarnivalBridge.LastError = "Client is null. Cannot run method \"LoadCurrentActivity\"";
			Log.i(TAG,CarnivalBridge.LastError);
			CarnivalBridge.SendMessage("INT_OnError");
		}
		else
		client.loadCurrentActivity(new Carnival.Callback<Activity>() {
	
			@Override
			public void onComplete(Activity entity, ResponseError error) {
				if(error != null)
				{
					CarnivalBridge.LastError = "Failed to retrieve Canival Activity. Details: " + error.getMessage();
					// Adds the exception's stack trace to the text when one is present, otherwise
					// a fixed marker.
					if(error.mException != null)
						CarnivalBridge.LastError += (":" + Arrays.toString(error.mException.getStackTrace()));
					else
						CarnivalBridge.LastError += (": Null exception");					
					Log.i(TAG,CarnivalBridge.LastError);
	
					CarnivalBridge.SendMessage("INT_OnError");
				}
				else
				{
					
					CarnivalBridge.activity = entity;
	
					// With no current activity, LastDict becomes null, so GetLastDict yields
					// "null", but INT_ActivityRecieved is still sent.
					if(CarnivalBridge.activity == null)
					{
						CarnivalBridge.LastDict = null;
						CarnivalBridge.SendMessage("INT_ActivityRecieved");
					}
	
					else
					{
						Map dictionary = new HashMap();
						// The activity's slug is exposed under the key "ID".
						dictionary.put("ID", CarnivalBridge.activity.getSlug());
						dictionary.put("message", CarnivalBridge.activity.getMessage());
	
						CarnivalBridge.LastDict = dictionary;
						CarnivalBridge.SendMessage("INT_ActivityRecieved");
	
					}
	
				}
			}			
		});
	}
	
	public static void CompleteActivity()
	{
		// Checked before the client, so a missing activity reports its own error even when the
		// client is null.
		if(activity == null)
		{
			CarnivalBridge.LastError = "No Active Activity on Complete Activity Call";
			Log.i(TAG,CarnivalBridge.LastError);
			CarnivalBridge.SendMessage("INT_OnError");
		}
			
		else if(client == null)
		{
			CarnivalBridge.LastError = "Client is null. Cannot run method \"CompleteActivity\"";
			Log.i(TAG,CarnivalBridge.LastError);
			CarnivalBridge.SendMessage("INT_OnError");
		}
		else
		
		client.completeActivity(activity, new Carnival.Callback<Activity>() {
	
			@Override
			public void onComplete(Activity entity, ResponseError error) {
	
			if(error != null)
			{
				CarnivalBridge.LastError = "Failed to complete Activity. Details: " + error.getMessage();
				Log.i(TAG,CarnivalBridge.LastError);
				CarnivalBridge.SendMessage("INT_OnError");
			}
	
			else
			{
				// A successful reply with no entity is still reported as an error.
				if(entity == null)
				{
					CarnivalBridge.LastError = "Failed to complete Activity. Server says there is no active activity.";
					Log.i(TAG,CarnivalBridge.LastError);
					CarnivalBridge.SendMessage("INT_OnError");
				}
	
				else
				{
					Log.i(TAG,"Activity Complete");
					CarnivalBridge.SendMessage("INT_OnActivityComplete");
				}
			}	
			}
	
		});
	}
	
	
	public static void SendMessage(String method)
	{
		Log.i(TAG, "Attempting to send Message : " + method);
		// Every message carries the literal string "NULL" as its argument; the receiver reads the
		// data through the getters.
		UnityPlayer.UnitySendMessage("Carnival", method, "NULL");
	}
	
}
