/*
 * Key and state-value strings that a deposit result is packed and read with: state under
 * KEY_STATE, text under KEY_MESSAGE.
 */
package ru.telnovel.betstand_android.consts;

public class DepositResultExtra {
	public static final String STATE_CANCEL      = "cancel";
	public static final String STATE_SERVICE     = "service";
	public static final String STATE_SUCCESS     = "success";
	public static final String STATE_ERROR      = "errorMessage";
	
	public static final String KEY_STATE         = "state";
	public static final String KEY_MESSAGE       = "message";
}
