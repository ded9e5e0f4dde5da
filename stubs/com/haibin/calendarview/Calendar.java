// Stand-in for the com.haibin.calendarview library (Calendar day cell), written for this project.
package com.haibin.calendarview;

/**
 * One day shown by the calendar views: its date and whether it is today or in the shown month.
 */
public class Calendar
{
    int year;
    int month;
    int day;
    boolean currentDay;
    boolean currentMonth;

    public int getDay()
    {
        return day;
    }

    public boolean isCurrentDay()
    {
        return currentDay;
    }

    public boolean isCurrentMonth()
    {
        return currentMonth;
    }

    /** Day number since the epoch, for comparing and selecting days. */
    long key()
    {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis() / 86400000L;
    }
}
