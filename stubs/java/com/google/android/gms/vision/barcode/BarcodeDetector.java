// Stand-in for Play services Vision (com.google.android.gms.vision.barcode.BarcodeDetector): the
// served detector needs a Play services module this host lacks; this one hands the frame's
// luminance to zxing core.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Decodes at most one code per frame and resets the reader after each frame.
 */
public class BarcodeDetector {
    private MultiFormatReader reader;

    private BarcodeDetector() {
        reader = new MultiFormatReader();
        reader.setHints(Collections.<DecodeHintType, Object>singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    public boolean isOperational() {
        return reader != null;
    }

    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> res = new SparseArray<>();
        int w = frame.getMetadata().getWidth(), h = frame.getMetadata().getHeight();
        byte[] y = new byte[w * h];
        ByteBuffer b = frame.getGrayscaleImageData().duplicate();
        b.rewind();
        b.get(y);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false);
        try {
            Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Vision returns every code it finds; here only the first is returned, always under
            // key 0.
            res.put(0, new Barcode(r.getText()));
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        return res;
    }

    public void release() {
        reader = null;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        /**
         * Only 0, all formats, is used by the app.
         */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            // Vision accepts a bitmask of formats, but this stub refuses anything other than 0.
            if (formats != 0) throw new UnsupportedOperationException("only all formats (0)");
            return new BarcodeDetector();
        }
    }
}
