package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A truck of the fleet. */
public class FLTVEHICLES implements Serializable {
    public String RegisterNo = "", Description = "", Make = "", Model = "";
}
