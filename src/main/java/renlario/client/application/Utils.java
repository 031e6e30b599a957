package renlario.client.application;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.SolsaTia.SolsaTiaI;

import renlario.client.MainApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class Utils {
    public static enum PictureSize {
        NONE(-1),
        QUARTER(0),
        HALF(1),
        ORIGINAL(2);

        private final int value;

        PictureSize(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    private static final String TAG_LOG = "Utils";

    //phone and email regex pattern
    private static Object lock = new Object();
    private static Pattern m_phonePattern = Pattern.compile("(\\*|\\#|\\+| )?( )?(\\()?((\\d)++(\\-| )?(\\()?(\\))?(\\+| )?)++");
    private static Pattern m_mailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * Checks if a given directory exists under the storage path
     *
     * @param Ai_path Path of directory to check, relative to the storage path
     * @return false if folder doesn't exist or on error
     */
    public static boolean isDirExist(String Ai_path) {
        boolean lb_ret = false;
        if (TextUtils.isEmpty(Ai_path)) {
            Log.e(TAG_LOG, "isDirExist() got an empty Directory!");
            return lb_ret;
        }
        if (!isExternalStorageReady()) {
            Log.e(TAG_LOG, "isDirExist() - Failed to invalidate external storage!");
            return lb_ret;
        }
        File directory = new File(AppSettings.storagePath + Ai_path);
        // isDirectory() is false for a plain file at this path.
        boolean lb_exist = directory.isDirectory();
        if (lb_exist) {
            lb_ret = true;
        }
        return lb_ret;
    }

    /**
     * Finds the local IPv4 and IPv6 addresses of the active network
     *
     * @param Ai_context
     * @return { ipv4, ipv6 }; empty strings if not found
     */
    public static String[] getLocalIpAddresses(Context Ai_context) {
        String image1 = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm =
                    (ConnectivityManager)Ai_context.getSystemService(Context.CONNECTIVITY_SERVICE);

            Network activeNetwork = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activeNetwork = cm.getActiveNetwork();
            } else {
                // Match the active network info against all known networks
                NetworkInfo activeSysNetwork = cm.getActiveNetworkInfo();
                if (activeSysNetwork != null) {
                    for (Network network : cm.getAllNetworks()) {
                        NetworkInfo netInfo = cm.getNetworkInfo(network);
                        // Networks are matched by comparing the toString() output of their
                        // NetworkInfo, because this API level has no getActiveNetwork().
                        if (activeSysNetwork.toString().equals(netInfo.toString())) {
                            activeNetwork = network;
                            break;
                        }
                    }
                }
            }

            if (activeNetwork != null) {
                LinkProperties linkProperties = cm.getLinkProperties(activeNetwork);
                if (linkProperties != null) {
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                    ArrayList<InetAddress> addrList = new ArrayList<>(linkAddresses.size());
                    for (LinkAddress l_addr : linkAddresses) {
                        addrList.add(l_addr.getAddress());
                    }
                    String[] addressesFound = selectIpAddresses(addrList, null);

                    if (addressesFound != null) {
                        return addressesFound;
                    }
                } else {
                    Log.w(TAG_LOG, "Couldn't get link properties for active network!");
                }

                // No usable address found; if still connected, report wildcard addresses
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                Log.w(TAG_LOG, "Couldn't find ip address, but network is connected?!");
                // Wildcard addresses are returned when connected but no usable address was found.
                // Empty strings mean not connected.
                if (netInfo != null && netInfo.isConnected()) {
                    String[] allInterfaces = { "0.0.0.0", "::" };
                    return allInterfaces;
                }
            } else {
                Log.d(TAG_LOG, "Couldn't find active network!");
            }

            String[] notFound = { "", "" };
            return notFound;
        } else {
            ConnectivityManager connManager =
                    (ConnectivityManager)Ai_context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // The Wi-Fi IPv4 address becomes the preferred address. Interfaces whose first IPv4
            // differs from it are skipped.
            if (mWifi.isConnected()) {
                // first, get the WiFi IPv4 address from WifiManager
                WifiManager wifiManager = (WifiManager) Ai_context.getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                if (wifiInfo != null) {
                    int ipAddress = wifiInfo.getIpAddress();
                    image1 = Formatter.formatIpAddress(ipAddress);
                }
            }

            // second, retrieve mobile or Ethernet IP address by using Java APIs
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();

                    if (intf.isUp() && !intf.isLoopback()) {
                        String[] addressesFound = selectIpAddresses(Collections.list(intf.getInetAddresses()), image1);

                        if (addressesFound != null) {
                            return addressesFound;
                        }
                    }
                }

                // No usable address found; if still connected, report wildcard addresses
                NetworkInfo netInfo = connManager.getActiveNetworkInfo();
                Log.w(TAG_LOG, "Couldn't find ip address, but network is connected?!");
                if (netInfo != null && netInfo.isConnected()) {
                    String[] allInterfaces = { "0.0.0.0", "::" };
                    return allInterfaces;
                }
            } catch (SocketException ex) {
                ex.printStackTrace();
            }

            // If reached here, preferred interface doesn't exists (probably not connected
            // to network (Wifi / Ethernet)) or couldn't find address
            String[] notFound = { "", "" };
            return notFound;
        }
    }

    /**
     * @param Ai_fileName
     * @return raw file data (the Caller should know how to handle it..)
     */
    public static byte[] loadFileBytes(String Ai_fileName) {
        return loadFile(Ai_fileName, lock);
    }

    public static boolean isValidIpv4(String ipv4) {
        if (TextUtils.isEmpty(ipv4)) {
            return false;
        }

        String ipv4RegEx = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        Pattern pattern = Pattern.compile(ipv4RegEx);
        Matcher matcher = pattern.matcher(ipv4);
        return matcher.matches();
    }

    /**
     * Check if external storage can be used (is mounted and has enough space)
     *
     * @return  true if storage can be used, false otherwise
     */
    public static boolean isExternalStorageReady() {
        boolean lb_success = false;

        // An empty storagePath means the path was never resolved or was reset below. The path is
        // resolved again here; an error marker from getExternalStoragePath is not kept, so the
        // next call tries again.
        if (TextUtils.isEmpty(AppSettings.storagePath)) {
            // Get external storage path
            AppSettings.storagePath = Utils.getExternalStoragePath();
            if (TextUtils.isEmpty(AppSettings.storagePath) || AppSettings.storagePath.equals("ERROR_EXTERNAL_MEMORY_UNMOUNTED") || AppSettings.storagePath.equals("ERROR_LOW_MEMORY")) {
                if (AppSettings.storagePath.equals("ERROR_EXTERNAL_MEMORY_UNMOUNTED")) {
                    Log.e(TAG_LOG, "Ohh brother, did someone unmount the SD card? (or connect the device to a PC while trying to play)!");
                } else if (AppSettings.storagePath.equals("ERROR_LOW_MEMORY")) {
                    Log.e(TAG_LOG, "Ohh brother, not enough space to cash clips!");
                } else {
                    Log.e(TAG_LOG, "Ohh brother, Unable to get the external directory to use ...");
                }
                AppSettings.storagePath = "";
                return lb_success;
            }
        } else {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Log.e(TAG_LOG, "Ohh brother, did someone unmount the SD card? (or connect the device to a PC while trying to play)!");
                // Clears the cached path so the next call resolves the storage path again, rather
                // than trusting the old one.
                AppSettings.storagePath = "";
                return lb_success;
            }
        }

        File f = new File(AppSettings.storagePath);
        lb_success = (f.isDirectory() || f.mkdirs());

        return lb_success;
    }

    /**
     * Creates a folder if it not exists.
     *
     * @param Ai_path    Folder name / path
     * @return true if the folder already exists or created, false on error
     */
    public static boolean makeDir(String Ai_path) {
        boolean lb_ret = false;
        if (TextUtils.isEmpty(Ai_path)) {
            Log.e(TAG_LOG, "makeDir() got an empty Directory!");
            return lb_ret;
        }

        if (!Utils.isExternalStorageReady()) {
            Log.e(TAG_LOG, "makeDir() - Failed to invalidate external storage!");
            return lb_ret;
        }
        File directory = new File(AppSettings.storagePath + Ai_path);
        // mkdirs() also creates any missing parent folders.
        boolean existAndCreated = directory.isDirectory() || directory.mkdirs();
        if (existAndCreated) {
            lb_ret = true;
        }
        return lb_ret;
    }

    public static final boolean deleteCachedClipByMessageDataURI(String Ai_picUrl) {
        boolean lb_success = false;
        boolean lb_uploaded = false;
        String clipInfPath = getClipInfoPath(Ai_picUrl);
        if (!TextUtils.isEmpty(clipInfPath)) {
            File clipInfFile = new File(AppSettings.storagePath + clipInfPath);
            if (clipInfFile.exists()) {
                // it's still in storage.. we should check if it was uploaded..
                byte data[] = loadFile(clipInfPath, Utils.lock);
                if (data != null && data.length > 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);

                    String folderName = null;
                    try {
                        // The .inf layout is a boolean "uploaded" flag followed by a UTF string
                        // holding a file path. The folder is that path up to its last '/'.
                        lb_uploaded = dis.readBoolean();
                        folderName = dis.readUTF();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // If the .inf file is unreadable, lb_uploaded stays false and the clip is
                    // kept. Its .inf file is not deleted either, because this returns early.
                    if (!lb_uploaded) {
                        Log.w(TAG_LOG, "deleteCachedClipByMessageDataURI() - dude, you just tried to delete an unfinished video clip! - Please let me finish uploading the clip first... ");
                        return lb_success;
                    } else {
                        // everything seems ok.. we can delete the clip!
                        if (!TextUtils.isEmpty(folderName)) {
                            int idx = folderName.lastIndexOf("/");
                            // A path with no '/', or with '/' only at index 0, gives no folder, so
                            // nothing is erased and lb_success stays false.
                            if (idx > 0) {
                                folderName = folderName.substring(0, idx);
                                lb_success = Utils.eraseFolder(folderName, null);
                            }
                        }
                    }
                }
                // If the folder was not erased, lb_success stays false whatever delete() returns,
                // so the fallback below still runs.
                lb_success &= clipInfFile.delete();
            }
        }

        // This is reached when there is no .inf file, it could not be read, or an erase failed.
        // The clip folder is then removed by clip id, unless analytics still holds the clip as
        // pending.
        if (!lb_success) {
            // fall back to deleting the clip folder by its clip id
            String clipId = getClipId(Ai_picUrl);
            if (TextUtils.isEmpty(clipId)) {
                return lb_success;
            }
            if (!AnalyticsManager.getInstance().isInQueue(clipId)) {
                lb_success = deleteClipFolderAndInfo(clipId, clipInfPath);
            }
        }
        return lb_success;
    }

    /**
     * Gets the app's external storage folder path, or an error string
     *
     * @return String
     */
    public static final String getExternalStoragePath() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        } else {
            // Not mounted for reading and writing
            mExternalStorageAvailable = false;
        }

        String lcSDpath;

        // Failures return marker strings instead of null. isExternalStorageReady checks for these
        // marker strings.
        if (!mExternalStorageAvailable) {
            Log.e(TAG_LOG, "getExternalStoragePath() - External storage not mounted? (state=" + state + ")");
            lcSDpath = "ERROR_EXTERNAL_MEMORY_UNMOUNTED";
        } else {
            Context context = MainApp.getAppContext();
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                Log.e(TAG_LOG, "getExternalStoragePath() - No external folder?");
                lcSDpath = "ERROR_EXTERNAL_MEMORY_UNMOUNTED";
            } else {
                // check if we have enough space..
                if (dir.getUsableSpace() < 3145728L) {
                    Log.e(TAG_LOG, "getExternalStoragePath() - Not enough disk-space!");
                    lcSDpath = "ERROR_LOW_MEMORY";
                } else {
                    // The returned path ends with '/', and callers append relative names directly
                    // to it.
                    lcSDpath = dir.getAbsolutePath() + "/fvm/";
                    File dirFvm = new File(lcSDpath);
                    if (!dirFvm.isDirectory() && !dirFvm.mkdirs()) {
                        Log.e(TAG_LOG, "getExternalStoragePath() - Can't create fvm folder? (folder = " + lcSDpath + ")");
                        lcSDpath = "ERROR_EXTERNAL_MEMORY_UNMOUNTED";
                    }
                }
            }
        }

        return lcSDpath;
    }

    /**
     * Extracts image rotation from Exif data
     *
     * @param   Ai_imgFullPath  Full path and filename of the image to check
     * @return rotation as a measure of 0, 90, 180 or 270 degrees
     */
    public static int getRotation(String Ai_imgFullPath) {
        ExifInterface reader;
        try {
            reader = new ExifInterface(Ai_imgFullPath);
        } catch (IOException e) {
            return 0;
        }

        int orientation = reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotation = 0;
        // Flipped and transposed orientations report 0, so only the pure rotations are applied.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                break;
        }

        return rotation;
    }

    /**
     * Gets the URL string according to size etc..
     *
     * @param   Ai_rawMsgData   raw received message to parse
     * @param   Ai_sequenceNum  Sequence number to load
     * @param   Ai_fromCache    if true, builds a live server URL, otherwise a stored file CDN URL
     * @param   Ai_size image size to request, or NONE
     * @return Valid URL, or null if input URL is invalid
     */
    public static final String parsePictureUrl(String Ai_rawMsgData, int Ai_sequenceNum, boolean Ai_fromCache, PictureSize Ai_size) {
        // URLs that are already absolute or local are not message data, so no picture URL is built
        // for them.
        if(Ai_rawMsgData.startsWith("http://") || Ai_rawMsgData.startsWith("file://")) {
            return null;
        }

        String[] msgTokens = Ai_rawMsgData.split(";");
        // Needs at least 8 tokens. The indexes below come from SolsaTiaI.EFlixMessageToken, so
        // they must stay within that count.
        if(msgTokens.length <= 7) {
            return null;
        }

        String ls_url;
        if (!Ai_fromCache) {
            String CdnDns = msgTokens[SolsaTiaI.EFlixMessageToken.eFlixMessageTokenStoredFileServerCdnDns.getValue()];
            String SIDHash = msgTokens[SolsaTiaI.EFlixMessageToken.eFlixMessageTokenSIDHash.getValue()];
            String width = "";

            if(!Ai_size.equals(PictureSize.NONE)) {
                // Appends the PictureSize value, not a pixel width. For example, HALF gives "_1".
                width = String.format(Locale.US, "_%d", Ai_size.getValue());
            }

            if (CdnDns.contains("s3videocdn")) {
                // replace 3 with 7
                CdnDns = CdnDns.replace("s3videocdn", "s7videocdn");
            } else if (CdnDns.contains("s6videocdn")) {
                CdnDns = CdnDns.replace("s6videocdn", "s7videocdn");
            }

            ls_url = String.format(Locale.US, "http://img.%s/img_%s_%d%s.jpg", CdnDns, SIDHash, Ai_sequenceNum, width);
        } else {
            String width = "";
            if(!Ai_size.equals(PictureSize.NONE)) {
                width = String.format(Locale.US, "&size=%d", Ai_size.getValue());
            }

            String LiveServerIP = msgTokens[SolsaTiaI.EFlixMessageToken.eFlixMessageTokenLiveServerIPv4.getValue()];
            String SessionID = msgTokens[SolsaTiaI.EFlixMessageToken.eFlixMessageTokenSessionID.getValue()];

            AppSettings appSettings = AppSettings.getInstance();
            // The live CDN token is read only when there are at least 10 tokens. Otherwise the
            // direct IP:port form below is used.
            if (appSettings.isLiveCdnEnabled() && msgTokens.length > 9) {
                String LiveServerCdnDns = msgTokens[SolsaTiaI.EFlixMessageToken.eFlixMessageTokenLiveServerCdnDns.getValue()];
                if (TextUtils.isEmpty(LiveServerIP) || TextUtils.isEmpty(LiveServerCdnDns) || TextUtils.isEmpty(SessionID)) {
                    return null;
                }
                if (LiveServerCdnDns.contains("livecdn")) {
                    LiveServerCdnDns = LiveServerCdnDns.replace("livecdn", "live1cdn");
                }

                ls_url = String.format(Locale.US, "http://%s/%s/getimage?sid=%s&sq=%d%s.jpg", LiveServerCdnDns, LiveServerIP, SessionID, Ai_sequenceNum, width);
            } else {
                String LiveServerPort = msgTokens[SolsaTiaI.EFlixMessageToken.eFlixMessageTokenLiveServerPort.getValue()];
                if (TextUtils.isEmpty(LiveServerIP) || TextUtils.isEmpty(LiveServerPort) || TextUtils.isEmpty(SessionID)) {
                    return null;
                }
                ls_url = String.format(Locale.US, "http://%s:%s/getimage?sid=%s&sq=%d%s.jpg", LiveServerIP, LiveServerPort, SessionID, Ai_sequenceNum, width);
            }
        }

        return ls_url;
    }

    /**
     * checks if a given file exists under the storage path
     *
     * @param Ai_filename Path of file name to check, relative to the storage path
     * @return false if file doesn't exist or on error
     */
    public static boolean isFileExist(String Ai_filename) {
        boolean lb_ret = false;
        if (TextUtils.isEmpty(Ai_filename)) {
            Log.e(TAG_LOG, "isFileExist() got an empty File name!");
            return lb_ret;
        }

        if (!Utils.isExternalStorageReady()) {
            Log.e(TAG_LOG, "isFileExist() - Failed to invalidate external storage!");
            return lb_ret;
        }
        File f = new File(AppSettings.storagePath + Ai_filename);
        lb_ret = f.exists();
        return lb_ret;
    }

    /**
     * Resizes an image according to lower ects ratio, keeping the image as sharp as possible (avoid scale up)
     *
     * @param in    InputStream containing encoded image
     * @param bx    original image width || 0 for auto
     * @param by    original image height || 0 for auto
     * @param dx    desired width
     * @param dy    desired height
     * @param rotation  clockwise rotation in degrees (not radians) to rotate the image with
     * @return resized image after decoding, or null on error
     */
    public static Bitmap scaleAndRotateImage(InputStream in, int bx, int by, int dx, int dy, int rotation) {
        Bitmap tempBitmap = null;
        boolean isLandscape = false;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sfactor = 1;
            //reduce picture in powers of 2 until its about 2X larger than desired
            int n = dy * dx;
            int area = bx * by;
            // Each pass divides the area by 4, which halves both sides, so the sample size
            // doubles. For example, 4000x3000 (12,000,000) against 1000x750 (750,000) gives
            // 3,000,000 >= 750,000 (factor 2), then 750,000 >= 750,000 (factor 4), then 187,500
            // stops, so the decode is 1000x750. If bx or by is 0, the area is 0 and the factor
            // stays 1.
            while ((area >>= 2) >= n) {
                sfactor *= 2;
            }
            options.inSampleSize = sfactor;
            options.inTargetDensity = 1;
            tempBitmap = BitmapFactory.decodeStream(in, null, options);

            // A null bitmap means the stream could not be decoded, and null is returned.
            if (tempBitmap != null) {
                Matrix matrix = new Matrix();
                isLandscape = tempBitmap.getWidth() > tempBitmap.getHeight();

                // scale down the image if it's larger than the destination
                if ((isLandscape && (tempBitmap.getWidth() > dx || tempBitmap.getHeight() > dy)) ||
                        (!isLandscape && (tempBitmap.getWidth() > dy || tempBitmap.getHeight() > dx))) {

                    RectF src = new RectF(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
                    RectF dst = new RectF(0, 0, isLandscape ? dx : dy,
                                          isLandscape ? dy : dx);
                    matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                }

                // apply the rotation if needed
                if(rotation != 0) {
                    // The rotation is pre-applied, so it happens before the scale-to-fit. The fit
                    // is computed for the unrotated bitmap.
                    matrix.preRotate(rotation);
                }

                // layout/rotate the actual bitmap
                tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
            }
        } catch (IllegalArgumentException err) {
            Log.e(TAG_LOG, "IllegalArgumentException while resizing image", err);
            err.printStackTrace();
        } catch(OutOfMemoryError err) {
            Log.e(TAG_LOG, "OutOfMemoryError while resizing image", err);
            err.printStackTrace();
        }

        return tempBitmap;

    }

    /**
     * Extracts the clip id from the message data of a clip / picture
     *
     * @param Ai_picUrl message data of clip / picture
     * @return clip id, or null if it can't be found
     */
    private static final String getClipId(String Ai_picUrl) {
        if (!Utils.isExternalStorageReady()) return null;

        String clipInfId = null;
        if (Ai_picUrl.startsWith("http://") || Ai_picUrl.startsWith("https://")) {
            URL mediaMessageURL;
            try {
                mediaMessageURL = new URL(Ai_picUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            String[] psStrArr = mediaMessageURL.getFile().split("/");
            int k = psStrArr.length - 1;
            String filename = psStrArr[k];

            // Drops the last 4 characters, which assumes a 3-letter extension such as ".jpg". A
            // name shorter than 4 characters throws StringIndexOutOfBoundsException.
            clipInfId = filename.substring(0, filename.length() - 4);     // remove the file extension
        } else if (Ai_picUrl.startsWith("file://")) {
            String tripped = Ai_picUrl.substring("file://".length());

            String[] tokens = tripped.split("/");
            int k = tokens.length - 1;
            String filename = tokens[k];

            clipInfId = filename.substring(0, filename.length() - 4);    // remove the file extension
        } else {
            // Message data is ';'-separated. With more than 7 tokens the id is token 6. With 3 to
            // 7 tokens it is the part of token 2 before the first '_'.
            String[] fileNameArr = Ai_picUrl.split(";");
            if (fileNameArr.length > 7) {
                clipInfId = fileNameArr[6];
            } else if (fileNameArr.length > 2) {
                String dirPathStr = fileNameArr[2];
                String[] dirPathArr = dirPathStr.split("_");
                clipInfId = dirPathArr[0];
            }
        }

        // The id later becomes a folder path under the storage path, so any id that resolves
        // outside it is rejected.
        if (clipInfId != null && !isInStoragePath(clipInfId)) {
            return null;
        }

        return clipInfId;
    }

    /**
     * Checks that a path, relative to the storage path, resolves to a location below the storage path
     */
    private static boolean isInStoragePath(String Ai_relativePath) {
        try {
            String base = new File(AppSettings.storagePath).getCanonicalPath();
            String target = new File(AppSettings.storagePath + Ai_relativePath).getCanonicalPath();
            // A trailing separator is required so that a sibling such as "fvm2" is not taken as
            // lying under "fvm". Canonical paths resolve any ".." segments before the comparison.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static String[] selectIpAddresses(List<InetAddress> addresses,
                                              @Nullable String preferredIpv4) {
        String ipv4Address = null;
        String ipv6Address = null;
        for (InetAddress inetAddress : addresses) {
            // Loopback and link-local addresses are skipped, and only the first IPv4 and the first
            // usable IPv6 are kept.
            if (inetAddress.isLoopbackAddress()
                || inetAddress.isLinkLocalAddress()) {
                // Link-local addresses are not reachable remotely or even between
                // other devices on the same network typically.
                continue;
            }

            String addressString = inetAddress.getHostAddress();
            if (InetAddressUtils.isIPv4Address(addressString)) {
                if (ipv4Address != null) {
                    continue;
                }

                ipv4Address = addressString;
                if (ipv6Address == null) {
                    continue;
                }
            } else {
                if (ipv6Address != null) {
                    continue;
                }

                // Strips the "%scope" suffix that Java appends to scoped IPv6 addresses.
                int zoneIndex = addressString.indexOf('%');
                if (zoneIndex >= 0) {
                    addressString = addressString.substring(0, zoneIndex);
                }

                if (!InetAddressUtils.isIPv6Address(addressString)) {
                    continue;
                }

                // This checks the text prefix only, so the address must be in lowercase hex form.
                if (addressString.startsWith("fc") || addressString.startsWith("fd")) {
                    // This is a unique local address, and should not be used for public facing
                    // settings.
                    continue;
                }

                ipv6Address = addressString;
                if (ipv4Address == null) {
                    continue;
                }
            }

            // Got an ipv6 and ipv4 if exists
            break;
        }

        // Returns a pair only if at least one address was found and, when a preferred IPv4 is
        // given, the first usable IPv4 equals it. Otherwise it returns null so the caller tries
        // the next interface.
        if ((preferredIpv4 != null || ipv4Address != null || ipv6Address != null)
            && (preferredIpv4 == null || preferredIpv4.equals(ipv4Address))
            && (ipv4Address != null || ipv6Address != null)) {
            ipv4Address = (ipv4Address == null ? "" : ipv4Address);
            ipv6Address = (ipv6Address == null ? "" : ipv6Address);

            String allInterfaces[] = { ipv4Address, ipv6Address };
            return allInterfaces;
        }

        return null;
    }

    public static boolean isAllowedNetwork(Context context) {
        // Only watches restrict network types. Any other device type is always allowed.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)) {
            // Not a smart-watch..
            // Anything goes
            return true;
        }

        int networkType = getNetworkType(context);
        if (networkType == -1) {
            // invalid..
            return false;
        }

        // Bluetooth and proxy connections are not allowed
        boolean isBluetooth = networkType == ConnectivityManager.TYPE_BLUETOOTH;
        boolean isProxy = networkType == ConnectivityManager.TYPE_PROXY;
        return !isBluetooth && !isProxy;
    }

    public static void internalSaveFile(String Ai_fileName, byte[] Ai_data, Object Ai_lockObj) {
        if (!Utils.isExternalStorageReady()) {
            Log.e(TAG_LOG, "internalSaveFile() - Failed to invalidate external storage!");
            return;
        }

        // With a null lock the data is not written at all.
        if (Ai_lockObj != null) {
            File imageFile;
            FileOutputStream fos = null;
            synchronized (Ai_lockObj) {
                try {
                    imageFile = new File(AppSettings.storagePath + Ai_fileName);
                    // Creating the output stream truncates an existing file. Any parent folder
                    // must already exist, otherwise FileNotFoundException is printed and nothing
                    // is written.
                    fos = new FileOutputStream(imageFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    if (fos != null) {
                        fos.write(Ai_data);
                        fos.flush();
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Ai_lockObj.notifyAll();
            }
            Log.v(TAG_LOG, "saveFile() -  Done !!!!!!! " + Ai_fileName);
        }
    }

    /**
     * Builds the path of the clip's ".inf" file from the message data of a clip / picture
     *
     * @param Ai_picUrl message data of clip / picture
     * @return path of the ".inf" file, or null
     */
    private static final String getClipInfoPath(String Ai_picUrl) {
        if (!Utils.isExternalStorageReady()) return null;

        String clipInfId = null;
        if (Ai_picUrl.startsWith("http://") || Ai_picUrl.startsWith("https://")) {
            URL mediaMessageURL = null;
            try {
                mediaMessageURL = new URL(Ai_picUrl);
                String[] psStrArr = mediaMessageURL.getFile().split("/");
                int k = psStrArr.length - 1;
                String filename = psStrArr[k];

                clipInfId = filename.substring(0, filename.length() - 4);     // remove the file extension
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else if (Ai_picUrl.startsWith("file://")) {
            // File URLs have no .inf file. Callers then fall back to getClipId.
            return null;
        } else {
            String[] fileNameArr = Ai_picUrl.split(";");
            if (fileNameArr.length > 7) {
                clipInfId = fileNameArr[6];
            }
        }

        String clipInfPath = clipInfId + ".inf";

        // With no id found, the path is "null.inf". That still resolves inside the storage path
        // and is returned.
        if (!isInStoragePath(clipInfPath)) {
            return null;
        }

        return clipInfPath;
    }

    public static boolean isPortraitOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int currentRotation = wm.getDefaultDisplay().getRotation();
        int orientation;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Decides whether the device's natural orientation is portrait. The current rotation is
        // then mapped onto portrait or landscape from that baseline.
        if (((currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_180) && height > width) ||
            ((currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270) && width > height)) {
            switch(currentRotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e(TAG_LOG, "Unknown screen orientation. Defaulting to " + "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            switch(currentRotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e(TAG_LOG, "Unknown screen orientation. Defaulting to " + "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
               || (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    }

    /**
     * Loads a file from storage
     *
     * @param Ai_fileName  Path and filename to load, relative to the storage path
     * @param Ai_lockObj   Caller provided object to use as lock while accessing the file
     * @return On successful load, returns a byte array with file contents, otherwise returns null
     */
    public static byte[] loadFile(String Ai_fileName, Object Ai_lockObj) {
        Log.d(TAG_LOG, "loadFile() - fileName = " +Ai_fileName);
        byte[] imageBytes = null;

        // Without a lock object nothing is loaded. All file access shares Utils.lock, so reads and
        // writes of the same file do not interleave.
        if (Ai_lockObj == null) {
            return null;
        }

        if (!Utils.isExternalStorageReady()) {
            Log.e(TAG_LOG, "loadFile() -  Failed to invalidate external storage!");
            return null;
        }

        Log.d(TAG_LOG, "loadFile() - Xi_lockObj is not null - OK ");
        synchronized (Ai_lockObj) {
            FileInputStream s = null;
            File imageFile;
            try {
                imageFile = new File(AppSettings.storagePath + Ai_fileName);
                if (imageFile.exists()) {
                    s = new FileInputStream(imageFile);
                } else {
                    Log.e(TAG_LOG, "loadFile() FAIL !!  - " + Ai_fileName + "  Not Found !!");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.i(TAG_LOG, "loadFile() - FileNotFoundException !");
            }

            if (s != null) {
                int available;

                try {
                    // available() is used as the file length. It is the only sizing done here, and
                    // the read is a single call.
                    available = s.available();
                    imageBytes = new byte[available];
                    int readResult = s.read(imageBytes);
                    s.close();
                    // The bytes are dropped only when nothing was read. A short, non-zero read
                    // keeps the full-length array, with zeros at the end.
                    if(readResult != available && readResult == 0) {
                        imageBytes = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Wakes any thread waiting on the same lock object.
            Ai_lockObj.notifyAll();
        }
        if (imageBytes != null) {
            Log.v(TAG_LOG, "loadFile() -  Done !!!!!! " + Ai_fileName);
        }

        return imageBytes;
    }

    /**
     * @param context
     * @return the network type on success, -1 otherwise
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connMgr =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Fetch the network info
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Check if we have a valid connection to the internet
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            // The type is returned only when the network is CONNECTED. Connecting and other states
            // give -1.
            return networkInfo.getType();
        }
        return -1;
    }

    /**
     * Delete a folder from storage, along with all of it's files (nested folders are not handled!)
     *
     * @param Ai_dirName       Path and directory name to be deleted, relative to the storage path
     * @param Ai_clipInfoPath  If deletion failed, this path is reported to AnalyticsManager
     * @return true on success, false on error
     */
    public static boolean eraseFolder(String Ai_dirName, String Ai_clipInfoPath) {
        boolean lb_success = false;

        if (TextUtils.isEmpty(Ai_dirName)) {
            Log.e(TAG_LOG, "eraseFolder() - we got Empty folder name !");
            return lb_success;
        }

        if (!isInStoragePath(Ai_dirName)) {
            Log.e(TAG_LOG, "eraseFolder (" + Ai_dirName + ") - folder is outside the storage path!");
            return lb_success;
        }

        File dir = new File(AppSettings.storagePath + Ai_dirName);

        if (dir.exists()) {
            if (dir.isDirectory()) {
                // Only the direct children are deleted. A child folder that is not empty fails to
                // delete, and then dir.delete() fails too.
                File[] lpFileList = dir.listFiles();
                if (lpFileList != null) {
                    for (int i = 0; i < lpFileList.length; i += 1) {
                        lpFileList[i].delete();
                    }
                }
            } else {
                Log.w(TAG_LOG, "eraseFolder (" + Ai_dirName + ") - tried erasing a folder which is actually a file?");
            }
            lb_success = dir.delete();
            if (!lb_success) {
                Log.e(TAG_LOG, "eraseFolder (" + Ai_dirName + ") - Failed!");
                if (!TextUtils.isEmpty(Ai_clipInfoPath)) {
                    AnalyticsManager.getInstance().notifySdkFolder(Ai_clipInfoPath);
                }
            }
        } else {
            // A missing folder counts as already erased.
            lb_success = true;
            Log.w(TAG_LOG, "eraseFolder (" + Ai_dirName + ") - tried erasing a folder that doesn't exists!");
        }

        return lb_success;
    }

    /**
     * Delete a file from storage
     *
     * @param Ai_fileName Path and filename to delete, relative to the storage path
     * @return boolean
     */
    public static boolean deleteFile(String Ai_fileName) {
        boolean lb_ret = false;

        if (TextUtils.isEmpty(Ai_fileName)) {
            Log.e(TAG_LOG, "deleteFile() got an empty file name!");
            return lb_ret;
        }

        if (!Utils.isExternalStorageReady()) {
            Log.e(TAG_LOG, "deleteFile() - Failed to invalidate external storage!");
            return lb_ret;
        }
        // A file that does not exist counts as deleted.
        File f = new File(AppSettings.storagePath + Ai_fileName);
        if (f.exists()) {
            lb_ret = f.delete();
        } else {
            lb_ret = true;
        }

        return lb_ret;
    }

    public static String getFolderName(String Ai_picUrl) {
        if(TextUtils.isEmpty(Ai_picUrl)) {
            return null;
        }

        String folderName = "";
        String clipInfPath = Utils.getClipInfoPath(Ai_picUrl);
        if (!TextUtils.isEmpty(clipInfPath) && Utils.isFileExist(clipInfPath)) {
            byte data[] = loadFile(clipInfPath, Utils.lock);
            if (data != null && data.length > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                folderName = null;
                try {
                    dis.readBoolean();
                    folderName = dis.readUTF();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(folderName)) {
                int idx = folderName.lastIndexOf("/");
                if (idx > 0) {
                    // Keeps the last path segment without its 4-character extension, for example
                    // "a/b/clip.mp4" becomes "clip".
                    folderName = folderName.substring(idx + 1, folderName.length() - 4);
                } else {
                    folderName = "";
                }
            } else {
                folderName = "";
            }
        }

        // An empty or missing .inf entry falls back to the id taken from the message data. This
        // may be null.
        if (TextUtils.isEmpty(folderName)) {
            // fall back to the clip id
            folderName = Utils.getClipId(Ai_picUrl);
        }

        return folderName;
    }

    /**
     * @param folderName folder name / path in SdCard
     * @param clipInfPath path in SdCard
     * @return True on success
     */
    public static final boolean deleteClipFolderAndInfo(String folderName, String clipInfPath) {
        if (TextUtils.isEmpty(folderName) || !Utils.isExternalStorageReady()) return false;
        // Refuses folder names that resolve outside the storage path before anything is deleted
        // recursively.
        if (!isInStoragePath(folderName)) return false;

        boolean lb_success = false;

        File dstFolder = new File(AppSettings.storagePath + folderName);
        if (dstFolder.exists()) {
            lb_success = deleteRecursive(dstFolder);
        } else {
            lb_success = true;
            Log.i(TAG_LOG, "DeleteClipFolderAndInfFile() - Directory does not exist. ");
        }

        if (!TextUtils.isEmpty(clipInfPath) && isInStoragePath(clipInfPath)) {
            File clipInfFile = new File(AppSettings.storagePath + clipInfPath);
            // Uses OR, so a successful .inf delete reports success even when the folder removal
            // failed.
            if (clipInfFile.exists())    lb_success |= clipInfFile.delete();
        }
        return lb_success;
    }

    /**
     * Delete folder and all of it's contents recursively (including folders and files)
     *
     * @param dirToDelete File object representing the directory from which all files and folders should be deleted
     * @return true on success, otherwise false
     */
    private static final boolean deleteRecursive(File dirToDelete) {
        if (dirToDelete.isDirectory()) {
            File[] foldersAndFiles = dirToDelete.listFiles();
            // listFiles() returns null for a directory that cannot be read. The loop would then
            // throw a NullPointerException.
            for (File child : foldersAndFiles) {
                deleteRecursive(child);
            }
        }

        return dirToDelete.delete();
    }

    /**
     * Stores data as a file in storage with the given filename
     *
     * @param Ai_fileName  Path and file name to use when saving the file, relative to the storage path.
     * If subdir is made in the file name then it's folder must be created first (using makeDir() function)
     * @param Ai_data      Byte array containing file data
     */
    public static void saveFile(String Ai_fileName, byte[] Ai_data) {
        internalSaveFile(Ai_fileName, Ai_data, lock);
    }

    /**
     * Decodes the input stream, scales and rotates it and encodes it as JPEG
     *
     * @param raw_data_stream    Input stream of the image / picture, assumed to be in JPEG format
     * @param bx    Width of original msg.img
     * @param by    Height of original msg.img
     * @param p_rotation  Rotation of original msg.img
     * @return  image as scaled JPEG buffer
     */
    private static byte[] resizeToJpegBytes(InputStream raw_data_stream, int bx, int by, int p_rotation) {
        byte[] pictureByteBuffer = null;

        // TODO: Maybe create a bitmap singleton, capable of holding
        // the maximum compressed image size and simply use it
        // everywhere to avoid allocation overhead?
        int dx, dy;
        AppSettings appSettings = AppSettings.getInstance();
        // The target size is the camera's maximum picture size, so the picture is only scaled down
        // to fit it.
        dx = appSettings.stillImageSize.getWidth();
        dy = appSettings.stillImageSize.getHeight();

        try {
            Bitmap tempBitmap = Utils.scaleAndRotateImage(raw_data_stream, bx, by, dx, dy, p_rotation);
            if (tempBitmap != null) {
                //compress bitmap to jpeg format and copy byte array to return to caller
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 keeps the most detail, at the cost of larger output.
                tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                pictureByteBuffer = baos.toByteArray();
                baos.close();
            }
        } catch (OutOfMemoryError err) {
            Log.e(TAG_LOG, "OutOfMemoryError while resizing image", err);
            err.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return pictureByteBuffer;
    }

    /**
     * Update operator code and name and check if changed
     *
     * @return true if operator changed from last check
     */
    public static boolean isOperatorChanged() {
        Context appContext = MainApp.getAppContext();
        // call telephonyManager to see if there is a Network provider and  updates registered
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        String lcOpName = "";
        String lcOpCode = "";
        // CDMA phones are skipped, and both values stay empty. On other phones, the first 3
        // characters of the operator string are taken as the code and the rest as the name.
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            try {
                String networkOperator = telephonyManager.getNetworkOperator();
                if (networkOperator != null && networkOperator.length() >= 3) {
                    lcOpCode = networkOperator.substring(0, 3);
                    lcOpName = networkOperator.substring(3);
                }
            } catch (Exception e) {
            }
        }

        boolean operatorChanged = false;
        // Updates the stored values as a side effect, so a second call with no change returns
        // false.
        if (!lcOpCode.equals(AppSettings.getInstance().operatorCode)) {
            operatorChanged = true;
            AppSettings.getInstance().operatorCode = lcOpCode;
        }

        if (!lcOpName.equals(AppSettings.getInstance().operatorName)) {
            operatorChanged = true;
            AppSettings.getInstance().operatorName = lcOpName;
        }

        return operatorChanged;
    }


    /**
     * Processes the given image to the standard maximum size possible (i.e. original bitmap, or the camera's highest resolution)
     *
     * @param raw_jpeg byte buffer containing JPEG content to be scaled and rotated
     * @param bx       original image width || 0 for auto
     * @param by       original image height || 0 for auto
     * @param rotation  clockwise rotation in degrees (not radians) to rotate the image with
     * @return JPEG resized image bytes
     */
    public static byte[] resizePicture(byte[] raw_jpeg, int bx, int by, int rotation) {
        byte[] pictureByteBuffer = null;

        try {
            InputStream raw_in = new ByteArrayInputStream(raw_jpeg);
            pictureByteBuffer = Utils.resizeToJpegBytes(raw_in, bx, by, rotation);
            raw_in.close();
        } catch (IOException e) {
            Log.e(TAG_LOG, "IOException while resizing picture (from byte[])", e);
            e.printStackTrace();
        }

        return pictureByteBuffer;
    }

    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String uuidStr = null;
        if (!TextUtils.isEmpty(deviceId)) {
            try {
                // Name-based UUID (version 3), so the same ANDROID_ID always gives the same id.
                // Without one, a random id is used, which differs on every call.
                uuidStr = UUID.nameUUIDFromBytes(deviceId.getBytes("UTF-8")).toString();
            } catch (UnsupportedEncodingException uee) {
                Log.e(TAG_LOG, "Can't get bytes from android_id?", uee);
            }
        }

        if (TextUtils.isEmpty(uuidStr)) {
            Log.w(TAG_LOG, "Can't get android_id!");
            uuidStr = UUID.randomUUID().toString();
        }

        // The result is 32 hex characters with "A" appended, 33 characters in all.
        uuidStr = uuidStr.replaceAll("\\-", "");
        uuidStr = uuidStr + "A";

        return uuidStr;
    }


    /**
     * Build the Matrix used to transform touch/MotionEvent coordinates to
     * match the matrix used to correctly display the camera preview on screen
     *
     * @param Ai_matrix      output: transformation matrix, will be populated by this method
     * @param Ai_isMirrored  whether the camera preview needs to be mirrored
     * @param Ai_angle       the orientation of the preview
     * @param Ai_previewRect the (screen) size of the preview, rotation is already compensated for
     */
    public static void buildPreviewMatrix(Matrix Ai_matrix, boolean Ai_isMirrored, int Ai_angle, Rect Ai_previewRect) {
        // Mirroring only flips X, before the rotation, so the flip is along the sensor's own axis.
        Ai_matrix.setScale(Ai_isMirrored ? -1 : 1, 1);
        Ai_matrix.postRotate(Ai_angle);

        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(-1000, -1000, 1000, 1000),
                             new RectF(Ai_previewRect.left, Ai_previewRect.top, Ai_previewRect.right, Ai_previewRect.bottom),
                             Matrix.ScaleToFit.FILL);

        // The order is mirror, then rotate, then map the -1000..1000 square onto the preview
        // rectangle. setConcat(matrix, Ai_matrix) applies Ai_matrix first.
        Ai_matrix.setConcat(matrix, Ai_matrix);
    }

    public static boolean isInCall() {
        Context appContext = MainApp.getAppContext();
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(
            Context.TELEPHONY_SERVICE);
        // Counts only an active call (off-hook) as in a call. A ringing phone does not count.
        return telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }


    public static int clamp(int x, int min, int max) {
        // No check that min <= max. If min > max, max is tested first, so any x above max returns
        // max.
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }

        return x;
    }

    public static class RateCounter {
        private int lastCount;
        private int currentCount;
        private long windowStart;

        public RateCounter() {
            lastCount = currentCount = 0;
            windowStart = System.currentTimeMillis() / 1000;
        }

        public void tick() {
            long now = System.currentTimeMillis() / 1000;
            // Windows are whole seconds. lastCount is the count of the most recent window that had
            // ticks, and a second with no ticks is not recorded as 0.
            if (now > windowStart) {
                lastCount = currentCount;
                currentCount = 0;
                windowStart = now;
                onWindowRollover();
            }

            ++currentCount;
        }

        public int getLastCount() {
            return lastCount;
        }

        /**
         * Hook for subclasses. It is called on the ticking thread before the new tick is counted.
         */
        public void onWindowRollover() {
        }
    }

    public static boolean isRecoverableCode(int errorCode) {
        return errorCode == 0 || errorCode == 100 || errorCode == 101 || errorCode == 102 || errorCode == 103;
    }
}
