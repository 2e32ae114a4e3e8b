/*
 * Selects synchronous or asynchronous calls. value() is sent as the digi-type header, and async
 * also adds the callback headers.
 */
package com.drarenor.app.eai;

public enum DigiType {

    sync("sync"),
    async("async");

    private String value;

    DigiType(String value) {
        this.value = value;
    }

    public String value(){
        return this.value;
    }

}
