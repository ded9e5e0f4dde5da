// Stand-in for the com.bigkoo.pickerview library (date and time wheels), written for this project.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.lib.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Year (1900-2100), month, day, hour, minute and second wheels in a row; the type flags choose
 * which are shown. The day wheel follows the length of the chosen month.
 */
public class WheelTime
{
    /** Told that the wheels of a WheelTime changed. */
    public interface onChange
    {
        void wheelChange(WheelTime wheelTime);
    }

    private static final int START_YEAR = 1900;
    private static final int END_YEAR = 2100;

    private final WheelView[] mWheels = new WheelView[6];

    /** Adds the wheels to the row; type holds six flags (year, month, day, hour, minute, second). */
    public WheelTime(LinearLayout row, boolean[] type)
    {
        Context context = row.getContext();
        int[] from = {START_YEAR, 1, 1, 0, 0, 0};
        int[] to = {END_YEAR, 12, 31, 23, 59, 59};
        for (int i = 0; i < 6; i++)
        {
            mWheels[i] = new WheelView(context);
            mWheels[i].setItems(numbers(from[i], to[i]));
            mWheels[i].setVisibility(type == null || (i < type.length && type[i]) ? android.view.View.VISIBLE : android.view.View.GONE);
            row.addView(mWheels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        WheelView.OnItemSelectedListener days = new WheelView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(int index)
            {
                fitDays();
            }
        };
        mWheels[0].setOnItemSelectedListener(days);
        mWheels[1].setOnItemSelectedListener(days);
    }

    private static List<String> numbers(int from, int to)
    {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++)
        {
            list.add(i < 10 ? "0" + i : String.valueOf(i));
        }
        return list;
    }

    /** Gives the day wheel as many days as the chosen month has. */
    private void fitDays()
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(START_YEAR + mWheels[0].getCurrentItem(), mWheels[1].getCurrentItem(), 1);
        int day = mWheels[2].getCurrentItem();
        mWheels[2].setItems(numbers(1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        mWheels[2].setCurrentItem(day);
    }

    /** Turns the wheels to the given time. */
    public void setPicker(Calendar date)
    {
        mWheels[0].setCurrentItem(date.get(Calendar.YEAR) - START_YEAR);
        mWheels[1].setCurrentItem(date.get(Calendar.MONTH));
        fitDays();
        mWheels[2].setCurrentItem(date.get(Calendar.DAY_OF_MONTH) - 1);
        mWheels[3].setCurrentItem(date.get(Calendar.HOUR_OF_DAY));
        mWheels[4].setCurrentItem(date.get(Calendar.MINUTE));
        mWheels[5].setCurrentItem(date.get(Calendar.SECOND));
    }

    /** The time the wheels show. */
    public Date getTime()
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(START_YEAR + mWheels[0].getCurrentItem(), mWheels[1].getCurrentItem(), mWheels[2].getCurrentItem() + 1,
                mWheels[3].getCurrentItem(), mWheels[4].getCurrentItem(), mWheels[5].getCurrentItem());
        return c.getTime();
    }
}
