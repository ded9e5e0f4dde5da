package com.mivenex.scancode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders a QR code (ZXing encoder) with an optional logo in its centre.
 */
public class QRCode
{
    /**
     * charset (e.g. "UTF-8"), errorCorrection ("L", "M", "Q" or "H") and margin (quiet zone in
     * modules) are left to the encoder's defaults when empty. The logo, when given, is drawn in the
     * centre at logoScale of the code's width (0.2 = a fifth); level "H" keeps such a code
     * readable. Returns null when the content cannot be encoded.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String charset,
                                            String errorCorrection, String margin, int colorBlack,
                                            int colorWhite, Bitmap logo, float logoScale)
    {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        if (!charset.isEmpty())
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        if (!errorCorrection.isEmpty())
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(errorCorrection));
        if (!margin.isEmpty())
            hints.put(EncodeHintType.MARGIN, margin);

        BitMatrix matrix;
        try
        {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e)
        {
            e.printStackTrace();
            // Callers get null instead of an exception when the content does not fit the code.
            return null;
        }

        // Row-major: cell (x, y) goes to index y·width + x. Exactly width × height cells of the
        // matrix are read.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        // A scale outside (0, 1) draws no logo.
        if (logo != null && logoScale > 0 && logoScale < 1)
        {
            float logoW = width * logoScale;
            // The logo keeps its aspect. Example: width 400 and scale 0.2 give 80 px; a 100×50
            // logo then is 40 px high at left 160, top (height−40)/2.
            float logoH = logoW * logo.getHeight() / logo.getWidth();
            float left = (width - logoW) / 2;
            float top = (height - logoH) / 2;
            Canvas canvas = new Canvas(bitmap);
            // A null source rect draws the whole logo, scaled into the target rect.
            canvas.drawBitmap(logo, null, new RectF(left, top, left + logoW, top + logoH), null);
        }
        return bitmap;
    }
}
