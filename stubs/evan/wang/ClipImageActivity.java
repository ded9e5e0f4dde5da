// Stand-in for the evan.wang image clip library (clip screen), written for this project.
package evan.wang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Clips a square out of the image given as the intent's data. The image is shown fitted to the
 * screen under a square frame; dragging moves the image. "OK" saves the framed part as a JPEG in
 * the cache folder and returns its file Uri with RESULT_OK; back cancels.
 */
public class ClipImageActivity extends Activity
{
    private ClipView mClipView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bitmap bitmap = null;
        Uri uri = getIntent().getData();
        if (uri != null)
        {
            try
            {
                InputStream in = getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (bitmap == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mClipView = new ClipView(this, bitmap);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mClipView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(ok);
        setContentView(layout);
    }

    private void save()
    {
        try
        {
            File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            mClipView.clip().compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Shows the image under a centred square frame; dragging moves the image. */
    static class ClipView extends View
    {
        private final Bitmap mBitmap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mScale;
        private float mLeft;
        private float mTop;
        private float mLastX;
        private float mLastY;

        ClipView(Activity context, Bitmap bitmap)
        {
            super(context);
            mBitmap = bitmap;
            setBackgroundColor(Color.BLACK);
        }

        private RectF frame()
        {
            float side = Math.min(getWidth(), getHeight()) * 0.8f;
            float l = (getWidth() - side) / 2;
            float t = (getHeight() - side) / 2;
            return new RectF(l, t, l + side, t + side);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            RectF f = frame();
            // The image covers the frame at least, so the clip is always filled.
            mScale = Math.max(f.width() / mBitmap.getWidth(), f.height() / mBitmap.getHeight());
            mLeft = (w - mBitmap.getWidth() * mScale) / 2;
            mTop = (h - mBitmap.getHeight() * mScale) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            RectF dst = new RectF(mLeft, mTop, mLeft + mBitmap.getWidth() * mScale, mTop + mBitmap.getHeight() * mScale);
            canvas.drawBitmap(mBitmap, null, dst, null);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            canvas.drawRect(frame(), mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    RectF f = frame();
                    float w = mBitmap.getWidth() * mScale;
                    float h = mBitmap.getHeight() * mScale;
                    // The image may move only as far as it still covers the frame.
                    mLeft = Math.min(f.left, Math.max(f.right - w, mLeft + event.getX() - mLastX));
                    mTop = Math.min(f.top, Math.max(f.bottom - h, mTop + event.getY() - mLastY));
                    mLastX = event.getX();
                    mLastY = event.getY();
                    invalidate();
                    return true;
            }
            return super.onTouchEvent(event);
        }

        /** The part of the image inside the frame. */
        Bitmap clip()
        {
            RectF f = frame();
            Rect src = new Rect((int) ((f.left - mLeft) / mScale), (int) ((f.top - mTop) / mScale),
                    (int) ((f.right - mLeft) / mScale), (int) ((f.bottom - mTop) / mScale));
            src.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            return Bitmap.createBitmap(mBitmap, src.left, src.top, src.width(), src.height());
        }
    }
}
