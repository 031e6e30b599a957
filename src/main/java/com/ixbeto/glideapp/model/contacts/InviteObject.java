/*
 * Models one invite message queued on the phone: the target data, the message body and link, the
 * send and server-report statuses, and the attempt timestamps. Constant tables give the codes for
 * statuses, categories and target types. Most members are plain accessors. getIsMessageBodyCustom
 * turns null into false. getSmsText joins messageBody and link into the final text, using the link
 * placeholder when present. isDayTimeOnly tests the category prefix stored in isoCountry. No call
 * order is required, except that body and link must be set before getSmsText is meaningful.
 */
package com.ixbeto.glideapp.model.contacts;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a pending invite on the phone.
 */
public class InviteObject {
    /** Tags this class for log messages */
    public static final String TAG = "InviteObject";

    @Deprecated
    public static final String DEFAULT_VIDEO_INVITE_URL = "http://invite.example/[video]";

    /** Used for SMS managers */
    public static final int STATUS_SMS_MANAGER_BASELINE = Integer.MIN_VALUE;

    /**
     * Send states run from should send 0, to awaiting confirmation 1, to sent 2. The failure codes
     * below them are all negative.
     */
    public static final int STATUS_SHOULD_SEND = 0;

    /** We have attempted to send the SMS body, but haven't yet received confirmation it can be
     *  considered as 'sent' until it is confirmed */
    public static final int STATUS_AWAITING_SEND_CONFIRMATION = 1;

    public static final int STATUS_SENT = 2;

    /**
     * These distinct negative codes keep failure states apart from the non-negative send states
     * above.
     */
    public static final int STATUS_CHECK_BLOCKED_INFLIGHT = -1;
    public static final int STATUS_CHECK_BLOCKED = -2;
    public static final int STATUS_INVALID_PARAMS = -3;

    @Deprecated
    public static final int STATUS_BLOCKED = -99;

    public static final int STATUS_INVALID_NUMBER = -100;

    @Deprecated
    public static final String VIDEO_COUNTRY_CODE = "VIDEO_COUNTRY_CODE";

    /**
     * Category strings compared by exact text, so the values must not change without changing what
     * they are compared with.
     */
    public static final String INVITE_CATEGORY_PSEUDO_SMS = "INVITE_COUNTRY_CODE_FUNKY";
    public static final String INVITE_CATEGORY_BULK = "INVITE_COUNTRY_CODE_BULK";
    public static final String INVITE_CATEGORY_BULK_SUGGESTED =
        "INVITE_COUNTRY_CODE_BULK_SUGGESTED";
    public static final String INVITE_CATEGORY_PSEUDO_SMS_OneToOne =
        "INVITE_COUNTRY_CODE_FUNKY_OneToOne";
    public static final String INVITE_CATEGORY_PSEUDO_SMS_Group =
        "INVITE_COUNTRY_CODE_FUNKY_Group";
    /**
     * A prefix rather than a whole category. isDayTimeOnly matches any category that starts with
     * it, such as this text followed by a suffix.
     */
    public static final String INVITE_CATEGORY_REMINDER_SMS_XX =
        "INVITE_CATEGORY_REMINDER_SMS_";

    /**
     * Cherry type sms category.
     */
    public static final String INVITE_CATEGORY_CHERRY = "INVITE_COUNTRY_CODE_CHERRY";

    /**
     * Cherry suggested widget category.
     */
    public static final String INVITE_CATEGORY_CHERRY_SUGGESTED_WIDGET =
        "INVITE_CATEGORY_CHERRY_SUGGESTED_WIDGET";

    /**
     * Server report states are not reported 0, in flight 1, reported 2 and invalid params 3,
     * declared out of numeric order.
     */
    public static final int SERVER_REPORT_STATUS_NOT_REPORTED = 0;

    public static final int SERVER_REPORT_STATUS_REPORTED = 2;

    public static final int SERVER_REPORT_STATUS_REPORT_INFLIGHT = 1;

    public static final int SERVER_REPORT_STATUS_INVALID_PARAMS = 3;

    /**
     * Both defaults are zero, for the last-attempt and first-send-attempt Long fields, which
     * otherwise may hold null.
     */
    public static final long DEFAULT_DATE_TIME_LAST_ATTEMPT = 0;

    public static final long DEFAULT_DATE_TIME_FIRST_SEND_ATTEMPT = 0;

    /**
     * These two target-type codes are distinct. The type field accepts any Integer, so nothing
     * here enforces one of them.
     */
    public static final int TYPE_EMAIL = 0x1f;

    public static final int TYPE_PHONE = 0x2f;

    /**
     * Scheme prefixes including the trailing colon.
     */
    public final static String STRING_CONST_HTTP = "http:";
    public final static String STRING_CONST_HTTPS = "https:";

    /**
     * Placed between body and link when the body has no placeholder, giving a space, a line break
     * and a space.
     */
    public static final String STRING_CONST_TEXT_LINK_SPACER = " \n ";

    /**
     * This text must stay identical to the literal compiled into PLACE_HOLDER_PATTERN, because the
     * pattern repeats it instead of using this constant.
     */
    public static final String PLACE_HOLDER = "${link}";

    /**
     * LITERAL makes "$" and the braces plain characters, so the pattern finds the placeholder text
     * exactly, not as regex syntax.
     */
    public final static Pattern PLACE_HOLDER_PATTERN =
        Pattern.compile("${link}",
            Pattern.LITERAL);

    private Long id;

    private Integer timesAttempted;

    private String isoCountry;

    private Integer type;

    private String data;

    private String messageBody;

    private String link;

    private Boolean isMessageBodyCustom;

    private Long dateTimeLastAttempt;

    private Long dateTimeFirstSendAttempt;

    private Long dateTimeCreatedAt;

    private Integer status;

    private Integer serverReportStatus;

    private String metaData;

    private String linkedGlideMessageId;

    private Long dateTimeEarliestAllowedSend;


    public InviteObject() {
    }


    /**
     * Takes all sixteen fields in declaration order. Several neighbouring arguments share a type,
     * like the three Long timestamps, so a swapped pair still compiles.
     */
    public InviteObject(Long aId, Integer aTimesAttempted, String aIsoCountry, Integer aType,
        String someData, String aMessageBody, String aLink, Boolean anIsMessageBodyCustom,
        Long aDateTimeLastAttempt, Long aDateTimeFirstSendAttempt, Long aDateTimeCreatedAt,
        Integer aStatus, Integer aServerReportStatus, String aMetaData,
        String aLinkedGlideMessageId, Long aDateTimeEarliestAllowedSend) {
        id = aId;
        timesAttempted = aTimesAttempted;
        isoCountry = aIsoCountry;
        type = aType;
        data = someData;
        messageBody = aMessageBody;
        link = aLink;
        isMessageBodyCustom = anIsMessageBodyCustom;
        dateTimeLastAttempt = aDateTimeLastAttempt;
        dateTimeFirstSendAttempt = aDateTimeFirstSendAttempt;
        dateTimeCreatedAt = aDateTimeCreatedAt;
        status = aStatus;
        serverReportStatus = aServerReportStatus;
        metaData = aMetaData;
        linkedGlideMessageId = aLinkedGlideMessageId;
        dateTimeEarliestAllowedSend = aDateTimeEarliestAllowedSend;
    }


    public String getData() {
        return data;
    }


    public Long getDateTimeCreatedAt() {
        return dateTimeCreatedAt;
    }


    public Long getDateTimeEarliestAllowedSend() {
        return dateTimeEarliestAllowedSend;
    }


    public Long getDateTimeFirstSendAttempt() {
        return dateTimeFirstSendAttempt;
    }


    public Long getDateTimeLastAttempt() {
        return dateTimeLastAttempt;
    }


    public Long getId() {
        return id;
    }


    public Boolean getIsMessageBodyCustom() {
        // Unlike the other getters, this one replaces null with FALSE, so callers can unbox it
        // without a null check.
        return isMessageBodyCustom == null ? Boolean.FALSE : isMessageBodyCustom;
    }

    @Deprecated
    public String getIsoCountry() {
        return isoCountry;
    }


    public String getLink() {
        return link;
    }


    public String getLinkedGlideMessageId() {
        return linkedGlideMessageId;
    }


    public String getMessageBody() {
        return messageBody;
    }


    public String getMetaData() {
        return metaData;
    }


    public Integer getServerReportStatus() {
        return serverReportStatus;
    }


    public Integer getStatus() {
        return status;
    }


    public Integer getTimesAttempted() {
        return timesAttempted;
    }


    public Integer getType() {
        return type;
    }


    public void setData(String someData) {
        data = someData;
    }


    public void setDateTimeCreatedAt(Long aDateTimeCreatedAt) {
        dateTimeCreatedAt = aDateTimeCreatedAt;
    }


    public void setDateTimeEarliestAllowedSend(Long aDateTimeEarliestAllowedSend) {
        dateTimeEarliestAllowedSend = aDateTimeEarliestAllowedSend;
    }


    public void setDateTimeFirstSendAttempt(Long aDateTimeFirstSendAttempt) {
        dateTimeFirstSendAttempt = aDateTimeFirstSendAttempt;
    }


    public void setDateTimeLastAttempt(Long aDateTimeLastAttempt) {
        dateTimeLastAttempt = aDateTimeLastAttempt;
    }


    public void setId(Long anId) {
        id = anId;
    }


    public void setIsMessageBodyCustom(Boolean anIsMessageBodyCustom) {
        isMessageBodyCustom = anIsMessageBodyCustom;
    }


    public void setMessageBody(String aMessageBody) {
        messageBody = aMessageBody;
    }


    public void setMetaData(String aMetaData) {
        metaData = aMetaData;
    }


    public void setServerReportStatus(Integer aServerReportStatus) {
        serverReportStatus = aServerReportStatus;
    }

    @Deprecated
    public void setIsoCountry(String aIsoCountry) {
        isoCountry = aIsoCountry;
    }


    public void setLink(String aLink) {
        link = aLink;
    }


    public void setLinkedGlideMessageId(String aLinkedGlideMessageId) {
        linkedGlideMessageId = aLinkedGlideMessageId;
    }


    public void setStatus(Integer aStatus) {
        status = aStatus;
    }


    public void setTimesAttempted(Integer aTimesAttempted) {
        timesAttempted = aTimesAttempted;
    }


    public void setType(Integer aType) {
        type = aType;
    }


    /**
     * The text the SMS sends: the body with every PLACE_HOLDER replaced by the link, or, when the
     * body has no place holder, the body with the link after STRING_CONST_TEXT_LINK_SPACER.
     */
    public String getSmsText() {
        // Null body or link are treated as empty text, so the method never fails on them.
        String body = messageBody == null ? "" : messageBody;
        String aLink = link == null ? "" : link;
        // The pattern is literal, so find() succeeds only on the exact placeholder text.
        Matcher matcher = PLACE_HOLDER_PATTERN.matcher(body);
        if (matcher.find()) {
            // quoteReplacement keeps any "$" or "\" in the link as plain characters. For example,
            // body "Join ${link} now" with link "L" gives "Join L now", and every occurrence is
            // replaced.
            return matcher.replaceAll(Matcher.quoteReplacement(aLink));
        }
        // With no placeholder and no link, the body is returned alone, so no trailing spacer is
        // added.
        if (aLink.isEmpty()) {
            return body;
        }
        // For example, body "Hi" with link "L" gives "Hi \n L".
        return body + STRING_CONST_TEXT_LINK_SPACER + aLink;
    }


    /**
     * Reminders are sent in the day time only (see GlideSmsService.getTimeUntilDayTime).
     */
    public boolean isDayTimeOnly() {
        // The category prefix is read from the deprecated isoCountry field. A null value, or any
        // category without the prefix, returns false.
        return isoCountry != null && isoCountry.startsWith(INVITE_CATEGORY_REMINDER_SMS_XX);
    }


    /**
     * Lists every field, including the deprecated isoCountry, and prints the raw messageBody and
     * link rather than the combined getSmsText result.
     */
    @Override
    public String toString() {
        StringBuilder lBuilder = new StringBuilder();

        lBuilder.append("InviteObject [id=");
        lBuilder.append(id);
        lBuilder.append(", timesAttempted=");
        lBuilder.append(timesAttempted);
        lBuilder.append(", isoCountry=");
        lBuilder.append(isoCountry);
        lBuilder.append(", type=");
        lBuilder.append(type);
        lBuilder.append(", data=");
        lBuilder.append(data);
        lBuilder.append(", messageBody=");
        lBuilder.append(messageBody);
        lBuilder.append(", link=");
        lBuilder.append(link);
        lBuilder.append(", isMessageBodyCustom=");
        lBuilder.append(isMessageBodyCustom);
        lBuilder.append(", dateTimeLastAttempt=");
        lBuilder.append(dateTimeLastAttempt);
        lBuilder.append(", dateTimeFirstSendAttempt=");
        lBuilder.append(dateTimeFirstSendAttempt);
        lBuilder.append(", dateTimeCreatedAt=");
        lBuilder.append(dateTimeCreatedAt);
        lBuilder.append(", status=");
        lBuilder.append(status);
        lBuilder.append(", serverReportStatus=");
        lBuilder.append(serverReportStatus);
        lBuilder.append(", metaData=");
        lBuilder.append(metaData);
        lBuilder.append(", linkedGlideMessageId=");
        lBuilder.append(linkedGlideMessageId);
        lBuilder.append(", dateTimeEarliestAllowedSend=");
        lBuilder.append(dateTimeEarliestAllowedSend);
        lBuilder.append("]");

        return lBuilder.toString();
    }

}
