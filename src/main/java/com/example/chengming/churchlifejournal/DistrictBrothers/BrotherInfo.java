/*
 * Fields take each JSON object's keys by name; a missing key or a renamed field leaves that getter
 * null.
 */
package com.example.chengming.churchlifejournal.DistrictBrothers;

/**
 * One brother of the server's JSON list, filled by Gson.
 */
public class BrotherInfo {
    private String district;
    private String name;
    private String phone;

    public String getDistrict() {
        return district;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
