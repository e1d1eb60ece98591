/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar with the native
 * libbxl_common.so; not served by any registry): the ESC/POS command builder. One shared buffer;
 * each Add* method appends the command its name gives and returns the number of bytes added.
 */
package com.bixolon.commonlib.emul;

import java.io.ByteArrayOutputStream;

public class EscPosEmul {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte FS = 0x1C;

    private static final EscPosEmul instance = new EscPosEmul();

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public static EscPosEmul getInstance() {
        return instance;
    }

    private synchronized long add(byte... command) {
        buffer.write(command, 0, command.length);
        return command.length;
    }

    private static byte lo(int value) {
        return (byte) (value & 0xFF);
    }

    private static byte hi(int value) {
        return (byte) ((value >>> 8) & 0xFF);
    }

    // ---------------------------------------------------------------- buffer

    public synchronized void BufferClear() {
        buffer.reset();
    }

    public synchronized int BufferSize() {
        return buffer.size();
    }

    /** The buffered bytes; the buffer keeps them. */
    public synchronized byte[] Buffer() {
        return buffer.toByteArray();
    }

    /** The buffered bytes; the buffer is emptied. */
    public synchronized byte[] PopAll() {
        byte[] data = buffer.toByteArray();
        buffer.reset();
        return data;
    }

    public synchronized long PushBack(byte[] data, int length) {
        buffer.write(data, 0, length);
        return length;
    }

    // ---------------------------------------------------------------- print and feed

    /** LF: print and feed one line. */
    public long AddLF() {
        return add((byte) 0x0A);
    }

    /** FF: print the page-mode buffer and return to standard mode. */
    public long AddFF_StandardMode() {
        return add((byte) 0x0C);
    }

    /** CAN: cancel the data in the page-mode print area. */
    public long AddCAN_CancelDataInPM() {
        return add((byte) 0x18);
    }

    /** GS V m: cut (0 full, 1 partial). */
    public long AddBSV_Cutting(byte mode) {
        return add(GS, (byte) 0x56, mode);
    }

    /** GS V m n: feed n and cut (0x41 full, 0x42 partial). */
    public long AddBSV_FeedCutting(byte mode, byte feed) {
        return add(GS, (byte) 0x56, mode, feed);
    }

    /** GS V 1: cut. */
    public long AddGSV_Cutting() {
        return add(GS, (byte) 0x56, (byte) 0x01);
    }

    // ---------------------------------------------------------------- character

    /** ESC E n: emphasized off (0) / on (1). */
    public long AddESCE_Emphasized(byte mode) {
        return add(ESC, (byte) 0x45, mode);
    }

    /** ESC - n: underline off (0), 1 dot (1), 2 dots (2). */
    public long AddESCDash_UnderLinethick(byte thickness) {
        return add(ESC, (byte) 0x2D, thickness);
    }

    /** ESC G n: double strike off (0) / on (1). */
    public long AddESCG_DoubleStrike(byte mode) {
        return add(ESC, (byte) 0x47, mode);
    }

    /** ESC M n: font A (0), B (1), C (2), D (3). */
    public long AddESCM_FontSelect(byte font) {
        return add(ESC, (byte) 0x4D, font);
    }

    /** GS B n: white/black reverse off (0) / on (1). */
    public long AddGSB_Reverse(byte mode) {
        return add(GS, (byte) 0x42, mode);
    }

    /** GS ! n: character size, width in the high and height in the low nibble. */
    public long AddGSExMark_Size(byte size) {
        return add(GS, (byte) 0x21, size);
    }

    /** ESC a n: justification left (0), center (1), right (2). */
    public long AddESCa_Alignment(byte alignment) {
        return add(ESC, (byte) 0x61, alignment);
    }

    /**
     * ESC t n: select the printer's character code table for a code page (437, 850, 1252 ...).
     * Code pages without a single-byte table (Unicode, CJK) add nothing.
     */
    public long AddESCt_Codepage(int codePage) {
        int table = codeTable(codePage);
        if (table < 0) {
            return 0;
        }
        return add(ESC, (byte) 0x74, (byte) table);
    }

    private static int codeTable(int codePage) {
        switch (codePage) {
            case 437: return 0;
            case 7565: return 1;   // Katakana
            case 850: return 2;
            case 860: return 3;
            case 863: return 4;
            case 865: return 5;
            case 1252: return 16;
            case 866: return 17;
            case 852: return 18;
            case 858: return 19;
            case 8442: return 20;  // Thai 42
            case 8411: return 21;  // Thai 11
            case 8414: return 23;  // Thai 14
            case 8416: return 24;  // Thai 16
            case 8418: return 26;  // Thai 18
            case 3031: return 30;  // TCVN-3 (1)
            case 3032: return 31;  // TCVN-3 (2)
            case 737: return 14;
            case 857: return 13;
            case 928: return 15;   // Greek
            case 775: return 33;
            case 855: return 34;
            case 862: return 36;
            case 864: return 37;
            case 7065: return 41;  // Farsi
            case 7572: return 42;  // Khmer
            case 1250: return 45;
            case 1251: return 46;
            case 1253: return 47;
            case 1254: return 48;
            case 1255: return 49;
            case 1256: return 50;
            case 1257: return 51;
            case 1258: return 52;
            default: return -1;
        }
    }

    // ---------------------------------------------------------------- page mode

    /** ESC L: select page mode. */
    public long AddESCL_PageMode() {
        return add(ESC, (byte) 0x4C);
    }

    /** ESC T n: page-mode print direction (0 to 3). */
    public long AddESCT_PMDirection(byte direction) {
        return add(ESC, (byte) 0x54, direction);
    }

    /** ESC W: page-mode print area (origin x, y, width, height as low/high bytes). */
    public long AddESCW_PMArea(byte xL, byte xH, byte yL, byte yH, byte dxL, byte dxH, byte dyL, byte dyH) {
        return add(ESC, (byte) 0x57, xL, xH, yL, yH, dxL, dxH, dyL, dyH);
    }

    /** ESC $: absolute horizontal print position in dots. */
    public long AddESCDollar_AbsolutePosition(int position) {
        return add(ESC, (byte) 0x24, lo(position), hi(position));
    }

    /** GS $: absolute vertical print position in page mode, in dots. */
    public long AddGS_PMAbsolutePosition(int position) {
        return add(GS, (byte) 0x24, lo(position), hi(position));
    }

    /** FS D: a line from (x1, y1) to (x2, y2) in page mode, with the line type. */
    public long AddFSD_Line(int x1, int y1, int x2, int y2, int lineType) {
        return add(FS, (byte) 0x44, (byte) 0x00, lo(x1), hi(x1), lo(y1), hi(y1), lo(x2), hi(x2), lo(y2), hi(y2),
                (byte) lineType);
    }

    /** FS D: a box from (x1, y1) to (x2, y2) in page mode, with the line type. */
    public long AddFSD_Box(int x1, int y1, int x2, int y2, int lineType) {
        return add(FS, (byte) 0x44, (byte) 0x01, lo(x1), hi(x1), lo(y1), hi(y1), lo(x2), hi(x2), lo(y2), hi(y2),
                (byte) lineType);
    }

    // ---------------------------------------------------------------- images

    /** GS ( L fn 69: print the NV graphics stored under key code ("0", '0' + keyCode). */
    public long AddGSBRL_PrintNVImage(int keyCode) {
        return add(GS, (byte) 0x28, (byte) 0x4C, (byte) 0x06, (byte) 0x00, (byte) 0x30, (byte) 0x45,
                (byte) '0', (byte) ('0' + keyCode), (byte) 0x01, (byte) 0x01);
    }

    // ---------------------------------------------------------------- device

    /** ESC p m t1 t2: drawer kick-out pulse on connector pin m, on/off times in 2 ms units. */
    public long AddESCp_GeneratePulse(byte pin, byte onTime, byte offTime) {
        return add(ESC, (byte) 0x70, pin, onTime, offTime);
    }

    /** GS ( A: execute the printer's self test. */
    public long AddGSBRKA_SelfTest() {
        return add(GS, (byte) 0x28, (byte) 0x41, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x02);
    }

    /** GS I n: transmit printer information n (model, code page, ...). */
    public long AddGSI_Information(byte n) {
        return add(GS, (byte) 0x49, n);
    }

    /** GS a n: automatic status back on (all statuses) / off. */
    public long AddGSa_AutoStatusBack(boolean enable) {
        return add(GS, (byte) 0x61, enable ? (byte) 0xFF : (byte) 0x00);
    }

    /** GS 5 A L: lock the printer (custom service). */
    public long AddGSFiveAL_PrinterLock() {
        return add(GS, (byte) 0x35, (byte) 0x41, (byte) 0x4C);
    }

    /** GS 5 A U: unlock the printer (custom service). */
    public long AddGSFiveAU_PrinterUnlock() {
        return add(GS, (byte) 0x35, (byte) 0x41, (byte) 0x55);
    }

    /** GS 5 A S: transmit the lock state ('L' locked, 'U' unlocked; custom service). */
    public long AddGSFiveAS_PrinterLockState() {
        return add(GS, (byte) 0x35, (byte) 0x41, (byte) 0x53);
    }

    /** GS e 5 n: presenter, eject the paper with option n. */
    public long AddGSe_EjectPaper(byte option) {
        return add(GS, (byte) 0x65, (byte) 0x05, option);
    }

    /** GS e 1: presenter, transmit its status. */
    public long AddGSe_PresenterStatus() {
        return add(GS, (byte) 0x65, (byte) 0x01);
    }

    /**
     * Reads a 4-byte automatic status reply into the flag word the services test: 0x01 drawer
     * kick-out pin high, 0x02 offline, 0x04 cover open, 0x08 auto-cutter error, 0x10 battery low,
     * 0x200 paper near end, 0x400 paper empty, 0x800 mechanical error.
     */
    public long AutoStatusBackAnalysis(byte[] status) {
        long result = 0;
        if (status == null || status.length < 4) {
            return result;
        }
        if ((status[0] & 0x04) != 0) result |= 0x01;
        if ((status[0] & 0x08) != 0) result |= 0x02;
        if ((status[0] & 0x20) != 0) result |= 0x04;
        if ((status[1] & 0x08) != 0) result |= 0x08;
        if ((status[3] & 0x01) != 0) result |= 0x10;
        if ((status[2] & 0x03) != 0) result |= 0x200;
        if ((status[2] & 0x0C) != 0) result |= 0x400;
        if ((status[1] & 0x04) != 0) result |= 0x800;
        return result;
    }
}
