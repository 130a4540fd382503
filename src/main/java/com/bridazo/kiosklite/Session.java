/*
 * Keeps the login token, academy name and login id as one group, and separately stores which
 * screen follows a check-in. Reads turn missing or unknown values into defaults.
 */
package com.bridazo.kiosklite;

import android.content.Context;
import android.content.SharedPreferences;

/** API 토큰·학원명·로그인 아이디를 사설 SharedPreferences에 보관합니다.
 *  출석 후 동작(afterCheckin)은 별도 키로 보관하며 clear()가 지우지 않습니다. */
public final class Session {
    public static final String AFTER_HOME = "home";
    public static final String AFTER_KEYPAD = "keypad";

    private static final String PREFS = "kiosk-session";
    private static final String KEY_TOKEN = "apiToken";
    private static final String KEY_COMPANY = "companyName";
    private static final String KEY_LOGIN_ID = "loginId";
    private static final String KEY_AFTER_CHECKIN = "afterCheckin";

    private final SharedPreferences prefs;

    public Session(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only a non-empty stored token counts as logged in.
     */
    public boolean isLoggedIn() {
        String token = getToken();
        return token != null && token.length() > 0;
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public String getCompanyName() {
        String name = prefs.getString(KEY_COMPANY, null);
        // A missing or blank name falls back to a fixed default name.
        return (name == null || name.trim().isEmpty()) ? "새싹학원" : name;
    }

    public void save(String token, String companyName, String loginId) {
        // apply() writes asynchronously, but later reads through these preferences already see the
        // new values.
        prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_COMPANY, companyName)
                .putString(KEY_LOGIN_ID, loginId)
                .apply();
    }

    /** 출석 후 동작을 한 번이라도 저장한 적이 있는지. */
    public boolean hasAfterCheckin() {
        // Needed because getAfterCheckin returns home both when nothing is stored and when home is
        // stored.
        return prefs.contains(KEY_AFTER_CHECKIN);
    }

    public String getAfterCheckin() {
        // Any stored value other than keypad, including no value, reads as home.
        return AFTER_KEYPAD.equals(prefs.getString(KEY_AFTER_CHECKIN, AFTER_HOME))
                ? AFTER_KEYPAD : AFTER_HOME;
    }

    public void setAfterCheckin(String value) {
        // Unknown values are saved as home, so this method only ever stores one of the two
        // constants.
        prefs.edit().putString(KEY_AFTER_CHECKIN,
                AFTER_KEYPAD.equals(value) ? AFTER_KEYPAD : AFTER_HOME).apply();
    }

    public void clear() {
        // 출석 후 동작 설정은 남겨 둡니다.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_COMPANY).remove(KEY_LOGIN_ID).apply();
    }
}
