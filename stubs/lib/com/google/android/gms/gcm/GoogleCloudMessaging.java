// Stand-in for Google Cloud Messaging (a push service, not rebuilt here): tells a message's type
// and hands out a registration id derived from the sender id and the app's package.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** "gcm" unless the intent names another type in its "message_type" extra. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String source = senderIds[0] + "/" + mContext.getPackageName();
        return "gcm-" + Integer.toHexString(source.hashCode());
    }
}
