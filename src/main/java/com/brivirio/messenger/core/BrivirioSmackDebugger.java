package com.brivirio.messenger.core;

import com.brivirio.messenger.BriviRioApplication;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smackx.debugger.android.AndroidDebugger;

/**
 * Class mainly for check reconnect manager, provide debugger class to xmppConnection. So that all
 * packet received can be tracked. When a packet is received, it will be used that whether reconnect
 * is needed.
 */
public class BrivirioSmackDebugger extends AndroidDebugger {

  /**
   * Every chunk of incoming text counts as received traffic. It refreshes the last-received time
   * and reschedules the forced reconnect.
   */
  private ReaderListener mReaderListener = new ReaderListener() {
    @Override
    public void read(String s) {
      BriviRioApplication briviRioApplication = BriviRioApplication.getInstance();
      // Reads can arrive while no application instance exists. They are dropped silently.
      if (briviRioApplication == null) {
        return;
      }
      XmppClient xmppClient = briviRioApplication.getCoreService().getXmppClient();
      xmppClient.updateLastReceivedPacketTime(System.currentTimeMillis());
      xmppClient.scheduleForceReconnect();
    }
  };

  public BrivirioSmackDebugger(XMPPConnection connection, Writer writer, Reader reader) {
    super(connection, writer, reader);
    if (getReader() instanceof ObservableReader) {
      ((ObservableReader) getReader()).addReaderListener(mReaderListener);
    }
  }

  @Override
  public Reader newConnectionReader(Reader newReader) {
    // The superclass may swap in a new reader, so the listener is attached again to whatever
    // getReader() now returns.
    newReader = super.newConnectionReader(newReader);
    if (getReader() instanceof ObservableReader) {
      ((ObservableReader) getReader()).addReaderListener(mReaderListener);
    }
    return newReader;
  }
}
