package com.motorola.ptt.frameworks.logger;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.WriterListener;

/**
 * Smack debugger that sends raw traffic, received packets and connection events to OLog under the
 * tag "Smack".
 */
public class OmegaSmackDebugger implements SmackDebugger {
	private static final String TAG = "Smack";

	private Connection mConnection = null;

	private Writer mWriter;
	private Reader mReader;

	private ReaderListener mReaderListener;
	private WriterListener mWriterListener;
	private PacketListener mListener = null;
	private ConnectionListener mConnListener = null;

	/**
	 * This is static, so it switches packet logging for every connection at once.
	 */
	public static boolean printInterpreted = false;

	public OmegaSmackDebugger(Connection connection, Writer writer, Reader reader) {
		mConnection = connection;
		mWriter = writer;
		mReader = reader;

		createDebug();
	}

	/**
	 * Wraps the reader and writer so that each chunk is logged as RCV or SENT. The connection must
	 * take the wrapped versions from getReader and getWriter.
	 */
	private void createDebug() {
		// Create a special Reader that wraps the main Reader and logs data to
		// the log.
		ObservableReader debugReader = new ObservableReader(mReader);

		mReaderListener = new ReaderListener() {
			@Override
			public void read(String str) {
				OLog.v(TAG, "RCV: " + str);
			}
		};
		debugReader.addReaderListener(mReaderListener);

		// Create a special Writer that wraps the main Writer and logs data to
		// the log.
		ObservableWriter debugWriter = new ObservableWriter(mWriter);

		mWriterListener = new WriterListener() {
			@Override
			public void write(String str) {
				OLog.v(TAG, "SENT: " + str);
			}
		};
		debugWriter.addWriterListener(mWriterListener);

		// Assign the reader/writer objects to use the debug versions. The
		// packet reader and
		// writer will use the debug versions when they are created.
		mReader = debugReader;
		// From here on, mReader and mWriter are always Observable wrappers, which the casts in
		// newConnectionReader and newConnectionWriter rely on.
		mWriter = debugWriter;

		// Create a listener for all incoming packets that logs them when
		// "interpreted" mode is enabled.
		mListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if (printInterpreted) {
					OLog.v(TAG, "RCV PKT: " + packet.toXML());
				}
			}
		};

		mConnListener = new ConnectionListener() {

			public void connectionClosed() {
				OLog.d(TAG, "Connection closed");
			}

			public void connectionClosedOnError(Exception e) {
				OLog.e(TAG, "Connection closed due to an exception", e);
			}

			public void reconnectionFailed(Exception e) {
				OLog.e(TAG, "Reconnection failed due to an exception", e);
			}

			public void reconnectionSuccessful() {
				OLog.d(TAG, "Connection reconnected");
			}

			public void reconnectingIn(int seconds) {
				OLog.d(TAG, "Connection will reconnect in " + seconds);
			}

		};
	}

	/**
	 * On a new stream, the listener is taken off the old wrapper before it is put on the new one.
	 * Otherwise the same listener would sit on two wrappers.
	 */
	@Override
	public Reader newConnectionReader(Reader newReader) {
		((ObservableReader) mReader).removeReaderListener(mReaderListener);
		// Create a special Reader that wraps the main Reader and logs data to
		// the log.
		ObservableReader debugReader = new ObservableReader(newReader);
		debugReader.addReaderListener(mReaderListener);

		mReader = debugReader;
		return mReader;
	}

	/**
	 * Same swap as for the reader: detach from the old wrapper, then wrap the new writer.
	 */
	@Override
	public Writer newConnectionWriter(Writer newWriter) {
		((ObservableWriter) mWriter).removeWriterListener(mWriterListener);
		// Create a special Writer that wraps the main Writer and logs data to
		// the log.
		ObservableWriter debugWriter = new ObservableWriter(newWriter);
		debugWriter.addWriterListener(mWriterListener);

		mWriter = debugWriter;
		return mWriter;
	}

	@Override
	public void userHasLogged(String user) {
		// An anonymous user, whose node part is empty, logs no bare address. The title then starts
		// "@service:port/resource".
		boolean isAnonymous = "".equals(StringUtils.parseName(user));
		String title = "User logged ("
				+ mConnection.hashCode()
				+ "): "
				+ (isAnonymous ? "" : StringUtils.parseBareAddress(user)) + "@"
				+ mConnection.getServiceName() + ":" + mConnection.getPort();
		title += "/" + StringUtils.parseResource(user);

		OLog.v(TAG, title);

		// Add the connection listener to the connection so that the debugger
		// can be notified
		// whenever the connection is closed.
		mConnection.addConnectionListener(mConnListener);
	}

	@Override
	public Reader getReader() {
		return mReader;
	}

	@Override
	public Writer getWriter() {
		return mWriter;
	}

	@Override
	public PacketListener getReaderListener() {
		return mListener;
	}

	/**
	 * Outgoing packets are not listened to; sent data is already logged by the writer wrapper.
	 */
	@Override
	public PacketListener getWriterListener() {
		return null;
	}

}
