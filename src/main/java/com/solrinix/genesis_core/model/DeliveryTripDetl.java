package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A line of a trip sheet: one document to deliver (DELTripSheetDetl). */
public class DeliveryTripDetl implements Serializable {
    public String CO = "", BRANCH = "", SHEETNO = "", TXTP = "", TXTP_DESC = "", DOCNO = "", ACCOUNT = "", NAME = "";
    public String ADDRESS1 = "", ADDRESS2 = "", ADDRESS3 = "", ADDRESS4 = "", POSTCODE = "", COMMENT = "", STATUS = "";
    public String RecipientName = "", RecipientDate = "", RecipientTime = "";
    public int DISPATCHNO;
    public boolean Checked;
}
