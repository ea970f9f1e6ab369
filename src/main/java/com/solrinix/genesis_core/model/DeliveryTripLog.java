package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A log of a trip sheet: what was done, when and where (DELTripSheetLog). */
public class DeliveryTripLog implements Serializable {
    public String CO = "", BRANCH = "", SHEETNO = "", TXTP = "", TXTP_DESC = "", DOCNO = "";
    public String LOGDATE = "", LOGTIME = "", LOGUSER = "", ACTION = "", ACTIONVALUE = "", COMMENT = "", LONGITUDE = "", LATITUDE = "";
    public int DISPATCHNO, IMAGES;
}
