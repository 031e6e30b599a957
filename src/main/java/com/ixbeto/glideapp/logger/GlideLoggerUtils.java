/*
 * Helpers for the log uploader and for logging context. One part turns a log file into bytes,
 * either raw or gzipped with the logger's alive line first. Another sorts files by a .gz name
 * suffix and then by last-modified time. The rest builds device and network description strings.
 * gzipFile returns null on failure, and readFileBytes returns null or throws IOException, so
 * callers can keep the file for a later attempt.
 */
package com.ixbeto.glideapp.logger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.ixbeto.glideapp.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class GlideLoggerUtils {
  /**
   * Filled on the first getDeviceName call and reused afterwards, since the Build values it
   * depends on do not change while the process runs.
   */
  private static String cachedDeviceName = null;

  /**
   * Uppercases only the first character and returns "" for null or empty input.
   */
  private static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  public static String getDeviceName() {
    if (cachedDeviceName == null) {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      // Avoids repeating the manufacturer when the model already starts with it. For example,
      // manufacturer "abc" with model "abc 1" gives "Abc 1", while model "x1" gives "Abc x1".
      if (model.startsWith(manufacturer)) {
        cachedDeviceName = capitalize(model);
      } else {
        cachedDeviceName = capitalize(manufacturer) + " " + model;
      }
    }

    return cachedDeviceName;
  }

  /**
   * Read File data into a byte array. Returns null if file does not exist.
   * @throws IOException if the buffer can't be allocated or the file fails to be read
   */
  public static byte[] readFileBytes(File file) throws IOException {
    if(file == null || !file.exists()) {
      return null;
    }

    byte fileBytes[] = null;
    // The whole file is held in one array sized from length().
    int fileSize = (int) file.length();

    try {
      fileBytes = new byte[fileSize];
    } catch (OutOfMemoryError oome) {
      // Turning the OOM into an IOException lets transferToKinesis treat it as a read error, so
      // the file stays on disk for a later run.
      throw new IOException("Encountered OOM trying to allocate fileSize: " + fileSize + " from: " + file.getAbsolutePath());
    }

    FileInputStream fins = null;
    try {
      fins = new FileInputStream(file);
      fins.read(fileBytes);
    } finally {
      if (fins != null) {
        fins.close();
      }
    }

    return fileBytes;
  }

  /**
   * Used by the uploader, so older uncompressed logs come first and .gz files come last.
   */
  public static class LastModifiedFileComparatorGzippedOnBottom implements Comparator {
    @Override
    public int compare(Object f1o, Object f2o) {
      File f1 = (File) f1o;
      File f2 = (File) f2o;

      final boolean f1Gzipped = isGzipped(f1);
      final boolean f2Gzipped = isGzipped(f2);

      if (f1Gzipped && !f2Gzipped) {
        return 1;
      } else if (!f1Gzipped && f2Gzipped) {
        return -1;
      } else {
        final long diff = f1.lastModified() - f2.lastModified();
        // Reduces the long difference to its sign instead of casting it to int, which could
        // overflow and flip the order.
        return (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
      }
    }
  }

  public static boolean isGzipped(File f) {
    // Decides only by the ".gz" name suffix, not by the file's content.
    if (f != null && f.getName() != null && f.getName().endsWith(".gz")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Mirror of the class above: .gz files come first, then each group by ascending last-modified
   * time.
   */
  public static class LastModifiedFileComparatorGzippedOnTop implements Comparator {
    @Override
    public int compare(Object f1o, Object f2o) {
      File f1 = (File) f1o;
      File f2 = (File) f2o;

      final boolean f1Gzipped = isGzipped(f1);
      final boolean f2Gzipped = isGzipped(f2);

      if (f1Gzipped && !f2Gzipped) {
        return -1;
      } else if (!f1Gzipped && f2Gzipped) {
        return 1;
      } else {
        final long diff = f1.lastModified() - f2.lastModified();
        return (diff < 0 ? -1 : (diff > 0 ? 1 : 0));
      }
    }
  }

  public static byte[] gzipFile(File file) {
    /*
     * If gzipping goes wrong, then return a null so we can come back and try to upload the file again at a later point.
     * If memory errors occur with gzipping, return null.
     */
    ByteArrayOutputStream baos = new ByteArrayOutputStream((int) ((double) file.length() * 0.7));
    FileInputStream fis = null;
    GZIPOutputStream gzipOS = null;
    try {
      fis = new FileInputStream(file);
      gzipOS = new GZIPOutputStream(baos);

      // Every compressed payload starts with the logger's alive line, encoded with the platform
      // default charset, followed by the file bytes.
      gzipOS.write(GlideLogger.getInstance().getAliveLogLine().getBytes());

      int value;
      while ((value = fis.read()) != -1) {
        gzipOS.write(value);
      }

      gzipOS.flush();
    } catch (Exception e) {
      Utils.log("GlideLoggerUtils", Log.getStackTraceString(e), Log.WARN);
      // A null buffer signals failure to the check after the finally block, so the caller gets
      // null instead of partial output.
      baos = null;
    } finally {
      try {
        fis.close();
      } catch (Exception ioe) {
        Utils.log("GlideLoggerUtils", Log.getStackTraceString(ioe), Log.WARN);
      }
      try {
        // Closing the gzip stream writes its trailer into the buffer, so the buffer is only read
        // after this point.
        gzipOS.close();
      } catch (Exception ioe) {
        Utils.log("GlideLoggerUtils", Log.getStackTraceString(ioe), Log.WARN);
      }
    }

    if (baos == null) {
      return null;
    }

    byte[] gzippedBytes;

    try {
      // toByteArray makes a full copy, so an OOM here also returns null.
      gzippedBytes = baos.toByteArray();
      long fileLength = file.length();
      Utils.log("GlideLoggerUtils", "gzipFile() CompressionRatio: " + gzippedBytes.length + "/" + fileLength + "== " + ((double) gzippedBytes.length / (double) fileLength) + "%", Log.VERBOSE);
    } catch (OutOfMemoryError oome) {
      return null;
    }

    return gzippedBytes;
  }

  /***
   * Gets a network type name
   *
   * @return the name of the current network type (Wifi, Mobile etc...)
   */
  public static String getNetworkType(Context context){
    // Returns "" when no ConnectivityManager is available and "-" when there is no connected
    // network. Otherwise it returns the type and subtype names, trimmed and uppercased. For
    // example, a Wi-Fi connection with an empty subtype gives "WIFI".
    final ConnectivityManager conMan = (ConnectivityManager)context.
            getSystemService(Context.CONNECTIVITY_SERVICE);
    if (conMan == null) return "";
    final NetworkInfo connection = conMan.getActiveNetworkInfo();
    if (connection == null || !connection.isConnected()) {
      return "-";
    }

    final StringBuilder networkInfo = new StringBuilder(10);
    networkInfo.append(connection.getTypeName());
    networkInfo.append(" ");
    networkInfo.append(connection.getSubtypeName());
    if (networkInfo.length() > 0) {
      networkInfo.trimToSize();
      return networkInfo.toString().trim().toUpperCase(Locale.US);
    } else {
      return "";
    }
  }
}
