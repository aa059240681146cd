// Stand-in for Google Play services' InstanceID, which is not served here and needs Google's
// servers: the token is a random id made on the device and kept for the app's run.
package com.google.android.gms.iid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String TOKEN = UUID.randomUUID().toString();
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Like Google's, fails with SERVICE_NOT_AVAILABLE when the device has no network.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        // One id for every sender and scope; Google's issues a token per sender and scope.
        return TOKEN;
    }
}
