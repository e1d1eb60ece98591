/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar; not served by any
 * registry): listener for data read from the printer port.
 */
package com.bixolon.commonlib.listener;

import java.util.EventListener;

public interface PortReadListener extends EventListener {
    void portReadOccurred(PortReadEvent event);
}
