/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar; not served by any
 * registry): data read from the printer port. Data type 0 is a 4-byte automatic status, 1 any
 * other reply; the object is the byte[] read.
 */
package com.bixolon.commonlib.listener;

import java.util.EventObject;

public class PortReadEvent extends EventObject {
    private final int dataType;
    private final Object object;

    public PortReadEvent(Object source, int dataType, Object object) {
        super(source);
        this.dataType = dataType;
        this.object = object;
    }

    public int getDataType() {
        return dataType;
    }

    public Object getObject() {
        return object;
    }
}
