package com.motorola.ptt.util;

import android.database.MatrixCursor;

/**
 * An in-memory cursor whose cells may hold blobs: a byte[] cell comes back from getBlob as it was
 * added; getString gives any other cell's text.
 */
public class MatrixCursorForBlob extends MatrixCursor {

    public MatrixCursorForBlob(String[] columnNames) {
        super(columnNames);
    }
}
