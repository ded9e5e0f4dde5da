// Stand-in for the com.bigkoo.pickerview library (option wheels), written for this project.
package com.bigkoo.pickerview.view;

import android.view.View;

import com.bigkoo.pickerview.lib.WheelView;
import com.mivenex.core.R;

import java.util.List;

/**
 * Drives the three option wheels found under a view by the ids options1..options3. The lists are
 * either independent (setNPicker; a null list hides its wheel) or linked (setPicker: the second
 * list holds one list per first item, the third one per first and second item), in which case
 * turning a wheel refills the wheels after it when linkage is on.
 */
public class WheelOptions
{
    private final WheelView mWv1;
    private final WheelView mWv2;
    private final WheelView mWv3;
    private final boolean mLinkage;
    private List mOptions1;
    private List mOptions2;
    private List mOptions3;
    private boolean mLinked;

    public WheelOptions(View view, boolean linkage)
    {
        mWv1 = (WheelView) view.findViewById(R.id.options1);
        mWv2 = (WheelView) view.findViewById(R.id.options2);
        mWv3 = (WheelView) view.findViewById(R.id.options3);
        mLinkage = linkage;
        mWv1.setOnItemSelectedListener(new WheelView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(int index)
            {
                if (mLinked && mLinkage)
                {
                    fillSecond(index);
                }
            }
        });
        mWv2.setOnItemSelectedListener(new WheelView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(int index)
            {
                if (mLinked && mLinkage)
                {
                    fillThird();
                }
            }
        });
    }

    public void setTextContentSize(int size)
    {
        mWv1.setTextSize(size);
        mWv2.setTextSize(size);
        mWv3.setTextSize(size);
    }

    public void setLabels(String label1, String label2, String label3)
    {
        mWv1.setLabel(label1);
        mWv2.setLabel(label2);
        mWv3.setLabel(label3);
    }

    public void setTextXOffset(int x1, int x2, int x3)
    {
        mWv1.setTextXOffset(x1);
        mWv2.setTextXOffset(x2);
        mWv3.setTextXOffset(x3);
    }

    public void setCyclic(boolean c1, boolean c2, boolean c3)
    {
        mWv1.setCyclic(c1);
        mWv2.setCyclic(c2);
        mWv3.setCyclic(c3);
    }

    /** Independent lists, one per wheel. */
    public void setNPicker(List options1, List options2, List options3)
    {
        mLinked = false;
        show(mWv1, options1);
        show(mWv2, options2);
        show(mWv3, options3);
    }

    /** Linked lists; see the class comment. */
    public void setPicker(List options1, List options2, List options3)
    {
        mLinked = true;
        mOptions1 = options1;
        mOptions2 = options2;
        mOptions3 = options3;
        show(mWv1, options1);
        fillSecond(mWv1.getCurrentItem());
    }

    /** Fills the second wheel for the given first index, then the third. */
    private void fillSecond(int i1)
    {
        show(mWv2, mOptions2 != null && i1 < mOptions2.size() ? (List) mOptions2.get(i1) : null);
        fillThird();
    }

    /** Fills the third wheel for the current first and second index. */
    private void fillThird()
    {
        int i1 = mWv1.getCurrentItem();
        int i2 = mWv2.getCurrentItem();
        List level = mOptions3 != null && i1 < mOptions3.size() ? (List) mOptions3.get(i1) : null;
        show(mWv3, level != null && i2 < level.size() ? (List) level.get(i2) : null);
    }

    private static void show(WheelView wheel, List items)
    {
        wheel.setVisibility(items == null ? View.GONE : View.VISIBLE);
        wheel.setItems(items);
    }

    public int[] getCurrentItems()
    {
        return new int[]{mWv1.getCurrentItem(), mWv2.getCurrentItem(), mWv3.getCurrentItem()};
    }

    public void setCurrentItems(int option1, int option2, int option3)
    {
        mWv1.setCurrentItem(option1);
        if (mLinked)
        {
            fillSecond(mWv1.getCurrentItem());
        }
        mWv2.setCurrentItem(option2);
        if (mLinked)
        {
            fillThird();
        }
        mWv3.setCurrentItem(option3);
    }
}
