/*
 * Holds app-wide settings and fixed values. The server and reports base URLs are read from the
 * default SharedPreferences, with built-in fallbacks. The environment tag is fixed, and getAppInfo
 * joins version, environment and server into one line. The preference reads need
 * GlideApplication.appContext to be set first.
 */
package com.ixbeto.glideapp.Utils;

import android.preference.PreferenceManager;

import com.ixbeto.glideapp.GlideApplication;

import java.util.regex.Pattern;

public class Constants {

    /**
     * The server's base URL is a setting: the default preference "server_url", DEFAULT_SERVER_URL
     * when it is not set.
     */
    public static final String PREF_SERVER_URL = "server_url";
    public static final String DEFAULT_SERVER_URL = "https://api.glide.example";
    /** Where AppInfo posts the developer reports: the default preference "reports_url". */
    public static final String PREF_REPORTS_URL = "reports_url";
    public static final String DEFAULT_REPORTS_URL = "https://reports.example/";

    /** "p" is the production environment; pushes carry it in their "env" field. */
    public static final String ENVIRONMENT = "p";

    /**
     * Matches runs of ASCII digits; with matches() the whole string must be digits.
     */
    public static final Pattern SHORT_NUMBER_PATTERN = Pattern.compile("\\d+");

    public static final String[] DEFAULT_EMOJIS = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE0E", "\uD83D\uDE22",
            "\uD83D\uDE2E", "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4B", "\u2764\uFE0F", "\uD83C\uDF89"
    };

    public static final String[] EXTRA_EMOJIS = {
            "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE1C", "\uD83D\uDE34", "\uD83D\uDE31", "\uD83D\uDE4F",
            "\uD83D\uDC4F", "\uD83D\uDCAA", "\uD83D\uDD25", "\uD83C\uDF82", "\uD83C\uDF39", "\uD83D\uDCAF"
    };

    /**
     * Only one trailing slash is removed: a value ending in "x/" becomes "x", while one ending in
     * "x//" keeps a single slash.
     */
    public static String getServerUrl() {
        String url = PreferenceManager.getDefaultSharedPreferences(GlideApplication.appContext)
                .getString(PREF_SERVER_URL, DEFAULT_SERVER_URL);
        // paths are appended with a leading slash
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Returned as stored; unlike the server URL, a trailing slash is kept.
     */
    public static String getReportsUrl() {
        return PreferenceManager.getDefaultSharedPreferences(GlideApplication.appContext)
                .getString(PREF_REPORTS_URL, DEFAULT_REPORTS_URL);
    }

    public static String getEnvironment() {
        return ENVIRONMENT;
    }

    public static String getAppInfo() {
        // E.g. "version 2.1 (57), env p, server " followed by the trimmed server URL; the version
        // parts come from Utils.
        return "version " + Utils.getVersionName() + " (" + Utils.getVersionCode() + "), env " + getEnvironment()
                + ", server " + getServerUrl();
    }
}
