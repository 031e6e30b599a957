/*
 * Static helpers that turn protobuf byte fields and media tokens into strings. toHexString renders
 * bytes as lowercase hex, and formatUuid inserts hyphens into hex strings of known lengths. The
 * wrappers chain the two to turn id bytes into text. buildMediaTokenString either returns a
 * token's URL or builds a ';'-separated descriptor from its fields, taking each string field first
 * and falling back to the numeric or enum field, with the hashcode bytes passing through
 * toHexString.
 */
package com.ixbeto.protocol;

import android.text.TextUtils;
import android.util.Log;

import com.ixbeto.glideapp.Utils.Utils;
import com.google.protobuf.ByteString;

import app.log.StringHelper;

import java.util.Locale;

public class ProtobufGsdoHelper {

    /**
     * Null or empty input is logged and gives null. Lengths 24 and 48 are returned unchanged.
     * Length 32 becomes 8-4-4-4-12 groups, so "0123456789abcdef0123456789abcdef" gives
     * "01234567-89ab-cdef-0123-456789abcdef". Length 56 becomes 32-4-4-4-12 groups and length 64
     * becomes 8-4-4-4-20-4-4-4-12 groups. Any other length is returned unchanged with a warning.
     */
    public static String formatUuid(String uuid)
    {
        if(TextUtils.isEmpty(uuid))
        {
            Utils.log("ProtobufGsdoHelper","we got an emptu UUID !!!", Log.WARN);
            return null;
        }

        StringBuilder sb = new StringBuilder(72);

        int len = uuid.length();

        // This outer check keeps the switch from seeing any length outside the five known ones, so
        // every unknown length reaches the else branch.
        if( (len == 32) || (len == 56) || (len == 64) || (len == 24) || (len == 48) )
        {
            switch (len)
            {
                case 24:
                case 48:
                    sb.append(uuid);
                    break;

                case 32:
                    StringHelper.appendSubstring(uuid, 0, 8, sb, "-");
                    StringHelper.appendSubstring(uuid, 8, 12, sb, "-");
                    StringHelper.appendSubstring(uuid, 12, 16, sb, "-");
                    StringHelper.appendSubstring(uuid, 16, 20, sb, "-");
                    sb.append(uuid.substring(20, 32));
                    break;

                case 56:
                    StringHelper.appendSubstring(uuid, 0, 32, sb, "-");
                    StringHelper.appendSubstring(uuid, 32, 36, sb, "-");
                    StringHelper.appendSubstring(uuid, 36, 40, sb, "-");
                    StringHelper.appendSubstring(uuid, 40, 44, sb, "-");
                    sb.append(uuid.substring(44, 56));
                    break;

                case 64:
                    StringHelper.appendSubstring(uuid, 0, 8, sb, "-");
                    StringHelper.appendSubstring(uuid, 8, 12, sb, "-");
                    StringHelper.appendSubstring(uuid, 12, 16, sb, "-");
                    StringHelper.appendSubstring(uuid, 16, 20, sb, "-");
                    StringHelper.appendSubstring(uuid, 20, 40, sb, "-");
                    StringHelper.appendSubstring(uuid, 40, 44, sb, "-");
                    StringHelper.appendSubstring(uuid, 44, 48, sb, "-");
                    StringHelper.appendSubstring(uuid, 48, 52, sb, "-");
                    sb.append(uuid.substring(52, 64));
                    break;
            }
        }
        else {
            sb.append(uuid);
            Utils.log("ProtobufGsdoHelper","unknown UUID Format! - uuid = " + uuid , Log.WARN);
        }

        return sb.toString();
    }


    /**
     * Returns null rather than a partial string when a region, file server or CDN enum code is
     * unknown. Fields missing from the protobuf read as empty strings or zero, so the fallbacks
     * still emit text such as "0" or "v0".
     */
    public static String buildMediaTokenString(   Gsdo.GsdoMediaToken token) throws Exception {



        // A non-empty URL wins outright and none of the other fields are read.
        if(token.hasUrl()) {
            String url = token.getUrl();
            if(!TextUtils.isEmpty(url))
                return url;
        }


        StringBuilder sb = new StringBuilder(256);
        String tokenId = null;

        // Bundle the token fields into a ';' separated string:
        // ip;port;session;rotation;sample_rate;channel_count;hashcode;cdn_dns;playback_type


        // **********************************************************************
        // Extract the IP and PORT from the token ...
        // **********************************************************************

        // IP
        String ip = token.getStr1VideoServerIp();
        if(!TextUtils.isEmpty(ip)) {
            sb.append( ip);
        }
        else {
            int i = token.getVideoServerIp();
            int  vsi1 = (i >> 24) & 0xFF;
            int  vsi2 = (i >> 16) & 0xFF;
            int  vsi3 = (i >> 8 ) & 0xFF;
            int vsi4 = i & 0xFF;

            String videoServerIPStr = String.valueOf(vsi1) + "." + String.valueOf(vsi2) + "." + String.valueOf(vsi3) + "." + String.valueOf(vsi4);
            sb.append(videoServerIPStr);

        }

        sb.append(";"); // IP-Port divider


        // PORT
        tokenId = token.getStr2VideoServerPort();
        if(!TextUtils.isEmpty(tokenId)) {
            sb.append( tokenId);

        }
        else {
            tokenId = String.valueOf(token.getVideoServerPort());
            sb.append(tokenId);
        }

        sb.append(";"); // port-session data divider



        // **********************************************************************
        // build the video file name
        // **********************************************************************

        // session id
        tokenId = token.getStr3SessionId();
        if(!TextUtils.isEmpty(tokenId)) {
            sb.append( tokenId);
            sb.append(";"); // session - rotation divider
        }
        else {

            // movie id
            tokenId = token.getSessionStrMovieId();
            if(!TextUtils.isEmpty(tokenId)) {
                sb.append( tokenId);
            }
            else {
                tokenId = String.valueOf(token.getSessionNumMovieId());
                sb.append(tokenId);
            }

            sb.append("_"); // movie id - region service divider


            // Region Service
            tokenId = token.getSessionStrRegionDns();
            if(!TextUtils.isEmpty(tokenId)) {
                sb.append( tokenId);
            }
            else {

                // The region enum constant's name is lowercased and followed by a fixed domain
                // suffix to form a host name.
                int regionId = token.getSessionRegionDns();
                Gsdo.RegionDNS regionDns = Gsdo.RegionDNS.forNumber(regionId);
                if (regionDns == null) {
                    return null;
                }
                String regionServiceName = regionDns.name().toLowerCase(Locale.US);
                sb.append(regionServiceName);
                sb.append(".videoapi.example");
            }

            sb.append("_"); // region service - file server divider


            // file server
            tokenId = token.getSessionStrFileServerDns();
            if(!TextUtils.isEmpty(tokenId)) {
                sb.append( tokenId);
            }
            else {


                // The file server host is a fixed prefix followed by the lowercased enum constant
                // name.
                sb.append("fvm01.filehost.");

                int fileserverId = token.getSessionFileServerDns();
                Gsdo.FileServerDNS fileServerDNS = Gsdo.FileServerDNS.forNumber(fileserverId);
                if (fileServerDNS == null) {
                    return null;
                }
                String fileServerName = fileServerDNS.name().toLowerCase(Locale.US);
                sb.append(fileServerName);
            }


            sb.append("_"); // file server - user id divider


            // user id
            tokenId = token.getSessionStrUserId();
            if(!TextUtils.isEmpty(tokenId)) {
                sb.append( tokenId);
            }
            else {
                tokenId = String.valueOf(token.getSessionNumUserId());
                sb.append(tokenId);
            }


            sb.append("_"); // user id - version divider



            // version
            tokenId = token.getSessionStrVersion();
            if(!TextUtils.isEmpty(tokenId)) {
                sb.append( tokenId);
            }
            else {
                // A numeric version gets a "v" prefix, so 3 becomes "v3".
                int versionId = token.getSessionVersion();
                sb.append("v");
                sb.append(String.valueOf(versionId));
            }

            // This separator is inside the else branch; the string session id branch adds its own,
            // so both branches yield one ';' after the session.
            sb.append(";"); // version  -split
        }



        // **********************************************************************
        // Build download string ...
        // **********************************************************************

        // ROTATION
        tokenId = token.getStr4Rotation();
        if(!TextUtils.isEmpty(tokenId)) {
            sb.append( tokenId);
        }
        else {
            // Rotation codes 0 to 3 map to quarter turns of 0, 90, 180 and 270 degrees; any other
            // code also emits "270" and logs a warning.
            int vt = token.getRotation();

            switch (vt) {
                case 0:
                    sb.append( "0");
                    break;
                case 1:
                    sb.append( "90");
                    break;

                case 2:
                    sb.append( "180");
                    break;

                case 3:
                    sb.append( "270");
                    break;

                default:
                    sb.append( "270");
                    StringHelper.logConcat("parseVideoRotation() - unknown rotation Enum Value !!! - value = ", vt, "ProtobufGsdoHelper", Log.WARN);
                    break;
            }
        }

        sb.append(";"); // rotation - sample rate divider




        // SAMPLE RATE
        String sampleRateStr = token.getStr5AudioSampleRate();
        if(!TextUtils.isEmpty(sampleRateStr)) {
            sb.append( sampleRateStr);
        }
        else {
            // Sample rates are coded in kHz, so 44 becomes 44100, 11 becomes 11025 and 22 becomes
            // 22050; unknown codes fall back to 44100.
            int sampleRate = token.getAudioSampleRate();
            switch (sampleRate) {
                case  8:
                    sb.append( "8000");
                    break;
                case  11:
                    sb.append( "11025");
                    break;
                case  22:
                    sb.append( "22050");
                    break;
                case  44:
                    sb.append( "44100");
                    break;
                case  48:
                    sb.append( "48000");
                    break;
                case  96:
                    sb.append( "96000");
                    break;

                default:
                    sb.append( "44100");
                    break;
            }
        }

        sb.append(";"); // sample rate - channel count divider


        // CHANNEL COUNT
        tokenId = token.getStr6AudioChannelCount();
        if(!TextUtils.isEmpty(tokenId)) {
            sb.append( tokenId);
        }
        else {
            // A numeric channel count is written as its decimal value; 0 is written when the field
            // is unset.
            int channelCount = token.getAudioChannelCount();
            sb.append( String.valueOf(channelCount) );
        }

        sb.append(";"); // channel count - hashcode divider




        // HASHCODE
        tokenId = token.getStr7Hashcode();
        if(!TextUtils.isEmpty(tokenId)) {
            sb.append( tokenId);
        }
        else {

            // The hashcode bytes are written as lowercase hex, two characters per byte, and an
            // empty field adds nothing between the dividers.
            ByteString bs = token.getHashcode();
            byte[] hashCode = bs.toByteArray();
            sb.append(toHexString(hashCode));

        }
        sb.append(";"); // hashcode - cdn divider


        // CDN DNS
        tokenId = token.getStr8FileServerCdnDns();
        if(!TextUtils.isEmpty(tokenId)) {
            sb.append( tokenId);
        }
        else {
            // An unknown CDN code stops the build and returns null, like the region and file
            // server lookups above.
            int cdnId = token.getFileServerCdnDns();
            Gsdo.FileServerCDNDNS cdnDNS = Gsdo.FileServerCDNDNS.forNumber(cdnId);
            if (cdnDNS == null) {
                return null;
            }
            String cdnDnsName = cdnDNS.name().toLowerCase(Locale.US);
            sb.append(cdnDnsName);
            sb.append(".videoapi.example");


        }
        sb.append(";"); // cdn - playback divider


        // VIDEO PLAYBACK TYPE
        tokenId = token.getStr9PlaybackType();
        if(!TextUtils.isEmpty(tokenId)) {
            sb.append( tokenId);
        }
        else {
            // The playback type is written as its decimal value, and no divider follows because
            // this is the last field.
            int cdnId = token.getPlaybackType();
            sb.append(String.valueOf(cdnId));
        }


        String url =  sb.toString();

        return url;
    }


    /**
     * Null gives null and an empty array gives an empty string. Each byte is split into its high
     * and low nibble, each of which indexes the digit table, so byte 0xAF gives "af".
     */
    public static String toHexString(byte[] bytes)
    {
        if (bytes == null)
            return null;

        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (byte b : bytes)
        {
            // Masking with 0xF0 before shifting keeps sign extension of negative bytes from
            // producing an index above 15.
            sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
            sb.append("0123456789ABCDEF".charAt(b & 0x0F));
        }

        // The digit table is uppercase, so the whole string is lowercased once at the end.
        return sb.toString().toLowerCase(Locale.US);
    }

}
