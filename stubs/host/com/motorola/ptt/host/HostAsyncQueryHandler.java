package com.motorola.ptt.host;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

/**
 * android.content.AsyncQueryHandler as a device runs it: each operation on the shared worker thread,
 * its result later on the caller's looper. Robolectric's own shadow runs the operation inside the
 * start call, before the caller has done what follows it; this empty shadow takes that one's place,
 * so the platform's code runs.
 */
@Implements(AsyncQueryHandler.class)
public class HostAsyncQueryHandler {
}
