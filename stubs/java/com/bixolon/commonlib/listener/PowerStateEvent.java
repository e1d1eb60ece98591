/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar; not served by any
 * registry): a change of the connection's power state (1001: the connection was lost).
 * threadException tells whether the loss came from a failing read/write thread.
 */
package com.bixolon.commonlib.listener;

import java.util.EventObject;

public class PowerStateEvent extends EventObject {
    private final int powerState;
    private final boolean threadException;

    public PowerStateEvent(Object source, int powerState, boolean threadException) {
        super(source);
        this.powerState = powerState;
        this.threadException = threadException;
    }

    public int getPowerState() {
        return powerState;
    }

    public boolean getThreadException() {
        return threadException;
    }
}
