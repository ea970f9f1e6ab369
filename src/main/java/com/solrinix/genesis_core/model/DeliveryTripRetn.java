package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A returned item of a trip (DELTripSheetReturn). */
public class DeliveryTripRetn implements Serializable {
    public String CO = "", BRANCH = "", SHEETNO = "", TXTP = "", DOCNO = "", STOCKCODE = "", DESCRIPTION = "";
    public double QUANTITY;
}
