/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar; not served by any
 * registry): the ESC/POS barcode builder. One shared buffer; the Add* methods append the commands
 * (GS k for linear codes, GS ( k for two-dimensional ones) and return whether anything was added.
 */
package com.bixolon.commonlib.emul.barcode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class PosBarcode {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    private static final PosBarcode instance = new PosBarcode();

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public static PosBarcode getInstance() {
        return instance;
    }

    public synchronized void BufferClear() {
        buffer.reset();
    }

    public synchronized byte[] PopAll() {
        byte[] data = buffer.toByteArray();
        buffer.reset();
        return data;
    }

    private synchronized void add(byte... command) {
        buffer.write(command, 0, command.length);
    }

    private static byte[] bytes(String data) {
        return data.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** ESC a n: barcode justification left (0), center (1), right (2). */
    public void AddBarAlignment(byte alignment) {
        add(ESC, (byte) 0x61, alignment);
    }

    /**
     * A linear barcode: GS w (module width), GS h (height in dots), GS H (text position: 0 none,
     * 1 above, 2 below), GS f (text font), then GS k m n data.
     */
    public boolean Add1DBarcode(byte symbology, String data, int width, int height, int textPosition, int textFont) {
        if (data == null || data.isEmpty() || data.length() > 255) {
            return false;
        }
        byte[] content = bytes(data);
        add(GS, (byte) 0x77, (byte) width);
        add(GS, (byte) 0x68, (byte) height);
        add(GS, (byte) 0x48, (byte) textPosition);
        add(GS, (byte) 0x66, (byte) textFont);
        add(GS, (byte) 0x6B, symbology, (byte) content.length);
        add(content);
        return true;
    }

    /** GS1-128 (Code 128 starting with FNC1) of the given height, text below. */
    public boolean AddGS1EAN128CCABMobile(String data, int height) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        return Add1DBarcode((byte) 0x49, "{B{1" + data, 2, height, 2, 0);
    }

    /** GS ( k, cn 54 (Data Matrix): module size, store, print. */
    public boolean AddDataMatrixMobile(String data, int moduleSize) {
        return add2D((byte) 0x36, data, new byte[][] { { (byte) 0x43, (byte) moduleSize } });
    }

    /** GS ( k, cn 48 (PDF417): columns, rows, module width, row height, error correction level. */
    public boolean AddPDF417(String data, int columns, int rows, int moduleWidth, int rowHeight, byte errorLevel) {
        return add2D((byte) 0x30, data, new byte[][] {
                { (byte) 0x41, (byte) columns },
                { (byte) 0x42, (byte) rows },
                { (byte) 0x43, (byte) moduleWidth },
                { (byte) 0x44, (byte) rowHeight },
                { (byte) 0x45, (byte) 0x30, errorLevel } });
    }

    /** GS ( k, cn 49 (QR code): model, module size, error correction level ('0' L ... '3' H). */
    public boolean AddQRCode(String data, byte model, int moduleSize, byte errorLevel) {
        return add2D((byte) 0x31, data, new byte[][] {
                { (byte) 0x41, model, (byte) 0x00 },
                { (byte) 0x43, (byte) moduleSize },
                { (byte) 0x45, errorLevel } });
    }

    /** GS ( k, cn 50 (MaxiCode): mode ('2' to '6'). */
    public boolean AddMaxiCode(String data, byte mode) {
        return add2D((byte) 0x32, data, new byte[][] { { (byte) 0x41, mode } });
    }

    /** Each setting as GS ( k pL pH cn fn params, then store the data (fn 80) and print it (fn 81). */
    private boolean add2D(byte cn, String data, byte[][] settings) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        for (byte[] setting : settings) {
            addFunction(cn, setting);
        }
        byte[] content = bytes(data);
        byte[] store = new byte[content.length + 2];
        store[0] = (byte) 0x50;
        store[1] = (byte) 0x30;
        System.arraycopy(content, 0, store, 2, content.length);
        addFunction(cn, store);
        addFunction(cn, new byte[] { (byte) 0x51, (byte) 0x30 });
        return true;
    }

    private void addFunction(byte cn, byte[] function) {
        int length = function.length + 1;
        add(GS, (byte) 0x28, (byte) 0x6B, (byte) (length & 0xFF), (byte) ((length >>> 8) & 0xFF), cn);
        add(function);
    }
}
