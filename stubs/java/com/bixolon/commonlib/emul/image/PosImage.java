/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar with the native
 * libbxl_common.so; not served by any registry): the ESC/POS image builder. One shared buffer; an
 * image is loaded, turned black and white at the threshold (after scaling to width when width is
 * positive) and appended as a raster (GS v 0), a column image (ESC *) or an NV graphic (GS 8 L).
 * The printer-specific run-length compression is not reproduced: MakeRLE sends the plain raster.
 */
package com.bixolon.commonlib.emul.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class PosImage {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    private static final PosImage instance = new PosImage();

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private Bitmap bitmap;

    public static PosImage getInstance() {
        return instance;
    }

    public synchronized void BufferClear() {
        buffer.reset();
    }

    public synchronized int BufferSize() {
        return buffer.size();
    }

    public synchronized byte[] PopAll() {
        byte[] data = buffer.toByteArray();
        buffer.reset();
        return data;
    }

    private synchronized void add(byte... data) {
        buffer.write(data, 0, data.length);
    }

    /** Loads an image file; false when it cannot be decoded. */
    public boolean Load(String path) {
        bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        return bitmap != null;
    }

    public boolean Load(Bitmap image) {
        bitmap = image;
        return bitmap != null;
    }

    /**
     * Raster image (GS v 0), preceded by the justification (ESC a: 0 left, 1 center, 2 right).
     * width: dots to scale to (0 or less keeps the image's width); threshold: a pixel darker than
     * it prints black.
     */
    public boolean MakeGSv0(int width, int alignment, int position, int brightness, int threshold, int density, int dither) {
        boolean[][] dots = dots(width, threshold);
        if (dots == null) {
            return false;
        }
        int height = dots.length;
        int rowBytes = (dots[0].length + 7) / 8;
        add(ESC, (byte) 0x61, (byte) alignment);
        add(GS, (byte) 0x76, (byte) 0x30, (byte) 0x00, (byte) rowBytes, (byte) (rowBytes >>> 8), (byte) height,
                (byte) (height >>> 8));
        add(raster(dots, rowBytes));
        return true;
    }

    /** As MakeGSv0 (the device's run-length compression is not reproduced). */
    public boolean MakeRLE(int width, int alignment, int position, int brightness, int threshold, int density, int dither) {
        return MakeGSv0(width, alignment, position, brightness, threshold, density, dither);
    }

    /**
     * Column image for impact dot printers: ESC * 33 (24-dot double density) per band of 24 rows,
     * with 24-dot line spacing, starting at the horizontal position (ESC $) when it is positive.
     */
    public boolean MakeESCStar(int width, int alignment, int position, int brightness, int threshold, int density, int level) {
        boolean[][] dots = dots(width, threshold);
        if (dots == null) {
            return false;
        }
        int height = dots.length;
        int columns = dots[0].length;
        add(ESC, (byte) 0x61, (byte) alignment);
        add(ESC, (byte) 0x33, (byte) 24);
        for (int top = 0; top < height; top += 24) {
            if (position > 0) {
                add(ESC, (byte) 0x24, (byte) position, (byte) (position >>> 8));
            }
            add(ESC, (byte) 0x2A, (byte) 33, (byte) columns, (byte) (columns >>> 8));
            byte[] band = new byte[columns * 3];
            for (int x = 0; x < columns; x++) {
                for (int k = 0; k < 24; k++) {
                    int y = top + k;
                    if (y < height && dots[y][x]) {
                        band[x * 3 + k / 8] |= (byte) (0x80 >> (k % 8));
                    }
                }
            }
            add(band);
            add((byte) 0x0A);
        }
        add(ESC, (byte) 0x32);
        return true;
    }

    /**
     * Stores the image as NV graphics (GS 8 L, fn 67, raster) under key code ("0", '0' + index),
     * the key AddGSBRL_PrintNVImage prints.
     */
    public boolean MakeNVStore(int index, int alignment, int position, int brightness, int threshold, int density, int width) {
        boolean[][] dots = dots(width, threshold);
        if (dots == null) {
            return false;
        }
        int height = dots.length;
        int columns = dots[0].length;
        int rowBytes = (columns + 7) / 8;
        byte[] data = raster(dots, rowBytes);
        int length = 11 + data.length;
        add(GS, (byte) 0x38, (byte) 0x4C, (byte) length, (byte) (length >>> 8), (byte) (length >>> 16),
                (byte) (length >>> 24), (byte) 0x30, (byte) 0x43, (byte) 0x30, (byte) '0', (byte) ('0' + index),
                (byte) 0x01, (byte) columns, (byte) (columns >>> 8), (byte) height, (byte) (height >>> 8),
                (byte) 0x31);
        add(data);
        return true;
    }

    /** The loaded image as black (true) and white dots, rows first; null when there is none. */
    private boolean[][] dots(int width, int threshold) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }
        Bitmap image = bitmap;
        if (width > 0 && width != image.getWidth()) {
            int height = Math.max(1, Math.round(image.getHeight() * (float) width / image.getWidth()));
            image = Bitmap.createScaledBitmap(image, width, height, true);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[][] dots = new boolean[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                dots[y][x] = Color.alpha(p) >= 128 && luminance < threshold;
            }
        }
        return dots;
    }

    private static byte[] raster(boolean[][] dots, int rowBytes) {
        byte[] data = new byte[rowBytes * dots.length];
        for (int y = 0; y < dots.length; y++) {
            for (int x = 0; x < dots[y].length; x++) {
                if (dots[y][x]) {
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
