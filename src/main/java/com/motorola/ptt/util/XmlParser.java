package com.motorola.ptt.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ContactUtils.PTTContact;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phonebook file, the same file and format as sync.ContactsPreloader: one
 * {@code <preload contact_name=".." ptt_num="u*f*m" .../>} element per contact.
 */
public class XmlParser {
    private static final String TAG = "XmlParser";

    /**
     * Returns the contacts that have a PTT number, in file order, or null when the file cannot be
     * read or parsed. The file carries no e-mail address, so each contact's is null.
     */
    public static List<PTTContact> parse(Context context, File file) {
        FileReader reader = null;
        try {
            reader = new FileReader(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            List<PTTContact> contacts = new ArrayList<PTTContact>();
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "preload".equals(parser.getName())) {
                    String ptt = parser.getAttributeValue(null, "ptt_num");
                    if (!TextUtils.isEmpty(ptt)) {
                        contacts.add(new PTTContact(parser.getAttributeValue(null, "contact_name"),
                                ptt, null));
                    }
                }
            }
            return contacts;
        } catch (IOException e) {
            OLog.e(TAG, "parse, could not read " + file, e);
        } catch (XmlPullParserException e) {
            OLog.e(TAG, "parse, could not parse " + file, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return null;
    }
}
