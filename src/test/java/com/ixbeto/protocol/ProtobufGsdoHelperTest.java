/*
 * Checks how ProtobufGsdoHelper.buildMediaTokenString turns a GsdoMediaToken into the
 * semicolon-separated clip token, and that MFAPlayer reads the session part back out. The tests
 * cover the numeric fields, text fields taking priority over numbers, a url replacing everything,
 * and unknown codes either falling back to a default or giving null.
 */
package com.ixbeto.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renlario.client.MFAPlayer;

/** The media token of a pushed message: how its protobuf fields become the "ip;port;session;..." clip token. */
@RunWith(RobolectricTestRunner.class)
public class ProtobufGsdoHelperTest {

    @Test
    public void numericFieldsBecomeTheTokenTheSdkReads() throws Exception {
        // The IP's bytes are read from the high byte down: 0x0A 0x00 0x01 0x02 gives 10.0.1.2.
        // Rotation 1 becomes 90 and sample rate 22 becomes 22050, and the hash bytes 0x0A, 0xFF
        // are written as lower-case hex "0aff".
        Gsdo.GsdoMediaToken token = Gsdo.GsdoMediaToken.newBuilder()
                .setVideoServerIp(0x0A000102).setVideoServerPort(5000)
                .setSessionNumMovieId(77).setSessionRegionDns(Gsdo.RegionDNS.US1_VALUE)
                .setSessionFileServerDns(Gsdo.FileServerDNS.EU_VALUE).setSessionNumUserId(42).setSessionVersion(3)
                .setRotation(1).setAudioSampleRate(22).setAudioChannelCount(1)
                .setHashcode(ByteString.copyFrom(new byte[]{0x0A, (byte) 0xFF}))
                .setFileServerCdnDns(Gsdo.FileServerCDNDNS.CDN2_VALUE).setPlaybackType(2).build();

        // The session field is assembled from the movie id, region DNS, file server DNS, user id
        // and "v" plus the version, joined by underscores.
        String clip = ProtobufGsdoHelper.buildMediaTokenString(token);

        assertEquals("10.0.1.2;5000;77_us1.videoapi.example_fvm01.filehost.eu_42_v3;90;22050;1;0aff;cdn2.videoapi.example;2", clip);
        // The session id is the token's third field, so the composite built above must survive as
        // one field without extra semicolons.
        assertEquals("77_us1.videoapi.example_fvm01.filehost.eu_42_v3", MFAPlayer.extractSessionIdFromVideoToken(clip));
    }

    @Test
    public void textFieldsWinOverNumbersAndAUrlWinsOverAll() throws Exception {
        // Each text field is set together with its numeric twin, and the expected token shows that
        // the text is taken verbatim. For example, str4 "180" wins over rotation 1, which would
        // otherwise give 90.
        Gsdo.GsdoMediaToken.Builder token = Gsdo.GsdoMediaToken.newBuilder()
                .setStr1VideoServerIp("127.0.0.1").setVideoServerIp(0x0A000001)
                .setStr2VideoServerPort("4000").setStr3SessionId("abc").setSessionNumMovieId(9)
                .setStr4Rotation("180").setRotation(1).setStr5AudioSampleRate("16000").setAudioSampleRate(44)
                .setStr6AudioChannelCount("2").setStr7Hashcode("beef").setStr8FileServerCdnDns("files.videoapi.example")
                .setStr9PlaybackType("1");
        // str3 replaces the whole composite session field, so region and file server codes are not
        // needed here.
        assertEquals("127.0.0.1;4000;abc;180;16000;2;beef;files.videoapi.example;1", ProtobufGsdoHelper.buildMediaTokenString(token.build()));

        // The builder is reused, so every text field is still set, and the url alone must still be
        // what comes out.
        token.setUrl("http://files.example/clip.fvm");
        assertEquals("http://files.example/clip.fvm", ProtobufGsdoHelper.buildMediaTokenString(token.build()));
    }

    @Test
    public void unknownCodesFallBackOrGiveNoToken() throws Exception {
        // With no playback type set, the last field comes out as 0. The builder is reused below,
        // so later changes build on these values.
        Gsdo.GsdoMediaToken.Builder token = Gsdo.GsdoMediaToken.newBuilder()
                .setStr1VideoServerIp("127.0.0.1").setStr2VideoServerPort("4000").setStr3SessionId("abc")
                .setRotation(7).setAudioSampleRate(5).setAudioChannelCount(1)
                .setFileServerCdnDns(Gsdo.FileServerCDNDNS.CDN1_VALUE);
        // an unknown rotation is taken as 270, an unknown sample rate as 44100, an empty hash stays empty
        assertEquals("127.0.0.1;4000;abc;270;44100;1;;cdn1.videoapi.example;0", ProtobufGsdoHelper.buildMediaTokenString(token.build()));

        // CDN code 9 is not known, and the whole token becomes null rather than containing an
        // empty field.
        assertNull(ProtobufGsdoHelper.buildMediaTokenString(token.setFileServerCdnDns(9).build()));
        // The CDN code must be set back to 1, or the null would come from it again. Clearing str3
        // forces the composite session field, whose region code 9 is unknown, so the result is
        // null.
        assertNull(ProtobufGsdoHelper.buildMediaTokenString(token.setFileServerCdnDns(1).clearStr3SessionId()
                .setSessionRegionDns(9).build()));
    }
}
