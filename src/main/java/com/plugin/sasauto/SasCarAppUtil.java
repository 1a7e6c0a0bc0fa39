/*
 * Shared helpers and constants for the FCM receiver plugin. The payload keys read the incoming
 * data map and also name intent extras. Payload strings are matched against the agency and
 * message-type enums. The helpers normalize titles, pick agency logos, wrap text into rows, test
 * for coordinates and turn the payload's 12-hour timestamp into a 24-hour display string. Every
 * member is static and no state is kept.
 */
package com.plugin.sasauto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import au.gov.vic.emv.sas.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class SasCarAppUtil {

    /**
     * Agency codes, matched case-sensitively against the payload's agency value. NULL is the
     * fallback for a missing or unknown agency.
     */
    enum EnumAgency {
        AV,
        CFA,
        SES,
        DYNAMIC,
        NULL;
    }

    /**
     * Constant names must match the payload's alertType exactly, because they are looked up with
     * valueOf.
     */
    enum MessageType {
        Emergency,
        NonEmergency,
        Admin;
    }

    /**
     * These keys name fields in the FCM data map and are reused as intent extra names.
     */
    protected static final String
//            notification payload key
            NOTIFICATION_PAYLOAD_AGENCY = "agency",
            NOTIFICATION_PAYLOAD_GOOGLE_MSG_ID = "google.message_id",
            NOTIFICATION_PAYLOAD_EVENT_ID = "eventId",
            NOTIFICATION_PAYLOAD_TITLE = "title",
            NOTIFICATION_PAYLOAD_MESSAGE_INPUT_TIMESTAMP = "messageInputTimeStamp",
            NOTIFICATION_PAYLOAD_DESTINATION_LATITUDE = "DestinationLatitude",
            NOTIFICATION_PAYLOAD_DESTINATION_LONGITUDE = "DestinationLongitude",
            NOTIFICATION_PAYLOAD_MESSAGING_TEXT = "messageText",
            NOTIFICATION_PAYLOAD_PAGING_NAME = "pagingName",
            NOTIFICATION_PAYLOAD_ALERT_TYPE = "alertType",
            NOTIFICATION_PAYLOAD_SOUND = "sound",
            NOTIFICATION_USER_PROFILE_ID = "userProfileId";
    protected static final String javascriptNamespace = "cordova.plugin.sas_fcm_receiver";
    protected static final String NOTIFICATION_CHANNEL_ID_DEFAULT = "channel_default_01";
    protected static final String NOTIFICATION_CHANNEL_NAME_PREFIX = "Channel";

    /**
     * Row width in characters that getParts applies to its first two rows.
     */
    private static final int MESSAGE_ROW_CHARACTER_LIMIT = 65;

    /**
     * Null becomes "NULL" and an empty title stays empty. Otherwise the title is upper-cased
     * before the replace, so any casing matches: "NonEmergency call" becomes "NONEMERGENCY CALL"
     * and then "NON-EMERGENCY CALL".
     */
    protected static String refactorNonEmergency(String title) {
        if (title != null) {
            if (!title.isEmpty()) {
                title = title.toUpperCase(Locale.ROOT).replace("NONEMERGENCY", "NON-EMERGENCY");
            }
        }
        if (title == null) {
            title = "NULL";
        }
        return title.toUpperCase(Locale.ROOT);
    }

    /**
     * The agency is compared case-sensitively with the enum names. Null, DYNAMIC, NULL and any
     * other value get the EMV logo.
     */
    protected static Bitmap getBitmapIcon(Context context, String agency) {
        int id;
        if (Objects.equals(agency, EnumAgency.CFA.name())) {
            id = R.drawable.ic_logo_cfa;
        } else if (Objects.equals(agency, EnumAgency.AV.name())) {
            id = R.drawable.ic_logo_av;
        } else if (Objects.equals(agency, EnumAgency.SES.name())) {
            id = R.drawable.ic_logo_ses;
        } else {
            id = R.drawable.ic_logo_emv;
        }
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * Wraps text into at most three rows, splitting on single spaces. A word joins the current row
     * while the row's length (trailing space included) plus the word's length stays within 65;
     * otherwise the row is closed. Once two rows are closed, every remaining word goes into the
     * third row with no limit. An empty string gives one empty row.
     */
    protected static ArrayList<String> getParts(String s) {
        final ArrayList<String> messageList = new ArrayList<String>();
        final String[] arr = s.split(" ");
        StringBuilder temp = new StringBuilder();
        for (final String a : arr) {
            if (messageList.size() == 2) {
                temp = temp.append(a.trim()).append(" ");
            } else if (temp.length() + a.length() <= MESSAGE_ROW_CHARACTER_LIMIT) {
                temp = temp.append(a.trim()).append(" ");
            } else {
                // The word that overflows a row starts the next one.
                messageList.add(temp.toString().trim());
                temp = new StringBuilder();
                temp.append(a.trim());
                temp.append(" ");
            }
        }
        // The row that holds the last word.
        messageList.add(temp.toString().trim());
        return messageList;
    }

    /**
     * True when both coordinates came, non-empty: only then is a Navigate action offered.
     */
    static boolean hasCoordinates(final String latitude, final String longitude) {
        return latitude != null && !latitude.isEmpty() && longitude != null && !longitude.isEmpty();
    }

    /**
     * Exact, case-sensitive match on the constant names, so "cfa" fails while "DYNAMIC" and "NULL"
     * pass.
     */
    public static boolean checkDataInEnumAgency(final String value) {
        for (final EnumAgency agency : EnumAgency.values()) {
            if (agency.name().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects a month-first, 12-hour format such as "3/7/2024 09:05:00 PM". On a missing date or a
     * parse failure it returns the current time instead of throwing.
     */
    public static Long getTimestampFromDate(final String currentDate) {
        final SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.ENGLISH);
        Long timestamp = Calendar.getInstance().getTimeInMillis();
        try {
            final Date mDate = sdf.parse(currentDate);
            timestamp = mDate.getTime();
        } catch (final ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Parses with getTimestampFromDate, then reformats as 24-hour time followed by day-month-year,
     * both in the default time zone. For example, 09:05:00 PM becomes 21:05:00, and month 3 day 7
     * becomes 07-03. A missing or unparseable date shows the current time.
     */
    public static String getFormattedDate(final String currentDate) {
        final Long timestamp = getTimestampFromDate(currentDate);
        final SimpleDateFormat sdfd = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.ENGLISH);
        return sdfd.format(new Date(timestamp));
    }
}
