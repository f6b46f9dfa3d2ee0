/*
 * Collects signup form fields as a map from bracketed field names to values; the constants give
 * the key names for callers to put, and the constructor pre-fills the fixed action, terms and cv
 * entries.
 */
package ru.telnovel.betstand_android.vo;

import java.util.HashMap;

public class RegistrationParamsVo extends HashMap<String, String>{
    public static final String login = "data[login]";
    public static final String password = "data[password]";
    public static final String passwordConfirm = "data[password_confirm]";
    public static final String email = "data[email]";
    public static final String country = "data[country]";
    public static final String firstname = "data[name_first]";
    public static final String lastname = "data[name_last]";
    public static final String birth_day = "data[birthdate_day]";
    public static final String birth_month = "data[birthdate_month]";
    public static final String birth_year = "data[birthdate_year]";
    public static final String partner_code = "data[partner_code]";

    /**
     * Kept as a field, not a map entry, so it is not among the key-value pairs.
     */
    public Boolean policyChecked = false;

    public RegistrationParamsVo(){
        this.put("Action", "Signup2Steps");
        this.put("data[terms_agree]", "checked");
        this.put("data[cv]", "A");
    }
}
