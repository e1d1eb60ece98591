/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar; not served by any
 * registry): text to printer bytes in a code page (the numbers the printer services use: 437,
 * 1252, 5601, 65001 for UTF-8, 997 for UTF-16 ...). A character the code page lacks becomes the
 * given replacement byte.
 */
package com.bixolon.commonlib.emul.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public final class BXLCharacterset {
    private BXLCharacterset() {
    }

    /** The first length characters of text encoded in codePage. */
    public static byte[] GetEncodingText(String text, int length, int codePage, byte replacement) {
        if (text == null) {
            return null;
        }
        String part = text.substring(0, Math.min(Math.max(length, 0), text.length()));
        CharsetEncoder encoder = charset(codePage).newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        if (encoder.isLegalReplacement(new byte[] { replacement })) {
            encoder.replaceWith(new byte[] { replacement });
        }
        try {
            ByteBuffer encoded = encoder.encode(CharBuffer.wrap(part));
            byte[] bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
            return bytes;
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static Charset charset(int codePage) {
        String name;
        switch (codePage) {
            case 65001: name = "UTF-8"; break;
            case 997: name = "UTF-16LE"; break;
            case 5601: name = "EUC-KR"; break;
            case 6605: name = "Big5"; break;
            case 2312: name = "GBK"; break;
            case 8374: name = "Shift_JIS"; break;
            case 7565: name = "JIS_X0201"; break;
            case 7065: name = "x-IBM1098"; break;
            case 8411: case 8414: case 8416: case 8418: case 8442: name = "x-IBM874"; break;
            case 928: name = "ISO-8859-7"; break;
            default:
                if (codePage >= 1250 && codePage <= 1258) {
                    name = "windows-" + codePage;
                } else {
                    name = "IBM" + codePage;
                }
                break;
        }
        try {
            return Charset.forName(name);
        } catch (RuntimeException e) {
            return Charset.forName("IBM437");
        }
    }
}
