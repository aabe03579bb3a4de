/*
 * Maps the two blob generations to BigDecimal ids, TRANSIENT to 0 and PERSISTENT to 1: id() gives
 * the stored value and fromId resolves it back.
 */
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.utils.common.G5Preconditions;

import java.math.BigDecimal;

public enum BlobGeneration {
    TRANSIENT(BigDecimal.ZERO),
    PERSISTENT(BigDecimal.ONE);

    private final BigDecimal id;

    /**
     * A null id fails the precondition check; an id of 1.00, for example, resolves to PERSISTENT.
     */
    public static BlobGeneration fromId(BigDecimal id) {
        G5Preconditions.checkArgumentNotNull(id);
        // Ids are compared by value, whatever their scale; any other id throws.
        if (id.compareTo(TRANSIENT.id) == 0) {
            return TRANSIENT;
        }
        if (id.compareTo(PERSISTENT.id) == 0) {
            return PERSISTENT;
        }
        throw new IllegalArgumentException();
    }

    private BlobGeneration(BigDecimal id) {
        this.id = id;
    }

    public BigDecimal id() {
        return id;
    }

}
