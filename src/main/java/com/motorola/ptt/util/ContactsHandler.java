/*
 * Turns contact elements from a SAX parse into two parallel lists, so the same index gives one
 * contact's name and number. Contacts without a phone attribute are skipped. The lists are created
 * in startDocument, so the getters return null before parsing starts.
 */
package com.motorola.ptt.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContactsHandler extends DefaultHandler {

   private List names;
   private List numbers;

   @Override
   public void startDocument() throws SAXException {
      names = new ArrayList();
      numbers = new ArrayList();
   }

   @Override
   public void startElement(String uri, String localName, String name,
           Attributes attributes) throws SAXException {
      // Contacts without a phone number are ignored.
      if ("contact".equals(localName)) {
         if (attributes.getValue("phone") != null) {
            if (attributes.getValue("name") != null) {
               names.add(attributes.getValue("name"));
            } else {
               // An empty name keeps the two lists the same length.
               names.add("");
            }
            numbers.add(attributes.getValue("phone"));
         }
      }
   }

   public List getNames() {
      return names;
   }

   public List getNumbers() {
      return numbers;
   }
}
