// Stand-in for the com.karics.library.zxing.android library (camera code scanner), written for this project; there is no camera scanning behind it.
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Code scanner screen. No camera decoding is available here, so the code is typed in: "OK"
 * returns it with RESULT_OK under the extra "codedContent", back cancels.
 */
public class CaptureActivity extends Activity
{
    private static final String DECODED_CONTENT_KEY = "codedContent";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText code = new EditText(this);
        code.setHint("Code");
        code.setSingleLine(true);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent data = new Intent();
                data.putExtra(DECODED_CONTENT_KEY, code.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(code);
        layout.addView(ok);
        setContentView(layout);
    }
}
