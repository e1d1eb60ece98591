/*
 * Stand-in for the Bixolon common library (com.bixolon.commonlib, a vendor jar; not served by any
 * registry): the reply parser settings a connection is given. A plain holder.
 */
package com.bixolon.commonlib.parser;

public class BXLParser {
    private final int type;
    private boolean asbMode;

    public BXLParser(int type) {
        this.type = type;
    }

    /** Whether 4-byte automatic status back replies are split off from other replies. */
    public void SetAsbMode(boolean asbMode) {
        this.asbMode = asbMode;
    }
}
