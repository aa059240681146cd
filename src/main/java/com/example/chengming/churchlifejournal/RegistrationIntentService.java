package com.example.chengming.churchlifejournal;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets a GCM registration token, sends it to the push-notification endpoint and subscribes to
 * topics. It records the outcome in "sentTokenToServer" and broadcasts "registrationComplete"
 * whether it succeeded or failed.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read before the try so the catch block can write the failure flag to the same
        // preferences.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            Log.i(TAG, "GCM Registration Token obtained");

            BaseUtil utility = new BaseUtil();
            // A type=2 request with the token as the deviceToken parameter.
            // UploadFireBaseRegCodeTask builds the same URL shape.
            String url = getString(R.string.pushNotification_URL)
                    + "?type=2"
                    + "&deviceToken=" + token;
            utility.httpReq(url);

                sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);

            // Remember whether the generated token has been sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent on both paths, so receivers must read "sentTokenToServer" to tell success from
        // failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Placeholder for sending the registration token to the app's server; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

    }
    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Each name gets the "/topics/" prefix, so "global" becomes "/topics/global". An
            // IOException here skips the success flag.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
