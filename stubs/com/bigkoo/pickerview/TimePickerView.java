// Stand-in for the com.bigkoo.pickerview library (date and time picker), written for this project.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;

import com.bigkoo.pickerview.view.WheelTime;

import java.util.Calendar;
import java.util.Date;

/**
 * Dialog with date and time wheels; OK reports the chosen time, closing without OK reports a
 * cancel. It opens on the date last set, or on the current time.
 */
public class TimePickerView extends BasePickerView
{
    /** Told the time chosen with OK, or that the picker was closed without it. */
    public interface OnTimeSelectListener
    {
        void onTimeSelect(Date date, View v);

        void onCancel();
    }

    private final OnTimeSelectListener mListener;
    private final WheelTime mWheelTime;
    private Calendar mDate;

    private TimePickerView(Builder builder)
    {
        super(builder.mContext, builder.mOutSideCancelable);
        mListener = builder.mListener;
        mWheelTime = new WheelTime(mWheelRow, builder.mType);
    }

    public void setDate(Calendar date)
    {
        mDate = date;
    }

    @Override
    public void show()
    {
        mWheelTime.setPicker(mDate != null ? mDate : Calendar.getInstance());
        super.show();
    }

    @Override
    void onSubmit(View clickView)
    {
        if (mListener != null)
        {
            mListener.onTimeSelect(mWheelTime.getTime(), clickView);
        }
    }

    @Override
    void onDismissed()
    {
        if (mListener != null)
        {
            mListener.onCancel();
        }
    }

    /** Collects the settings of a TimePickerView. */
    public static class Builder
    {
        private final Context mContext;
        private final OnTimeSelectListener mListener;
        private boolean[] mType = {true, true, true, true, true, true};
        private boolean mOutSideCancelable = true;

        public Builder(Context context, OnTimeSelectListener listener)
        {
            mContext = context;
            mListener = listener;
        }

        /** Six flags: year, month, day, hour, minute, second. */
        public Builder setType(boolean[] type)
        {
            mType = type;
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable)
        {
            mOutSideCancelable = cancelable;
            return this;
        }

        public TimePickerView build()
        {
            return new TimePickerView(this);
        }
    }
}
