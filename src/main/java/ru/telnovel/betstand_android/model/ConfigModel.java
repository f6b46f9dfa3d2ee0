/*
 * String-to-string map of configuration values, read and written through the inherited HashMap
 * methods using these constants as keys. The keys cover a base server address, login, balance,
 * session and logout URL templates, registration checks, payment and withdrawal pages, the file
 * list, game creation, per-provider view and create templates, the country list and the contact
 * page. A key with no stored entry gives null from get.
 */
package ru.telnovel.betstand_android.model;

import java.util.HashMap;

public class ConfigModel extends HashMap<String, String>
{
    public static final String NEW_SERVER_BASE_URL = "NEW_SERVER_BASE_URL";

    /**
     * Keys whose names mark their values as templates rather than finished URLs; nothing here
     * fills them in.
     */
    public static final String LOGIN_URL_TEMPLATE = "LOGIN_URL_TEMPLATE";
    public static final String GET_BALANCE_URL_TEMPLATE = "GET_BALANCE_URL_TEMPLATE";
    public static final String GET_SESSIONS_URL_TEMPLATE = "GET_SESSIONS_URL_TEMPLATE";
    public static final String LOGOUT_URL_TEMPLATE = "LOGOUT_URL_TEMPLATE";
    public static final String REGISTRATION_URL = "REGISTRATION_URL";
    public static final String LOGIN_CHECK_EMAIL = "LOGIN_CHECK_EMAIL";
    public static final String LOGIN_CHECK_USERNAME = "LOGIN_CHECK_USERNAME";

    public static final String LOGIN_PAYMENT_URL = "LOGIN_PAYMENT_URL";
    public static final String WITHDRAW_URL = "WITHDRAW_URL";

    public static final String LOGIN_PAYMENT_PREPARE = "LOGIN_PAYMENT_PREPARE";

    /**
     * The key string here is "SERVER_FILE_LIST" without the URL suffix, so any stored entry must
     * use that exact spelling.
     */
    public static final String SERVER_FILE_LIST_URL = "SERVER_FILE_LIST";
    public static final String UNIVERSAL_PAYMENT_URL = "UNIVERSAL_PAYMENT_URL";

    public static final String NEW_SERVER_CREATE_REAL_GAME = "NEW_SERVER_CREATE_REAL_GAME";
    public static final String NEW_SERVER_CREATE_DEMO_GAME = "NEW_SERVER_CREATE_DEMO_GAME";

    /**
     * Game view and create templates, grouped by a provider prefix and split into real and demo
     * forms.
     */
    public static final String BETSOFT_VIEW_REAL_URL_TEMPLATE = "BETSOFT_VIEW_REAL_URL_TEMPLATE";
    public static final String BETSOFT_VIEW_DEMO_URL_TEMPLATE = "BETSOFT_VIEW_DEMO_URL_TEMPLATE";
    public static final String BETSOFT_CREATE_REAL_URL_TEMPLATE = "BETSOFT_CREATE_REAL_URL_TEMPLATE";
    public static final String BETSOFT_VIEW_CLOSE_URL_TEMPLATE = "BETSOFT_VIEW_CLOSE_URL_TEMPLATE";

    public static final String GET_COUNTRY_LIST = "GET_COUNTRY_LIST";
    public static final String CONTACT_PAGE = "CONTACT_PAGE";

    public static final String BETVOYAGER_HTML_DEMO_VIEW_URL_TEMPLATE = "BETVOYAGER_HTML_DEMO_VIEW_URL_TEMPLATE";
    public static final String BETVOYAGER_HTML_REAL_VIEW_URL_TEMPLATE = "BETVOYAGER_HTML_REAL_VIEW_URL_TEMPLATE";
    public static final String BETVOYAGER_HTML_REAL_CREATE_URL_TEMPLATE = "BETVOYAGER_HTML_REAL_CREATE_URL_TEMPLATE";
    public static final String BETVOYAGER_HTML_DEMO_CREATE_URL_TEMPLATE = "BETVOYAGER_HTML_DEMO_CREATE_URL_TEMPLATE";
}
