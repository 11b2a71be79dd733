/*
 * Builds an XML status report about the device, the app and the network, posts it over HTTPS, and
 * turns the XML reply into a result that holds an action, decoded instructions and a retry
 * interval. check drives the flow. getMyXmlRequestData gathers values from Build, PackageManager,
 * TelephonyManager and the current accounts, HttpsUtils.httpConnection sends them, and parseResult
 * runs the reply through a SAX handler whose fields collect the tag texts. A FORCE_ACTIVATION
 * action also makes check clean up and re-run the application's account activator before it
 * returns. With no response body the result keeps action NOACTION, but once a reply has been
 * parsed the action can be null.
 */
package com.motorola.ptt.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.accounts.OmegaAccountActivator;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.HttpsUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SoftwareUpdateCheck posts the device's current status to the activation
 * service and reports the action the service asks for. The request carries:
 * <ul>
 * <li> manufacturer, model and fingerprint
 * <li> android release and SDK version
 * <li> carrier, access technology and MCC/MNC
 * <li> app package and version, UFMI, JID and server address
 * </ul>
 * 
 */
public class SoftwareUpdateCheck {

   private static final String TAG = "SoftwareUpdateCheck";

   /**
    * Values the server may put in the Action element. check acts on FORCE_ACTIVATION itself, and
    * every action string is handed to the caller unchanged.
    */
   public static final String SW_UPDATE_FORCE_UPGRADE = "FORCE_UPGRADE";
   public static final String SW_UPDATE_FORCE_ACTIVATION = "FORCE_ACTIVATION";
   public static final String SW_UPDATE_WARNING = "WARN";
   public static final String SW_UPDATE_NOACTION = "NOACTION";
   public static final String SW_UPDATE_INFO = "INFO";

   /**
    * check picks between this URL and the next one from the "preference_sw_update_use_test_server"
    * preference. It uses this one when that preference is false or unset.
    */
   private static final String CHECKIN_URL_PRODUCTION = 
           "https://activation.updates.example/OMEGA/servlet/OmegaCheckStatusServlet";

   private static final String CHECKIN_URL_NON_PRODUCTION = 
           "https://devactivation.updates.example/OMEGA/servlet/OmegaCheckStatusServlet";

   /**
    * This routine makes a request to the server and checks for any software
    * update and sets what information we have gotten.
    * 
    * 
    * @throws IOException
    */
   public SoftwareUpdateResult check(Context context) throws IOException {
      // Get XML data
      byte[] data = getMyXmlRequestData(context);
      // NOACTION is the answer when the server returns no body. A parsed reply replaces this whole
      // object, and the replacement's default action is null rather than NOACTION.
      SoftwareUpdateResult mUpdateResult = new SoftwareUpdateResult();
      mUpdateResult.action = SoftwareUpdateCheck.SW_UPDATE_NOACTION;
      byte[] resp;
      String url;
      
      SharedPreferences sprefs = PreferenceManager
              .getDefaultSharedPreferences(context);
   
      boolean testServer = sprefs
              .getBoolean("preference_sw_update_use_test_server", false);
   
      if (testServer) {
         url = CHECKIN_URL_NON_PRODUCTION;
   
      } else {
         url = CHECKIN_URL_PRODUCTION; // Prod URL 
      }
      
      OLog.v(TAG, "check, server url = " + url);

      // Make req to server
      try{
         // The request is posted with no proxy. Any IOException, including one for a non-200
         // status, is logged and rethrown as a new exception with a fixed message, so the caller
         // does not see the first message.
         resp = HttpsUtils.httpConnection(context, url, data,
                 HttpsUtils.HTTP_POST_METHOD, false, null, 0);
      } catch(IOException io) {
         OLog.v(TAG, "httpConnection exception: " + io);
         throw new IOException("HttpConnection failure");
      }
      if (resp != null) {
         // parse response
         mUpdateResult = parseResult(resp);
         // re-run activation when the server forces it
         if (SW_UPDATE_FORCE_ACTIVATION.equals(mUpdateResult.action)) {
            // The activator is read from the application singleton. If it has not been created, a
            // forced activation is skipped without any log. cleanup runs before activate.
            OmegaAccountActivator mgr = MainApp.getInstance().mOmegaAccountActivator;
            if (mgr != null) {
               mgr.cleanup();
               mgr.activate();
            }
         }
      } else {
         OLog.v(TAG, "No response from the server");
      }
      return mUpdateResult;
   }

   /**
    * Returns the request body as the bytes of one XML string. Free-text device fields sit inside
    * CDATA sections, and the other values are inserted as they are.
    */
   private byte[] getMyXmlRequestData(Context context) {

      String fingerprint = Build.FINGERPRINT;
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      String android_release_version = Build.VERSION.RELEASE;
      Integer sdk_int = Build.VERSION.SDK_INT;
      String omega_app_package = context.getPackageName();
      String omega_app_version;
      try {
         // If the package cannot be found, an empty OmegaAppVersion element is sent.
         omega_app_version = context.getPackageManager().getPackageInfo(omega_app_package, 0).versionName;
      } catch (PackageManager.NameNotFoundException nnfe) {
         // It should find itself
         omega_app_version = "";
      }
      String username = XmppAccount.getUsername();
      // Needs the application singleton and its ipDispatch to exist when the request is built.
      String ufmid = MainApp.getInstance().ipDispatch.getDispatchId();

      TelephonyManager telephonyManager = (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);
      String current_carrier = telephonyManager.getNetworkOperatorName();
      int current_access_technology = telephonyManager.getNetworkType();
      String sim_mccmnc = "";
      String network_mccmnc = "";
      // MCC/MNC values are read only when the SIM is ready. Otherwise SimMccMnc and NetworkMccMnc
      // are sent as empty elements.
      if (telephonyManager.getSimState()
              == TelephonyManager.SIM_STATE_READY) {
         sim_mccmnc = telephonyManager.getSimOperator();
         network_mccmnc = telephonyManager.getNetworkOperator();
      }
      
      //Stores the current server address
      String serveraddress = "";
      // serveraddress stays empty when there is no current NdmAccount.
      NdmAccount account = NdmAccount.getCurrentNdmAccount();
      if (account != null) {
         serveraddress = account.getServer();
      }

      StringBuilder xml = new StringBuilder();

      xml.append("<?xml version=\"1.0\"?>");
      xml.append("<omega xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"omega_api.xsd\">");
      xml.append("<status-check>");
      xml.append("<request>");
      xml.append("<Manufacturer><![CDATA[" + manufacturer + "]]>" + "</Manufacturer>");
      xml.append("<Model><![CDATA[" + model + "]]>" + "</Model>");
      xml.append("<FingerPrint><![CDATA[" + fingerprint + "]]>" + "</FingerPrint>");
      xml.append("<AndroidReleaseVersion>" + android_release_version + "</AndroidReleaseVersion>");
      xml.append("<AndroidSDKVersion>" + sdk_int + "</AndroidSDKVersion>");
      xml.append("<CurrentAccessTechnology>" + current_access_technology + "</CurrentAccessTechnology>");
      xml.append("<CurrentCarrier><![CDATA[" + current_carrier + "]]>" + "</CurrentCarrier>");
      xml.append("<OmegaAppVersion>" + omega_app_version + "</OmegaAppVersion>");
      xml.append("<UFMI>" + ufmid + "</UFMI>");
      xml.append("<JID>" + username + "</JID>");
      xml.append("<serveraddress>" + serveraddress + "</serveraddress>");
      xml.append("<SimMccMnc>" + sim_mccmnc + "</SimMccMnc>");
      xml.append("<NetworkMccMnc>" + network_mccmnc + "</NetworkMccMnc>");
      xml.append("<OmegaAppPackage>" + omega_app_package + "</OmegaAppPackage>");
      xml.append("</request>");
      xml.append("</status-check>");
      xml.append("</omega>");

      OLog.v(TAG, "getMyXmlRequestData = " + xml.toString());
      // getBytes() with no argument encodes in the platform default charset.
      return xml.toString().getBytes();
   }

   /**
    * Any parse error is caught and logged, and the handler's fields are still used afterwards. A
    * reply that breaks off after a valid Action therefore still yields that action, as long as no
    * failure element was seen. If a failure element was seen, the result keeps its defaults: null
    * action, null instructions and an interval of 1440.
    */
   private SoftwareUpdateResult parseResult(byte[] resp) {
      SoftwareUpdateResult result = new SoftwareUpdateResult();
      StatusCheckTagHandler sch = new StatusCheckTagHandler();
      try {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         // With namespace awareness on, the handler's localName is the tag name without a prefix.
         spf.setNamespaceAware(true);
         SAXParser sp = spf.newSAXParser();
         XMLReader xr = sp.getXMLReader();
         // never resolve external entities from the server response
         xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
         xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         xr.setContentHandler(sch);
         ByteArrayInputStream in = new ByteArrayInputStream(resp);
         xr.parse(new InputSource(in));
         in.close();
      } catch (Throwable t) {
         OLog.e(TAG, "parseResult, unable to parse", t);
      }

      if (sch.success) {
         OLog.v(TAG, "action:" + sch.action + " instructionMsg:" + sch.instructionMsg
                 + " retryInterval:" + sch.retryInterval);
         result.action = sch.action;
         result.instructions = sch.instructionMsg;
         if (sch.retryInterval != null) {
            // A non-numeric RetryInterval is logged and the default interval is kept.
            try {
               // Surrounding whitespace is trimmed, so " 60 " becomes 60, while "60min" keeps
               // 1440.
               result.retryInterval = Integer.parseInt(sch.retryInterval.trim());
            } catch (NumberFormatException nfe) {
               OLog.e(TAG, "parseResult, invalid retryInterval: " + sch.retryInterval);
            }
         }
      } else
         OLog.e(TAG, "Parse failed  ");

      return result;
   }


   /**
    * Collects the text of the Action, InstructionMsg and RetryInterval elements from a status
    * reply. Only the current element's local name and text are tracked, and both are cleared at
    * every start and end tag. success starts true and becomes false once a failure element appears
    * anywhere. A repeated element overwrites the earlier value.
    */
   public static class StatusCheckTagHandler extends DefaultHandler {

      boolean success;
      String instructionMsg;
      String action;
      String currentElement;
      String retryInterval;
      StringBuilder text = new StringBuilder();

      public StatusCheckTagHandler() {
         success = true;
      }

      @Override
      public void startDocument() throws SAXException {
      }

      @Override
      public void startElement(String uri, String localName, 
              String name, Attributes attributes) throws SAXException {
         currentElement = localName;
         text.setLength(0);
         // Only the presence of a failure element matters; its content is never read.
         if (currentElement.equals("failure")) {
            success = false;
         }
      }

      @Override
      public void characters(char[] ch, int start, int length) {
         // Text arriving between an end tag and the next start tag is dropped, because
         // currentElement is null then. Text for one element can come in several calls, so it is
         // appended.
         if (!TextUtils.isEmpty(currentElement)) {
            text.append(ch, start, length);
         }
      }

      @Override
      public void endElement(String uri, String localName, String name) throws SAXException {
         if (!TextUtils.isEmpty(currentElement)) {
            String value = text.toString();
            if (currentElement.equals("Action")) {
               action = value;
            } else if (currentElement.equals("InstructionMsg")) {
               // The text is Base64-decoded with flag 0 (Base64.DEFAULT), then turned into a
               // String in the default charset. Malformed Base64 throws an
               // IllegalArgumentException out of parse, and parseResult catches it.
               instructionMsg = new String(Base64.decode(value, 0));
            } else if (currentElement.equals("RetryInterval")) {
               retryInterval = value;
            }
         }
         // Clearing here stops a parent's end tag from being read as a value. In
         // <response><Action>WARN</Action></response>, the tag </response> finds currentElement
         // null and records nothing.
         currentElement = null;
         text.setLength(0);
      }
   }

   /**
    * An inner class, not a static one, so each instance needs an enclosing SoftwareUpdateCheck.
    * retryInterval stays 1440 when the reply has no usable RetryInterval.
    */
   public class SoftwareUpdateResult {

      public String action;
      public String instructions;
      public int retryInterval;

      public SoftwareUpdateResult() {
         action = null;
         instructions = null;
         retryInterval = 1440; // Default
      }
   }
}
