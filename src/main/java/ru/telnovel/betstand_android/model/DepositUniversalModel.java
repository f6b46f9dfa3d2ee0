/*
 * Plain holder for the success, failure and cancel URLs and a result-page flag.
 */
package ru.telnovel.betstand_android.model;

public class DepositUniversalModel
{
    public String successUrl;
    public String failureUrl;
    public String cancelUrl;
    public Boolean isResultPage;
}
