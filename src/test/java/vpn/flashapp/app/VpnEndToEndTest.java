/*
 * Runs the VPN end to end through the launcher activity's button. startFarSide starts tinyproxy
 * and stubs/wan.py inside the flashwan namespace and waits until both answer. Before each test,
 * startVpn stores the proxy host, port and user id, clicks the button, answers the consent
 * request, and runs the recorded service intent through a ServiceController. It then waits for the
 * state broadcast to flip the label. stopVpn reverses these steps and waits for tun0 to vanish.
 * Every wait goes through await, which idles the main looper so that broadcasts reach the
 * activity.
 */
package vpn.flashapp.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import vpn.flashapp.R;
import vpn.flashapp.vpn.android.flashid.service.vpn.LocalVpnService;
import vpn.flashapp.vpn.android.flashid.service.vpn.TunPacketHandler;

/**
 * The VPN started from the launcher activity, with the far side of the test network
 * (stubs/wan.py, tinyproxy) in the namespace flashwan. Traffic goes from the test's own sockets
 * through tun0.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnEndToEndTest {

    private static final String FAR_HOST = "198.18.0.2";
    private static final String USER_ID = "device-7f3a";
    /**
     * Shared by all tests in the class: started once in startFarSide and destroyed in stopFarSide.
     */
    private static Process wan;
    private static Process proxy;

    private Activity activity;
    private Button button;
    private ServiceController<LocalVpnService> service;

    @BeforeClass
    public static void startFarSide() throws Exception {
        proxy = new ProcessBuilder("ip", "netns", "exec", "flashwan", "tinyproxy", "-d", "-c",
                "stubs/tinyproxy.conf").redirectErrorStream(true)
                .redirectOutput(new File("target/tinyproxy.log")).start();
        wan = new ProcessBuilder("ip", "netns", "exec", "flashwan", "python3", "stubs/wan.py").start();
        // Blocks until wan.py prints its first line, which must be "ready", so no test connects
        // before it listens.
        assertEquals("ready", new BufferedReader(new InputStreamReader(wan.getInputStream())).readLine());
        // The one-line Python connect exits 0 only once tinyproxy accepts on 8888, and await
        // retries until it does.
        await(() -> run("ip", "netns", "exec", "flashwan", "python3", "-c",
                "import socket; socket.create_connection(('198.18.0.3', 8888), 1)") == 0);
    }

    @AfterClass
    public static void stopFarSide() {
        wan.destroy();
        proxy.destroy();
    }

    @Before
    public void startVpn() throws Exception {
        // commit writes the values before returning, so they are stored before the service starts.
        VpnApplication.mPref.edit().putString("ValvizoProxyHost", "198.18.0.3")
                .putString("ValvizoProxyPort", "8888").putString("ValvizoUserId", USER_ID).commit();
        // Gives the shadow a consent intent to return, which the click then launches for a result
        // and the test answers below.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity uses the button itself as its content view, so it is the only child of
        // android.R.id.content.
        button = (Button) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        button.performClick();
        ShadowActivity shadowActivity = shadowOf(activity);
        Intent prepare = shadowActivity.getNextStartedActivityForResult().intent;
        // Returning RESULT_OK runs onActivityResult, which sends the start intent recorded on the
        // application.
        shadowActivity.receiveResult(prepare, Activity.RESULT_OK, null);
        // Robolectric only records started services, so the recorded intent is delivered by
        // building the service and calling startCommand by hand.
        service = Robolectric.buildService(LocalVpnService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The label turns to "stop" only after the service's state broadcast is handled on the
        // main looper.
        await(() -> activity.getString(R.string.vpn_stop).equals(button.getText().toString()));
    }

    @After
    public void stopVpn() throws Exception {
        // Only a VPN that is still running needs stopping. The stop click records a second service
        // intent, which goes to the same controller with start id 2.
        if (activity.getString(R.string.vpn_stop).equals(button.getText().toString())) {
            button.performClick();
            service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
            await(() -> activity.getString(R.string.vpn_start).equals(button.getText().toString()));
        }
        // Waiting until `ip link show tun0` fails keeps the next test from starting while the old
        // interface is still up.
        await(() -> run("ip", "link", "show", "tun0") != 0);
    }

    @Test
    public void buttonStartsAndStopsTheVpn() throws Exception {
        assertEquals(0, run("sh", "-c", "ip -4 addr show dev tun0 | grep -q 'inet 10.25.1.1/24'"));
        File log = new File(Environment.getExternalStorageDirectory(), ".ValviZo/Vpn/VpnLog.txt");
        await(() -> read(log).contains("vpn is start!"));

        // The watchdog starts the threads again when the tun handler dies.
        TunPacketHandler tun = tunPacketHandler();
        tun.terminate();
        // Passes once a live handler thread exists that is a different object from the one just
        // terminated.
        await(() -> tunPacketHandler() != null && tunPacketHandler() != tun);
        // The new threads may not carry traffic yet, so the request is retried and any failure
        // counts as not ready.
        await(() -> {
            try {
                return exchange(80, "GET /again.html HTTP/1.1\r\nHost: " + FAR_HOST + "\r\n\r\n").contains("/again.html");
            } catch (Exception e) {
                return false;
            }
        });

        // Runs the teardown early. The @After call that follows sees the "start" label, so it only
        // waits for tun0 to go.
        stopVpn();
        assertEquals(activity.getString(R.string.vpn_start), button.getText().toString());
        await(() -> read(log).contains("vpn is stop!"));
    }

    @Test
    public void tcpTrafficGoesDirect() throws Exception {
        String answer = exchange(80, "GET /page.html HTTP/1.1\r\nHost: " + FAR_HOST + "\r\n\r\n");
        assertTrue(answer, answer.contains("GET /page.html HTTP/1.1\r\n"));
        // tinyproxy adds a Via header, so its absence shows this request did not pass through the
        // proxy.
        assertFalse(answer, answer.contains("Via:"));

        byte[] sent = "bytes both ways".getBytes(StandardCharsets.US_ASCII);
        try (Socket socket = connect(7)) {
            socket.getOutputStream().write(sent);
            byte[] back = new byte[sent.length];
            // read may return fewer bytes than asked, so it loops until all 15 have come back.
            for (int n = 0; n < back.length; ) {
                n += socket.getInputStream().read(back, n, back.length - n);
            }
            assertArrayEquals(sent, back);
            // An app that resets its connection ends the far one too.
            socket.setSoLinger(true, 0);
        }
        // Passes once ss in the namespace lists no established connection with source port 7,
        // showing the reset reached the far side.
        await(() -> run("sh", "-c", "ip netns exec flashwan ss -Htn state established '( sport = :7 )' | grep -q .") != 0);
        try (Socket socket = connect(25)) {
            assertEquals("hello", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        }
    }

    @Test
    public void imageRequestGoesThroughTheCompressionProxy() throws Exception {
        // A .png path to this host is expected to go via the proxy, which adds Via and the two
        // extra headers checked below.
        String answer = exchange(80, "GET /a.png HTTP/1.1\r\nHost: wan.flashwan\r\n\r\n");
        assertTrue(answer, answer.contains("Via:"));
        assertTrue(answer, answer.contains("GET /a.png HTTP/1."));
        assertTrue(answer, answer.contains("Fapp-DeviceId: " + USER_ID + "\r\n"));
        assertTrue(answer, answer.contains("FlashVpn: v1.0\r\n"));
    }

    @Test
    public void udpTrafficComesBack() throws Exception {
        byte[] sent = "udp datagram".getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            // A lost datagram fails the receive after 5 s instead of hanging the test.
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(sent, sent.length, new InetSocketAddress(FAR_HOST, 5353)));
            DatagramPacket back = new DatagramPacket(new byte[64], 64);
            socket.receive(back);
            assertEquals("udp datagram", new String(back.getData(), 0, back.getLength(), StandardCharsets.US_ASCII));
        }
    }

    /**
     * Finds the handler by scanning all live threads. It returns null when none is alive, for
     * example between a terminate and the restart.
     */
    private static TunPacketHandler tunPacketHandler() {
        return (TunPacketHandler) Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof TunPacketHandler && thread.isAlive()).findFirst().orElse(null);
    }

    private static Socket connect(int port) throws Exception {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(FAR_HOST, port), 5000);
        // A stalled tunnel makes reads fail after 10 s instead of blocking forever.
        socket.setSoTimeout(10000);
        return socket;
    }

    private static String exchange(int port, String request) throws Exception {
        try (Socket socket = connect(port)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the far side closes the connection, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or merged.
            return answer.toString(StandardCharsets.ISO_8859_1);
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing or unreadable log reads as empty, so await keeps polling instead of
            // failing at once.
            return "";
        }
    }

    private static int run(String... command) {
        try {
            // Output is discarded and only the exit code counts. A command that cannot start gives
            // -1, which callers treat like a failed check.
            return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Waits up to 20 s for the condition, running the main looper meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 100 ms. Each round delivers pending main-looper work such as the
        // state broadcasts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Checks once more after the loop, so a condition that never held fails the test here.
        assertTrue(condition.getAsBoolean());
    }
}
