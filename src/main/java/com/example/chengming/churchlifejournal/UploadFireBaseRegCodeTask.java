/*
 * Sends this device's Firebase token to the push-notification URL from resources, as a deviceToken
 * query parameter with type=2, off the UI thread.
 */
package com.example.chengming.churchlifejournal;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public class UploadFireBaseRegCodeTask extends AsyncTask<String, Integer, Long> {

    /**
     * The request goes through this activity's utility field, which must be set before the task
     * runs.
     */
    MainActivity mActivity;

    public UploadFireBaseRegCodeTask(MainActivity activity)
    {
        mActivity = activity;
    }

    @Override
    protected Long doInBackground(String... params) {

        //get firbase token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Firbase id login", "Old Refreshed token obtained");
        // No token is generated yet: nothing is sent rather than the text "null".
        if (refreshedToken == null) {
            return null;
        }

        Log.i("ContentValues", "GCM Registration Token obtained");
        String url = mActivity.getString(R.string.pushNotification_URL)
                + "?type=2"
                + "&deviceToken=" + refreshedToken;
        mActivity.utility.httpReq(url);

        // The result is always null; the task is run only for its side effect.
        return null;

    }
}
