/*
 * Turns a string that mixes text with inline ESC-| sequences into ESC/POS bytes. build scans the
 * string with one combined regex. It passes each text run to addText and each matched sequence to
 * getPrinterCommand, and both append to the EscPosEmul buffer, which build clears first and drains
 * at the end. fontWidth and fontHeight are shared state: the scale sequences only set them, and
 * addText applies them before each later text run. Sequences the regex matches but
 * getPrinterCommand does not handle are removed from the text without emitting bytes.
 */
package com.bxl.printer.builder;

import com.bixolon.commonlib.common.BXLHelper;
import com.bixolon.commonlib.emul.EscPosEmul;
import com.bixolon.commonlib.emul.charset.BXLCharacterset;
import com.bixolon.commonlib.log.LogService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EscapeSequenceBuilder
{
    private final static String TAG = EscapeSequenceBuilder.class.getSimpleName();

    /**
     * Every pattern starts with the ESC byte followed by a literal vertical bar. In a matched
     * command, index 0 is ESC, index 1 is '|' and parameters begin at index 2, which is where
     * getPrinterCommand reads.
     */
    private final static String ESC = new String( new byte[] { 0x1b } ) + "\\|";

    /**
     * An optional leading '!' in the attribute patterns selects the off form, which
     * getPrinterCommand detects at index 2.
     */
    private final static String DISABLED = "!";
    private final static String ANY_DIGIT_CHARACTER = "[0-9]";

    private final static String ZERO_OR_MORE = "*";
    private final static String ONE_OR_MORE = "+";
    private final static String ZERO_OR_ONE = "?";

    private final static String VERTICAL_BAR = "\\|";

    private final static String PATTERN;

    /**
     * A digit run before the letters carries a parameter; ZERO_OR_MORE lets it be absent, as in
     * ESC|P, while the ONE_OR_MORE patterns below need at least one digit.
     */
    private final static String PAPER_CUT = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "P";
    private final static String FEED_PAPER_CUT = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "fP";
    private final static String FEED_PAPER_CUT_STAMP = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sP";
    private final static String FIRE_STAMP = ESC + "sL";
    private final static String PRINT_BITMAP = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "B";
	
	private final static String PRINT_TOP_LOGO = ESC + "tL";
	private final static String PRINT_BOTTOM_LOGO = ESC + "bL";
	
    private final static String FEED_LINES = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "lF";
    private final static String FEED_UNITS = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "uF";
    private final static String FEED_REVERSE = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rF";

    private final static String PASS_THROUGH_EMBEDDED_DATA = ESC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "E";
    private final static String PRINT_IN_LINE_BARCODE = ESC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "R";
    /**
     * An asterisk sits between the prefix and the digits, escaped because it is a regex
     * quantifier.
     */
    private final static String PRINT_IN_LINE_RULED_LINE = ESC + "\\*" + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "dL";

    private final static String FONT_TYPEFACE_SELECTION = ESC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "fT";

    private final static String BOLD = ESC + DISABLED + ZERO_OR_ONE + "bC";
    /**
     * Accepts an optional '!' and then one optional digit, so ESC|uC, ESC|2uC and ESC|!uC all
     * match.
     */
    private final static String UNDERLINE = ESC + DISABLED + ZERO_OR_ONE + ANY_DIGIT_CHARACTER  + ZERO_OR_ONE + "uC";
    private final static String ITALIC = ESC + DISABLED + ZERO_OR_ONE + "iC";
    private final static String ALTERNATE_COLOR = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rC";
    private final static String REVERSE_VIDEO = ESC + DISABLED + ZERO_OR_ONE + "rvC";
    private final static String SHADING = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sC";
    private final static String SINGLE_HIGH_WIDE = ESC + "1C";
    private final static String DOUBLE_WIDE = ESC + "2C";
    private final static String DOUBLE_HIGH = ESC + "3C";
    private final static String DOUBLE_HIGH_WIDE = ESC + "4C";
    /**
     * Exactly one digit is allowed, so ESC|3hC matches but ESC|10hC is not recognised and stays in
     * the text.
     */
    private final static String SCALE_HORIZONTALLY = ESC + ANY_DIGIT_CHARACTER + "hC";
    private final static String SCALE_VERTICALLY = ESC + ANY_DIGIT_CHARACTER + "vC";
    private final static String RGB_COLOR = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "fC";
    private final static String SUB_SCRIPT = ESC + DISABLED + ZERO_OR_ONE + "tbC";
    private final static String SUPER_SCRIPT = ESC + DISABLED + ZERO_OR_ONE + "tpC";
    private final static String CENTER = ESC + "cA";
    private final static String RIGHT_JUSTIFY = ESC + "rA";
    private final static String LEFT_JUSTIFY = ESC + "lA";
    private final static String STRIKE_THROUGH = ESC + DISABLED + ZERO_OR_ONE + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "stC";

    private final static String FONT_A = ESC + "aM";
    private final static String FONT_B = ESC + "bM";
    private final static String FONT_C = ESC + "cM";
    private final static String FONT_D = ESC + "dM";

    private final static String NORMAL = ESC + "N";

    static
    {
        // Java alternation tries the groups left to right, and the first that matches at a
        // position wins. For example, ESC|fP fails PAPER_CUT at 'f' and is taken by
        // FEED_PAPER_CUT.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append( "(" + PAPER_CUT + ")|" );
        stringBuilder.append( "(" + FEED_PAPER_CUT + ")|" );
        stringBuilder.append( "(" + FEED_PAPER_CUT_STAMP + ")|" );
        stringBuilder.append( "(" + FIRE_STAMP + ")|" );
        stringBuilder.append( "(" + PRINT_BITMAP + ")|" );
		
		stringBuilder.append( "(" + PRINT_TOP_LOGO + ")|" );
		stringBuilder.append( "(" + PRINT_BOTTOM_LOGO + ")|" );
		
        stringBuilder.append( "(" + FEED_LINES + ")|" );
        stringBuilder.append( "(" + FEED_UNITS + ")|" );
        stringBuilder.append( "(" + FEED_REVERSE + ")|" );
        stringBuilder.append( "(" + PASS_THROUGH_EMBEDDED_DATA + ")|" );
        stringBuilder.append( "(" + PRINT_IN_LINE_BARCODE + ")|" );
        stringBuilder.append( "(" + PRINT_IN_LINE_RULED_LINE + ")|" );
        stringBuilder.append( "(" + FONT_TYPEFACE_SELECTION + ")|" );
        stringBuilder.append( "(" + BOLD + ")|" );
        stringBuilder.append( "(" + UNDERLINE + ")|" );
        stringBuilder.append( "(" + ITALIC + ")|" );
        stringBuilder.append( "(" + ALTERNATE_COLOR + ")|" );
        stringBuilder.append( "(" + REVERSE_VIDEO + ")|" );
        stringBuilder.append( "(" + SHADING + ")|" );
        stringBuilder.append( "(" + SINGLE_HIGH_WIDE + ")|" );
        stringBuilder.append( "(" + DOUBLE_WIDE + ")|" );
        stringBuilder.append( "(" + DOUBLE_HIGH + ")|" );
        stringBuilder.append( "(" + DOUBLE_HIGH_WIDE + ")|" );
        stringBuilder.append( "(" + SCALE_HORIZONTALLY + ")|" );
        stringBuilder.append( "(" + SCALE_VERTICALLY + ")|" );
        stringBuilder.append( "(" + RGB_COLOR + ")|" );
        stringBuilder.append( "(" + SUB_SCRIPT + ")|" );
        stringBuilder.append( "(" + SUPER_SCRIPT + ")|" );
        stringBuilder.append( "(" + CENTER + ")|" );
        stringBuilder.append( "(" + RIGHT_JUSTIFY + ")|" );
        stringBuilder.append( "(" + LEFT_JUSTIFY + ")|" );
        stringBuilder.append( "(" + STRIKE_THROUGH + ")|" );
        stringBuilder.append( "(" + FONT_A + ")|" );
        stringBuilder.append( "(" + FONT_B + ")|" );
        stringBuilder.append( "(" + FONT_C + ")|" );
        stringBuilder.append( "(" + FONT_D + ")|" );
        // The last group has no trailing '|', since an empty final alternative would match the
        // empty string everywhere.
        stringBuilder.append( "(" + NORMAL + ")" );

        PATTERN = stringBuilder.toString();
    }

    /**
     * Assigned from EscPosEmul.getInstance() at the start of every build; addText and
     * getPrinterCommand both append to it.
     */
    private EscPosEmul escPosEmul;

    /**
     * Width scale is kept in the high nibble (0x00 to 0x70) and height in the low nibble (0 to 7),
     * so OR-ing them gives the size byte for AddGSExMark_Size. They persist across build calls on
     * the same instance until a scale sequence or ESC|N changes them.
     */
    private byte fontWidth = 0;
    private byte fontHeight = 0;
	
	/** Option for reordering Farsi text. */
	private int optReorderForFarsi = 0;

	public int getOptReorderForFarsi()
	{
		return optReorderForFarsi;
	}

	public void setOptReorderForFarsi( int optReorderForFarsi )
	{
		this.optReorderForFarsi = optReorderForFarsi;
	}

    /**
     * Example: "A" + ESC|bC + "B" adds "A" as text, then the bold-on command, then "B". Text
     * before the first match, between matches and after the last one reaches addText in order.
     */
    public byte[] build( String str, int encoding )
    {
        escPosEmul = EscPosEmul.getInstance();

        escPosEmul.BufferClear();

        Pattern pattern = Pattern.compile( PATTERN );
        Matcher matcher = pattern.matcher( str );

        int begin = 0;
        int end = 0;
        while ( matcher.find() )
        {
            begin = matcher.start();
            // end still holds the end of the previous match (0 at first), so this is the plain
            // text since then; two adjacent sequences give an empty run, which addText ignores.
            addText( str.substring( end, begin ), encoding );
            end = matcher.end();

            String printerCommand = str.substring( begin, end );

            getPrinterCommand( printerCommand );
        }
        // Flushes text after the last sequence, or the whole string when nothing matched.
        addText( str.substring( end ), encoding );
        return escPosEmul.PopAll();
    }

    /**
     * Each non-empty run is prefixed with the code-page selection for the given encoding, and with
     * the size byte when a scale is pending, so every run carries its own settings.
     */
    private void addText( String text, int encoding )
    {
        if ( text.isEmpty() )
        {
            return;
        }
        // Example: ESC|3hC then ESC|2vC leave 0x20 and 0x01, so 0x21 is sent. When both are zero
        // nothing is sent, and whatever size an earlier 1C to 4C command set stays in effect.
        if ( ( fontWidth | fontHeight ) != 0 )
        {
            escPosEmul.AddGSExMark_Size( ( byte )( fontWidth | fontHeight ) );
        }
        escPosEmul.AddESCt_Codepage( encoding );

        // The text goes to BXLCharacterset with its char length, the target encoding and '?' as
        // the last argument; a null or empty result appends nothing.
        byte[] encodingText = BXLCharacterset.GetEncodingText( text, text.length(), encoding, ( byte )'?' );

        if ( encodingText != null && encodingText.length > 0 )
        {
            escPosEmul.PushBack( encodingText, encodingText.length );
        }
    }

    /**
     * Tests the command against each pattern in turn and appends the matching command. Stamp,
     * logo, unit and reverse feed, embedded data, barcode, ruled line, typeface, italic, colour,
     * shading and sub/superscript sequences fall to the final else and emit nothing. An exception
     * while parsing, such as from BXLHelper.ToInt, is logged, and the method returns whatever res
     * held.
     */
    private long getPrinterCommand( String printerCommand )
    {
        long res = 0;

        try
        {
            if ( Pattern.matches( PAPER_CUT, printerCommand ) )
            {
                // The digits between "ESC|" and the P are the parameter: ESC|100P reads 100 and
                // passes 0x00, while ESC|50P or any other value passes 0x01.
                int index = ( int )BXLHelper.Find( printerCommand, 0, "P" );

                if ( index == -1 )
                {
                    return 0;
                }
                if ( BXLHelper.ToInt( printerCommand.substring( 2, index ) ) == 100 )
                {
                    res = escPosEmul.AddBSV_Cutting( ( byte )0x00 );
                }
                else
                {
                    res = escPosEmul.AddBSV_Cutting( ( byte )0x01 );
                }
            }
            else if ( Pattern.matches( FEED_PAPER_CUT, printerCommand ) )
            {
                int index = ( int )BXLHelper.Find( printerCommand, 0, "fP" );

                if ( index == -1 )
                {
                    return 0;
                }
                // ESC|100fP passes 0x41, and any other value passes 0x42; both pass 0x00 as the
                // second argument.
                if ( BXLHelper.ToInt( printerCommand.substring( 2, index ) ) == 100 )
                {
                    res = escPosEmul.AddBSV_FeedCutting( ( byte )0x41, ( byte )0x00 );
                }
                else
                {
                    res = escPosEmul.AddBSV_FeedCutting( ( byte )0x42, ( byte )0x00 );
                }
            }
            else if ( Pattern.matches( PRINT_BITMAP, printerCommand ) )
            {
                // Only the one character at index 2 is read, so ESC|1B and ESC|12B both give key
                // 1.
                int keyCode = BXLHelper.ToInt( printerCommand.substring( 2, 3 ) );

                res = escPosEmul.AddGSBRL_PrintNVImage( keyCode );
            }
            else if ( Pattern.matches( FEED_LINES, printerCommand ) )
            {
                // digits between the "ESC|" prefix and the "lF" suffix
                int loop = BXLHelper.ToInt( printerCommand.substring( 2, printerCommand.length() - 2 ) );

                // ESC|3lF gives loop 3 and three line feeds; res keeps the result of the last one.
                for ( int i = 0; i < loop; i++ )
                {
                    res = escPosEmul.AddLF();
                }
            }
            else if ( Pattern.matches( BOLD, printerCommand ) )
            {
                // Index 2 holds '!' for the off form ESC|!bC; otherwise it is 'b' and bold is
                // turned on.
                if ( printerCommand.charAt( 2 ) == '!' )
                {
                    res = escPosEmul.AddESCE_Emphasized( ( byte )0x00 );
                }
                else
                {
                    res = escPosEmul.AddESCE_Emphasized( ( byte )0x01 );
                }
            }
            else if ( Pattern.matches( UNDERLINE, printerCommand ) )
            {
                if ( printerCommand.charAt( 2 ) == '!' )
                {
                    res = escPosEmul.AddESCDash_UnderLinethick( ( byte )0x00 );
                }
                else
                {
                    // Any enabled form, with or without a digit, uses thickness argument 0x02; the
                    // digit is ignored.
                    res = escPosEmul.AddESCDash_UnderLinethick( ( byte )0x02 );
                }
            }
            else if ( Pattern.matches( REVERSE_VIDEO, printerCommand ) )
            {
                if( printerCommand.charAt( 2 ) == '!' )
                {
                    res = escPosEmul.AddGSB_Reverse( ( byte )0x00 );
                }
                else
                {
                    res = escPosEmul.AddGSB_Reverse( ( byte )0x01 );
                }
            }
            else if ( Pattern.matches( SINGLE_HIGH_WIDE, printerCommand ) )
            {
                res = escPosEmul.AddGSExMark_Size( ( byte )0x00 );
            }
            else if ( Pattern.matches( DOUBLE_WIDE, printerCommand ) )
            {
                res = escPosEmul.AddGSExMark_Size( ( byte )0x10 );
            }
            else if ( Pattern.matches( DOUBLE_HIGH, printerCommand  ) )
            {
                res = escPosEmul.AddGSExMark_Size( ( byte )0x01 );
            }
            else if ( Pattern.matches( DOUBLE_HIGH_WIDE, printerCommand ) )
            {
                res = escPosEmul.AddGSExMark_Size( ( byte )0x11 );
            }
            else if ( Pattern.matches( SCALE_HORIZONTALLY, printerCommand ) )
            {
                // Scale sequences emit nothing here; they only set the field, which addText
                // applies to the next text run. Digit n from 2 to 8 gives (n-1)<<4, e.g. '3' gives
                // 0x20; '0', '1' and '9' leave 0.
                fontWidth = 0;

                switch ( printerCommand.charAt( 2 ) )
                {
                    case '2':
                    {
                        fontWidth = 0x10;
                        break;
                    }
                    case '3':
                    {
                        fontWidth = 0x20;
                        break;
                    }
                    case '4':
                    {
                        fontWidth = 0x30;
                        break;
                    }
                    case '5':
                    {
                        fontWidth = 0x40;
                        break;
                    }
                    case '6':
                    {
                        fontWidth = 0x50;
                        break;
                    }
                    case '7':
                    {
                        fontWidth = 0x60;
                        break;
                    }
                    case '8':
                    {
                        fontWidth = 0x70;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            else if ( Pattern.matches( SCALE_VERTICALLY, printerCommand ) )
            {
                // Same mapping into the low nibble: digit n from 2 to 8 gives n-1, e.g. '2' gives
                // 1; other digits leave 0.
                fontHeight = 0;

                switch ( printerCommand.charAt( 2 ) )
                {
                    case '2':
                    {
                        fontHeight = 1;
                        break;
                    }
                    case '3':
                    {
                        fontHeight = 2;
                        break;
                    }
                    case '4':
                    {
                        fontHeight = 3;
                        break;
                    }
                    case '5':
                    {
                        fontHeight = 4;
                        break;
                    }
                    case '6':
                    {
                        fontHeight = 5;
                        break;
                    }
                    case '7':
                    {
                        fontHeight = 6;
                        break;
                    }
                    case '8':
                    {
                        fontHeight = 7;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            else if ( Pattern.matches( CENTER, printerCommand ) )
            {
                res = escPosEmul.AddESCa_Alignment( ( byte )0x01 );
            }
            else if ( Pattern.matches( RIGHT_JUSTIFY, printerCommand ) )
            {
                res = escPosEmul.AddESCa_Alignment( ( byte )0x02 );
            }
            else if ( Pattern.matches( LEFT_JUSTIFY, printerCommand ) )
            {
                res = escPosEmul.AddESCa_Alignment( ( byte )0x00 );
            }
            else if ( Pattern.matches( STRIKE_THROUGH, printerCommand ) )
            {
                // Strike-through is emitted as the double-strike command, switched on or off by
                // the '!' at index 2.
                if( printerCommand.charAt( 2 ) == '!' )
                {
                    res = escPosEmul.AddESCG_DoubleStrike( ( byte )0x00 );
                }
                else
                {
                    res = escPosEmul.AddESCG_DoubleStrike( ( byte )0x01 );
                }
            }
            else if ( Pattern.matches( NORMAL, printerCommand ) )
            {
                // Clears the pending scale so later text runs stop sending a size byte. Then emits
                // an off or zero value for each text attribute this method can change, including
                // left alignment and font 0.
                fontWidth = 0;
                fontHeight = 0;
                res = escPosEmul.AddESCE_Emphasized( ( byte )0x00 );
                res += escPosEmul.AddESCDash_UnderLinethick( ( byte )0x00 );
                res += escPosEmul.AddGSB_Reverse( ( byte )0x00 );
                res += escPosEmul.AddGSExMark_Size( ( byte )0x00 );
                res += escPosEmul.AddESCa_Alignment( ( byte )0x00 );
                res += escPosEmul.AddESCG_DoubleStrike( ( byte )0x00 );
                res += escPosEmul.AddESCM_FontSelect( ( byte )0x00 );
            }
            else if ( Pattern.matches( FONT_A, printerCommand ) )
            {
                res = escPosEmul.AddESCM_FontSelect( ( byte )0x00 );
            }
            else if ( Pattern.matches( FONT_B, printerCommand ) )
            {
                res = escPosEmul.AddESCM_FontSelect( ( byte )0x01 );
            }
            else if ( Pattern.matches( FONT_C, printerCommand ) )
            {
                res = escPosEmul.AddESCM_FontSelect( ( byte )0x02 );
            }
            else if ( Pattern.matches( FONT_D, printerCommand ) )
            {
                res = escPosEmul.AddESCM_FontSelect( ( byte )0x03 );
            }
            else
            {
                return 0;
            }
        }
        catch ( Exception e )
        {
            // Bytes appended before the failure stay in the buffer, and build carries on with the
            // next text run.
            LogService.LogE( 2, TAG, "No matches : " + e.toString() );
        }
        return res;
    }
}
