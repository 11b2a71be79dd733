package com.motorola.ptt.util;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

/**
 * Sections of the contact list: one per letter of the given alphabet, found by the first letter
 * of the name column of a cursor sorted by name. setCursor moves it to a new cursor.
 */
public class ContactAlphabetIndexer extends AlphabetIndexer {

    public ContactAlphabetIndexer(Cursor cursor, int sortedColumnIndex, String alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
    }
}
