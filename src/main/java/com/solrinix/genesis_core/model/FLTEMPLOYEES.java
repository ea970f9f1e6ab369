package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** An employee of the fleet: a driver or an assistant. */
public class FLTEMPLOYEES implements Serializable {
    public String EmplNo = "", FirstName = "", SurName = "", Role = "";
}
