package com.solrinix.gendelivery.view;

import android.os.Bundle;

/** Picks an assistant, leaving out the IGNORE one (the other seat's); returns ROLE "ASSISTANT". */
public class AssistantsActivity extends DriversActivity {
    @Override
    protected String role() {
        return "ASSISTANT";
    }

    @Override
    protected String noun() {
        return "Assistant";
    }

    @Override
    protected void readExtras(Bundle extras) {
        super.readExtras(extras);
        ignore = extras.getString("IGNORE", "");
    }
}
