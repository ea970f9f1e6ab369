/*
 * Trip sheet head exchanged with the server: Gson fills it from the Trip and Trips replies, and
 * SaveTripHeader sends it whole.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A trip sheet head (DELTripSheetHead). */
public class DeliveryTrip implements Serializable {
    public String CO = "", BRANCH = "", SHEETNO = "", TRANSDATE = "", TRANSTIME = "";
    public String REGNO = "", DRIVER = "", ASSISTANT1 = "", ASSISTANT2 = "", COMMENTS = "", STATUS = "", NEEDS_UPLOAD = "";
    public int StartKM, EndKM, Pallets, ReturnTotal;
}
