// Stand-in for Google Play services' GcmPubSub, which is not served here and needs Google's
// servers: it keeps the topics that each token subscribes to.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GcmPubSub {
    public static final Map<String, List<String>> subscriptions = new HashMap<>();

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // Only records the topic; Google's contacts GCM servers and may throw IOException.
        subscriptions.computeIfAbsent(registrationToken, token -> new ArrayList<>()).add(topic);
    }
}
