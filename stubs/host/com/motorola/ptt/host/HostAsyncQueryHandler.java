package com.motorola.ptt.host;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system's part in android.content.AsyncQueryHandler: Robolectric's own shadow runs
 * each operation at once inside the start call; on a device it runs on the shared worker thread and
 * its result comes back later on the caller's looper. This shadow leaves the platform's code to do so.
 */
@Implements(AsyncQueryHandler.class)
public class HostAsyncQueryHandler {
}
