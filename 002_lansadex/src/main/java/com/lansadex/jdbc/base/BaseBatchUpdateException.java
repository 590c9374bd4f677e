/*
 * Wraps a batch's first SQLException as a BatchUpdateException, keeping its message, SQL state,
 * error code and cause, and holds the update counts in a field of its own so setUpdateCounts can
 * replace what both getters return.
 */
package com.lansadex.jdbc.base;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Batch failure reporting the first error; its update counts may be set later.
 */
public class BaseBatchUpdateException extends BatchUpdateException {

    private int[] updateCounts;

    public BaseBatchUpdateException(SQLException cause, int[] updateCounts) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), updateCounts, cause);
        this.updateCounts = updateCounts;
    }

    public void setUpdateCounts(int[] updateCounts) {
        this.updateCounts = updateCounts;
    }

    public int[] getUpdateCounts() {
        return updateCounts;
    }

    public long[] getLargeUpdateCounts() {
        // Widens each count to long, so [1, -3] becomes [1, -3] as longs; null counts stay null.
        return updateCounts == null ? null : Arrays.stream(updateCounts).asLongStream().toArray();
    }
}
