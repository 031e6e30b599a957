/*
 * Reassembles the bytes of a long-poll HTTP response into length-prefixed messages and hands each
 * one to a ProtobufAdapter. Each message is a 2-byte little-endian length header followed by that
 * many payload bytes. Chunks may split a message anywhere, so parseResponse keeps the partial
 * header, the decoded length and the received payload bytes in fields between calls, and the
 * chunks must be fed in stream order. The class also holds the endpoint settings and the open
 * HttpURLConnection that a subclass sets up. It offers helpers to drain or log the response
 * streams, and sends bad payloads and connect outcomes to GlideLogger.
 */
package com.ixbeto.network;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.AppInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerConsts;
import com.ixbeto.protocol.ProtobufAdapter;
import com.koushikdutta.async.ByteBufferList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class LongPollingHttpConnection {
  protected String mSessionToken = null;
  protected String mSyncEndPointUrl = null;
  protected int mSyncEndPointPort = 443;
  protected boolean mUseSsl = false; // connection ssl flag

  protected URL mUrl = null;

  /**
   * Holds the two length-header bytes, and mHeaderBytesRead counts them from 0 to 2 across calls,
   * so a header split over two chunks still assembles correctly.
   */
  protected byte [] mHeaderBuffer = new byte[2];
  protected int mHeaderBytesRead = 0;

  /**
   * -1 means the current message's length is not yet decoded; it is set once per message and reset
   * to -1 after dispatch.
   */
  protected int mGsdoMsgLength = -1;
  protected int mGsdoBytesReceived = 0;

  /**
   * Running count of header and payload bytes consumed; it is only ever incremented.
   */
  private int mTotalDataRead = 0;

  protected HttpURLConnection mHttpUrlConnection = null;
  protected ProtobufAdapter mProtobufAdapter = null;

  /**
   * Fixed at construction; the subclass sends it as the "n" query parameter and uses it to
   * identify this connection when rescheduling.
   */
  protected final long mTimestamp = System.currentTimeMillis();

  /**
   * Volatile so that a stop() from another thread is seen by the reading loop on its next
   * iteration.
   */
  protected volatile boolean mIsLpConnectionRunning = false;


  /**
   * Starts at 8 KiB and grows to the largest message length seen; it also sizes the read buffers
   * used when draining or reading the stream.
   */
  protected int mBufferSize = 1024 * 8;
  protected byte[] mGsdoByteBuffer = new byte[mBufferSize];

  /**
   * Accumulates incoming chunks whose bytes have not yet been consumed by parseResponse.
   */
  private ByteBufferList mIncomingByteBufferList = new ByteBufferList();

  public LongPollingHttpConnection() {
  }

  /**
   * Reads the stream to its end and discards the data before closing it; read errors are swallowed
   * so close still runs. If no stream can be obtained, nothing is drained.
   */
  protected void closeInputStream() {
    Utils.log("LongPollingHttpConnection", " cleanAndCloseConnectionInputStream() - Start", 2);
    try {
      InputStream in = getInputStream();
      if (in != null) {
        int l_iBytesRead = 0;
        byte [] l_timeoutReadBuffer = new byte[mBufferSize];
        try {
          while ((l_iBytesRead = in.read(l_timeoutReadBuffer)) > 0) {
            // drain the remaining data, it is not used
          }
        } catch (final IOException e) {
          // we clean connection - lets just ignore exception, we never use this data
        }
        in.close();
      }
    } catch (IOException ex) {
      // ignored, the stream is being discarded
    }
    Utils.log("LongPollingHttpConnection", " cleanAndCloseConnectionInputStream() - End", 2);
  }


  public long getStartTime() {
    return mTimestamp;
  }

  /**
   * Returns null when there is no connection or when getInputStream throws, which
   * HttpURLConnection does for error status codes such as 4xx.
   */
  public InputStream getInputStream() {
    if (mHttpUrlConnection != null) {
      try {
        return mHttpUrlConnection.getInputStream();
      } catch (IOException e) {
        Utils.log("LongPollingHttpConnection", " getInputStream() - Failed! we got exception - " + e.getMessage(), 4);
      }
    }

    return null;
  }

  /**
   * Reads the whole error stream as text in 1024-char chunks and logs it. If a read fails,
   * whatever was read so far is still logged. A null error stream logs an unknown error followed
   * by an empty message.
   */
  protected void handleErrorResponse() {
    if (mHttpUrlConnection == null) {
      return;
    }
    InputStream stream = mHttpUrlConnection.getErrorStream();
    StringBuilder errorStringBuilder = new StringBuilder();
    if (stream != null) {
      InputStreamReader sr = new InputStreamReader(stream);

      final char[] buffer = new char[1024];
      int len;
      try {
        while ((len = sr.read(buffer, 0, buffer.length)) > 0) {
          errorStringBuilder.append(buffer, 0, len);
        }
      } catch(IOException e) {
        // ignored, whatever was read so far gets logged
      }

      try {
        sr.close();
      } catch(IOException e) {
        // ignored
      }
    } else {
        Utils.log("LongPollingHttpConnection", "handleErrorResponse()  we got unknown error!!! ", 4);
    }
    Utils.log("LongPollingHttpConnection", "handleErrorResponse() - we got error! - " + errorStringBuilder.toString(), 4);
    if (stream != null) {
      try {
        stream.close();
      } catch (final IOException ex) {
        // ignored
      }
    }
  }

  public boolean isRunning() {
    return mIsLpConnectionRunning;
  }

  /**
   * Appends the chunk to the pending list, then loops: fill the header, decode the length once,
   * grow the buffer if needed, copy the missing payload bytes, and dispatch when the message is
   * complete. Returns true if at least one message completed during this call. Example: 03 00 41
   * 42 decodes length 3 and stores 2 bytes, returning false; a following call with 43 completes
   * and dispatches the 3-byte message.
   */
  public boolean parseResponse(final byte [] p_arrData) {
    Utils.log("LongPollingHttpConnection", " parseResponse() - Start", 2);
    // protocol is 2 bytes Header with gsdoLength and gsdo - lets parse it

    if (p_arrData == null || p_arrData.length <= 0) {
      Utils.log("LongPollingHttpConnection", " parseResponse() - we got empty buffer - WTF ???", 4);
      return false;
    }

    boolean l_bRetVal = false;

    if (mIncomingByteBufferList.hasRemaining()) {
      Utils.log("LongPollingHttpConnection", " parseResponse() - mIncomingByteBufferList.hasRemaining - hope we are ok ...", 4);
    }

    ByteBufferList bbl = new ByteBufferList(p_arrData);
    mIncomingByteBufferList.add(bbl);

    while (mIncomingByteBufferList != null && mIncomingByteBufferList.hasRemaining()) {

      // read header
      while (mHeaderBytesRead < 2 && mIncomingByteBufferList.hasRemaining()) {
        mHeaderBuffer[mHeaderBytesRead++] = mIncomingByteBufferList.get();
        mTotalDataRead++;
      }

      // The payload step only runs when at least one byte follows the header, so a header ending a
      // chunk waits for the next call.
      if (mHeaderBytesRead == 2 && mIncomingByteBufferList.hasRemaining()) {
        // This is need for case where data came in chunks and we just got header and partial GDO ...
        if (mGsdoMsgLength < 0) {
          // Decoded only once per message because this branch runs again for every later chunk.
          // Byte 0 is the low byte: 0x10 0x02 gives 0x0210 = 528, and the maximum is 65535.
          mGsdoMsgLength = ((mHeaderBuffer[1] & 0xFF) << 8) | (mHeaderBuffer[0] & 0xFF);
        }

        // and now parse gsdo
        // do we need to reallocate our gsdo buffer ???
        if (mBufferSize < mGsdoMsgLength) {
          // The buffer only grows to fit the current message and is never shrunk afterwards.
          Utils.log("LongPollingHttpConnection", "parseResponse() - we got mGsdoMsgLength bigger than max length - mGsdoMsgLength = " + mGsdoMsgLength, 3);
          // gsdo is bigger than our buffer - lets allocate new buffer
          mBufferSize = mGsdoMsgLength;
          try {
            mGsdoByteBuffer = new byte[mBufferSize];
          } catch (OutOfMemoryError err) {
            Utils.log("LongPollingHttpConnection", "parseResponse - we got OutOfMemoryError !!!", 5);

            AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "LongPollingHttpConnection::parseResponse() - OutOfMemoryError",
                    false, null, android.util.Log.getStackTraceString(err));

            // Pending bytes are discarded; the return value reflects only messages completed
            // earlier in this call.
            mIncomingByteBufferList.recycle();
            System.gc();
            return l_bRetVal;
          }
        }

        if (mGsdoMsgLength > 0) {
          // Takes only the bytes still missing from this message, capped by what is buffered, so a
          // following message's bytes stay for the next pass. Example: length 528 with 500
          // received and 100 buffered copies 28 and leaves 72.
          final int l_iAvailableDataForGdo = Math.min(mGsdoMsgLength - mGsdoBytesReceived, mIncomingByteBufferList.remaining());
          Utils.log("LongPollingHttpConnection", "parseResponse() - l_iAvailableDataForGdo = " + l_iAvailableDataForGdo, 1);
          final byte[] gsdoData = new byte[l_iAvailableDataForGdo];
          mIncomingByteBufferList.get(gsdoData);
          Utils.log("LongPollingHttpConnection", "parseResponse() - gdoData.length = " + gsdoData.length, 1);

          // Written at offset mGsdoBytesReceived so consecutive partial chunks concatenate.
          System.arraycopy(gsdoData, 0, mGsdoByteBuffer, mGsdoBytesReceived, gsdoData.length);

          mGsdoBytesReceived += gsdoData.length;
          mTotalDataRead += gsdoData.length;
        }

        // ok, did we get the entire gsdo ???
        if (mGsdoBytesReceived == mGsdoMsgLength) {

          // The buffer can be longer than the message (8 KiB by default), so a trimmed copy is
          // passed unless the lengths match exactly.
          final byte [] l_arrGsdo = mGsdoByteBuffer;
          boolean success = false;
          Utils.log("LongPollingHttpConnection", "handleGlideServerDataObject - Start", 3);
          if (mProtobufAdapter == null) {
            success = false;
          } else {
            if (l_arrGsdo.length != mGsdoMsgLength) {
              success = mProtobufAdapter.handleIncomingGsdo(Arrays.copyOfRange(l_arrGsdo, 0, mGsdoMsgLength), mGsdoMsgLength, false);
            } else {
              success = mProtobufAdapter.handleIncomingGsdo(l_arrGsdo, mGsdoMsgLength, false);
            }
          }

          // Covers both a rejected message and a missing adapter; the message bytes are reported.
          if (!success) {
            handleErrorOnIncomingData(l_arrGsdo, mGsdoMsgLength);
          }

          // reset everything
          mHeaderBytesRead = 0;
          // Resetting lets the outer loop decode the next header from any bytes left in the list.
          mGsdoMsgLength = -1;
          mGsdoBytesReceived = 0;

          l_bRetVal = true;

        } else if (mIncomingByteBufferList.hasRemaining()) {
          Utils.log("LongPollingHttpConnection", "parseResponse() - how come we didn't get a full GDO and we have more incoming data ... ", 3);
          AppInfo.reportDevInfoWithLogs(GlideApplication.appContext, "LongPollingHttpConnection::parseResponse() - we got incomplete GSDO with remaining data",
                  false, null, null);
        }
      }
    }

    return l_bRetVal;
  }


  /**
   * Base64-encodes the first p_iProtocolHeaderLength bytes (parseResponse passes the message
   * length) without line breaks, and logs them with the session and endpoint. Any exception is
   * caught, so reporting cannot throw into the parse loop.
   */
  protected void handleErrorOnIncomingData(final byte [] p_arrData, final int p_iProtocolHeaderLength) {
    Utils.log("LongPollingHttpConnection", "handleErrorOnIncomingData !!!!!!!!!!!!!", 5);

    try {
      ArrayMap<String, Object> l_extrasMap = new ArrayMap<>(4);
      String base64 = Base64.encodeToString(Arrays.copyOfRange(p_arrData, 0, p_iProtocolHeaderLength), Base64.NO_WRAP);
      l_extrasMap.put("error", base64 );
      l_extrasMap.put("sessionToken", mSessionToken);
      l_extrasMap.put("syncEndPointUrl", mSyncEndPointUrl);
      l_extrasMap.put("syncEndPointPort", mSyncEndPointPort );
      GlideLogger.getInstance().logSpecialError(GlideLoggerConsts.special_errors.SPECIAL_ERRORS_200100_BAD_GSDO, l_extrasMap);
    } catch (Exception e) {
      Utils.log("LongPollingHttpConnection", android.util.Log.getStackTraceString(e), 5);
    }
  }

  /**
   * responseCode is omitted when null, as after an IOException, and errorDetails is omitted when
   * null or empty; callers pass 1 or 0 as success.
   */
  protected void logConnectEvent(final String host, @Nullable final Integer responseCode, final int success,
                                 @Nullable final String errorDetails){
    // send log to server
    ArrayMap<String, Object> extrasMap = new ArrayMap<>(4);
    extrasMap.put("endpointUrl", host);
    if(responseCode != null) {
      extrasMap.put("responseCode", responseCode.intValue());
    }
    extrasMap.put("success", success);
    if(!TextUtils.isEmpty(errorDetails)) {
      extrasMap.put("errorDetails", errorDetails);
    }

    GlideLogger.getInstance().logClientEventType(GlideLoggerConsts.client_events.CLIENT_EVENTS_185000_CLIENT_SYNC_SERVER_CONNECT, -1, extrasMap);
  }

  /**
   * Only clears the flag; a running read loop stops when it next checks it.
   */
  public void stop() {
    mIsLpConnectionRunning = false;
  }
}
