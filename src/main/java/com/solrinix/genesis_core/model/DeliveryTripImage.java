package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** An image of a trip log (DELTripSheetImages); ImageData holds the downloaded bytes. */
public class DeliveryTripImage implements Serializable {
    public int recID, LINENO, DISPATCHNO;
    public String CO = "", BRANCH = "", SHEETNO = "", TXTP = "", DOCNO = "", LOGDATE = "", LOGTIME = "", ACTION = "", ImageType = "";
    public byte[] ImageData;
}
