package com.motorola.ptt.ui;

/**
 * The list accelerator (fast scrolling by section) asks the list's adapter through Interface
 * whether it is offered and at which offsets, in pixels.
 */
public class ListAccelerator {

    public interface Interface {
        boolean isNeeded();

        int getTopOffset();

        int getVisibleOffset();
    }
}
