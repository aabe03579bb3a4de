package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.g5rt.utils.common.G5Preconditions;

import java.math.BigDecimal;

/**
 * Each generation is identified by a fixed BigDecimal id.
 */
public enum BlobGeneration {
    TRANSIENT(BigDecimal.ZERO),
    PERSISTENT(BigDecimal.ONE);

    private final BigDecimal id;

    public static BlobGeneration fromId(BigDecimal id) {
        G5Preconditions.checkArgumentNotNull(id);
        // BigDecimal.equals compares scale as well as value, so only ids with scale 0 match; any
        // other id throws.
        if (id.equals(TRANSIENT.id)) {
            return TRANSIENT;
        }
        if (id.equals(PERSISTENT.id)) {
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
