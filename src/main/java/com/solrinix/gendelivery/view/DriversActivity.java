/*
 * Supplies the driver variant of the picker. load asks the shared connection for one page of
 * PAGE_MAX employees of role() that match the search word, leaving out the ignore code. A tap
 * passes the employee to pick, which checks EmplNo through key and then calls fill. role and
 * ignore are open to subclasses, so a subclass changes both the role sent to the server and the
 * one returned.
 */
package com.solrinix.gendelivery.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.view.widget.RecyclerFLTEmployeeAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.FLTEMPLOYEES;

import java.util.List;

/**
 * Picks a driver; returns FLTEMPLOYEES with ROLE (set here: callers do not always send it) and the
 * NUMBER it was given.
 */
public class DriversActivity extends PickerActivity<FLTEMPLOYEES> {
    /**
     * Empty here, so no employee is left out; a subclass may set it from its extras.
     */
    protected String ignore = "";
    private int number;

    protected String role() {
        return "DRIVER";
    }

    @Override
    protected void readExtras(Bundle extras) {
        // NUMBER defaults to 0 when absent and is sent back unchanged in the result.
        number = extras.getInt("NUMBER", 0);
    }

    @Override
    protected String noun() {
        return "Driver";
    }

    @Override
    protected List<FLTEMPLOYEES> load(String word, int page) {
        return GLOBAL_SESSION.connection.GetEmployees(role(), word, ignore, page, PAGE_MAX, GLOBAL_SESSION.ALLOW_PAGINATION);
    }

    @Override
    protected RecyclerView.Adapter<?> adapter(List<FLTEMPLOYEES> list) {
        RecyclerFLTEmployeeAdapter a = new RecyclerFLTEmployeeAdapter(list);
        // The position indexes the same list the adapter was built over.
        a.setOnClickListner((v, position) -> pick(list.get(position)));
        return a;
    }

    @Override
    protected String key(FLTEMPLOYEES item) {
        return item.EmplNo;
    }

    @Override
    protected void fill(Intent out, FLTEMPLOYEES item) {
        out.putExtra("FLTEMPLOYEES", item);
        out.putExtra("ROLE", role());
        out.putExtra("NUMBER", number);
    }
}
