/*
 * Stand-in for Google Mobile Vision (com.google.android.gms.vision), which no registry serves:
 * detect() hands the frame's bitmap pixels to ZXing (com.google.zxing:core) and decodes them for
 * real. At most one barcode is found per frame; an image without one gives an empty array.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Bitmap bitmap = frame == null ? null : frame.getBitmap();
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return found;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            // A reader per call: the still-image path and the camera thread may decode at once.
            Result result = new MultiFormatReader().decode(image, hints);
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            found.put(0, barcode);
        } catch (ReaderException e) {
            // NotFoundException (no barcode), or a damaged one: nothing found.
        }
        return found;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** Every format ZXing reads is tried, whatever is asked for. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
