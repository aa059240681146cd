/*
 * Builds the district brothers screen: it inflates the list layout, hooks the search field to the
 * list's adapter and starts loading rows. If the cache file exists, its text is read into retSrc
 * and passed to AsyncBrothersListAdapter, which then parses it without the network. If there is no
 * cache file, the task starts with retSrc null, but only when BaseUtil reports the device online;
 * otherwise a toast is shown. refreshDistrictBrotherListAdapter empties retSrc so the next load
 * fetches from the server. The screen also asks for CALL_PHONE so the row buttons can place calls
 * directly.
 */
package com.example.chengming.churchlifejournal.DistrictBrothers;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.example.chengming.churchlifejournal.BaseUtil;
import com.example.chengming.churchlifejournal.DistrictBrothers.dummy.DummyContent;
import com.example.chengming.churchlifejournal.R;

import java.io.IOException;

/**
 * A fragment representing a list of Items.
 */
public class DistrictBrotherFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the column count.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Text handed to the loader; null or empty makes the loader fetch from the server.
     */
    String retSrc = null;
    /**
     * Stays 1 when the fragment has no arguments.
     */
    private int mColumnCount = 1;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_CALL_PHONES = 0;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public DistrictBrotherFragment() {
    }

    /**
     * The value goes into the arguments Bundle, which the fragment manager keeps when it recreates
     * the fragment.
     */
    public static DistrictBrotherFragment newInstance(int columnCount) {
        DistrictBrotherFragment fragment = new DistrictBrotherFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_list2, container, false);

        // The search field filters the rows that AsyncBrothersListAdapter has put in the list.
        final ListView listView = (ListView) view.findViewById(R.id.brotherListView);
        ((EditText) view.findViewById(R.id.searchEditText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The adapter is null until the load task finishes, so text typed before then
                // filters nothing.
                if (listView.getAdapter() != null) {
                    ((BrotherListAdapter) listView.getAdapter()).filter(s.toString());
                }
            }
        });

        BaseUtil utility = new BaseUtil(this.getActivity());
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //hide the soft keyboard
        utility.hideSoftKeyboard();

        //check if source file exists
        try{
            // Only probes whether the cache file exists. FileNotFoundException sends control to
            // the network branch; the returned stream is closed at once.
            this.getActivity().openFileInput(getResources().getString(R.string.districtBrothers_output_filename)).close();
            // If the cache file is empty, retSrc is empty and the task fetches from the server
            // anyway.
            retSrc = utility.readFromFile(getResources().getString(R.string.districtBrothers_output_filename));
            fillListView();
        }catch(IOException e){
            // With no cache, retSrc stays null, so the task downloads. Offline, only a toast is
            // shown and the list keeps no adapter.
            if (utility.isOnline()) {
                fillListView();
            }
            else {
                Toast.makeText(this.getActivity(), getResources().getString(R.string.cannot_connect_to_server), Toast.LENGTH_SHORT).show();
            }
        }

        // The request is made only when the permission is missing and no rationale is due. After
        // an earlier denial that calls for a rationale, nothing is asked here, and the dial button
        // uses ACTION_DIAL.
        if (ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(),
                Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE},
                    MY_PERMISSIONS_REQUEST_CALL_PHONES);
        }

        return view;
    }

    /**
     * An empty retSrc makes the task fetch, decrypt and re-cache from the server, even when a
     * cache file exists.
     */
    public void refreshDistrictBrotherListAdapter()
    {
        // Populate Listview
        this.retSrc = "";
        fillListView();
    }

    private void fillListView()
    {
        AsyncBrothersListAdapter brothersListAdapter = new AsyncBrothersListAdapter(this.getActivity(), retSrc);
        // A new task is built on each call because an AsyncTask runs only once; doInBackground
        // does not read the string arguments.
        brothersListAdapter.execute("foo", "boo");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONES: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                return;
            }
        }
    }

    /**
     * Callback for interactions with items of this list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DummyContent.DummyItem item);
    }

}
