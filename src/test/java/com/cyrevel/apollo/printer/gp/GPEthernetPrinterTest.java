package com.cyrevel.apollo.printer.gp;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.cyrevel.apollo.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.cyrevel.apollo.printer.gp.GPUSBPrinterTest.next;
import static com.cyrevel.apollo.printer.gp.GPUSBPrinterTest.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GPEthernetPrinterTest {

    /**
     * The three bytes the printer sends as its periodic status query; heartbeat() waits until this
     * many bytes are available.
     */
    private static final byte[] STATUS_QUERY = {0x10, 0x04, 0x02};

    /**
     * Filled by recorder() from onStateChanged and drained with next(), which runs the main looper
     * while it waits.
     */
    private final BlockingQueue<Integer> mCodes = new LinkedBlockingQueue<>();
    private ServerSocket mServer;
    private GPEthernetPrinter mPrinter;

    /** The printer: 127.0.0.1:9100, named in config.ini as a caller's app sets it up. */
    @Before
    public void setUp() throws Exception {
        // config.ini must exist before Config.init, because init reads the ethernet IP from it and
        // the printer connects to that address.
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "config.ini"));
        out.write("{\"key-gpethernet-ip\":\"127.0.0.1\"}".getBytes("UTF-8"));
        out.close();
        Config.init(context);
        mServer = new ServerSocket();
        // Lets each test bind the fixed port again right after the previous test closed it, while
        // the old socket may still be in TIME_WAIT.
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress("127.0.0.1", GPEthernetPrinter.PORT));
        // Sets a 10 s limit on accept, so a printer that never connects fails the test with
        // SocketTimeoutException instead of hanging it.
        mServer.setSoTimeout(10000);
        // Clears the singleton so that getInstance builds a printer after this test's config and
        // server exist.
        ReflectionHelpers.setStaticField(GPEthernetPrinter.class, "sInstance", null);
        mPrinter = GPEthernetPrinter.getInstance();
        mPrinter.registerCallback(recorder(mCodes));
    }

    @After
    public void tearDown() throws Exception {
        mPrinter.close();
        mServer.close();
        // Config keeps its settings in static fields; later tests read config.ini afresh.
        ReflectionHelpers.setStaticField(Config.class, "sAllGaeaServerNames", new ArrayList<String>());
    }

    /**
     * readFully blocks until exactly length bytes arrive. It throws EOFException if the stream
     * ends first, and times out after the socket's 10 s.
     */
    private static byte[] read(Socket socket, int length) throws Exception {
        byte[] data = new byte[length];
        new DataInputStream(socket.getInputStream()).readFully(data);
        return data;
    }

    /** Lets time pass, a second at a time, until the heartbeat's status query comes, and reads it. */
    private static void heartbeat(Socket socket) throws Exception {
        // Runs for up to 100 rounds. Each round moves the looper clock on by one second so that
        // delayed heartbeat work runs, then sleeps 100 ms so the bytes can cross the socket. If
        // the query still has not come after that, read() waits out the socket timeout.
        for (int i = 0; i < 100 && socket.getInputStream().available() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertArrayEquals(STATUS_QUERY, read(socket, 3));
    }

    /**
     * The open code is taken before the notice. The notice is GS a 0x3F, the GB2312 text, then GS
     * V 66 0 and two line feeds.
     */
    private Socket connect() throws Exception {
        Socket socket = mServer.accept();
        socket.setSoTimeout(10000);
        assertEquals(GPEthernetPrinter.DEVICE_OPEN_SUCCESS, next(mCodes));
        ByteArrayOutputStream notice = new ByteArrayOutputStream();
        notice.write(new byte[] {0x1D, 0x61, 0x3F});
        notice.write("GPEthernetPrinter Connect Success!\n".getBytes("GB2312"));
        notice.write(new byte[] {0x1D, 0x56, 0x42, 0x00, '\n', '\n'});
        assertArrayEquals(notice.toByteArray(), read(socket, notice.size()));
        return socket;
    }

    @Test
    public void printsTextAndQrCodeAndReportsPaperAndCoverState() throws Exception {
        mPrinter.open();
        Socket socket = connect();

        // With these arguments the text is preceded by ESC M 0, GS ! 0, ESC E 0 and FS - 0, then
        // sent as GB2312.
        mPrinter.printString("票", 0, GPEthernetPrinter.NORMAL, false, false, false);
        new GPEthernetPrinter.Builder().printQRCode("ABC").print();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] {27, 77, 0, 29, 33, 0, 27, 69, 0, 28, 45, 0});
        expected.write("票".getBytes("GB2312"));
        // The QR code is five GS ( k commands: model, size 5, error level, store and print. The
        // store length is data plus 3, so "ABC" gives 6 in the low byte and 0 in the high byte.
        expected.write(new byte[] {29, 40, 107, 4, 0, 49, 65, 49, 0, 29, 40, 107, 3, 0, 49, 67, 5,
                29, 40, 107, 3, 0, 49, 69, 48, 29, 40, 107, 6, 0, 49, 80, 48, 'A', 'B', 'C', 29, 40, 107, 3, 0, 49, 81, 48});
        assertArrayEquals(expected.toByteArray(), read(socket, expected.size()));
        // 300 bytes of data give the length 303: 0x2F, then the high byte 0x01.
        new GPEthernetPrinter.Builder().printQRCode(new String(new char[300]).replace('\0', 'x')).print();
        // Reads 25 bytes of the first three commands (9 + 8 + 8), then the 8-byte store header,
        // the 300 data bytes and the 8-byte print command.
        byte[] qr = read(socket, 25 + 8 + 300 + 8);
        assertArrayEquals(new byte[] {29, 40, 107, 0x2F, 1, 49, 80, 48}, Arrays.copyOfRange(qr, 25, 33));

        // The status byte is written only after the query has been read. The two answers are
        // mapped to PAPER_OUT and PAPER_ENOUGH in turn.
        heartbeat(socket);
        socket.getOutputStream().write(0x32);
        assertEquals(GPEthernetPrinter.PAPER_OUT, next(mCodes));
        heartbeat(socket);
        socket.getOutputStream().write(0x12);
        assertEquals(GPEthernetPrinter.PAPER_ENOUGH, next(mCodes));

        // An ASB block: cover open, roll paper end.
        socket.getOutputStream().write(new byte[] {0x30, 0x00, 0x0C, 0x00});
        // One four-byte block yields two codes, the cover state first and then the paper state.
        assertEquals(GPEthernetPrinter.COVER_OPEN, next(mCodes));
        assertEquals(GPEthernetPrinter.PAPER_OUT, next(mCodes));
    }

    @Test
    public void noStatusAnswerReconnectsAndAClosedDeviceRefusesToPrint() throws Exception {
        mPrinter.open();
        Socket first = connect();
        // No answer: the status is -1, which reads as paper out, and a reconnect follows.
        heartbeat(first);
        assertEquals(GPEthernetPrinter.PAPER_OUT, next(mCodes));
        // Ten more seconds of looper time bring the reconnect. Closing is reported before
        // connect() accepts the new socket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(GPEthernetPrinter.DEVICE_CLOSE_SUCCESS, next(mCodes));
        connect();
        // End of stream on the first socket shows that the printer closed it during the reconnect.
        assertEquals(-1, first.getInputStream().read());

        mPrinter.close();
        assertEquals(GPEthernetPrinter.DEVICE_CLOSE_SUCCESS, next(mCodes));
        mPrinter.printContent("x");
        // Printing after close() sends nothing and reports ERROR_CLOSED_DEVICE through the
        // callback.
        assertEquals(GPEthernetPrinter.ERROR_CLOSED_DEVICE, next(mCodes));
    }
}
