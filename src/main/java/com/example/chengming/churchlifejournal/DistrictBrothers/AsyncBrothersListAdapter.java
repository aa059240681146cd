/*
 * Loads the district brothers list on a background task and puts it in the screen's list view. If
 * no source text was passed in, the task fetches it from the URL in resources, decrypts it with
 * ApiCrypter and URL-decodes it. The resulting text is written to the cache file and parsed by
 * Gson into BrotherInfo objects. onPreExecute shows a progress dialog, doInBackground sets retSrc
 * and originalList, and onPostExecute reads both on the UI thread. A null or empty retSrc there
 * means failure and shows an alert; otherwise a BrotherListAdapter over originalList is set on the
 * list view.
 */
package com.example.chengming.churchlifejournal.DistrictBrothers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.ListView;

import com.example.chengming.churchlifejournal.ApiCrypter;
import com.example.chengming.churchlifejournal.BaseUtil;
import com.example.chengming.churchlifejournal.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the district brothers list (from the given source or the server) and fills the list view.
 */
class AsyncBrothersListAdapter extends AsyncTask<String, Integer, ArrayList<BrotherInfo>> {
    private final ProgressDialog dialog;
    private Activity context;
    /**
     * Holds the input text and later the outcome: null or empty after doInBackground makes
     * onPostExecute show the connection error.
     */
    private String retSrc;
    /**
     * Rows handed to BrotherListAdapter in onPostExecute; it is an empty list when the reply was
     * empty.
     */
    private List<BrotherInfo> originalList;

    public AsyncBrothersListAdapter(Activity activity, String retSrc) {
        this.context = activity;
        this.retSrc = retSrc;
        dialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Please Wait.");
        // Cancelable, so the user can close the dialog early; onPostExecute dismisses it only if
        // it is still showing.
        dialog.setCancelable(true);
        dialog.show();

    }

    // automatically done on worker thread (separate from UI thread)
    @Override
    protected ArrayList<BrotherInfo> doInBackground(String... params) {

        final BaseUtil utility = new BaseUtil(context);
        Gson gson = new GsonBuilder().create();

        // A non-empty retSrc, for example text the caller read from the cache, skips the network,
        // decryption and decoding and goes straight to parsing.
        if (retSrc == null || retSrc.isEmpty())
        {
            final String url = context.getResources().getString(R.string.districtBrothers_JSON_URL);

            // The request runs on its own thread, which is joined at once, so retSrc is read only
            // after the thread has set it.
            Thread thread = new Thread(){
                public void run(){
                    retSrc = utility.httpReq(url);
                }
            };

            thread.start();

            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An empty reply writes nothing to the cache and leaves retSrc empty, so onPostExecute
            // shows the alert.
            if (retSrc == null || retSrc.isEmpty()){
                originalList = new ArrayList<BrotherInfo>();

                return (ArrayList<BrotherInfo>) originalList;
            }

            ApiCrypter crypter = new ApiCrypter();
            String serverRet = null;
            try {
                serverRet = new String(crypter.decrypt(retSrc), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // A reply that does not decrypt is shown as the connection error; the cache stays.
                e.printStackTrace();
                retSrc = null;
                return new ArrayList<BrotherInfo>();
            }

            try {
                // URLDecoder turns '+' into a space and %XX sequences into characters; for example
                // "a%2Cb" becomes "a,b".
                serverRet = URLDecoder.decode(serverRet, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            retSrc = serverRet;
        }

        //output ret_src to local file
        utility.writeToFile(context.getResources().getString(R.string.districtBrothers_output_filename), retSrc);

        // The TypeToken keeps the generic element type, so Gson builds BrotherInfo objects rather
        // than maps.
        Type listType = new TypeToken<List<BrotherInfo>>() {}.getType();

        List<BrotherInfo> list = gson.fromJson(retSrc, listType);

        // Copying into a new ArrayList makes the cast in the return line hold for any List type
        // Gson returns.
        originalList = new ArrayList<BrotherInfo>(list);

        return (ArrayList<BrotherInfo>) originalList;
    }

    // can use UI thread here
    @Override
    protected void onPostExecute(ArrayList<BrotherInfo> inBrotherInfoList) {
        super.onPostExecute(inBrotherInfoList);
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        // Failure is judged by retSrc, not by the list size, so a reply that parses to an empty
        // list still sets an empty adapter.
        if (retSrc == null || retSrc.isEmpty()) {
            AlertDialog alert = new AlertDialog.Builder(context).create();
            alert.setTitle("錯誤");
            alert.setMessage("cannot connect to server");

            // The OK listener is empty; the alert closes when its button is tapped.
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alert.show();
        }
        else {
            //populate bro info to list
            BrotherListAdapter adapter = new BrotherListAdapter(context, originalList);
            // The list view is looked up in the activity, so the fragment's layout must already be
            // attached when the task finishes.
            ListView listView = (ListView) context.findViewById(R.id.brotherListView);
            listView.setAdapter(adapter);
        }

    }
}
