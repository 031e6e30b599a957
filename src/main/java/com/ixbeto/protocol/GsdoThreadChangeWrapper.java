package com.ixbeto.protocol;

import android.text.TextUtils;

import com.google.protobuf.ByteString;

import app.log.StringHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Read-only view over the thread-change part of a GSDO; every getter tolerates a null GSDO and
 * returns null, -1 or false instead of throwing.
 */
public class GsdoThreadChangeWrapper
{
    private Gsdo.GSDO gsdo;
    /**
     * Filled on first successful lookup so later calls skip the hex conversion; stays empty and is
     * recomputed while no id is found.
     */
    private String cachedThreadId = null;

    public GsdoThreadChangeWrapper(Gsdo.GSDO glideServerDataObject)
    {
        gsdo = glideServerDataObject;
    }

    /**
     * Returns the thread id, preferring the bytes field over the string field; null when the GSDO
     * is null or neither field is set.
     */
    public String getThreadId()
    {
        if (gsdo == null)
            return null;

        // we try to use the ThreadId bytes field first ...
        if (TextUtils.isEmpty(cachedThreadId))
        {
            ByteString b = gsdo.getThreadChange().getThreadId();
            if (b != null && !b.isEmpty())
            {
                byte[] bytes = b.toByteArray();

                // Bytes become lowercase hex and are then dashed by length, so 16 bytes give 32
                // hex chars in 8-4-4-4-12 form.
                cachedThreadId = ProtobufGsdoHelper.formatUuid(ProtobufGsdoHelper.toHexString(bytes));
            }
        }

        // if the StrThreadId field is valid, and we not already have a Thread ID. then use it ...
        if (TextUtils.isEmpty(cachedThreadId) && gsdo.getThreadChange().hasStrThreadId())
            cachedThreadId = gsdo.getThreadChange().getStrThreadId();

        // Result is discarded; this line has no effect on the returned value.
        TextUtils.isEmpty(cachedThreadId);

        return cachedThreadId;
    }

    /**
     * Merges byte-form and string-form user ids into one list with duplicates removed; order is
     * not preserved because a HashSet is used.
     */
    public ArrayList<String> getUsers()
    {
        if (gsdo == null)
            return null;

        // Add all of the user IDs to a Set so we filter out any duplicate IDs
        HashSet<String> userSet = new HashSet<>();

        // First let's add all of the old ByteString type IDs
        List<ByteString> usersBS = gsdo.getThreadChange().getUsersList();
        if (usersBS != null && !usersBS.isEmpty())
        {
            for (ByteString b : usersBS)
            {
                // Empty byte entries are skipped so formatUuid never sees an empty string and logs
                // a warning.
                if (b != null && !b.isEmpty())
                {
                    byte[] bytes = b.toByteArray();

                    String userId = ProtobufGsdoHelper.formatUuid(ProtobufGsdoHelper.toHexString(bytes));

                    userSet.add(userId);
                }
            }
        }

        // Second, we add the new String user IDs
        List<String> usersStr = gsdo.getThreadChange().getStrUsersList();
        if (usersStr != null && !usersStr.isEmpty())
        {
            // A string id equal to a formatted byte id collapses into one entry only if both use
            // lowercase hex with the same dashes.
            userSet.addAll(usersStr);
        }

        // Convert our Set to an ArrayList
        ArrayList<String> userIds = new ArrayList<String>(userSet);

        return userIds;
    }

    /**
     * Same fallback as the thread id: bytes field first, then the string field only when the bytes
     * produced nothing.
     */
    public String getAffectedUserId()
    {
        if (gsdo == null)
            return null;

        String affectedUserId = null;

        // we try to use the AffectedUserId bytes field first ...
        ByteString b = gsdo.getThreadChange().getAffectedUserId();
        if (b != null && !b.isEmpty())
        {
            affectedUserId = ProtobufGsdoHelper.formatUuid(ProtobufGsdoHelper.toHexString(b.toByteArray()));
        }

        // if the new StrAffectedUserId field is valid, and we not already have an AffectedUserId. then use it ...
        if (TextUtils.isEmpty(affectedUserId) && gsdo.getThreadChange().hasStrAffectedUserId())
            affectedUserId = gsdo.getThreadChange().getStrAffectedUserId();

        TextUtils.isEmpty(affectedUserId);

        return affectedUserId;
    }

    /**
     * -1 marks a missing GSDO and must stay outside the range of real action numbers compared in
     * isActionOne and isActionThree.
     */
    public int getAction()
    {
        if (gsdo == null)
            return -1;

        return gsdo.getThreadChange().getAction();
    }

    public String getName()
    {
        if (gsdo == null)
            return null;

        return gsdo.getThreadChange().getName();
    }

    /**
     * -1 means no GSDO; a present GSDO without the field returns the protobuf default instead.
     */
    public long getCreatedAtMs()
    {
        if (gsdo == null)
            return -1;

        return gsdo.getThreadChange().getCreatedAtMs();
    }

    public long getHideBeforeMs() {

        if (gsdo == null)
            return -1;

        return gsdo.getThreadChange().getHideBeforeMs();
    }

    /**
     * Creator id follows the same bytes-then-string order as the other id getters.
     */
    public String getCreatorId()
    {
        if (gsdo == null)
            return null;

        String creatorId = null;

        // we try to use the CreatorId bytes field first ...
        ByteString b = gsdo.getThreadChange().getCreatorId();
        if (b != null && !b.isEmpty())
        {
            creatorId = ProtobufGsdoHelper.formatUuid(ProtobufGsdoHelper.toHexString(b.toByteArray()));
        }

        // if the new StrCreatorId field is valid, and we not already have a CreatorId. then use it ...
        if (TextUtils.isEmpty(creatorId) && gsdo.getThreadChange().hasStrCreatorId())
            creatorId = gsdo.getThreadChange().getStrCreatorId();

        TextUtils.isEmpty(creatorId);

        return creatorId;
    }

    /**
     * Message id follows the bytes-then-string order; unlike its siblings it has no cache.
     */
    public String getMessageId()
    {
        if (gsdo == null)
            return null;

        String messageId = null;

        // we try to use the MessageId bytes field first ...
        ByteString b = gsdo.getThreadChange().getMessageId();
        if (b != null && !b.isEmpty())
        {
            messageId = ProtobufGsdoHelper.formatUuid(ProtobufGsdoHelper.toHexString(b.toByteArray()));
        }

        // if the new StrMessageId field is valid, and we not already have a MessageId. then use it ...
        if (TextUtils.isEmpty(messageId) && gsdo.getThreadChange().hasStrMessageId())
            messageId = gsdo.getThreadChange().getStrMessageId();

        return messageId;
    }

    /**
     * False when the GSDO is null, because getAction then returns -1.
     */
    public boolean isActionThree()
    {
        return getAction() == 3;
    }

    public boolean isActionOne()
    {
        return getAction() == 1;
    }

    /**
     * Created (1), or new to the affected user because they were invited (3).
     */
    public boolean isThreadCreated()
    {
        return isActionOne() || isActionThree();
    }

    public boolean isThreadUpdated()
    {
        return getAction() == 4;
    }

    public boolean isThreadTypeTwo()
    {
        if (gsdo == null)
            return false;

        return gsdo.getThreadChange().getThreadType() == 2;
    }

    public boolean isThreadTypeOne()
    {
        if (gsdo == null)
            return false;

        return gsdo.getThreadChange().getThreadType() == 1;
    }

    /**
     * Falls back to the raw action number when the enum lookup fails, since forNumber returns null
     * for unknown values and name() then throws.
     */
    public String toString()
    {
        if (gsdo == null)
            return "Empty Data Object";

        StringBuilder stringBuilder = StringHelper.startBuilder("GsdoThreadChangeWrapper - ");

        stringBuilder.append("ThreadId: ");
        stringBuilder.append(getThreadId());

        stringBuilder.append(" Action: ");

        try
        {
            stringBuilder.append(Gsdo.ThreadChangeAction.forNumber(gsdo.getThreadChange().getAction()).name());
        }
        catch (Exception e)
        {
            stringBuilder.append(gsdo.getThreadChange().getAction());
        }

        return stringBuilder.toString();
    }
}
