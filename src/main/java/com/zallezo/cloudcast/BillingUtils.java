/*
 * Static and instance helpers for the app's screens and its in-app billing. They read a billing
 * response code from Intent or Bundle extras and turn it into text, format millisecond durations,
 * read and write TextView text by view id, and keep a EULA flag in the default SharedPreferences.
 * Other helpers adjust URL and quote text and build key strings from character-XORed values. The
 * methods do not call one another, apart from getKeyString and the key getters. The only shared
 * state is the two static key fields read by getFirstKey and getSecondKey.
 */
package com.zallezo.cloudcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class BillingUtils {

    /**
     * Holds the result of getFirstKey between calls; it is static, so every instance and caller
     * sees the same value.
     */
    private static String firstKey = "";
    /**
     * Holds the result of getSecondKey, shared the same way as firstKey.
     */
    private static String secondKey = "";

    public static String getNoneText() {
        return new StringBuffer("").reverse().toString();
    }

    public static String getZeroText() {
        return new StringBuffer("").reverse().toString();
    }

    /**
     * Builds its value through xorChars with key 3 when the cached field equals the empty string,
     * and otherwise returns the cached value.
     */
    public static String getFirstKey() {
        if (BillingUtils.firstKey.equals("")) {
            BillingUtils.firstKey = xorChars("", 3);
        }
        return BillingUtils.firstKey;
    }

    /**
     * Same pattern as getFirstKey, but uses xorChars with key 7 and the secondKey field.
     */
    public static String getSecondKey() {
        if (BillingUtils.secondKey.equals("")) {
            BillingUtils.secondKey = xorChars("", 7);
        }
        return BillingUtils.secondKey;
    }

    // XORs every character of the text with the given key
    private static String xorChars(String text, int key) {
        char[] chars = text.toCharArray();
        // XOR with a fixed key is its own inverse, so running the result through again with the
        // same key gives back the input; for example 'A' (65) with key 3 becomes 66 ('B'), and 66
        // with key 3 is 65 again.
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key;
        }
        return String.valueOf(chars);
    }

    /**
     * Reads the RESPONSE_CODE extra: an absent value counts as 0, an Integer is returned as is, a
     * Long is narrowed by a cast that keeps only its low 32 bits, and any other type yields -7.
     */
    public int getResponseCode(Intent intent) {
        Object res = intent.getExtras().get("RESPONSE_CODE");
        if (res == null) return 0;
        if (res instanceof Integer) return ((Integer) res);
        if (res instanceof Long) return (int) ((long) ((Long) res));
        return -7;
    }

    /**
     * Same mapping as the Intent overload, applied directly to a Bundle.
     */
    public int getResponseCode(Bundle bundle) {
        Object res = bundle.get("RESPONSE_CODE");
        if (res == null) return 0;
        if (res instanceof Integer) return ((Integer) res);
        if (res instanceof Long) return (int) ((long) ((Long) res));
        return -7;
    }

    /**
     * Splits milliseconds into hours, the minutes left over and the seconds left over; for example
     * 3725000 gives hour 1, min 62-60=2, sec 3725-62*60=5, so "1:02:05". When hour is 0 the hour
     * field is dropped, so 65000 gives "1:05".
     */
    public String formatTime(int msec) {
        String result = "";
        try {
            int hour = msec / (1000 * 60 * 60);
            int min = msec / (1000 * 60) - hour * 60;
            int sec = msec / 1000 - (msec / (1000 * 60)) * 60;
            if (hour == 0)
                result = String.format(Locale.US, "%d:%02d", min, sec);
            else
                result = String.format(Locale.US, "%d:%02d:%02d", hour, min, sec);
        } catch (Exception e) {
            Log.e("CLOUDCAST", "MainAct.doTime", e);
        }
        return result;
    }

    /**
     * Casts the found view to TextView, so the id must belong to a TextView or one of its
     * subclasses, otherwise the cast throws.
     */
    public String getTextById(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public String normalizeUrl(String newUrl) {
        if (newUrl != null) {
            if (!newUrl.toLowerCase(Locale.US).contains("") && !newUrl.toLowerCase(Locale.US).contains("http")) {
                newUrl = "" + newUrl;
            }
            if (!newUrl.toLowerCase(Locale.US).contains("")) {
                newUrl = newUrl + "";
            }
        }
        return newUrl;
    }

    public void setTextFromResource(Activity a, int textId, int stringId) {
        TextView v = (TextView) a.findViewById(textId);
        v.setText(a.getString(stringId));
    }

    /**
     * commit() writes the flag synchronously before returning; its boolean result is not checked.
     */
    public void setEulaAccepted(Context c, boolean accepted) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("EULA", accepted);
        edit.commit();
    }

    public void setTextById(View v, int id, CharSequence text) {
        ((TextView) v.findViewById(id)).setText(text);
    }

    /**
     * Returns false when the flag has never been stored.
     */
    public boolean isEulaAccepted(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean("EULA", false);
    }

    /**
     * Each returned string keeps its numeric prefix, such as "3:Billing Unavailable". Codes 0 to 8
     * index codes directly. Codes at or below -1000 index iabCodes by -1000 - code, so -1003 gives
     * index 3 ("-1003:Purchase signature verification failed"). Codes below -1010 and codes from
     * -999 to -1 fall through to the "Unknown" texts.
     */
    public String getResponseDescription(int responseCode) {
        String[] codes = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable" +
                "/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] iabCodes = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response" +
                " received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled" +
                "/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions" +
                " not available/-1010:Invalid consumption attempt").split("/");
        if (responseCode <= -1000) {
            int index = -1000 - responseCode;
            if (index >= 0 && index < iabCodes.length) return iabCodes[index];
            else return String.valueOf(responseCode) + ":Unknown IAB Helper Error";
        } else {
            if (responseCode < 0 || responseCode >= codes.length)
                return String.valueOf(responseCode) + ":Unknown";
            else return codes[responseCode];
        }
    }

    /**
     * Text that is empty or only whitespace after trim() is reported as null rather than "".
     */
    public String getTrimmedTextOrNull(View view, int textId) {
        String text = ((TextView) view.findViewById(textId)).getText().toString().trim();
        if (text.length() == 0) return null;
        return text;
    }

    public String quotesToSingle(String text) {
        String res = null;
        if (text != null) {
            // replaceAll takes a regex, but a lone double quote has no special meaning there and
            // the replacement has no $ or backslash, so each double quote becomes a single quote;
            // null input stays null.
            res = text.replaceAll("\"", "\'");
        }
        return res;
    }

    public boolean isLegacyAndroid() {
        // True on Android releases below API level 11.
        return (Build.VERSION.SDK_INT < 11);
    }

    public String getKeyString() {
        // Joins App's prefix with getFirstKey's value, in that order.
        return App.getSecretPrefix() + getFirstKey() + "";
    }
}
