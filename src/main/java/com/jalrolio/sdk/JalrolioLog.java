package com.jalrolio.sdk;

import android.util.Log;

/**
 * Simple wrapper around logging that also passes each logged message to Jalrolio.
 */
class JalrolioLog {
	
	/**
	 * Each method sends the message to Jalrolio.logMessage and android.util.Log only when
	 * Log.isLoggable allows that tag and level. Otherwise nothing is sent anywhere and 0 is
	 * returned. A tag's default level is INFO, so d and v are dropped unless it is lowered.
	 */
	public static int d(String tag, String msg) {
	    if (Log.isLoggable(tag, Log.DEBUG)) {
	        Jalrolio.logMessage(tag+": "+msg);
	        return Log.d(tag, msg);
	    }
	    return 0;
	}
	
	public static int d(String tag, String msg, Throwable tr) {
	    if (Log.isLoggable(tag, Log.DEBUG)) {
	        // The text sent to Jalrolio has the full stack trace appended after the message, while
	        // Log receives the Throwable itself.
	        String sts = Log.getStackTraceString(tr);
	        Jalrolio.logMessage(tag+": "+msg+": "+sts);
	        return Log.d(tag, msg,tr);
	    }
	    return 0;
	}
	
	public static int e(String tag, String msg) {
	    if (Log.isLoggable(tag, Log.ERROR)) {
	        Jalrolio.logMessage(tag+": "+msg);
	        return Log.e(tag, msg);
	    }
	    return 0;
	}
	
	public static int e(String tag, String msg, Throwable tr) {
	    if (Log.isLoggable(tag, Log.ERROR)) {
	        String sts = Log.getStackTraceString(tr);
	        Jalrolio.logMessage(tag+": "+msg+": "+sts);
	        return Log.e(tag, msg,tr);
	    }
	    return 0;
	}
	
	public static int i(String tag, String msg) {
	    if (Log.isLoggable(tag, Log.INFO)) {
	        Jalrolio.logMessage(tag+": "+msg);
	        return Log.i(tag, msg);
	    }
	    return 0;
	}
	
	public static int i(String tag, String msg, Throwable tr) {
	    if (Log.isLoggable(tag, Log.INFO)) {
	        String sts = Log.getStackTraceString(tr);
	        Jalrolio.logMessage(tag+": "+msg+": "+sts);
	        return Log.i(tag, msg,tr);
	    }
	    return 0;
	}
	
	public static int v(String tag, String msg) {
	    if (Log.isLoggable(tag, Log.VERBOSE)) {
	        Jalrolio.logMessage(tag+": "+msg);
	        return Log.v(tag, msg);
	    }
	    return 0;
	}
	
	public static int v(String tag, String msg, Throwable tr) {
	    if (Log.isLoggable(tag, Log.VERBOSE)) {
	        String sts = Log.getStackTraceString(tr);
	        Jalrolio.logMessage(tag+": "+msg +": "+sts);
	        return Log.v(tag, msg,tr);
	    }
	    return 0;
	}
	
	public static int w(String tag, String msg) {
	    if (Log.isLoggable(tag, Log.WARN)) {
	        Jalrolio.logMessage(tag+": "+msg);
	        return Log.w(tag, msg);
	    }
	    return 0;
	}
	
	public static int w(String tag, String msg, Throwable tr) {
	    if (Log.isLoggable(tag, Log.WARN)) {
	        String sts = Log.getStackTraceString(tr);
	        Jalrolio.logMessage(tag+": "+msg+": "+sts);
	        return Log.w(tag, msg,tr);
	    }
	    return 0;
	}

	public static int wtf(String tag, String msg) {
	    // Gated on ASSERT, the highest level.
	    if (Log.isLoggable(tag, Log.ASSERT)) {
	        Jalrolio.logMessage(tag+": "+msg);
	        return Log.wtf(tag, msg);
	    }
	    return 0;
	}

	
	public static int wtf(String tag, String msg, Throwable tr) {
	    if (Log.isLoggable(tag, Log.ASSERT)) {
	        String sts = Log.getStackTraceString(tr);
	        Jalrolio.logMessage(tag+": "+msg+": "+sts);
	        return Log.wtf(tag, msg,tr);
	    }
	    return 0;
   }
}
