/*
 * Adds a selectable text encoding to POSPrinter. getNormalData either defers to the parent's
 * code-page conversion or hands the string to a fresh EscapeSequenceBuilder, which turns inline
 * escape sequences into printer commands and encodes the remaining text with the chosen encoding.
 */
package com.bxl.printer;

import com.bixolon.commonlib.log.LogService;
import com.bxl.printer.builder.EscapeSequenceBuilder;
import com.bxl.services.posprinter.POSPrinterProperties;

public abstract class UnicodePOSPrinter extends POSPrinter
{
	private static final String TAG = UnicodePOSPrinter.class.getSimpleName();

	/**
	 * Defaults to 0, so text goes through the parent's code-page path until setEncodingType is
	 * called.
	 */
	private int encodingType = 0;

	public UnicodePOSPrinter( String modelName, POSPrinterProperties properties, String inf, String addr )
	{
		super ( modelName, properties, inf, addr );
	}

	@Override
	public byte[] getNormalData(String strText)
	{
		EscapeSequenceBuilder escapeSequenceBuilder = new EscapeSequenceBuilder();

		// 0: code page, 1: UTF-8, 2: UTF-16, 4: UTF-32
		switch ( getEncodingType() )
		{
			case 1:
			{
				LogService.LogD(2, TAG, "PRINTER_ID_ENCODING_TYPE_UTF8");
				return escapeSequenceBuilder.build(strText, 65001/*UTF-8*/);
			}
			case 2:
			{
				LogService.LogD(2, TAG, "PRINTER_ID_ENCODING_TYPE_UTF16");
				return escapeSequenceBuilder.build(strText, 997);
			}
			case 4:
			{
				LogService.LogD(2, TAG, "PRINTER_ID_ENCODING_TYPE_UTF32");
				return escapeSequenceBuilder.build(strText, 997);
			}
			case 0:
			{
				LogService.LogD(2, TAG, "PRINTER_ID_ENCODING_TYPE_CODE_PAGE");
				return super.getNormalData(strText);
			}
			default:
			{
				// Any other value, such as 3, yields null rather than bytes.
				return null;
			}
		}
	}

	public void setEncodingType( int encodingType )
	{
		this.encodingType = encodingType;
	}

	public int getEncodingType()
	{
		return encodingType;
	}
}
