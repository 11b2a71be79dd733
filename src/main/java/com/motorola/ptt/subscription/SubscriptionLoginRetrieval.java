/*
 * Builds an XML account-info request, posts it to the activation server through HttpsUtils, and
 * parses the XML reply into a SubscriptionLoginResult. getSubAccount is the entry point: it builds
 * the request, sends it, and hands any response to parseResult. The accountdetails flag steers
 * both halves. When true, the request is a NEW one carrying the purchase fields and the device's
 * e-mail accounts, and parsing keeps the login credentials. When false, it is an EXISTING request
 * carrying only the stored order id, and parsing keeps status, token and expiry.
 * StatusCheckTagHandler collects element text into fields that parseResult reads once parsing
 * ends.
 */
package com.motorola.ptt.subscription;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SubscriptionLoginRetrieval {
    private static final String TAG = "SubLoginRetrieval";
    
    /**
     * Server Urls
     */
    // OMEGA activation server, production
    private static final String CHECKIN_URL_PRODUCTION = "http://activation.server.example/OMEGA/servlet/OmegaAccountInfoServlet";
    // OMEGA activation server, dev/staging
    private static final String CHECKIN_URL_NON_PRODUCTION = "http://devactivation.server.example/OMEGA/servlet/OmegaAccountInfoServlet";
    
    /**
     * Inner, non-static class, so it needs an enclosing SubscriptionLoginRetrieval instance.
     * Fields keep these defaults when there is no response or the reply has no usable Status.
     */
    public class SubscriptionLoginResult {
        public String BUID = null;
        public String Server = null;
        public String Username = null;
        public String Password = null;
        public String Status = null;
        public String Token = null;
        public boolean AccountDetail = false;
        /**
         * 24*60*60*1000 = 86,400,000 ms. parseResult replaces it with the raw Expiry number from a
         * VALID reply, so the unit is then whatever the server sends.
         */
        public long retryInterval = 24*60*60*1000l; //One day
    }
    
    /**
     * SAX handler that remembers the local name of the most recently opened element. It copies
     * text events for the known element names into the matching field.
     */
    public static class StatusCheckTagHandler extends DefaultHandler {
        String BUID;
        String ServerAddress;
        String Username;
        String Password;
        String Token;
        String Status;
        String Expiry;
        String currentElement;
        boolean AccountDetail = false;
        boolean AccountStatus = false;
        
        @Override
        public void startDocument() throws SAXException {
            
        }
        
        @Override
        public void startElement(String uri, String localName, String name,
                Attributes attrs) throws SAXException {
            // localName is filled in here only because parseResult makes the parser
            // namespace-aware.
            currentElement = localName;
            if (currentElement.equals("AccountDetail"))
                AccountDetail = true;
            else if (currentElement.equals("AccountStatus"))
                AccountStatus = true;
        }
        
        @Override
        public void characters(char[] ch, int start, int length) {
            if (!TextUtils.isEmpty(currentElement)) {
                String ParseText = new String(ch, start, length);
                if (currentElement.equals("BUID"))
                    BUID = ParseText;
                else if (currentElement.equals("ServerAddress"))
                    ServerAddress = ParseText;
                else if (currentElement.equals("username"))
                    Username = ParseText;
                else if (currentElement.equals("password"))
                    Password = ParseText;
                else if (currentElement.equals("Status"))
                    Status = ParseText;
                else if (currentElement.equals("Token"))
                    Token = ParseText;
                else if (currentElement.equals("Expiry"))
                    Expiry = ParseText;
            }       
        }
    }
    
    /* Will make a request to the OMEGA backend server
     * and return SubscriptionLoginResult
     */
    public SubscriptionLoginResult getSubAccount(final Context context, 
            final Purchase purchase, boolean accountdetails) throws IOException {

        // Create XML request
        byte[] data = getMyXmlRequestData(context, purchase, accountdetails);
        // Returned unchanged, with all defaults, when the server gives no response.
        SubscriptionLoginResult mUpdateResult = new SubscriptionLoginResult();
        byte[] resp;
        String serverUrl;
        // Held at false, so the production URL is always the one chosen.
        boolean debugFlag = false;
        if (debugFlag)
            serverUrl = CHECKIN_URL_NON_PRODUCTION;
        else
            serverUrl = CHECKIN_URL_PRODUCTION;
        
        OLog.v(TAG, "check, server url = "+serverUrl);
  
        try {
            resp = HttpsUtils.httpConnection(context, serverUrl, data, 
                    1, false, null, 0);
        } catch (IOException e) {
            OLog.v(TAG, "httpConnection exception: " + e);
            // The original exception is only logged, not chained, so callers see just this generic
            // message.
            throw new IOException("HttpConnection failure");
        }
        
        if (resp != null) {
            mUpdateResult = parseResult(resp, accountdetails);
        }
        else {
         OLog.v(TAG, "No response from the server");
        }
        return mUpdateResult;
    }

    /*
     * API FOR GETTING ACCOUNT INFO
     * <?xml version="1.0"?>
     *  <omega xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="omega_api.xsd">
     *  <getAccountinfo>
     *       <request>
     *            <EmailIDs></EmailIDs>  // comma separated list of the device's e-mail accounts
     *            <OmegaAppPackage></OmegaAppPackage>
     *            <SubscriptionID></SubscriptionID>
     *            <Token></Token>
     *            <OrderID></OrderID>
     *            <PurchaseTime></PurchaseTime>
     *            <RequestType>NEW or EXISTING</RequestType>
     *       </request>
     *  </getAccountinfo>
     *  </omega>
     */
    private byte[] getMyXmlRequestData(final Context context,
            final Purchase purchase, boolean accountdetails) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\"?>");
        xml.append("<omega xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"omega_api.xsd\">");
        xml.append("<getAccountinfo>");
        xml.append("<request>");
        // NEW request: sends the full purchase record plus every account name that matches the
        // e-mail address pattern.
        if (accountdetails) {
            String emailIDs = "";
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    // Each match is followed by a comma, so accounts A and B give "A,B,". With no
                    // matching accounts the list is empty.
                    emailIDs = emailIDs + account.name + ",";
                }
            }    
            xml.append("<EmailIDs>" + emailIDs + "</EmailIDs>");
            xml.append("<OmegaAppPackage>" + purchase.mPackageName + "</OmegaAppPackage>");
            xml.append("<SubscriptionID>" + purchase.mSku + "</SubscriptionID>");
            xml.append("<Token>" + purchase.mToken + "</Token>");
            xml.append("<OrderID>" + purchase.mOrderId + "</OrderID>");
            xml.append("<PurchaseTime>" + purchase.mPurchaseTime + "</PurchaseTime>");
            xml.append("<RequestType>NEW</RequestType>");
        }
        else {
            // EXISTING request: every element is sent blank except OrderID.
            xml.append("<EmailIDs>" + "" + "</EmailIDs>");
            xml.append("<OmegaAppPackage>" + "" + "</OmegaAppPackage>");
            xml.append("<SubscriptionID>" + "" + "</SubscriptionID>");
            xml.append("<Token>" + "" + "</Token>");

           // Retrieving the order id from the application's shared preference.
           String OrderId = null;
           // If no order id was ever stored, the null default is concatenated and the literal text
           // null is sent as the OrderID.
           OrderId=PreferenceManager.getDefaultSharedPreferences(context)
                   .getString
                   ("preference_order_id", null);
           xml.append("<OrderID>" + OrderId + "</OrderID>");
            xml.append("<PurchaseTime>" + "" + "</PurchaseTime>");
            xml.append("<RequestType>EXISTING</RequestType>");
        }
        xml.append("</request>");
        xml.append("</getAccountinfo>");
        xml.append("</omega>");
        OLog.v(TAG, "getMyXmlRequestData = " + xml.toString());
        // Encoded with the platform default charset.
        return xml.toString().getBytes();
    }

    private SubscriptionLoginResult parseResult(byte[] resp, boolean accountdetails) {
        SubscriptionLoginResult mUpdateResult = new SubscriptionLoginResult();
        
        StatusCheckTagHandler tagHandler = new StatusCheckTagHandler();
        try {
            /*
             * Get a SAXParser from the SAXParserFactory
             */ 
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Without namespace awareness, SAX may pass an empty localName to startElement, and no
            // field would match.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            
            /* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();
            /* Apply the tag handler as the ContentHandler of the
            * Parser .*/
            xr.setContentHandler(tagHandler);
            ByteArrayInputStream in = new ByteArrayInputStream(resp);
            xr.parse(new InputSource(in));
            in.close();
        }catch (Throwable t) {
            OLog.e(TAG, "parseResult, unable to parse", t);
        }
        
        
        // A missing Status or the value "ERROR" skips all field copying. The result then carries
        // only that Status.
        if (tagHandler.Status != null && !tagHandler.Status.equals("ERROR")) {
            // Account-detail replies keep the login credentials; Status is added at the end.
            if (accountdetails) {
                mUpdateResult.AccountDetail = true;
                OLog.v(TAG, "BUID:" + tagHandler.BUID + " ServerAddress:" + 
                        tagHandler.ServerAddress + " Username:" + tagHandler.Username);
                mUpdateResult.BUID = tagHandler.BUID;
                mUpdateResult.Server = tagHandler.ServerAddress;
                mUpdateResult.Username = tagHandler.Username;
                mUpdateResult.Password = tagHandler.Password;
            }
            else {
                OLog.v(TAG, "Status:" + tagHandler.Status + " Token:" + 
                        tagHandler.Token);
                mUpdateResult.Status = tagHandler.Status; 
                mUpdateResult.Token = tagHandler.Token;
                // Only a VALID status with a non-empty Expiry overrides the one-day default. A
                // non-numeric Expiry makes Long.parseLong throw NumberFormatException out of this
                // method.
                if (mUpdateResult.Status.equals("VALID") && !TextUtils.isEmpty(tagHandler.Expiry)) {
                    OLog.v(TAG, " Expiry:" + 
                            tagHandler.Expiry);
                    mUpdateResult.retryInterval = Long.parseLong(tagHandler.Expiry);
                }
            }
        }
        // Status is copied in every case, including the account-detail branch and error replies.
        // Callers can therefore test it for null or "ERROR" to tell failure apart.
        mUpdateResult.Status= tagHandler.Status;
        return mUpdateResult;
    }
}
