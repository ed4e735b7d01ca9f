/*
 * Converts between epoch timestamps, date strings in a few fixed patterns, and day counts,
 * building a new SimpleDateFormat on every call so no formatter state is shared. Inputs named as
 * Unix time are whole seconds and get multiplied by 1000, while the plain timestamp methods take
 * milliseconds. The expiry and validity checks pass second-based server times through
 * formatLocalDateTime, which renders them as default-zone text, then parse that text with a
 * default-zone formatter to get milliseconds back. Each ParseException is caught inside its method
 * and mapped to a per-method result such as "", -1, null, true or false.
 */
package us.brinonex.elsa.utils;

import android.app.Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import us.brinonex.elsa.R;

public class DateUtils {

    //Special type of dates in Challenge APIs.
    public static final String DAY = "d";

    //Formats
    public static final String READABLE_DAY_MONTH_DATE_FORMAT = "EEEE, MMMM dd";
    public static final String READABLE_MONTH_DATE_YEAR_FORMAT = "MMMM dd, yyyy";
    public static final String YEAR_MONTH_DATE_NON_SEPERATED_FORMAT = "yyyyMMdd";
    public static final String MONTH_BAR_DAY_FORMAT = "MM/dd";

    /**
     * Takes Unix seconds and returns yyyy-MM-dd HH:mm:ss in the default time zone. It formats in
     * UTC, parses that back to the same instant at whole-second precision, then switches the same
     * formatter to the zone of a fresh Calendar (the default zone) and formats again.
     */
    private static String formatLocalDateTime(long unixTimeMillis) {
        SimpleDateFormat utcSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String localDateString = utcSdf.format(new Date(unixTimeMillis * 1000));
        Calendar utcTime = Calendar.getInstance();
        String finalReturnStr = "";
        try {
            Date localDate = utcSdf.parse(localDateString);
            utcSdf.setTimeZone(utcTime.getTimeZone());
            String formattedUtcString = utcSdf.format(localDate);
            finalReturnStr = formattedUtcString;
        } catch (ParseException pex) {
            pex.printStackTrace();
        }
        // Empty only when the round-trip parse throws; callers that parse this result then hit
        // their own ParseException path.
        return finalReturnStr;
    }

    /**
     * Fallback for UTC strings with minutes but no seconds: parses yyyy-MM-dd HH:mm as UTC,
     * reformats in the default zone and appends ":00" so the output matches the pattern
     * convertToLocalTimeZone returns. Null or empty input gives "".
     */
    private static String toLocalMinuteString(String inputDateStr) {
        if (StringUtils.isNullOrEmpty(inputDateStr)) {
            return "";
        }

        try {
            SimpleDateFormat sdf_input = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            sdf_input.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date localDateTime = sdf_input.parse(inputDateStr);

            if (localDateTime != null) {
                SimpleDateFormat sdf_local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                sdf_local.setTimeZone(TimeZone.getDefault());
                inputDateStr = sdf_local.format(localDateTime) + ":00";
            }

            return inputDateStr;
        } catch (ParseException ex) {
            // Text that fits neither pattern is handed back unchanged rather than emptied.
            return inputDateStr;
        }
    }

    /**
     * Reformats yyyyMMdd as yyyy-MM-dd, parsing and formatting in the same default zone so the
     * calendar day is kept. Null or rejected input leaves date null and yields "".
     */
    public static String convertToDateFormat(String dateStr) {
        //From yyyyMMdd
        String dateStrReturn = "";
        if (dateStr != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            Date date = null;
            try {
                date = formatter.parse(dateStr);
            } catch (ParseException e) {
            }
            formatter.applyPattern("yyyy-MM-dd");
            if (date != null) {
                dateStrReturn = String.valueOf(formatter.format(date));
            }

        }
        return dateStrReturn;
    }

    // Convert from UTC timezone to local timezone
    public static String convertToLocalTimeZone(String dateStr) {
        if (StringUtils.isNullOrEmpty(dateStr)) {
            return "";
        }

        // A UTC yyyy-MM-dd HH:mm:ss string is reformatted with the same pattern in the default
        // zone; in a zone at UTC+2, 10:15:00 becomes 12:15:00.
        try {
            SimpleDateFormat sdf_input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            sdf_input.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date localDateTime = sdf_input.parse(dateStr);

            if (localDateTime != null) {
                SimpleDateFormat sdf_local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                sdf_local.setTimeZone(TimeZone.getDefault());
                return sdf_local.format(localDateTime);
            }

            return toLocalMinuteString(dateStr);
        } catch (ParseException e) {
            // Text without seconds fails this pattern, so it retries with the minute pattern,
            // which returns the input unchanged if that also fails.
            return toLocalMinuteString(dateStr);
        }

    }

    // Formats the UTC day of a Unix time in seconds with the given pattern
    public static String getChallengeYMDTFormatByUnixTimeMillis(long unixTimeMillis, String desiredFormat) {
        // An invalid desiredFormat makes the SimpleDateFormat constructor below throw
        // IllegalArgumentException, which is not caught here.
        SimpleDateFormat utcSdf = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String localDateString = utcSdf.format(new Date(unixTimeMillis * 1000));
        Calendar utcTime = Calendar.getInstance();
        String finalReturnStr = "";
        try {
            // Parsing back yields midnight UTC of that day. The desired pattern is then applied in
            // UTC, so the day shown is the UTC day and any time fields show that midnight as UTC.
            Date localDate = utcSdf.parse(localDateString);
            utcSdf.setTimeZone(utcTime.getTimeZone());
            SimpleDateFormat desiredSdf = new SimpleDateFormat(desiredFormat, Locale.ROOT);
            desiredSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formattedUtcString = desiredSdf.format(localDate);
            finalReturnStr = formattedUtcString;
        } catch (ParseException pex) {
            pex.printStackTrace();
        }
        return finalReturnStr;
    }

    public static String getDMFormat(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM", Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    public static Date getDate(long timestamp) {
        return new Date(timestamp);
    }

    // xx(th) day of the month
    public static String getDayOfMonthSuffix(final int date) {
        if (date < 1 || date > 31) {
            return "";
        }

        // Eleven to thirteen take "th" although their last digits are 1, 2 and 3.
        if (date >= 11 && date <= 13) {
            return "th";
        }

        // The last digit picks the suffix: 22 gives "nd", 31 gives "st", 25 falls to "th".
        switch (date % 10) {
            case 1: {
                return "st";
            }
            case 2: {
                return "nd";
            }
            case 3: {
                return "rd";
            }
            default: {
                return "th";
            }
        }
    }

    // Only the first 8 characters (yyyyMMdd) of each date are compared
    public static int getDaysBetween(String date1, String date2) {
        // Returns date2 minus date1 in whole days, negative when date2 is earlier; -1 also signals
        // null, empty or unparseable input, so a real difference of -1 looks the same as an error.
        if (!StringUtils.isNullOrEmpty(date1) && !StringUtils.isNullOrEmpty(date2)) {
            try {
                // A string shorter than 8 characters makes substring throw
                // StringIndexOutOfBoundsException, which is not caught.
                date1 = date1.substring(0, 8);
                date2 = date2.substring(0, 8);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                Date d2 = sdf.parse(date2);
                Date d1 = sdf.parse(date1);
                long diff = d2.getTime() - d1.getTime();
                // Both dates parse to default-zone midnight; integer division truncates toward
                // zero, so 129,600,000 ms (one and a half days) counts as 1.
                return (int) (diff / (1000 * 60 * 60 * 24));

            } catch (ParseException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }

    }

    /**
     * Milliseconds timestamp to now in whole days; a timestamp 36 hours ahead gives -1 because
     * division truncates toward zero.
     */
    public static int getDaysExpired(long timestampInMs) {
        return (int) ((System.currentTimeMillis() - timestampInMs) / (1000 * 60 * 60 * 24));
    }

    public static int getDaysExpired(String date) {
        if (StringUtils.isNullOrEmpty(date)) {
            return -1;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        // To trash the rest of the date part.
        date = (date.length() > 8) ? date.substring(0, 8) : date;

        try {
            Date d2 = new Date(System.currentTimeMillis());
            Date d1 = sdf.parse(date);
            long diff = d2.getTime() - d1.getTime();
            // The date parses to default-zone midnight, so 30 hours after it gives 1; future dates
            // give negative counts, and -1 doubles as the null, empty or unparseable result.
            return (int) (diff / (1000 * 60 * 60 * 24));
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Millisecond bounds; a null on either side gives 0, and an end before the start is clamped to
     * 0.
     */
    public static int getDaysPassed(Long startTimeInMS, Long endTime) {
        if (startTimeInMS != null && endTime != null) {
            int daysPassed = (int) ((endTime - startTimeInMS) / (1000 * 60 * 60 * 24));
            return Math.max(daysPassed, 0);
        }
        return 0;
    }

    public static String getDefaultTimeZone() {
        // Short display name of the default time zone
        return TimeZone.getDefault() != null ? TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) : null;
    }

    /**
     * Milliseconds left until a server end time in Unix seconds, measured from a local time in
     * milliseconds. A zero end time gives -1, an end already reached gives 0. For an end of 1000 s
     * and a local time of 400,000 ms the result is 600,000 ms.
     */
    public static long getDiscountExpireTimeInMillis(long toTimeStampServer, long fromTimeStampLocal) {
        if (toTimeStampServer == 0) {
            return -1;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String finalTimeString = formatLocalDateTime(toTimeStampServer);
        try {
            Date toTimeStampDate = sdf.parse(finalTimeString);
            Date fromTimeStampDate = new Date(fromTimeStampLocal);
            long diff = toTimeStampDate.getTime() - fromTimeStampDate.getTime();

            if (diff <= 0) {
                return 0;
            } else {
                return diff;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static long getDiscountExpireTimeInMillis(String toTimeStampServer, long fromTimeStampLocal) {
        try {
            // Null or non-numeric text makes Long.valueOf throw NumberFormatException, mapped to
            // the same -1 as a missing end time.
            return getDiscountExpireTimeInMillis(Long.valueOf(toTimeStampServer), fromTimeStampLocal);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    //timestamp should be in UTC server's Time zone
    public static long getEventExpireTimeInMillis(long toTimeStamp, long fromTimeStamp) {
        // Both bounds here are Unix seconds and both go through formatLocalDateTime; only a zero
        // end time counts as unset, while a zero start is an ordinary epoch value.
        if (toTimeStamp == 0) {
            return -1;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String finalTimeString = formatLocalDateTime(toTimeStamp);
        String finalTimeString2 = formatLocalDateTime(fromTimeStamp);
        try {
            Date toTimeStampDate = sdf.parse(finalTimeString);
            Date fromTimeStampDate = sdf.parse(finalTimeString2);
            long diff = toTimeStampDate.getTime() - fromTimeStampDate.getTime();
            // Clamped so a finished event reports 0; start 3600 s and end 7200 s give 3,600,000
            // ms.
            if (diff <= 0) {
                return 0;
            } else {
                return diff;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Maps a 1-based month to its string resource in the activity's locale; 0, 13 or any other
     * value gives "".
     */
    public static String getLocalizedMonth(int monthNumber, Activity activity) {
        switch (monthNumber) {
            case 1:
                return activity.getString(R.string.january);
            case 2:
                return activity.getString(R.string.february);
            case 3:
                return activity.getString(R.string.march);
            case 4:
                return activity.getString(R.string.april);
            case 5:
                return activity.getString(R.string.may);
            case 6:
                return activity.getString(R.string.june);
            case 7:
                return activity.getString(R.string.july);
            case 8:
                return activity.getString(R.string.august);
            case 9:
                return activity.getString(R.string.september);
            case 10:
                return activity.getString(R.string.october);
            case 11:
                return activity.getString(R.string.november);
            case 12:
                return activity.getString(R.string.december);
            default:
                return "";
        }
    }

    public static String getMBARDFormat(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat(MONTH_BAR_DAY_FORMAT, Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    public static String getReadableDayFormat(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    public static String getReadableDayMonthDateFormat(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat(READABLE_DAY_MONTH_DATE_FORMAT, Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    public static String getReadableMonthDateYearFormat(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat(READABLE_MONTH_DATE_YEAR_FORMAT, Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    public static String getYMD(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    /**
     * This overload formats as dd/MM, the same output as getDMFormat, while the Date overload
     * below gives yyyy-MM-dd.
     */
    public static String getYMDFormat(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM", Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    public static String getYMDFormat(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return formatter.format(date);
    }

    /**
     * Parses to default-zone midnight; unparseable text gives null, so callers must check the
     * result.
     */
    public static Date getYMDFormat(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            return formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getYMDNonSeparatedFormat(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat(YEAR_MONTH_DATE_NON_SEPERATED_FORMAT, Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    public static Date getYMDNonSeparatedFormat(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        try {
            return formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Returns the time in format yyyy-MM-dd HH:mm:ss in the default time zone.
     */
    public static String getYMDTFormat(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    // Converts Unix time in seconds to yyyy-MM-dd HH:mm:ss in the default time zone
    public static String getYMDTFormatByUnixTimeMillis(String unixTimeMillis) {
        // Null or non-numeric text gives "", the same result formatLocalDateTime returns when its
        // round trip fails.
        try {
            return formatLocalDateTime(Long.valueOf(unixTimeMillis));
        } catch (NumberFormatException ex) {
            return "";
        }
    }

    public static String getYMDTNonSeparatedFormat(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    public static Date getYMDTNonSeparatedFormat(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        try {
            return formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Returns the time in format yyyy-MM-dd HH:mm:ss Z in the default time zone.
     */
    public static String getYMDTZFormat(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
        return formatter.format(new Date(timestamp));
    }

    /**
     * True when start <= currentTimeStamp < end, with start and end in Unix seconds and the
     * current time in milliseconds, each bound going through the default-zone text round trip.
     */
    public static boolean isDateValid(long sTimeStamp, long eTimeStamp, long currentTimeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        try {
            String finalTimeString = formatLocalDateTime(sTimeStamp);
            Date currentDateTimeStamp = new Date(currentTimeStamp);
            Date startDate = sdf.parse(finalTimeString);
            long diffStartTime = currentDateTimeStamp.getTime() - startDate.getTime();

            finalTimeString = formatLocalDateTime(eTimeStamp);
            Date endDate = sdf.parse(finalTimeString);
            long endTime = endDate.getTime();
            long currentTime = currentDateTimeStamp.getTime();

            // Start is inclusive, end exclusive: with start 100 s and end 200 s, 100,000 ms is
            // valid but 200,000 ms is not.
            if (diffStartTime >= 0 && (endTime - currentTime) > 0)
                return true;
            else
                return false;

        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isDateValid(String sTimeStamp, String eTimeStamp, long currentTimeStamp) {
        try {
            return isDateValid(Long.valueOf(sTimeStamp), Long.valueOf(eTimeStamp), currentTimeStamp);
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Both strings are yyyy-MM-dd parsed to default-zone midnight. The given day must not start
     * after the real current time, and the end day is judged in whole days from now, so the
     * promotion holds through the whole end day.
     */
    public static boolean isDiscountAvailable(String localTimeNowStr, String promotionEndDateStr) {
        if (StringUtils.isNullOrEmpty(promotionEndDateStr)) {
            return true; // No end date means the discount is available.
        }

        //Local time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        try {
            Date localTime = new Date(System.currentTimeMillis());
            Date startDate = sdf.parse(localTimeNowStr);
            long diffStartTime = localTime.getTime() - startDate.getTime();

            Date endDate = sdf.parse(promotionEndDateStr);
            // toDays truncates toward zero: an end midnight 20 hours ago gives 0 days and the
            // discount still holds; 24 hours ago gives -1 and ends it.
            long days = TimeUnit.MILLISECONDS.toDays(endDate.getTime() - localTime.getTime());

            // The end date is compared in whole days.
            return diffStartTime >= 0 && ((int) days >= 0);

        } catch (ParseException e) {
            e.printStackTrace();
            // A parse failure leaves the discount available, as a missing end date does.
            return true;
        }
    }

    /**
     * Reads the string as Unix seconds and reports whether that instant is before now; the zone
     * given to Calendar does not change the instant from getTime. Non-numeric text throws
     * NumberFormatException to the caller.
     */
    public static boolean isExpired(String timeStamp) {
        TimeZone londonTime = TimeZone.getTimeZone("Europe/Lisbon");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
        sdf.setTimeZone(londonTime);
        long epochTimeStamp = Long.valueOf(timeStamp) * 1000;
        Date dt = new Date(epochTimeStamp);

        return dt.before(Calendar.getInstance(londonTime).getTime());
    }

    /**
     * Both strings are yyyy-MM-dd HH:mm:ss in the default zone. An empty comparePublishTime counts
     * as new and an empty baseTime as not; otherwise the result is true only when
     * comparePublishTime is strictly earlier than baseTime, and equal times or parse failures give
     * false.
     */
    public static boolean isLatestNew(String comparePublishTime, String baseTime) {
        if (StringUtils.isNullOrEmpty(comparePublishTime)) {
            return true;
        }

        if (StringUtils.isNullOrEmpty(baseTime)) {
            return false;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date currentDateTime = sdf.parse(baseTime);
            Date compareDateTime = sdf.parse(comparePublishTime);

            if (currentDateTime != null && compareDateTime != null) {
                long diffStartTime = currentDateTime.getTime() - compareDateTime.getTime();
                return (diffStartTime > 0);
            }
        } catch (ParseException e) {
            return false;
        }

        return false;
    }

    /**
     * Compares default-zone calendar days via yyyyMMdd text, so 23:59 and 00:01 on consecutive
     * days differ though two minutes apart.
     */
    public static boolean isSameDay(long timestamp1, long timestamp2) {
        SimpleDateFormat formatter = new SimpleDateFormat(YEAR_MONTH_DATE_NON_SEPERATED_FORMAT, Locale.ENGLISH);

        String day1 = formatter.format(new Date(timestamp1));
        String day2 = formatter.format(new Date(timestamp2));

        if (StringUtils.isNullOrEmpty(day1) || StringUtils.isNullOrEmpty(day2)) {
            return false;
        }

        return day1.equalsIgnoreCase(day2);
    }
}
