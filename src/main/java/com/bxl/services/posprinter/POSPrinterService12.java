/*
 * Exposes a printer and an attached customer display to JavaPOS callers by building device command
 * bytes and queueing them. Nearly every command method follows the same order: log the call,
 * refuse it unless the device is enabled, validate arguments where this class does so, get the
 * bytes from getPrinter(), then pass them to inputData. Three methods skip inputData and write
 * straight to connectivityManager so they can wait for the reply in the same call:
 * getPresenterStatus, setPrinterLock and setPrinterUnlock. Those three share the response queue
 * from getResponseQueue(), and the last two also share the EscPosEmul singleton. Property setters
 * either store into the shared properties object, throw, or only log.
 */
package com.bxl.services.posprinter;

import android.graphics.Bitmap;

import com.bixolon.commonlib.emul.EscPosEmul;
import com.bixolon.commonlib.log.LogService;
import com.bxl.BXLConst;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;

/**
 * Service layer for the printer. Property reads delegate to the shared POSPrinterProperties
 * object. Output methods check that the device is enabled, get the command bytes from getPrinter()
 * and hand them to inputData. Setters and methods the device does not support throw
 * JPOS_E_ILLEGAL.
 */
public class POSPrinterService12 extends POSPrinterBaseService implements jpos.services.POSPrinterService12 {

    /**
     * Tag passed to every LogService call in this class, each of which also passes the same
     * leading argument 2.
     */
    private static final String TAG = POSPrinterService12.class.getSimpleName();

    /**
     * Every getter below casts getProperties() to POSPrinterProperties, so any other properties
     * type fails here with ClassCastException.
     */
    @Override
    public int getPrinterStatus() throws JposException {
        // No enabled check is made before this read, so the stored status can be read while the
        // device is closed or disabled.
        return ((POSPrinterProperties)getProperties()).getPrinterStatus();
    }

    @Override
    public int getCapCharacterSet() throws JposException {
        return ((POSPrinterProperties)getProperties()).getCapCharacterSet();
    }

    @Override
    public boolean getCapConcurrentJrnRec() throws JposException {
        // The three concurrent-station flags are only reported here. No method in this class reads
        // them before printing, and station arguments are never checked against them.
        return ((POSPrinterProperties)getProperties()).isCapConcurrentJrnRec();
    }

    @Override
    public boolean getCapConcurrentJrnSlp() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapConcurrentJrnSlp();
    }

    @Override
    public boolean getCapConcurrentRecSlp() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapConcurrentRecSlp();
    }

    @Override
    public boolean getCapCoverSensor() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapCoverSensor();
    }

    @Override
    public boolean getCapJrn2Color() throws JposException {
        // The journal capability getters that follow all read booleans the same way. The
        // properties object uses the is- prefix while the service side uses get-.
        return ((POSPrinterProperties)getProperties()).isCapJrn2Color();
    }

    @Override
    public boolean getCapJrnBold() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapJrnBold();
    }

    @Override
    public boolean getCapJrnDhigh() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapJrnDhigh();
    }

    @Override
    public boolean getCapJrnDwide() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapJrnDwide();
    }

    @Override
    public boolean getCapJrnDwideDhigh() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapJrnDwideDhigh();
    }

    @Override
    public boolean getCapJrnEmptySensor() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapJrnEmptySensor();
    }

    @Override
    public boolean getCapJrnItalic() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapJrnItalic();
    }

    @Override
    public boolean getCapJrnNearEndSensor() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapJrnNearEndSensor();
    }

    @Override
    public boolean getCapJrnPresent() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapJrnPresent();
    }

    @Override
    public boolean getCapJrnUnderline() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapJrnUnderline();
    }

    @Override
    public boolean getCapRec2Color() throws JposException {
        // Receipt capability flags are reported as stored. For example, printBarCode and
        // printBitmap do not consult getCapRecBarCode or getCapRecBitmap before building bytes.
        return ((POSPrinterProperties)getProperties()).isCapRec2Color();
    }

    @Override
    public boolean getCapRecBarCode() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecBarCode();
    }

    @Override
    public boolean getCapRecBitmap() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecBitmap();
    }

    @Override
    public boolean getCapRecBold() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecBold();
    }

    @Override
    public boolean getCapRecDhigh() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecDhigh();
    }

    @Override
    public boolean getCapRecDwide() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecDwide();
    }

    @Override
    public boolean getCapRecDwideDhigh() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecDwideDhigh();
    }

    @Override
    public boolean getCapRecEmptySensor() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecEmptySensor();
    }

    @Override
    public boolean getCapRecItalic() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecItalic();
    }

    @Override
    public boolean getCapRecLeft90() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecLeft90();
    }

    @Override
    public boolean getCapRecNearEndSensor() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecNearEndSensor();
    }

    @Override
    public boolean getCapRecPapercut() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecPapercut();
    }

    @Override
    public boolean getCapRecPresent() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecPresent();
    }

    @Override
    public boolean getCapRecRight90() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecRight90();
    }

    @Override
    public boolean getCapRecRotate180() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecRotate180();
    }

    @Override
    public boolean getCapRecStamp() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecStamp();
    }

    @Override
    public boolean getCapRecUnderline() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapRecUnderline();
    }

    @Override
    public boolean getCapSlp2Color() throws JposException {
        // Slip capability flags are reported as stored, but beginInsertion, beginRemoval,
        // endInsertion and endRemoval throw JPOS_E_ILLEGAL whatever these return.
        return ((POSPrinterProperties)getProperties()).isCapSlp2Color();
    }

    @Override
    public boolean getCapSlpBarCode() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpBarCode();
    }

    @Override
    public boolean getCapSlpBitmap() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpBitmap();
    }

    @Override
    public boolean getCapSlpBold() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpBold();
    }

    @Override
    public boolean getCapSlpDhigh() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpDhigh();
    }

    @Override
    public boolean getCapSlpDwide() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpDwide();
    }

    @Override
    public boolean getCapSlpDwideDhigh() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpDwideDhigh();
    }

    @Override
    public boolean getCapSlpEmptySensor() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpEmptySensor();
    }

    @Override
    public boolean getCapSlpFullslip() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpFullslip();
    }

    @Override
    public boolean getCapSlpItalic() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpItalic();
    }

    @Override
    public boolean getCapSlpLeft90() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpLeft90();
    }

    @Override
    public boolean getCapSlpNearEndSensor() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpNearEndSensor();
    }

    @Override
    public boolean getCapSlpPresent() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpPresent();
    }

    @Override
    public boolean getCapSlpRight90() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpRight90();
    }

    @Override
    public boolean getCapSlpRotate180() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpRotate180();
    }

    @Override
    public boolean getCapSlpUnderline() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCapSlpUnderline();
    }

    @Override
    public boolean getCapTransaction() throws JposException {
        // transactionPrint forwards to setTransactionControl in this class without checking this
        // flag.
        return ((POSPrinterProperties)getProperties()).isCapTransaction();
    }

    @Override
    public boolean getAsyncMode() throws JposException {
        // This class never reads the flag back. printNormal and the other output methods call
        // inputData the same way whatever it holds.
        return ((POSPrinterProperties)getProperties()).isAsyncMode();
    }

    /**
     * Stores the flag only. There is no enabled check, so it may be set before the device is
     * enabled.
     */
    @Override
    public void setAsyncMode(boolean asyncMode) throws JposException {
        ((POSPrinterProperties)getProperties()).setAsyncMode(asyncMode);
    }

    @Override
    public int getCharacterSet() throws JposException {
        // Returns the value last stored by setCharacterSet, including a value for which no command
        // bytes were produced.
        return ((POSPrinterProperties)getProperties()).getCharacterSet();
    }

    /**
     * The property is updated before the command bytes are built, so if getCharacterSetData
     * throws, the stored value has already changed.
     */
    @Override
    public void setCharacterSet(int characterSet) throws JposException {
        // Because this check runs before the store, a call on a disabled device leaves the stored
        // character set unchanged.
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }
        ((POSPrinterProperties)getProperties()).setCharacterSet(characterSet);

        // When no command bytes come back, nothing is sent and only the stored property changes.
        byte[] data = getPrinter().getCharacterSetData(characterSet);
        if (data != null) {
            // By the time inputData runs, the new character set is already stored, so a failure
            // inside inputData does not roll it back.
            inputData(data);
        }
    }

    /**
     * Unlike setCharacterSet, this needs no enabled device and sends nothing to the printer. It
     * only stores the value.
     */
    @Override
    public void setCharacterEncoding(int characterEncoding) throws JposException {
        ((POSPrinterProperties)getProperties()).setCharacterEncoding(characterEncoding);
    }

    @Override
    public int getCharacterEncoding() throws JposException {
        // printNormal passes only the text to getNormalData and not this value.
        return ((POSPrinterProperties)getProperties()).getCharacterEncoding();
    }

    @Override
    public int getOptReorderForFarsi() throws JposException {
        return ((POSPrinterProperties)getProperties()).getOptReorderForFarsi();
    }

    /**
     * Requires an enabled device, yet it only stores the value and sends no command.
     */
    @Override
    public void setOptReorderForFarsi(int optReorderForFarsi) throws JposException {
        // When the device is disabled the call throws before storing, so the previous value
        // remains.
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }
        ((POSPrinterProperties)getProperties()).setOptReorderForFarsi(optReorderForFarsi);
    }

    @Override
    public String getCharacterSetList() throws JposException {
        return ((POSPrinterProperties)getProperties()).getCharacterSetList();
    }

    @Override
    public boolean getCoverOpen() throws JposException {
        return ((POSPrinterProperties)getProperties()).isCoverOpen();
    }

    @Override
    public int getErrorLevel() throws JposException {
        // ErrorLevel, ErrorStation and ErrorString are only read here. No method in this class
        // sets them, including where a JposException is thrown.
        return ((POSPrinterProperties)getProperties()).getErrorLevel();
    }

    @Override
    public int getErrorStation() throws JposException {
        return ((POSPrinterProperties)getProperties()).getErrorStation();
    }

    @Override
    public String getErrorString() throws JposException {
        return ((POSPrinterProperties)getProperties()).getErrorString();
    }

    @Override
    public boolean getFlagWhenIdle() throws JposException {
        // Always reports the stored value, since setFlagWhenIdle below refuses every write.
        return ((POSPrinterProperties)getProperties()).isFlagWhenIdle();
    }

    /**
     * This property is read-only in this service. The getter reports the stored value, but any
     * write is refused with JPOS_E_ILLEGAL.
     */
    @Override
    public void setFlagWhenIdle(boolean flagWhenIdle) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public String getFontTypefaceList() throws JposException {
        return ((POSPrinterProperties)getProperties()).getFontTypefaceList();
    }

    @Override
    public boolean getJrnEmpty() throws JposException {
        return ((POSPrinterProperties)getProperties()).isJrnEmpty();
    }

    @Override
    public boolean getJrnLetterQuality() throws JposException {
        return ((POSPrinterProperties)getProperties()).isJrnLetterQuality();
    }

    @Override
    public void setJrnLetterQuality(boolean jrnLetterQuality) throws JposException {
        // Every journal setter in this class throws: letter quality, line chars, line height and
        // line spacing. Journal properties can therefore be read but never changed through this
        // service.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public int getJrnLineChars() throws JposException {
        // setJrnLineChars rejects all values, so this always returns what the properties object
        // already holds.
        return ((POSPrinterProperties)getProperties()).getJrnLineChars();
    }

    @Override
    public void setJrnLineChars(int jrnLineChars) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public String getJrnLineCharsList() throws JposException {
        return ((POSPrinterProperties)getProperties()).getJrnLineCharsList();
    }

    @Override
    public int getJrnLineHeight() throws JposException {
        return ((POSPrinterProperties)getProperties()).getJrnLineHeight();
    }

    @Override
    public void setJrnLineHeight(int jrnLineHeight) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public int getJrnLineSpacing() throws JposException {
        return ((POSPrinterProperties)getProperties()).getJrnLineSpacing();
    }

    @Override
    public void setJrnLineSpacing(int jrnLineSpacing) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public int getJrnLineWidth() throws JposException {
        // Journal line width has no setter in this interface, so the value comes only from the
        // properties object.
        return ((POSPrinterProperties)getProperties()).getJrnLineWidth();
    }

    @Override
    public boolean getJrnNearEnd() throws JposException {
        return ((POSPrinterProperties)getProperties()).isJrnNearEnd();
    }

    @Override
    public int getMapMode() throws JposException {
        return ((POSPrinterProperties)getProperties()).getMapMode();
    }

    @Override
    public void setMapMode(int mapMode) throws JposException {
        // getMapMode keeps reporting the stored mode, because this setter rejects every call.
        // Callers cannot switch units through this service.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public int getOutputID() throws JposException {
        // No output method in this class assigns an output ID, so the value comes only from the
        // properties object.
        return ((POSPrinterProperties)getProperties()).getOutputID();
    }

    @Override
    public String getRecBarCodeRotationList() throws JposException {
        return ((POSPrinterProperties)getProperties()).getRecBarCodeRotationList();
    }

    @Override
    public boolean getRecEmpty() throws JposException {
        return ((POSPrinterProperties)getProperties()).isRecEmpty();
    }

    @Override
    public boolean getRecLetterQuality() throws JposException {
        return ((POSPrinterProperties)getProperties()).isRecLetterQuality();
    }

    @Override
    public void setRecLetterQuality(boolean recLetterQuality) throws JposException {
        // Receipt setters are mixed. Letter quality and line spacing throw, while setRecLineChars
        // and setRecLineHeight store their values.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public int getRecLineChars() throws JposException {
        return ((POSPrinterProperties)getProperties()).getRecLineChars();
    }

    /**
     * Accepted without an enabled check and only stored. No command is sent here.
     */
    @Override
    public void setRecLineChars(int recLineChars) throws JposException {
        ((POSPrinterProperties)getProperties()).setRecLineChars(recLineChars);
    }

    @Override
    public String getRecLineCharsList() throws JposException {
        return ((POSPrinterProperties)getProperties()).getRecLineCharsList();
    }

    @Override
    public int getRecLineHeight() throws JposException {
        return ((POSPrinterProperties)getProperties()).getRecLineHeight();
    }

    /**
     * Like setRecLineChars, this stores the value with no enabled check and no command.
     */
    @Override
    public void setRecLineHeight(int recLineHeight) throws JposException {
        ((POSPrinterProperties)getProperties()).setRecLineHeight(recLineHeight);
    }

    @Override
    public int getRecLineSpacing() throws JposException {
        return ((POSPrinterProperties)getProperties()).getRecLineSpacing();
    }

    @Override
    public void setRecLineSpacing(int recLineSpacing) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public int getRecLinesToPaperCut() throws JposException {
        // cutPaper does not read this value. It passes only its percentage to getCutPaperData.
        return ((POSPrinterProperties)getProperties()).getRecLinesToPaperCut();
    }

    @Override
    public int getRecLineWidth() throws JposException {
        return ((POSPrinterProperties)getProperties()).getRecLineWidth();
    }

    @Override
    public boolean getRecNearEnd() throws JposException {
        return ((POSPrinterProperties)getProperties()).isRecNearEnd();
    }

    @Override
    public int getRecSidewaysMaxChars() throws JposException {
        return ((POSPrinterProperties)getProperties()).getRecSidewaysMaxChars();
    }

    @Override
    public int getRecSidewaysMaxLines() throws JposException {
        return ((POSPrinterProperties)getProperties()).getRecSidewaysMaxLines();
    }

    @Override
    public int getRotateSpecial() throws JposException {
        return ((POSPrinterProperties)getProperties()).getRotateSpecial();
    }

    @Override
    public void setRotateSpecial(int rotateSpecial) throws JposException {
        // Rotation cannot be changed here, and rotatePrint below throws as well, so no rotation
        // mode can be entered through this service.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public String getSlpBarCodeRotationList() throws JposException {
        return ((POSPrinterProperties)getProperties()).getSlpBarCodeRotationList();
    }

    @Override
    public boolean getSlpEmpty() throws JposException {
        return ((POSPrinterProperties)getProperties()).isSlpEmpty();
    }

    @Override
    public boolean getSlpLetterQuality() throws JposException {
        return ((POSPrinterProperties)getProperties()).isSlpLetterQuality();
    }

    @Override
    public void setSlpLetterQuality(boolean slpLetterQuality) throws JposException {
        // Every slip setter in this class throws: letter quality, line chars, line height and line
        // spacing. Slip properties are therefore read-only.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public int getSlpLineChars() throws JposException {
        return ((POSPrinterProperties)getProperties()).getSlpLineChars();
    }

    @Override
    public void setSlpLineChars(int slpLineChars) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public String getSlpLineCharsList() throws JposException {
        return ((POSPrinterProperties)getProperties()).getSlpLineCharsList();
    }

    @Override
    public int getSlpLineHeight() throws JposException {
        return ((POSPrinterProperties)getProperties()).getSlpLineHeight();
    }

    @Override
    public void setSlpLineHeight(int slpLineHeight) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public int getSlpLinesNearEndToEnd() throws JposException {
        return ((POSPrinterProperties)getProperties()).getSlpLinesNearEndToEnd();
    }

    @Override
    public int getSlpLineSpacing() throws JposException {
        return ((POSPrinterProperties)getProperties()).getSlpLineSpacing();
    }

    @Override
    public void setSlpLineSpacing(int slpLineSpacing) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public int getSlpLineWidth() throws JposException {
        return ((POSPrinterProperties)getProperties()).getSlpLineWidth();
    }

    @Override
    public int getSlpMaxLines() throws JposException {
        // Reported as stored. No output method here counts printed slip lines against it.
        return ((POSPrinterProperties)getProperties()).getSlpMaxLines();
    }

    @Override
    public boolean getSlpNearEnd() throws JposException {
        return ((POSPrinterProperties)getProperties()).isSlpNearEnd();
    }

    @Override
    public int getSlpSidewaysMaxChars() throws JposException {
        return ((POSPrinterProperties)getProperties()).getSlpSidewaysMaxChars();
    }

    @Override
    public int getSlpSidewaysMaxLines() throws JposException {
        return ((POSPrinterProperties)getProperties()).getSlpSidewaysMaxLines();
    }

    /**
     * Slip insertion and removal are not supported. The begin and end calls all throw
     * JPOS_E_ILLEGAL.
     */
    @Override
    public void beginInsertion(int timeout) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public void beginRemoval(int timeout) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public void clearOutput() throws JposException {
        // Throws even on an enabled device, so output already passed to inputData cannot be
        // withdrawn through this method.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    /**
     * The percentage reaches getCutPaperData unchanged, so any range rule for it is applied there.
     */
    @Override
    public void cutPaper(int percentage) throws JposException {
        // The log call comes before the enabled check, so a rejected cut is still logged.
        LogService.LogI(2, TAG,"cutPaper(" + percentage + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }
        // Unlike setCharacterSet, the result goes to inputData with no null check, so a null from
        // getCutPaperData reaches inputData as null.
        byte[] data = getPrinter().getCutPaperData(percentage);
        inputData(data);
    }

    @Override
    public void ejectPaper(int station) throws JposException {
        // As in cutPaper, the call is logged even when the enabled check then rejects it.
        LogService.LogI(2, TAG,"ejectPaper(" + station + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }
        // The full station value goes to getEjectPaperData. This class does not reduce it to bytes
        // as it does in printBitmap.
        byte[] data = getPrinter().getEjectPaperData(station);
        inputData(data);
    }

    /**
     * Synchronous query that sends the status request and waits for one reply byte. It returns -1
     * when no request bytes are produced, when no reply arrives within 2000 ms, or when the reply
     * is empty.
     */
    @Override
    public byte getPresenterStatus() throws JposException {
        // Logged before the enabled check, so a call on a disabled device is still recorded.
        LogService.LogI(2, TAG,"getPresenterStatus");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        // When getPresenterStatusData returns null, nothing is written and no wait happens, and
        // control drops straight to the -1 return.
        byte[] data = getPrinter().getPresenterStatusData();
        if (data != null) {
            try {
                // Clearing the queue before writing keeps a reply left over from an earlier
                // command from being read as this status.
                getResponseQueue().clear();
                // Writing directly instead of through inputData lets this call wait for the reply
                // itself and return it to the caller.
                connectivityManager.write(data);
                // poll returns null on timeout, which falls through to the -1 result instead of
                // throwing.
                data = getResponseQueue().poll(2000, TimeUnit.MILLISECONDS);
                if (data != null && data.length > 0) {
                    // Only the first reply byte is returned. For a reply {0x12, 0x00} the result
                    // is 0x12 and the second byte is dropped.
                    return data[0];
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting is reported to the caller as error 106.
                LogService.LogE(2, TAG,"getPresenterStatus : " + e.toString());
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Command is invalid");
            }
        }

        // A reply whose first byte is 0xFF also reads as -1 when returned as a byte, so it looks
        // the same to the caller as a timeout or a missing request.
        return -1;
    }

    @Override
    public void endInsertion() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public void endRemoval() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    /**
     * station is not used. Only the bar code arguments reach getBarCodeData, and an
     * IllegalArgumentException raised there surfaces as error 106 with the same message.
     */
    @Override
    public void printBarCode(int station, String data, int symbology,
                             int height, int width, int alignment, int textPosition)
            throws JposException {
        // The full bar code text is written to the log before any check, including on calls that
        // are then rejected.
        LogService.LogI(2, TAG,
                "printBarCode(" + station + ", " + data + ", " + symbology
                        + ", " + height + ", " + width + ", " + alignment + ", "
                        + textPosition + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        try {
            // Symbology, size, alignment and text position reach getBarCodeData unchanged, so any
            // range rules for them are applied there.
            byte[] barCodeData = getPrinter().getBarCodeData(data, symbology, height, width, alignment, textPosition);
            inputData(barCodeData);
        } catch (IllegalArgumentException e) {
            LogService.LogE(2, TAG, e.toString());
            // The message from getBarCodeData is kept, so the caller sees the encoder's own reason
            // in the JposException.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
        }
    }

    @Override
    public void printBitmap(int station, String fileName,
                            int width, int alignment)
            throws JposException {
        LogService.LogI(2, TAG,
                "printBitmap(" + station + ", " + fileName + ", " + width
                        + ", " + alignment + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        // putInt writes big-endian, the ByteBuffer default, so indexes 1 to 3 are the low three
        // bytes of station and the top byte is dropped. For example, station 0x00020304 gives high
        // 0x02, mid 0x03 and low 0x04.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // A new four-byte buffer is made on each call, so nothing carries over between calls.
        buffer.putInt(station);
        // get(int) is an absolute read that ignores the buffer position, so no flip or rewind is
        // needed after putInt.
        byte stationHigh = buffer.get(1);
        byte stationMid = buffer.get(2);
        byte stationLow = buffer.get(3);

        try {
            // File name, width and alignment go to getBitmapData unchanged, along with the three
            // station bytes taken above.
            byte[] imageData = getPrinter().getBitmapData(fileName, width, alignment, stationHigh, stationMid, stationLow);
            inputData(imageData);
        } catch (IllegalArgumentException e) {
            LogService.LogE(2, TAG, e.toString());
            // As in printBarCode, an IllegalArgumentException from the encoder becomes a
            // JposException carrying the same message.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
        }
    }

    @Override
    public void printImmediate(int station, String data)
            throws JposException {
        // Immediate output is not offered. printNormal and printRawData are the text paths this
        // class supports.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    /**
     * Null or empty text is rejected before encoding, so getNormalData never receives either.
     */
    @Override
    public void printNormal(int station, String data) throws JposException {
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        // Only null and zero length are tested, so a string of spaces passes and is encoded.
        if (data == null || data.length() == 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Specified text is null or length is zero");
        }

        // Only the text reaches getNormalData. The station argument is not passed on.
        byte[] textData = getPrinter().getNormalData(data);
        inputData(textData);
    }

    /**
     * Delegates with the fixed station 2, so raw data goes through the same enabled and empty-text
     * checks as printNormal. The log line is written before those checks, so a rejected call is
     * still logged.
     */
    @Override
    public void printRawData(String data) throws JposException {
        LogService.LogI(2, TAG,"printRawData(" + data + ")");

        printNormal(2, data);
    }

    @Override
    public void printTwoNormal(int station, String data1, String data2)
            throws JposException {
        // Two-station printing is refused outright, matching the slip methods above that also
        // throw.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public void rotatePrint(int station, int rotation) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public void setBitmap(int bitmapNumber, int station, String fileName,
                          int width, int alignment) throws JposException {
        LogService.LogI(2, TAG,
                "setBitmap(" + bitmapNumber + ", " + station + ", " + fileName
                        + ", " + width + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        // With the big-endian layout, index 1 holds bits 16 to 23 of station. For example,
        // 0x00AB0000 gives 0xAB, and any station below 0x10000 gives 0.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(station);
        byte stationByte = buffer.get(1);

        try {
            // bitmapNumber, fileName and width reach getStoreNvImageData unchanged, so their range
            // rules live there.
            byte[] data = getPrinter().getStoreNvImageData(bitmapNumber, fileName, width, stationByte);
            inputData(data);
        } catch (IllegalArgumentException e) {
            LogService.LogE(2, TAG, e.toString());
            // Encoder argument errors are reported with their own message, as in printBitmap.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
        }
    }

    @Override
    public void setLogo(int location, String data) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    /**
     * station is ignored, and control goes straight to setTransactionControl with no enabled check
     * here.
     */
    @Override
    public void transactionPrint(int station, int control)
            throws JposException {
        // Any enabled or range check on control is left to setTransactionControl, since none is
        // made before this call.
        setTransactionControl(control);
    }

    @Override
    public void validateData(int station, String data) throws JposException {
        // Data validation is refused outright, whatever the station or text.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public void displayString(String text) throws JposException {
        // Display methods below log before the enabled check, as the print methods do.
        LogService.LogI(2, TAG,"displayString(" + text + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }
        // Same rule as printNormal: null or zero-length text is refused before any bytes are
        // built.
        if (text == null || text.length() == 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Specified text is null or length is zero");
        }

        // Display text goes through the same inputData path as printed output.
        byte[] textData = getPrinter().getDisplayStringData(text);
        inputData(textData);
    }

    @Override
    public void displayStringAtLine(int line, String text) throws JposException {
        LogService.LogI(2, TAG,"displayStringAtLine(" + line + ", " + text + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }
        // Only the line values 0x31 and 0x32 (49 and 50) are accepted. Any other number, including
        // 1 and 2, is rejected.
        if (line != 0x31 && line != 0x32) {
            // The checks run in a fixed order: enabled state, then line number, then text. A call
            // that fails several of them reports only the first.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter");
        }
        if (text == null || text.length() == 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Specified text is null or length is zero");
        }

        // The line value reaches getDisplayStringAtLineData as 0x31 or 0x32, since every other
        // value was rejected above.
        byte[] textData = getPrinter().getDisplayStringAtLineData(line, text);
        inputData(textData);
    }

    @Override
    public void clearScreen() throws JposException {
        LogService.LogI(2, TAG,"clearScreen");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        // Takes no arguments and has nothing to validate beyond the enabled state.
        byte[] clearData = getPrinter().getDisplayClearScreenData();
        inputData(clearData);
    }

    /**
     * Only logs the value. Nothing is stored or sent, and no enabled check is made.
     */
    @Override
    public void setTextEncoding(int textEncoding) throws JposException {
        LogService.LogI(2, TAG,"setTextEncoding(" + textEncoding + ")");
    }

    /**
     * Checks the enabled state and logs, but stores nothing and sends nothing.
     */
    @Override
    public void setDisplayCharacterset(int characterSet) throws JposException {
        LogService.LogI(2, TAG,"setDisplayCharacterset(" + characterSet + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }
    }

    @Override
    public void setDisplayInternationalCharacterset(int internationalCharacterSet)
            throws JposException {
        // Like setDisplayCharacterset, this logs and checks the enabled state only. The value is
        // neither stored nor sent.
        LogService.LogI(2, TAG,"setDisplayInternationalCharacterset(" + internationalCharacterSet + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }
    }

    /**
     * Size, position and style reach getPrintLine unchecked, so their limits are applied there.
     */
    @Override
    public void printLine(int width, int height, int startX, int startY, int lineStyle) throws JposException {
        // Logged before the enabled check, so rejected calls still appear in the log.
        LogService.LogI(2, TAG, "PrintLine(" + width + ", " + height + ", " + startX + ", " + startY + ", " + lineStyle + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        byte[] lineData = getPrinter().getPrintLine(width, height, startX, startY, lineStyle);
        inputData(lineData);
    }

    @Override
    public void printBox(int width, int height, int startX, int startY, int lineStyle) throws JposException {
        LogService.LogI(2, TAG,"PrintBox(" + width + ", " + height + ", " + startX + ", " + startY + ", " + lineStyle + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        // Same pass-through as printLine. All five values reach getPrintBox unchanged.
        byte[] boxData = getPrinter().getPrintBox(width, height, startX, startY, lineStyle);
        inputData(boxData);
    }

    /**
     * Supported only when BXLConst.customService is PAX. Any other service gets JPOS_E_ILLEGAL
     * after the enabled check. The method sends the lock command, then a lock-state query, and
     * rejects the result only if the first reply byte differs from 0x4C.
     */
    @Override
    public void setPrinterLock()
            throws JposException {
        // The enabled check runs before the custom-service check, so a disabled device reports
        // "not enabled" even where the method is unsupported.
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        if (BXLConst.customService == BXLConst.CUSTOM_SERVICE.PAX) {
            try {
                // EscPosEmul is reached through getInstance, so the same buffer is used by any
                // other code that calls it.
                EscPosEmul emulator = EscPosEmul.getInstance();
                // The emulator is a shared singleton. Clearing it first ensures PopAll returns
                // only the command added here.
                emulator.BufferClear();
                long ret;

                // The return value is treated only as a count: positive means command bytes are
                // ready to be taken with PopAll.
                ret = emulator.AddGSFiveAL_PrinterLock();
                // When the emulator returns zero or less, nothing is written and the method
                // returns without error.
                if (ret > 0) {

                    // Earlier replies are cleared before the first write, so the check below reads
                    // a byte that arrived after this call began.
                    getResponseQueue().clear();
                    connectivityManager.write(emulator.PopAll());
                    // Blocks the calling thread for 100 ms between the two writes. An interrupt
                    // here is reported as error 106.
                    Thread.sleep(100);

                    // The state query is added only after the 100 ms pause, so it goes out as a
                    // separate write from the lock command.
                    ret = emulator.AddGSFiveAS_PrinterLockState();
                    if (ret > 0) {
                        connectivityManager.write(emulator.PopAll());

                        // Waits at most 2000 ms. The queue was cleared before the lock command, so
                        // the reply read here may also be a reply to that command.
                        byte[] data = getResponseQueue().poll(2000, TimeUnit.MILLISECONDS);
                        // A timeout or an empty reply is not treated as failure. Only a present
                        // first byte other than 0x4C raises error 106.
                        if (data != null && data.length > 0) {
                            // The byte is widened to int for the comparison. A first byte of 0x4C
                            // passes, and any other value, such as 0x55, throws.
                            if (data[0] != 0x4C) {
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Command is invalid");
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                LogService.LogE(2, TAG,"setPrinterLock : " + e.toString());
                // An interrupt during either the sleep or the poll ends up here.
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Command is invalid");
            }
        } else {
            // Every other custom-service value is refused, but only after the enabled check has
            // passed.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
        }

    }

    /**
     * Same steps as setPrinterLock but with the unlock command. Here the state reply's first byte
     * must be 0x55.
     */
    @Override
    public void setPrinterUnlock()
            throws JposException {
        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        if (BXLConst.customService == BXLConst.CUSTOM_SERVICE.PAX) {
            try {
                EscPosEmul emulator = EscPosEmul.getInstance();
                // Cleared for the same reason as in setPrinterLock, so that PopAll yields only the
                // unlock command added next.
                emulator.BufferClear();
                long ret;

                // When this returns zero or less, nothing is written and the method returns
                // normally.
                ret = emulator.AddGSFiveAU_PrinterUnlock();
                if (ret > 0) {

                    getResponseQueue().clear();
                    connectivityManager.write(emulator.PopAll());
                    // The same 100 ms pause as in setPrinterLock separates the unlock command from
                    // the state query.
                    Thread.sleep(100);

                    ret = emulator.AddGSFiveAS_PrinterLockState();
                    if (ret > 0) {
                        connectivityManager.write(emulator.PopAll());

                        byte[] data = getResponseQueue().poll(2000, TimeUnit.MILLISECONDS);
                        // As in setPrinterLock, getting no reply within 2000 ms is accepted
                        // silently.
                        if (data != null && data.length > 0) {
                            // Here a first byte of 0x55 passes, and any other value, such as 0x4C,
                            // throws.
                            if (data[0] != 0x55) {
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Command is invalid");
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                LogService.LogE(2, TAG,"setPrinterLock : " + e.toString());
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Command is invalid");
            }
        } else {
            // As with locking, every other custom-service value is refused after the enabled
            // check.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
        }

    }

    /**
     * imageSize is not checked here and goes to getDisplayStoreImageData unchanged.
     */
    @Override
    public void storeImage(Bitmap bitmapData, int imageNumber, int imageSize, int kind) throws JposException {
        // Only imageNumber and kind are logged, not the bitmap or imageSize.
        LogService.LogI(2, TAG,"storeImage(" + imageNumber + ", " + kind + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }
        // imageNumber must be 0 to 0xA0 (160) inclusive, and kind must be at most 0x05. These
        // checks run before the null test, so a bad number is reported even when the bitmap is
        // null.
        if (imageNumber < 0 || imageNumber > 0xA0 || kind > 0x05) {
            // For example, imageNumber 160 with kind 5 passes, while 161 or kind 6 is rejected
            // here.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter");
        }
        if (bitmapData == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Specified text is null or length is zero");
        }

        // This overload takes the Bitmap itself, and storeImageFile uses the file-name overload
        // with the same number, size and kind.
        byte[] imageData = getPrinter().getDisplayStoreImageData(bitmapData, imageNumber, imageSize, kind);

        // A null result from the encoder becomes error 106 instead of being passed to inputData.
        if (imageData == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "An invalid parameter value was used.");
        }

        inputData(imageData);
    }

    /**
     * Same checks as storeImage, but the image comes from a file, and an empty name is rejected as
     * well as a null one.
     */
    @Override
    public void storeImageFile(String fileName, int imageNumber, int imageSize, int kind) throws JposException {
        LogService.LogI(2, TAG,"storeImageFile(" + imageNumber + ", " + kind + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }
        // Same limits as storeImage. For example, imageNumber 0xA0 passes and 0xA1 is rejected,
        // while kind 6 is rejected whatever the number.
        if (imageNumber < 0 || imageNumber > 0xA0 || kind > 0x05) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter");
        }
        if (fileName == null || fileName.length() == 0) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Specified text is null or length is zero");
        }

        // Converting the file into display image bytes is left to getDisplayStoreImageData.
        byte[] imageData = getPrinter().getDisplayStoreImageData(fileName, imageNumber, imageSize, kind);

        if (imageData == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "An invalid parameter value was used.");
        }

        // Reached only with a non-null result, as in storeImage.
        inputData(imageData);
    }

    /**
     * Unlike the store methods, there is no range check on imageNumber, iLine or display here. The
     * values reach getDisplayImageData unchanged.
     */
    @Override
    public void displayImage(int imageNumber, int iLine, int display) throws JposException {
        LogService.LogI(2, TAG,"displayImage(" + imageNumber + ", " + iLine + ", " + display + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        // Unlike the store methods, the result is not checked for null before it is passed to
        // inputData.
        byte[] imageData = getPrinter().getDisplayImageData(imageNumber, iLine, display);

        inputData(imageData);
    }

    /**
     * flag and line pass unchecked to getDisplayImageClearData.
     */
    @Override
    public void clearImage(boolean flag, int line) throws JposException {
        LogService.LogI(2, TAG,"displayString(" + line + ")");

        if (!getDeviceEnabled()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
        }

        // Both arguments go to getDisplayImageClearData as given, and the result goes to inputData
        // with no null check.
        byte[] imageData = getPrinter().getDisplayImageClearData(flag, line);

        inputData(imageData);
    }

}
