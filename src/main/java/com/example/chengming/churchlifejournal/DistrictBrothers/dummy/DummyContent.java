/*
 * DummyItem carries no fields, so the listener gets no data from it.
 */
package com.example.chengming.churchlifejournal.DistrictBrothers.dummy;

/**
 * Holds the item type that DistrictBrotherFragment.OnListFragmentInteractionListener names.
 */
public class DummyContent {

    public static class DummyItem {
    }
}
