/*
 * Forwards activity results from the host Android activity to the client that
 * CarnivalBridge.Initalize creates, and drops them while that client is null.
 */
package com.samsung.carnival.unity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CarnivalSDKActivityShare{
	
	static CarnivalSDKActivityShare Instance;

	public static void onCreate(Bundle savedInstanceState) {
		Instance = new CarnivalSDKActivityShare();
	}

	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (CarnivalBridge.Testing) {
			// The logged status is true when the client is missing.
			Log.i(CarnivalBridge.TAG,"Recieved Activity result - Client status: " + (CarnivalBridge.client == null));
			Log.i(CarnivalBridge.TAG,"Recieved Activity result - requestCode: " + requestCode);
			Log.i(CarnivalBridge.TAG,"Recieved Activity result - responce: " + resultCode);
			Log.i(CarnivalBridge.TAG,"Recieved Activity result - data:" + data);
		}
		if (CarnivalBridge.client != null) {
			// The client receives the request code, result code and intent unchanged.
			CarnivalBridge.client.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	public void onBackPressed() 
	{
	}
}
