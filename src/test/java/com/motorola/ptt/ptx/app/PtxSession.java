package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;

import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.NetworkTest;
import com.motorola.ptt.SignInTest;
import com.motorola.ptt.calls.provider.IdenCallLogContract.IdenCalls;
import com.motorola.ptt.host.Host;
import com.motorola.ptt.ptx.PTXRspData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Push-to-send between ivy (the app, signed in) and erin, whom the test plays on the engine
 * stand-in's UDP port (stubs/engine/engine.c): erin pages and talks with the engine's lines, gets the
 * app's data as `data HEX` lines and sends her own the same way. The PTX parts keep their state
 * in statics, as a process does, so each test class (a JVM of its own) holds one session.
 */
class PtxSession implements AutoCloseable {

    static final String ERIN = "100*200*305";
    static final String FRANK = "100*200*306";
    static final int PTT_KEY = KeyEvent.KEYCODE_VOLUME_DOWN;

    final Host host;
    private final DatagramSocket erin;

    /** Signed in as ivy with the PTX link up, erin among the contacts and on the line. */
    PtxSession() throws Exception {
        erin = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        erin.setSoTimeout(20);
        host = SignInTest.signIn("ivy", "secret9");
        waitUntil(() -> PTXApp.sPtxReady);
        addContact("Erin", ERIN);
        say("listen");
    }

    /** Erin ends whatever call is on. */
    public void close() throws Exception {
        say("end");
        host.passTime(300);
        erin.close();
        NetworkTest.signOut();
    }

    void say(String line) throws Exception {
        byte[] b = line.getBytes(StandardCharsets.US_ASCII);
        String port = System.getenv("PTT_ENGINE_PORT");
        erin.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(),
                port == null ? 5070 : Integer.parseInt(port)));
    }

    /** An item from erin: its request type, then its data. */
    void sayItem(int type, byte[] data) throws Exception {
        byte[] item = new byte[data.length + 1];
        item[0] = (byte) type;
        System.arraycopy(data, 0, item, 1, data.length);
        say("data " + HexFormat.of().formatHex(item));
    }

    /** The data of the next item of the given request type that reaches erin; null if none in 3 s. */
    byte[] hear(int type) throws Exception {
        byte[] buf = new byte[4096];
        for (int t = 0; t < 30; t++) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                erin.receive(p);
                String line = new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII);
                byte[] item = HexFormat.of().parseHex(line.substring("data ".length()));
                if (item[0] == type) {
                    return Arrays.copyOfRange(item, 1, item.length);
                }
            } catch (SocketTimeoutException e) {
                host.passTime(100);
            }
        }
        return null;
    }

    void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            host.passTime(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Another app starts one of the PTX screens. */
    void start(Intent intent) {
        host.app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
    }

    /** A contact with a PTT number, as the contacts app adds it. */
    Uri addContact(String name, String ptt) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, ptt)
                .withValue(Phone.TYPE, Phone.TYPE_OTHER).build());
        host.app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        return ContactUtils.getContactByPTT(host.app.getContentResolver(), ptt);
    }

    /** PTT held on the current screen until the floor is granted (the call screen), then released. */
    void talk() {
        host.key(PTT_KEY, true, false);
        waitUntil(() -> host.top() instanceof PrivateCallActivity);
        host.passTime(500);
        host.key(PTT_KEY, false, true);
    }

    /** The manager's answer to the latest request of the given type. */
    PTXRspData response(int type) {
        PTXRspData[] found = new PTXRspData[1];
        waitUntil(() -> {
            for (Intent b : shadowOf(host.app).getBroadcastIntents()) {
                if ("com.motorola.ptt.ptx.ACTION_PTX_RESPONSE".equals(b.getAction())
                        && new PTXRspData(b).getReqType() == type) {
                    found[0] = new PTXRspData(b);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A call from erin, in which she holds the floor. */
    void erinCalls() throws Exception {
        say("private " + ERIN);
        waitUntil(() -> ERIN.equals(DispatchCallTracker.getInstance().getLastPTT())
                && DispatchCallTracker.getInstance().isListening());
    }

    /** The subtype of each PTX row of the call log; each must be erin's. */
    List<Integer> ptxRows() {
        List<Integer> rows = new ArrayList<>();
        Cursor c = host.app.getContentResolver().query(IdenCalls.CONTENT_URI,
                new String[] {"subtype", "number"}, "subtype>=2000", null, null);
        while (c.moveToNext()) {
            assertEquals(ERIN, c.getString(1));
            rows.add(c.getInt(0));
        }
        c.close();
        return rows;
    }

    /** The notification of received items, or null. */
    Notification attachments() {
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(R.string.ptx_notify_attachments);
    }
}
