/*
 * Base for the Bluetooth tests: before each test it grants the Bluetooth permissions and enables
 * the shadow adapter, and it makes named shadow devices and sends bond-state broadcasts.
 * Connections handed out and messages received all go into one blocking queue, which next() drains
 * with a 10 s limit. exchangeFrames and take drive a framed StringParser link end to end against a
 * shadow socket, checking a read, a single write, and a run of writes that overfills the remote
 * pipe.
 */
package com.cyrevel.apollo.communication.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.common.ConnectionCallback;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.communication.protocal.parser.data.StringParser;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the remote Bluetooth devices through Robolectric's shadows and queues what the library hands out.
 */
public abstract class BTTestBase {
    protected static final String ADDR = "00:11:22:33:44:55";
    protected static final String PIN = "1234";

    protected final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Both mListener and mCallback add to this one queue, so connections and messages are seen in
     * the order they arrived.
     */
    protected final BlockingQueue<Object> mEvents = new LinkedBlockingQueue<>();
    protected BluetoothAdapter mAdapter;

    /** Queues each connection handed over. */
    protected final BTEventListener mListener = new BTEventListener() {
        @Override public void onNewConnection(Connection connection) { mEvents.add(connection); }
        @Override public void onDiscoverableRequested(Intent intent) { }
        @Override public void onTargetFound(BluetoothDevice device) { }
        @Override public void onDeviceFound(BluetoothDevice device) { }
    };

    /** Queues each message, parsed (its get()) or raw. */
    protected final ConnectionCallback mCallback = new ConnectionCallback() {
        @Override public void onConnected(ConnectionInfo info) { }
        @Override public void onDisconnected(ConnectionInfo info, int code) { }
        @Override public void onRawMessage(byte[] data) { mEvents.add(data); }
        // Queues message.get(), the parsed value, so tests compare strings or byte arrays
        // directly.
        @Override public void onMessage(ConnectionInfo info, DataParser message) { mEvents.add(message.get()); }
    };

    @Before
    public void enableBluetooth() {
        // Grants the three Bluetooth runtime permissions and marks the default adapter enabled
        // before each test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
    }

    protected static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    protected void broadcast(String action, BluetoothDevice device, int bondState) {
        mContext.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
        // Runs the main looper's pending work, so receivers on it handle the broadcast before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Object next() throws InterruptedException {
        // Returns the oldest queued event and fails the test if none arrives within 10 s.
        Object event = mEvents.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived in 10 s", event);
        return event;
    }

    /**
     * A framed "hello" from the remote device arrives as a message, and send() writes framed bytes back,
     * sends in a row whole and in order.
     */
    protected void exchangeFrames(Connection<StringParser> connection, ShadowBluetoothSocket remote) throws Exception {
        connection.registerDirectCallback(mCallback);
        connection.open();
        remote.getInputStreamFeeder().write(new byte[] {0, 5, 'h', 'e', 'l', 'l', 'o', (byte) 0xFF});
        assertEquals("hello", next());
        // send() returns 0 here, and the frame written is 0, length 2, 'h', 'i', 0xFF.
        assertEquals(0, connection.send(new StringParser("hi")));
        assertArrayEquals(new byte[] {0, 2, 'h', 'i', (byte) 0xFF}, take(remote.getOutputStreamSink(), 5));
        // More than the 1 KB that the remote's pipe holds, so writes wait for the reader.
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int i = 0; i < 30; i++) {
            String text = "row " + i + " of thirty, sent one right after another";
            byte[] row = text.getBytes("UTF-8");
            connection.send(new StringParser(text));
            // Builds the expected byte stream frame by frame: 0, the payload length, the payload,
            // then 0xFF. Each row is well under 256 bytes, so a single length byte holds it.
            rows.write(0);
            rows.write(row.length);
            rows.write(row);
            rows.write(0xFF);
        }
        // All 30 frames must appear back to back in send order, none split or interleaved.
        assertArrayEquals(rows.toByteArray(), take(remote.getOutputStreamSink(), rows.size()));
        connection.close();
    }

    /** Reads n bytes that the library wrote, as they come, waiting up to 10 s for them. */
    protected static byte[] take(InputStream in, int n) throws Exception {
        // This is a deadline 10 s ahead, checked on each pass.
        long end = System.currentTimeMillis() + 10000;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (data.size() < n && System.currentTimeMillis() < end) {
            // Takes only what is available now, capped at what is still missing. When nothing is
            // available the chunk is empty and read returns 0, so the pass just sleeps 10 ms and
            // tries again.
            byte[] chunk = new byte[Math.min(n - data.size(), in.available())];
            data.write(chunk, 0, in.read(chunk));
            Thread.sleep(10);
        }
        // On timeout fewer than n bytes come back, and the callers' array comparisons then fail.
        return data.toByteArray();
    }
}
