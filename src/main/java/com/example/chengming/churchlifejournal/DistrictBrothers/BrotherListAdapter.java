/*
 * Shows BrotherInfo rows in a list view and narrows them by name. The adapter keeps the full list
 * and a separate filteredData list. getCount and getItem read only filteredData, so filter decides
 * which rows getView builds, and notifyDataSetChanged makes the list redraw. Each row shows
 * district, name and phone at the text size BaseUtil picks. Its button starts a call, or opens the
 * dialer, for that row's phone number.
 */
package com.example.chengming.churchlifejournal.DistrictBrothers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.example.chengming.churchlifejournal.BaseUtil;
import com.example.chengming.churchlifejournal.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BrotherListAdapter extends ArrayAdapter<BrotherInfo> {
    /**
     * Full list, also given to the ArrayAdapter superclass; each filter call starts again from it.
     */
    private List<BrotherInfo> originalList;
    /**
     * Rows currently shown; it starts as a copy of the whole list.
     */
    private List<BrotherInfo> filteredData = null;
    private Activity context;

    public BrotherListAdapter(Activity context, List<BrotherInfo> list) {
        super(context, R.layout.brothers_row_layout, list);
        this.context = context;
        this.originalList = list;
        this.filteredData = new ArrayList<BrotherInfo>();
        // The list must not be null, because isEmpty is called on it before anything else.
        if (!this.originalList.isEmpty())
        {
            this.filteredData.addAll(this.originalList);
        }
    }

    @Override
    public int getCount() {
        // Count and items come from filteredData, not the list held by ArrayAdapter, so after
        // filter("Li") only matching rows are counted.
        return this.filteredData.size();
    }

    @Override
    public BrotherInfo getItem(int position) {
        return this.filteredData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Each call inflates a new row and does not use convertView.
        View rowView= inflater.inflate(R.layout.brothers_row_layout, null);

        // ui
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.district = (TextView) rowView.findViewById(R.id.districtTextView);
        viewHolder.brotherName = (TextView) rowView.findViewById(R.id.brotherNameTextView);
        viewHolder.phone = (TextView) rowView.findViewById(R.id.phoneTextView);
        viewHolder.dialButton = (Button) rowView.findViewById(R.id.dialButton);

        rowView.setTag(viewHolder);

        // fill data
        final BrotherInfo user = getItem(position);

        byte[] districtByte = null;
        byte[] nameByte = null;
        byte[] phoneByte = null;

        // District, name and phone must be non-null: getBytes on null throws NullPointerException,
        // which these catches do not handle.
        try {
            districtByte = filteredData.get(position).getDistrict().getBytes("UTF-8");
            nameByte = filteredData.get(position).getName().getBytes("UTF-8");
            phoneByte = filteredData.get(position).getPhone().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String district = null;
        String name = null;
        String phone = null;

        // Decoding the UTF-8 bytes back gives the same text for ordinary strings.
        try {
            district = new String(districtByte, "UTF-8");
            name = new String(nameByte, "UTF-8");
            phone = new String(phoneByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        viewHolder.district.setText(district);
        viewHolder.brotherName.setText(name);
        viewHolder.phone.setText(phone);
        
        viewHolder.dialButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Surrounding spaces are trimmed before building the tel: URI. ACTION_CALL places
                // the call directly and needs CALL_PHONE, which DistrictBrotherFragment requests;
                // without it ACTION_DIAL opens the dialer with the number.
                String uri = "tel:" + user.getPhone().trim();
                Intent intent = new Intent(ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
            }
        });

        // A new BaseUtil is made for each row, and one size is applied to all three text views.
        BaseUtil utility = new BaseUtil(this.context);

        float size = utility.getBestTextSize();

        viewHolder.district.setTextSize(size);
        viewHolder.brotherName.setTextSize(size);
        viewHolder.phone.setTextSize(size);

        return rowView;
    }

    /**
     * charText must not be null. Empty text restores every row; otherwise a case-sensitive
     * substring test on the name decides, so "an" keeps "Dan" but not "Andy".
     */
    public void filter(String charText) {
        // Clearing first keeps repeated calls from stacking matches from earlier searches.
        filteredData.clear();
        if (charText.length() == 0) {
            filteredData.addAll(originalList);
        } else
        {
            for (BrotherInfo brother : originalList)
            {
                if (brother.getName().contains(charText))
                {
                    filteredData.add(brother);
                }
            }
        }
        // Makes the list view query getCount and getView again, so the filtered rows appear.
        notifyDataSetChanged();
    }

    /**
     * Holds the four views found in one inflated row; it is stored as the row's tag.
     */
    static class ViewHolder {
        protected TextView district;
        protected TextView brotherName;
        protected TextView phone;
        protected Button dialButton;
    }
}
