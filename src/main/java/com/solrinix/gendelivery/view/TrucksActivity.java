/*
 * Supplies the truck-specific parts of a picker screen. It fetches pages of vehicles matching a
 * search word, with page size and pagination taken from the session. A click on a row passes that
 * vehicle to pick. The registration number serves as each vehicle's key.
 */
package com.solrinix.gendelivery.view;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.view.widget.RecyclerTrucksAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.FLTVEHICLES;

import java.util.List;

/** Picks a truck; returns FLTVEHICLES. */
public class TrucksActivity extends PickerActivity<FLTVEHICLES> {
    @Override
    protected String noun() {
        return "Truck";
    }

    @Override
    protected List<FLTVEHICLES> load(String word, int page) {
        return GLOBAL_SESSION.connection.GetTrucks(word, page, PAGE_MAX, GLOBAL_SESSION.ALLOW_PAGINATION);
    }

    @Override
    protected RecyclerView.Adapter<?> adapter(List<FLTVEHICLES> list) {
        RecyclerTrucksAdapter a = new RecyclerTrucksAdapter(list);
        a.setOnClickListner((v, position) -> pick(list.get(position)));
        return a;
    }

    @Override
    protected String key(FLTVEHICLES item) {
        return item.RegisterNo;
    }

    @Override
    protected void fill(Intent out, FLTVEHICLES item) {
        // No extras are read from the launching intent, so only the chosen vehicle goes back to
        // the caller.
        out.putExtra("FLTVEHICLES", item);
    }
}
