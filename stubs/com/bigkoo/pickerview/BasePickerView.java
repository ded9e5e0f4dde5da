// Stand-in for the com.bigkoo.pickerview library (picker dialog base), written for this project.
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A dialog at the bottom of the screen with "Cancel" and "OK" above a row of wheels. OK calls
 * onSubmit with the OK button; Cancel, back and (when allowed) a touch outside call onDismissed.
 * The dialog itself is made on the first show().
 */
public abstract class BasePickerView
{
    protected final LinearLayout mWheelRow;
    private final LinearLayout mContent;
    private final boolean mOutSideCancelable;
    private Dialog mDialog;
    private boolean mSubmitted;

    protected BasePickerView(Context context, boolean outSideCancelable)
    {
        mOutSideCancelable = outSideCancelable;
        float density = context.getResources().getDisplayMetrics().density;
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        final Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mContent.addView(bar);
        mWheelRow = new LinearLayout(context);
        mContent.addView(mWheelRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (220 * density)));
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mSubmitted = true;
                mDialog.dismiss();
                onSubmit(ok);
            }
        });
    }

    /** Called when OK is pressed. */
    abstract void onSubmit(View clickView);

    /** Called when the dialog closes without OK. */
    void onDismissed()
    {
    }

    public void show()
    {
        if (mDialog == null)
        {
            mDialog = new Dialog(mContent.getContext());
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(mContent);
            mDialog.setCanceledOnTouchOutside(mOutSideCancelable);
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (!mSubmitted)
                    {
                        onDismissed();
                    }
                }
            });
        }
        mSubmitted = false;
        mDialog.show();
        Window window = mDialog.getWindow();
        if (window != null)
        {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
