/*
 * Mutable holder for a deposit request: the form fields to send, the uid and sid values, and the
 * payment, result and service URLs.
 */
package ru.telnovel.betstand_android.model;

import java.util.HashMap;

public class DepositModel
{
    public HashMap<String, String> sendData;
    public int uid;
    public String sid;
    public String paymentUrl;
    public String successUrl;
    public String failureUrl;
    public String cancelUrl;
    public String serviceUrl;

    /**
     * Sets every URL to an empty string and gives sendData a new empty map; uid and sid keep their
     * values, and sendData stays null until this first runs.
     */
    public void resetUrls()
    {
        this.paymentUrl = "";
        this.successUrl = "";
        this.failureUrl = "";
        this.cancelUrl = "";
        this.serviceUrl = "";
        this.sendData = new HashMap<>();
    }
}
