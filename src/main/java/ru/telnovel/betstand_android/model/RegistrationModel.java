/*
 * Reports registration form feedback as events: each setter fires exactly one event type. Username
 * and email check results and registration errors travel in a ResultEvent, which adds an error
 * flag and a message. The rest are plain BaseEvents with no payload. Nothing here checks any
 * input; callers decide which setter to call. The country list is the only state, and it stays
 * null until setCountryListReceived stores it.
 */
package ru.telnovel.betstand_android.model;

import java.util.ArrayList;

import ru.telnovel.betstand_android.events.BaseEvent;
import ru.telnovel.betstand_android.events.EventDispatcher;

public class RegistrationModel extends EventDispatcher
{
    public static final String COUNTRY_LIST_RECEIVED = "COUNTRY_LIST_RECEIVED";
    public static final String REGISTRATION_PROCESSING = "REGISTRATION_PROCESSING";
    public static final String REGISTRATION_ERROR = "REGISTRATION_ERROR";
    public static final String REGISTRATION_SUCCESS = "REGISTRATION_SUCCESS";

    public static final String EMAIL_FORMAT_ERROR = "EMAIL_FORMAT_ERROR";
    public static final String EMAIL_ON_START_CHECK = "EMAIL_ON_START_CHECK";
    public static final String EMAIL_ON_RESULT_CHECK = "EMAIL_ON_RESULT_CHECK";

    public static final String PASSWORD_CONFIRM_ERROR = "PASSWORD_CONFIRM_ERROR";
    public static final String MIN_PASSWORD_LENGTH_ERROR = "MIN_PASSWORD_LENGTH_ERROR";

    /**
     * The string values of these two constants differ from their names, so listeners must match on
     * the constants themselves, never on literals spelled from the names.
     */
    public static final String USERNAME_LENGTH_FORMAT_ERROR = "USERNAME_CHECKED_THEN_ERROR";
    public static final String USERNAME_ON_START_CHECK = "USERNAME_ON_START_CHECK";
    public static final String USERNAME_ON_RESULT_CHECK = "USERNAME_ON_STOP_CHECK";

    public static final String FIRSTNAME_UNFILLED = "FIRSTNAME_UNFILLED";
    public static final String LASTNAME_UNFILLED = "LASTNAME_UNFILLED";
    public static final String BIRTHDATE_UNFILLED = "BIRTHDATE_UNFILLED";
    public static final String COUNTRY_UNFILLED = "COUNTRY_UNFILLED";
    public static final String POLICY_UNCHECKED = "POLICY_UNCHECKED";

    /**
     * Bounds for callers to check against, e.g. a two-character username falls below
     * MIN_USERNAME_LENGTH of 3; this class does not apply them.
     */
    public static final int MAX_USERNAME_LENGTH = 20;
    public static final int MIN_USERNAME_LENGTH = 3;
    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Null until setCountryListReceived runs; a later call replaces it.
     */
    public ArrayList<Country> countryList;

    public RegistrationModel()
    {
        countryList = null;
    }

    /**
     * Stores the caller's list before dispatching, so a listener on COUNTRY_LIST_RECEIVED that
     * reads countryList sees the new list.
     */
    public void setCountryListReceived(ArrayList<Country> list)
    {
        countryList = list;
        dispatchEvent(new BaseEvent(COUNTRY_LIST_RECEIVED));
    }

    public void setRegistrationSuccess()
    {
        dispatchEvent(new BaseEvent(REGISTRATION_SUCCESS));
    }

    public void setRegistrationProcessing()
    {
        dispatchEvent(new BaseEvent(REGISTRATION_PROCESSING));
    }

    /**
     * Always sets isError to true, so listeners can handle this event the same way as a failed
     * username or email check.
     */
    public void setRegistrationError(String message)
    {
        dispatchEvent(new ResultEvent(REGISTRATION_ERROR, true, message));
    }


    /**
     * This setter and the ones below, except the two result-check setters, fire a plain BaseEvent
     * with no payload.
     */
    public void setFirstnameUnfilled()
    {
        dispatchEvent(new BaseEvent(FIRSTNAME_UNFILLED));
    }

    public void setLastnameUnfilled()
    {
        dispatchEvent(new BaseEvent(LASTNAME_UNFILLED));
    }

    public void setPolicyUnchecked()
    {
        dispatchEvent(new BaseEvent(POLICY_UNCHECKED));
    }


    public void setMinPasswordLengthError()
    {
        dispatchEvent(new BaseEvent(MIN_PASSWORD_LENGTH_ERROR));
    }

    public void setPasswordConfirmError()
    {
        dispatchEvent(new BaseEvent(PASSWORD_CONFIRM_ERROR));
    }

    public void setBirthdateUnfilled()
    {
        dispatchEvent(new BaseEvent(BIRTHDATE_UNFILLED));
    }

    public void setCountryUnfilled()
    {
        dispatchEvent(new BaseEvent(COUNTRY_UNFILLED));
    }

    public void setUsernameLengthFormatError()
    {
        dispatchEvent(new BaseEvent(USERNAME_LENGTH_FORMAT_ERROR));
    }

    public void setStartCheckUserName()
    {
        dispatchEvent(new BaseEvent(USERNAME_ON_START_CHECK));
    }

    /**
     * Passes isError and message through unchanged, so a successful check arrives as the same
     * event type with isError false.
     */
    public void setResultCheckUserName(Boolean isError, String message)
    {
        dispatchEvent(new ResultEvent(USERNAME_ON_RESULT_CHECK, isError, message));
    }


    public void setEmailFormatError()
    {
        dispatchEvent(new BaseEvent(EMAIL_FORMAT_ERROR));
    }

    public void setStartCheckEmail()
    {
        dispatchEvent(new BaseEvent(EMAIL_ON_START_CHECK));
    }

    public void setResultCheckEmail(Boolean isError, String message)
    {
        dispatchEvent(new ResultEvent(EMAIL_ON_RESULT_CHECK, isError, message));
    }

    /**
     * Pairs a country id with its display name, both as strings.
     */
    static public class Country
    {
        public String id;
        public String name;

        public Country(String id, String name)
        {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Event subclass that adds an error flag and a message to the event type, for outcomes that
     * can go either way.
     */
    public static class ResultEvent extends BaseEvent
    {
        public String message;
        public Boolean isError;

        public ResultEvent(String eventType, Boolean isError, String message)
        {
            super(eventType);
            this.message = message;
            this.isError = isError;
        }
    }
}
