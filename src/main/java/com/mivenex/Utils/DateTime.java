package com.mivenex.Utils;

import java.util.Calendar;

/**
 * Date text with PHP-like letters: Y year, y two-digit year, m/M month, d/D day, h/H hour (0-23),
 * i minute, s second; any other character is copied. Callers pass seconds (server fields such as
 * noti_sdt or expire_date) or milliseconds (System.currentTimeMillis()); a value below 1e11 is
 * taken as seconds. mode is 0 at every call site and selects nothing else.
 */
public class DateTime
{
    /**
     * 1e11 seconds lies thousands of years ahead, while 1e11 ms falls in 1973. So only millisecond
     * times before 1973 are taken as seconds.
     */
    static final long gsSecondsLimit = 100000000000L;

    public static String format(long time, String pattern, int mode)
    {
        long ms = time < gsSecondsLimit ? time * 1000L : time;
        // A Calendar from getInstance uses the device's default time zone, so the text shows local
        // time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            switch (c)
            {
                case 'Y':
                    sb.append(String.format("%04d", cal.get(Calendar.YEAR)));
                    break;
                case 'y':
                    // Example: 2024 gives "24".
                    sb.append(String.format("%02d", cal.get(Calendar.YEAR) % 100));
                    break;
                case 'm':
                case 'M':
                    // Calendar.MONTH counts from 0, so January becomes "01".
                    sb.append(String.format("%02d", cal.get(Calendar.MONTH) + 1));
                    break;
                case 'd':
                case 'D':
                    sb.append(String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
                    break;
                case 'h':
                case 'H':
                    // Both letters give the 24-hour clock. There is no AM/PM letter.
                    sb.append(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)));
                    break;
                case 'i':
                    sb.append(String.format("%02d", cal.get(Calendar.MINUTE)));
                    break;
                case 's':
                    sb.append(String.format("%02d", cal.get(Calendar.SECOND)));
                    break;
                default:
                    // There is no escape, so a listed letter can't be printed as text.
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A numeric text is formatted as a time; an empty or non-numeric text is returned unchanged.
     */
    public static String format(String time, String pattern, int mode)
    {
        try
        {
            // Blanks are trimmed. Empty or non-numeric text throws here and is returned unchanged.
            return format(Long.parseLong(time.trim()), pattern, mode);
        }
        catch (NumberFormatException e)
        {
            return time;
        }
    }

    /**
     * The current time.
     */
    public static String format(String pattern)
    {
        // Current milliseconds are far above 1e11, so they are never taken as seconds.
        return format(System.currentTimeMillis(), pattern, 0);
    }

    /**
     * The same raw offset as UtilsField.timezone() (milliseconds from UTC, daylight saving
     * excluded).
     */
    public static int timezone()
    {
        return UtilsField.timezone();
    }
}
