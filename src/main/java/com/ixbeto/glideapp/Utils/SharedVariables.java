/*
 * Reads account and phone details for the rest of the app. Credentials come from the first system
 * account of the app's authentication type. Its stored password is decrypted and split at the
 * first pipe into a token part and an id part. The phone helpers read the saved number and region
 * from shared preferences and parse or format them with libphonenumber. A timestamp check tells
 * whether the number was validated within the last day.
 */
package com.ixbeto.glideapp.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class SharedVariables
{

    /**
     * Once this holds a non-null value, it is returned on every later call. A null result is not
     * kept, so lookups repeat until an account exists.
     */
    private static String cachedAccountName;

    private SharedVariables()
    {

    }

    /**
     * Returns the first account of the type named by the authentication_type string, or null when
     * there is none.
     */
    public static Account getAccount(Context pContext)
    {
        final AccountManager am = AccountManager.get(pContext);
        final Account[] accounts = am.getAccountsByType(pContext.getString(R.string.authentication_type));

        if (accounts.length > 0)
        {
            return accounts[0];
        } else
        {
            return null;
        }
    }

    public static String getAuthToken(Context pContext)
    {

        return readAuthCredential(pContext, true);
    }

    /**
     * When no account exists, decryption receives null for both user and password, and a null
     * result from it is passed on. Otherwise the result splits at its first '|': getPass true
     * returns the part before the pipe, false returns the part after. Example: "abc|42" gives
     * "abc" or "42". If there is no pipe, or the pipe is the first character, the whole string is
     * returned in both modes.
     */
    private static String readAuthCredential(Context pContext, boolean getPass)
    {

        String user = null;
        String pass = null;

        final AccountManager am = AccountManager.get(pContext);
        final Account account = getAccount(pContext);

        if (account != null)
        {
            pass = am.getPassword(account);
            user = account.name;
        }

        final String result = LoginUtils.decrypt(pass, user, 32);

        if (null == result)
        {
            return null;
        }

        final int pipeLocation = result.indexOf('|');

        if (pipeLocation > 0 && pipeLocation < result.length())
        {
            if (getPass)
            {
                return result.substring(0, pipeLocation);
            } else
            {
                return result.substring(pipeLocation + 1);
            }

        }
        return result;
    }

    public static String getAuthId(Context pContext)
    {
        return readAuthCredential(pContext, false);
    }

    /**
     * An account name containing '@' is cached as an empty string, so callers get "" instead of
     * that name. Example: "a@b" yields "".
     */
    public static String getCachedAccountName(Context context)
    {
        if (cachedAccountName != null)
        {
            return cachedAccountName;
        }

        String accountName = null;
        Account account = getAccount(context);
        if (account != null)
        {
            accountName = account.name;
        }

        if (accountName == null)
        {
            SharedVariables.cachedAccountName = null;
        } else
        {
            if (accountName.lastIndexOf("@") > -1)
            {
                SharedVariables.cachedAccountName = "";
            } else
            {
                SharedVariables.cachedAccountName = accountName;

            }
        }

        return SharedVariables.cachedAccountName;
    }

    /**
     * Both stored values must be non-null, since trim is called on them. Example: the number
     * "12345" with an empty region sums to 5, so the method returns null without parsing. The
     * region is passed to parse as the default region, which applies when the number has no
     * leading + country code. A parse failure is logged and also returns null.
     */
    public static Phonenumber.PhoneNumber getParsedPhoneNumber()
    {
        String phoneNumber = SharedPrefsManager.getInstance().getMyPhone();
        String deviceCountry = SharedPrefsManager.getInstance().getRegisteredPhoneNumberRegion();

        // Too short together to be a usable number
        if (phoneNumber.trim().length() + deviceCountry.trim().length() <= 5)
        {
            return null;
        }

        Phonenumber.PhoneNumber parsedNumber = null;

        try
        {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            parsedNumber = phoneUtil.parse(phoneNumber, deviceCountry);
        } catch (NumberParseException e1)
        {
            Utils.log("SharedVariables", Log.getStackTraceString(e1), 4);
        }

        return parsedNumber;
    }

    /**
     * The user's number in E.164 form; the stored text when it does not parse.
     */
    public static String getPhoneNumber()
    {
        Phonenumber.PhoneNumber parsedNumber = getParsedPhoneNumber();
        if (parsedNumber != null)
        {
            return PhoneNumberUtil.getInstance().format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        return SharedPrefsManager.getInstance().getMyPhone();
    }

    /**
     * Names the screen an image request comes from, for the request's log.
     */
    public static String getRequestSource(FragmentActivity activity)
    {
        return activity == null ? "" : activity.getClass().getSimpleName();
    }

    /**
     * Applies the same length guard as getParsedPhoneNumber but returns an empty string instead of
     * null. Otherwise the lookup goes to ContactsUtils with the raw stored values.
     */
    public static String lookupContactName()
    {
        String phoneNumber = SharedPrefsManager.getInstance().getMyPhone();
        String deviceCountry = SharedPrefsManager.getInstance().getRegisteredPhoneNumberRegion();

        // Too short together to be a usable number
        if (phoneNumber.trim().length() + deviceCountry.trim().length() <= 5)
        {
            return "";
        }

        return ContactsUtils.getInstance().findContactName(phoneNumber, deviceCountry);
    }

    /**
     * The limit is 86,400,000 ms, one day. Example: a check 23 hours ago returns true, and one 25
     * hours ago returns false. A stored timestamp of 0 gives a huge duration and returns false. A
     * timestamp in the future gives a negative duration and returns true.
     */
    public static boolean wasRecentlyChecked()
    {
        // Find last checked time.
        long lastCheckedTime = SharedPrefsManager.getInstance().getValidateNumberTimestamp();

        // True if the last check was less than 24 hours ago.
        long now = System.currentTimeMillis();
        long duration = now - lastCheckedTime;
        return (duration < 24 * 60 * 60 * 1000);
    }

    /**
     * Writes both values and always returns true; whether the writes persist depends on
     * SharedPrefsManager.
     */
    public static boolean savePhoneAndRegion(String phoneNumber, String deviceCountry)
    {
        SharedPrefsManager.getInstance().setMyPhone(phoneNumber);
        SharedPrefsManager.getInstance().setRegisteredPhoneNumberRegion(deviceCountry);
        return true;
    }
}
