/*
 * Checked exception, so callers must catch or declare it.
 */
package org.jivesoftware.smack;

public class XmppFinException extends Exception {

    public XmppFinException() {
        super();
    }

    /**
     * The message is passed to Exception and returned by getMessage.
     */
    public XmppFinException(String message) {
        super(message);
    }

}
