/*
 * Keeps the Registrants of one event and hands one result or exception to each in list order, with
 * a fresh Message for each. A registrant whose handler has been collected clears itself when
 * notified. add and remove then prune every entry whose refH is null. Each method that touches the
 * list is synchronized on this object.
 */
package com.motorola.ptt.frameworks.os;

import android.os.Handler;

import java.util.ArrayList;

/** The registrants of one event; each is told in turn, and cleared ones are dropped. */
public class RegistrantList {
    private final ArrayList<Registrant> registrants = new ArrayList<Registrant>();

    public synchronized void add(Handler h, int what, Object obj) {
        add(new Registrant(h, what, obj));
    }

    public synchronized void add(Registrant r) {
        removeCleared();
        registrants.add(r);
    }

    public synchronized void removeCleared() {
        // Walks from the end so that removing index i does not shift entries still to be checked.
        for (int i = registrants.size() - 1; i >= 0; i--) {
            if (registrants.get(i).refH == null) {
                registrants.remove(i);
            }
        }
    }

    public synchronized void remove(Handler h) {
        for (Registrant r : registrants) {
            Handler rh = r.getHandler();
            // Registrants whose handler is already gone are cleared in the same pass, so the prune
            // after the loop drops them as well.
            if (rh == null || rh == h) {
                r.clear();
            }
        }
        removeCleared();
    }

    private synchronized void internalNotifyRegistrants(Object result, Throwable exception) {
        for (Registrant r : registrants) {
            r.internalNotifyRegistrant(result, exception);
        }
    }

    public void notifyResult(Object result) {
        internalNotifyRegistrants(result, null);
    }

    public void notifyRegistrants(AsyncResult ar) {
        internalNotifyRegistrants(ar.result, ar.exception);
    }
}
