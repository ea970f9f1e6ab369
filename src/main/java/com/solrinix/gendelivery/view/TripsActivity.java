/*
 * Supplies the trip-specific parts of a picker screen. It reads a status level and a method from
 * the launching intent, and fetches pages of trips that match a search word at that level. A click
 * on a row hands that trip to pick. The sheet number serves as each trip's key. The result carries
 * the chosen trip plus the unchanged method string, so the caller gets back what it sent.
 */
package com.solrinix.gendelivery.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.view.widget.RecyclerTripsAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTrip;

import java.util.List;

/** Picks a trip at STATUS_LEVEL; returns TRIP and the METHOD it was given. */
public class TripsActivity extends PickerActivity<DeliveryTrip> {
    /**
     * These defaults of 1 and "" also apply when the launching intent lacks STATUS_LEVEL or
     * METHOD.
     */
    private int level = 1;
    private String method = "";

    @Override
    protected void readExtras(Bundle extras) {
        level = extras.getInt("STATUS_LEVEL", 1);
        method = extras.getString("METHOD", "");
    }

    @Override
    protected String noun() {
        return "Trip";
    }

    @Override
    protected List<DeliveryTrip> load(String word, int page) {
        return GLOBAL_SESSION.connection.GetDeliveryTrips(Utils.getMyVersion(this), word, level, page, PAGE_MAX, GLOBAL_SESSION.ALLOW_PAGINATION);
    }

    @Override
    protected RecyclerView.Adapter<?> adapter(List<DeliveryTrip> list) {
        RecyclerTripsAdapter a = new RecyclerTripsAdapter(list);
        // The click position indexes the same list the adapter was built from, so the trip passed
        // to pick is the row that was tapped.
        a.setOnClickListner((v, position) -> pick(list.get(position)));
        return a;
    }

    @Override
    protected String key(DeliveryTrip item) {
        return item.SHEETNO;
    }

    @Override
    protected void fill(Intent out, DeliveryTrip item) {
        out.putExtra("TRIP", item);
        out.putExtra("METHOD", method);
    }
}
