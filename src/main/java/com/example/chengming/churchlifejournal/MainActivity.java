/*
 * onCreate builds the BaseUtil, adds one DistrictBrotherFragment over the whole content area,
 * starts RegistrationIntentService and runs UploadFireBaseRegCodeTask. The fragment is kept in a
 * field so the refresh item can reach it, which means the menu relies on onCreate having run
 * first.
 */
package com.example.chengming.churchlifejournal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.example.chengming.churchlifejournal.DistrictBrothers.DistrictBrotherFragment;

/**
 * The launcher: shows the district brothers list, registers the device for push notifications and
 * refreshes the list from its menu.
 */
public class MainActivity extends Activity {

    /**
     * Null until onCreate; package-visible, unlike the fragment field.
     */
    BaseUtil utility;
    private DistrictBrotherFragment districtBrotherFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utility = new BaseUtil(this);

        districtBrotherFragment = DistrictBrotherFragment.newInstance(1);
        // android.R.id.content is the window's content root, so this activity needs no layout of
        // its own.
        getFragmentManager().beginTransaction().add(android.R.id.content, districtBrotherFragment).commit();

        startService(new Intent(this, RegistrationIntentService.class));
        new UploadFireBaseRegCodeTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            districtBrotherFragment.refreshDistrictBrotherListAdapter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
