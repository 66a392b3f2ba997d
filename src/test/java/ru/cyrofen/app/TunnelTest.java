/*
 * Exercises the SOCKS5 tunnel that MainActivity opens on Tunnel.PORT, speaking the protocol by
 * hand over loopback sockets. The first test relays one line to a local echo server. It then stops
 * the tunnel through reflection to show the main-looper watchdog restarting it, and checks that it
 * stays down once the screen is destroyed. The second test checks failure replies. request and
 * replyCode read the fixed-size method-selection and reply messages.
 */
package ru.cyrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    @After
    public void tearDown() {
        Ui.stopAll();
    }

    @Test
    public void trafficGoesThroughTheTunnelWhileTheScreenLives() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only. The echo thread serves
        // one connection: it reads one line and answers "pong " plus that line.
        try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    String line = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
                    peer.getOutputStream().write(("pong " + line + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) { }
            }).start();
            MainActivity activity = Ui.start();

            try (Socket client = new Socket("127.0.0.1", Tunnel.PORT)) {
                byte[] host = "localhost".getBytes(StandardCharsets.US_ASCII);
                OutputStream out = client.getOutputStream();
                // Greeting (version 5, one method, method 0 = no authentication) sent without
                // waiting for the answer, followed by a CONNECT request: version 5, command 1,
                // reserved 0, address type 3 (domain name) and the name's length byte.
                out.write(new byte[] {5, 1, 0, 5, 1, 0, 3, (byte) host.length});
                out.write(host);
                // The port goes big-endian. For example, 50000 gives 50000 >> 8 = 195 and low byte
                // 80, each cast to a byte.
                out.write(new byte[] {(byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort()});
                // REP 0 is success; only after it does the stream carry relayed data.
                assertEquals(0, replyCode(client));
                out.write("ping\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("pong ping",
                        new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            }

            // Сторожевой таймер поднимает умерший туннель.
            Field field = MainActivity.class.getDeclaredField("tunnel");
            // The tunnel field is private, so reflection reaches it to stop the tunnel behind the
            // activity's back.
            field.setAccessible(true);
            ((Tunnel) field.get(activity)).stop();
            // With nothing listening the connect is refused, which proves the stop took effect.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", Tunnel.PORT).close());
            // Advancing the main looper's clock by two minutes runs the main-thread tasks due in
            // that time without real waiting. The connect below succeeds only if one of them
            // restarted the tunnel.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            new Socket("127.0.0.1", Tunnel.PORT).close();

            // После закрытия экрана туннель остаётся остановленным.
            Ui.stopAll();
            // The same two minutes after destroy must not bring the tunnel back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", Tunnel.PORT).close());
        }
    }

    @Test
    public void unsupportedCommandOrRefusingTargetGetFailureAnswers() throws Exception {
        Ui.start();
        int closedPort;
        // Binding a socket and closing it at once gives a loopback port with nothing listening, so
        // a connect there is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        // REP values follow SOCKS5: 7 means command not supported, 5 means connection refused.
        assertEquals(7, request(2, closedPort));     // BIND не поддерживается
        assertEquals(5, request(1, closedPort));     // цель отказала в соединении
    }

    /** Запрос к туннелю на 127.0.0.1:port; отдаёт код ответа (REP). */
    private static int request(int command, int port) throws IOException {
        try (Socket client = new Socket("127.0.0.1", Tunnel.PORT)) {
            client.getOutputStream().write(new byte[] {5, 1, 0, 5, (byte) command, 0, 1, 127, 0, 0, 1,
                    (byte) (port >> 8), (byte) port});
            int code = replyCode(client);
            assertEquals(-1, client.getInputStream().read());     // и соединение закрыто
            return code;
        }
    }

    /**
     * Reads the two-byte method-selection answer and requires method 0. It then reads a ten-byte
     * reply: 4 header bytes, a 4-byte IPv4 bound address and 2 port bytes. The second reply byte
     * is REP. readFully throws EOFException if the tunnel closes earlier.
     */
    private static int replyCode(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] greeting = new byte[2];
        in.readFully(greeting);
        assertEquals(0, greeting[1]);
        byte[] reply = new byte[10];
        in.readFully(reply);
        return reply[1];
    }
}
