/*
 * Lists the body formats DWEAI can send, and value() is the text put in the digi-protocol header.
 */
package com.drarenor.app.eai;

public enum DigiProtocol {

    raw("raw"),
    serial("serial"),
    ftp("ftp");

    private String value;

    DigiProtocol(String value) {
        this.value = value;
    }

    public String value(){
        return this.value;
    }

}
