// Stand-in for the com.bigkoo.pickerview library (option picker), written for this project.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.view.WheelOptions;
import com.mivenex.core.R;

import java.util.List;

/**
 * Dialog with up to three linked option wheels; OK reports the chosen indexes.
 */
public class OptionsPickerView extends BasePickerView
{
    /** Told the indexes chosen with OK and the clicked view. */
    public interface OnOptionsSelectListener
    {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    private final OnOptionsSelectListener mListener;
    private final WheelOptions mWheelOptions;

    private OptionsPickerView(Builder builder)
    {
        super(builder.mContext, true);
        mListener = builder.mListener;
        int[] ids = {R.id.options1, R.id.options2, R.id.options3};
        for (int id : ids)
        {
            WheelView wheel = new WheelView(builder.mContext);
            wheel.setId(id);
            mWheelRow.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        mWheelOptions = new WheelOptions(mWheelRow, true);
        mWheelOptions.setLabels(builder.mLabel1, builder.mLabel2, builder.mLabel3);
    }

    /** Sets the lists: the first level, one list per first item, one list per first and second item. */
    public void setPicker(List options1Items, List options2Items, List options3Items)
    {
        mWheelOptions.setPicker(options1Items, options2Items, options3Items);
    }

    public void setSelectOptions(int option1, int option2, int option3)
    {
        mWheelOptions.setCurrentItems(option1, option2, option3);
    }

    @Override
    void onSubmit(View clickView)
    {
        if (mListener != null)
        {
            int[] items = mWheelOptions.getCurrentItems();
            mListener.onOptionsSelect(items[0], items[1], items[2], clickView);
        }
    }

    /** Collects the settings of an OptionsPickerView. */
    public static class Builder
    {
        private final Context mContext;
        private final OnOptionsSelectListener mListener;
        private String mLabel1;
        private String mLabel2;
        private String mLabel3;

        public Builder(Context context, OnOptionsSelectListener listener)
        {
            mContext = context;
            mListener = listener;
        }

        public Builder setLabels(String label1, String label2, String label3)
        {
            mLabel1 = label1;
            mLabel2 = label2;
            mLabel3 = label3;
            return this;
        }

        public OptionsPickerView build()
        {
            return new OptionsPickerView(this);
        }
    }
}
