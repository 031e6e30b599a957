/*
 * Feeds hand-built GSDO byte streams to the websocket and long-poll parsers and records each
 * ProtobufAdapter callback as one line in received, so a whole run is compared against a single
 * list. stream() joins frames made by frame(), and expected() gives the lines those frames should
 * produce. Each test clears received before its second run because the listener and its list are
 * shared by both runs.
 */
package com.ixbeto.network;

import static org.junit.Assert.assertEquals;

import com.ixbeto.protocol.GlideWebSocketListener;
import com.ixbeto.protocol.Gsdo;
import com.ixbeto.protocol.GsdoBlockListUpdateWrapper;
import com.ixbeto.protocol.GsdoErrorWrapper;
import com.ixbeto.protocol.GsdoFavoriteActionWrapper;
import com.ixbeto.protocol.GsdoLpHandshakeWrapper;
import com.ixbeto.protocol.GsdoNewMessageWrapper;
import com.ixbeto.protocol.GsdoPresenceUpdateWrapper;
import com.ixbeto.protocol.GsdoProfileUpdateWrapper;
import com.ixbeto.protocol.GsdoThreadChangeWrapper;
import com.ixbeto.protocol.GsdoUpdateMessageWrapper;
import com.ixbeto.protocol.GsdoUpdatePremiumWrapper;
import com.ixbeto.protocol.GsdoUserPollWrapper;
import com.ixbeto.protocol.ProtobufAdapter;
import com.koushikdutta.async.ByteBufferList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The live channels' framing: each GSDO comes as a 2-byte little-endian length and the protobuf bytes. The
 * websocket delivers a byte stream (frames split across messages or packed into one, zero-length frames between
 * them); a sync long-poll body starts with 2 bytes of "wait seconds" and carries frames only when that is 0.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameParsingTest {

    /** What the parsers hand on, one line per GSDO. */
    private final List<String> received = new ArrayList<>();

    /**
     * Every callback turns its GSDO into one short line, so the order and count of callbacks are
     * what the tests compare. Callbacks that these streams never trigger still record a name, and
     * that would show up as a mismatch.
     */
    private final GlideWebSocketListener listener = new GlideWebSocketListener() {
        @Override
        public void onGsdoLpHandshake(GsdoLpHandshakeWrapper lpHandshake) {
            received.add("handshake " + lpHandshake.getConnectionId());
        }

        @Override
        public void onGsdoError(GsdoErrorWrapper error) {
            received.add("error " + error.getDescription());
        }

        @Override
        public void onSyncConfirmation(long confirmationToken) {
            received.add("confirm " + confirmationToken);
        }

        @Override
        public void onGsdoNewMessage(GsdoNewMessageWrapper newMessage, boolean isSync) {
            // Only the content length is recorded (700 for the stream below), so a payload cut or
            // joined at the wrong place shows as a wrong number. The sync flag records which
            // channel delivered the message.
            received.add("message " + newMessage.getMessage().optString("content").length() + " " + isSync);
        }

        @Override
        public void onGsdoUpdateMessage(GsdoUpdateMessageWrapper update) {
            received.add("update");
        }

        @Override
        public void onGsdoThreadChange(GsdoThreadChangeWrapper change) {
            received.add("thread " + change.getThreadId() + " " + change.getAction());
        }

        @Override
        public void onGsdoProfileUpdate(GsdoProfileUpdateWrapper profile) {
            received.add("profile");
        }

        @Override
        public void onGsdoBlockListUpdate(GsdoBlockListUpdateWrapper blockListUpdate) {
            received.add("blocklist");
        }

        @Override
        public void onGsdoUserPoll(GsdoUserPollWrapper userPoll) {
            received.add("poll");
        }

        @Override
        public void onGsdoFavoriteAction(GsdoFavoriteActionWrapper favAction) {
            received.add("favorite");
        }

        @Override
        public void onGsdoPresenceUpdate(GsdoPresenceUpdateWrapper presenceUpdate) {
            received.add("presence");
        }

        @Override
        public void onGsdoUpdatePremium(GsdoUpdatePremiumWrapper updatePremium) {
            received.add("premium");
        }
    };

    /**
     * Puts a two-byte length in front of the serialized GSDO, low byte first. Each (byte) cast
     * keeps the low 8 bits, so only lengths up to 65535 come out right.
     */
    private static byte[] frame(Gsdo.GSDO gsdo) {
        byte[] bytes = gsdo.toByteArray();
        byte[] frame = new byte[bytes.length + 2];
        // For a 300-byte payload this writes 0x2C (300 & 0xFF = 44) and then 0x01 (300 >> 8 = 1).
        frame[0] = (byte) bytes.length;
        frame[1] = (byte) (bytes.length >> 8);
        System.arraycopy(bytes, 0, frame, 2, bytes.length);
        return frame;
    }

    /** A long text message (its frame is longer than 255 bytes), a thread change, a confirmation token, an ignored error. */
    private static byte[] stream() {
        // 700 characters push the first frame past 255 bytes, so its high length byte is nonzero
        // and a parser that read only one length byte would go wrong.
        char[] text = new char[700];
        Arrays.fill(text, 'x');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(frame(Gsdo.GSDO.newBuilder().setType(16).setNewMessage(Gsdo.GsdoNewMessage.newBuilder()
                .setMessageId("m1").setThreadId("t1").setSenderId("u1").setType("text").setContent(new String(text))).build()));
        // A zero-length frame between real ones. expected() has no line for it, so the parser must
        // step over the two bytes without making a callback.
        out.writeBytes(new byte[]{0, 0});
        out.writeBytes(frame(Gsdo.GSDO.newBuilder().setType(18).setThreadChange(Gsdo.GsdoThreadChange.newBuilder()
                .setStrThreadId("t2").setAction(3)).build()));
        // An error with ignore set. expected() has no "error" line, so an ignored error must not
        // reach onGsdoError.
        out.writeBytes(frame(Gsdo.GSDO.newBuilder().setType(1).setError(Gsdo.GsdoError.newBuilder()
                .setDescription("ignored").setIgnore(true)).build()));
        // 4294967301 is 2^32 + 5, so a token cut to 32 bits would print as 5 instead.
        out.writeBytes(frame(Gsdo.GSDO.newBuilder().setType(2).setConfirmationToken(Gsdo.GsdoConfirmationToken.newBuilder()
                .setConfirmationToken(4294967301L)).build()));
        return out.toByteArray();
    }

    /** The stream's GSDOs as the listener gets them (the websocket's are marked as sync). */
    private static List<String> expected(boolean isSync) {
        // The thread change and confirmation lines carry no sync flag, so only the message line
        // differs between the two channels.
        return Arrays.asList("message 700 " + isSync, "thread t2 3", "confirm 4294967301");
    }

    @Test
    public void websocketStreamIsCutIntoFramesWhereverItsMessagesEnd() {
        byte[] stream = stream();
        // cuts inside the first length field, inside the long payload, between the zero frame's two bytes
        int[] cuts = {1, 300, 705, 706, stream.length - 3};
        // The same socket receives every piece, so a partial length or payload left over from one
        // call must be joined with the bytes of the next.
        GlideWebSocket socket = new GlideWebSocket(new ProtobufAdapter(listener), 1);
        int from = 0;
        // Each slice runs from the previous cut to the next one. Cut 1 splits the first length
        // field, 300 falls inside the 700-character content, and stream.length - 3 falls inside
        // the last frame.
        for (int cut : cuts) {
            GlideWebSocket.onIncomingData(socket, new ByteBufferList(Arrays.copyOfRange(stream, from, cut)));
            from = cut;
        }
        // The tail after the last cut completes the final frame, and only then should the
        // confirmation line appear.
        GlideWebSocket.onIncomingData(socket, new ByteBufferList(Arrays.copyOfRange(stream, from, stream.length)));
        assertEquals(expected(true), received);

        // the same frames packed into one message
        received.clear();
        // A fresh socket, so nothing buffered during the split run can leak into the
        // single-message run.
        GlideWebSocket.onIncomingData(new GlideWebSocket(new ProtobufAdapter(listener), 1), new ByteBufferList(stream()));
        assertEquals(expected(true), received);
    }

    @Test
    public void syncLongPollBodyCarriesFramesOnlyWhenNoWaitIsAsked() {
        byte[] frames = stream();
        // A new byte array starts zeroed, so the two leading wait bytes read as 0 and the frames
        // that follow must be parsed.
        byte[] body = new byte[frames.length + 2];
        System.arraycopy(frames, 0, body, 2, frames.length);
        LongPollingSyncConnection connection = new LongPollingSyncConnection();
        // The long-poll channel reports new messages with isSync false, which is why
        // expected(false) is used.
        connection.init(null, new ProtobufAdapter(listener), true, "sid", "127.0.0.1", 443);
        connection.parseResponse(body);
        assertEquals(expected(false), received);

        // 0x2C 0x01: wait 300 seconds, the rest is not read
        received.clear();
        // The low byte comes first, as in the frame lengths: 0x2C + 0x01 × 256 = 300.
        body[0] = 0x2C;
        body[1] = 0x01;
        // This connection is never given init or an adapter. The test passes only if parseResponse
        // makes no callback, and received staying empty confirms that.
        new LongPollingSyncConnection().parseResponse(body);
        assertEquals(new ArrayList<String>(), received);
    }
}
