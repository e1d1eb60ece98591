/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar; not served by any
 * registry): listener for the printer connection's power state.
 */
package com.bixolon.commonlib.listener;

import java.util.EventListener;

public interface PowerStateListener extends EventListener {
    void powerStateOccurred(PowerStateEvent event);
}
