/*
 * Static helpers that build strings through StringBuilder or `+` concatenation, many with a side
 * effect attached: logging through Utils.log or android.util.Log, running SQL on a SQLiteDatabase,
 * or filling maps, SparseArrays, sets and lists. The class has no fields, so calls share no state.
 * Builders passed in are changed in place. Several helpers finish the caller's builder and then
 * return a fresh one seeded with the next text, so a caller can chain statement after statement.
 */
package app.log;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;

import renlario.client.protocol.responsecontainers.ResponseObject_IncomingClipInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class StringHelper {

    /**
     * cap only sets the initial buffer size; text longer than cap still fits because the builder
     * grows, and a negative cap throws NegativeArraySizeException.
     */
    public static StringBuilder joinWithCapacity(int cap, String a, String b, String c, String d) {
        return new StringBuilder(cap).append(a).append(b).append(c).append(d);
    }

    public static StringBuilder startBuilder(String a) {
        return new StringBuilder().append(a);
    }

    public static StringBuilder concatWithInt(String a, int b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static StringBuilder concatWithInts(String a, int b, String c, int d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    public static StringBuilder concatTwo(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    /**
     * The log call and the returned builder are unrelated; the message is logged before the new
     * builder is seeded with a.
     */
    public static StringBuilder reportAndStart(String tag, String msg, int level, String a) {
        Utils.log(tag, msg, level);
        return new StringBuilder().append(a);
    }

    public static StringBuilder concatThree(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    /**
     * Appends a and b to sb, runs the whole of sb as one SQL statement, then returns a new builder
     * seeded with start for the next statement; if execSQL throws, no builder is returned and sb
     * keeps the appended text.
     */
    public static StringBuilder appendAndExecSql(StringBuilder sb, String a, String b, SQLiteDatabase db, String start) {
        sb.append(a);
        sb.append(b);
        db.execSQL(sb.toString());
        return new StringBuilder().append(start);
    }

    /**
     * The sum wraps on long overflow, Long.rotateRight uses only the low six bits of rot, and the
     * product also wraps; for example seed 1, h 1, rot 1, mult 3 gives sum 2, rotated right once
     * to 1, times 3 is 3.
     */
    public static long mixHash(long seed, long h, int rot, long mult) {
        return Long.rotateRight(seed + h, rot) * mult;
    }

    /**
     * The int key is boxed to Integer and replaces any list already stored under it; the returned
     * list holds only a and is not put in the map.
     */
    public static ArrayList putAndStartList(int key, HashMap map, ArrayList list, int cap, String a) {
        map.put(key, list);
        ArrayList result = new ArrayList(cap);
        result.add(a);
        return result;
    }

    /**
     * a goes into the old list before l2 is stored, and the returned list is empty with capacity
     * cap.
     */
    public static ArrayList addPutAndCreateList(ArrayList list, String a, int key, HashMap map, ArrayList l2, int cap) {
        list.add(a);
        map.put(key, l2);
        return new ArrayList(cap);
    }

    /**
     * a and b are joined into one message and written at warning level under tag.
     */
    public static void logWarning(int bufferSize, String a, String b, String tag) {
        Log.w(tag, new StringBuilder(bufferSize).append(a).append(b).toString());
    }

    public static void logWarningWith(int bufferSize, String a, String b, String c, String tag) {
        Log.w(tag, new StringBuilder(bufferSize).append(a).append(b).append(c).toString());
    }

    /**
     * Statements run in argument order; if one throws, the later ones never run and the earlier
     * ones stay applied.
     */
    public static void execFourSql(SQLiteDatabase db, String s1, String s2, String s3, String s4) {
        db.execSQL(s1);
        db.execSQL(s2);
        db.execSQL(s3);
        db.execSQL(s4);
    }

    /**
     * Puts happen in order, so if keys coincide the later value overwrites the earlier one; the
     * singleton lists cannot be modified.
     */
    public static void putSingletonLists(SparseArray map, int categoryKey, List list1, String v2, int key2, String v3, int key3) {
        map.put(categoryKey, list1);
        map.put(key2, Collections.singletonList(v2));
        map.put(key3, Collections.singletonList(v3));
    }

    /**
     * The stack trace text goes after whatever sb already holds, so callers usually pre-fill sb
     * with context.
     */
    public static void logVolleyError(VolleyError e, StringBuilder sb, String tag, int level) {
        sb.append(Log.getStackTraceString(e));
        Utils.log(tag, sb.toString(), level);
    }

    public static void logIoError(IOException e, StringBuilder sb, String tag, int level) {
        sb.append(Log.getStackTraceString(e));
        Utils.log(tag, sb.toString(), level);
    }

    public static void appendExceptionAndLog(Exception e, StringBuilder sb, String tag, int level) {
        sb.append(Log.getStackTraceString(e));
        Utils.log(tag, sb.toString(), level);
    }

    /**
     * substring throws StringIndexOutOfBoundsException when start is greater than end or either is
     * outside source; the string named prefix is appended after the slice.
     */
    public static void appendSubstring(String source, int start, int end, StringBuilder sb, String prefix) {
        sb.append(source.substring(start, end));
        sb.append(prefix);
    }

    public static Bundle bundleOfString(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    /**
     * The int is written in decimal, so "id=" and 7 log as "id=7".
     */
    public static void logDebugConcat(String a, int b, String tag) {
        Log.d(tag, a + b);
    }

    public static void logConcat(String a, int b, String tag, int level) {
        Utils.log(tag, a + b, level);
    }

    /**
     * Keys are written k1 to k4 in order, so a repeated key keeps the last value.
     */
    public static void putSingletonsAt(String v1, SparseArray map, int k1, String v2, int k2, String v3, int k3, String v4, int k4) {
        map.put(k1, Collections.singletonList(v1));
        map.put(k2, Collections.singletonList(v2));
        map.put(k3, Collections.singletonList(v3));
        map.put(k4, Collections.singletonList(v4));
    }

    public static void putPair(String a, String b, SparseArray map, int key) {
        map.put(key, new Pair(a, b));
    }

    public static void logConcatTwo(String a, String b, String tag, int level) {
        Utils.log(tag, a + b, level);
    }

    public static void appendWithChar(StringBuilder sb, String a, char mid, String b) {
        sb.append(a);
        sb.append(mid);
        sb.append(b);
    }

    /**
     * Linear remap: x 5, min 2, scale 3, offset 1 gives (5-2)*3+1 = 10.
     */
    public static float scaleOffset(float x, float min, float scale, float offset) {
        return (x - min) * scale + offset;
    }

    public static void appendAndLog(StringBuilder sb, String a, String tag, int level) {
        sb.append(a);
        Utils.log(tag, sb.toString(), level);
    }

    /**
     * The product is computed in int and may overflow, and division truncates toward zero: a 7, b
     * 2, scale 3, divisor 4 gives 15/4 = 3. A divisor of 0 throws ArithmeticException.
     */
    public static int scaledDifference(int a, int b, int scale, int divisor) {
        return ((a - b) * scale) / divisor;
    }

    /**
     * Unlike appendAndExecSql, nothing is returned and sb keeps the executed text.
     */
    public static void appendAndExec(StringBuilder sb, String a, String b, SQLiteDatabase db) {
        sb.append(a);
        sb.append(b);
        db.execSQL(sb.toString());
    }

    public static String buildWithCapacity(int cap, String a, int b, String c, int d) {
        return new StringBuilder(cap).append(a).append(b).append(c).append(d).toString();
    }

    public static void appendThree(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
    }

    public static String concatWithCapacity(int cap, String a, String b) {
        return new StringBuilder(cap).append(a).append(b).toString();
    }

    public static void appendFour(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    public static String concatThreeSized(int cap, String a, String b, String c) {
        return new StringBuilder(cap).append(a).append(b).append(c).toString();
    }

    /**
     * The level is boxed and replaces any earlier entry for name; the returned logger comes from
     * getInstance whatever the map holds.
     */
    public static GlideLogger registerLogger(int level, ArrayMap map, String name) {
        map.put(name, level);
        return GlideLogger.getInstance();
    }

    public static String concatFour(int cap, String a, String b, String c, String d) {
        return new StringBuilder(cap).append(a).append(b).append(c).append(d).toString();
    }

    /**
     * A HashSet ignores duplicates, so equal strings add one entry.
     */
    public static void addFour(HashSet set, String a, String b, String c, String d) {
        set.add(a);
        set.add(b);
        set.add(c);
        set.add(d);
    }

    /**
     * toHexString writes the unsigned two's-complement form without leading zeros: 255 becomes
     * "ff" and -1 becomes "ffffffff".
     */
    public static String appendHex(int value, StringBuilder sb) {
        sb.append(Integer.toHexString(value));
        return sb.toString();
    }

    /**
     * The comparison covers everything in sb, including text present before this call.
     */
    public static boolean appendAndMatches(StringBuilder sb, String a, String b, String expected) {
        sb.append(a);
        sb.append(b);
        return expected.equals(sb.toString());
    }

    /**
     * getName returns the binary name, so a nested class appears with a dollar sign between outer
     * and inner names.
     */
    public static String appendClassName(Class cls, StringBuilder sb, String suffix) {
        sb.append(cls.getName());
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Logs at info level, then returns a new, unpopulated response object.
     */
    public static ResponseObject_IncomingClipInfo logInfoAndCreate(String tag, String msg) {
        Log.i(tag, msg);
        return new ResponseObject_IncomingClipInfo();
    }

    /**
     * getMessage can be null, and StringBuilder then appends the four letters "null".
     */
    public static String appendExceptionMessage(Exception e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static String concatSized(int cap, String a, int b) {
        return new StringBuilder(cap).append(a).append(b).toString();
    }

    /**
     * The runtime class is used, so a subclass instance reports the subclass name.
     */
    public static String appendObjectClass(Object obj, StringBuilder sb, String suffix) {
        sb.append(obj.getClass().getName());
        sb.append(suffix);
        return sb.toString();
    }

    public static String concatWithIntSized(int cap, String a, int b, String c) {
        return new StringBuilder(cap).append(a).append(b).append(c).toString();
    }

    public static String concatInt(String a, int b) {
        return a + b;
    }

    public static String concatIntString(String a, int b, String c) {
        return a + b + c;
    }

    /**
     * Multiplication happens before division, keeping precision: value 10, scale 3, divisor 4,
     * offset 1 gives 30/4 = 7, plus 1 is 8.
     */
    public static int scaleAndOffset(int value, int scale, int divisor, int offset) {
        return ((value * scale) / divisor) + offset;
    }

    public static String concatIntPair(String a, int b, String c, int d) {
        return a + b + c + d;
    }

    public static String concatLong(String a, long b) {
        return a + b;
    }

    /**
     * The fragment is turned into text through its toString, and a null fragment becomes "null".
     */
    public static String concatFragment(String a, Fragment f, String suffix) {
        return a + f + suffix;
    }

    public static String concatStringPair(String a, String b) {
        return a + b;
    }

    public static String concatStringsThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatStringsFour(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    /**
     * The boolean is written as "true" or "false".
     */
    public static String concatBoolean(String a, boolean value) {
        return a + value;
    }

    public static String appendIntAndString(StringBuilder sb, int number, String suffix) {
        sb.append(number);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendLongAndString(StringBuilder sb, long number, String suffix) {
        sb.append(number);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendPairAndBuild(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /**
     * A String argument resolves to String.valueOf(Object), so null counts as "null" of length 4;
     * "abc" with offset 2 gives 5.
     */
    public static int lengthPlus(String value, int offset) {
        return String.valueOf(value).length() + offset;
    }

    public static String appendThrowableMessage(Throwable t, StringBuilder sb) {
        sb.append(t.getMessage());
        return sb.toString();
    }

    /**
     * getPositionDescription reports the parser's current location, and suffix follows it.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder sb, String suffix) {
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }
}
