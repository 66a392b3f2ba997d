/*
 * Runs a minimal SOCKS5 server on loopback. start() binds the port and launches an acceptor
 * thread, which hands each accepted socket to serve() on a thread of its own. serve() agrees on no
 * authentication, reads one request, connects to the target and relays both directions with two
 * pipe() calls. The fields are volatile so that isAlive() and stop() on other threads see what
 * start() set. stop() closes the listening socket, which makes the blocked accept throw and ends
 * the acceptor loop.
 */
package ru.cyrofen.app;

import android.content.Context;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Локальный SOCKS5-туннель (RFC 1928, без аутентификации) на 127.0.0.1:{@link #PORT}.
 * Через него WebView ходят в сеть, когда прокси применён.
 */
public class Tunnel {

    public static final int PORT = 10808;

    /** Состояние туннеля: поднят ли он и где слушает (или почему не поднялся). */
    public interface Listener {
        void onState(boolean running, String info);
    }

    private volatile ServerSocket server;
    private volatile Thread acceptor;

    public Tunnel(Context context) {
    }

    public void start(Listener listener) {
        // A second start while the tunnel is running reports the existing port instead of binding
        // again on a port that is already taken.
        if (isAlive()) { listener.onState(true, "127.0.0.1:" + PORT); return; }
        ServerSocket socket;
        try {
            socket = new ServerSocket();
            // Address reuse must be set before bind, so the port can be bound again right after an
            // earlier tunnel closed it.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        } catch (IOException e) {
            listener.onState(false, "Порт " + PORT + " занят: " + e.getMessage());
            return;
        }
        server = socket;
        acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client), "tunnel-client").start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "tunnel");
        acceptor.start();
        listener.onState(true, "127.0.0.1:" + PORT);
    }

    public boolean isAlive() {
        ServerSocket socket = server;
        Thread thread = acceptor;
        // Each field is read once into a local, so a concurrent stop() cannot change it between
        // the null check and its use.
        return socket != null && !socket.isClosed() && thread != null && thread.isAlive();
    }

    /** Закрывает порт; сокет освобождается, когда поток приёма выйдет из accept — ждём его. */
    public void stop() {
        ServerSocket socket = server;
        Thread thread = acceptor;
        // Clearing server first makes isAlive() report false even while the acceptor thread is
        // still finishing.
        server = null;
        close(socket);
        if (thread == null) return;
        try { thread.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // ---- SOCKS5 --------------------------------------------------------------

    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // The greeting is version 5, a method count, then that many method codes; the client
            // is refused with 0xFF unless it offers method 0.
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte method : methods) if (method == 0) noAuth = true;
            if (!noAuth) { out.write(new byte[] {5, (byte) 0xFF}); return; }
            out.write(new byte[] {5, 0});

            in.readUnsignedByte();               // VER
            int command = in.readUnsignedByte();
            in.readUnsignedByte();               // RSV
            int type = in.readUnsignedByte();
            String host;
            // Address type 1 carries 4 bytes and type 4 carries 16. Type 3 carries a length byte
            // and a host name, which connect resolves later.
            if (type == 1 || type == 4) {
                byte[] address = new byte[type == 1 ? 4 : 16];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            } else if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                reply(out, 8);                   // тип адреса не поддерживается
                return;
            }
            // The port is read before the command is checked, so the whole request is consumed
            // before any reply goes out.
            int port = in.readUnsignedShort();
            if (command != 1) { reply(out, 7); return; }   // только CONNECT

            target = new Socket();
            try {
                target.connect(new InetSocketAddress(host, port), 15_000);
            } catch (UnknownHostException e) {
                reply(out, 4);
                return;
            } catch (ConnectException e) {
                reply(out, 5);
                return;
            } catch (IOException e) {
                reply(out, 1);
                return;
            }
            reply(out, 0);

            // A second thread copies client to target while this thread copies target to client.
            // join waits for that upload direction, so the finally block closes the sockets only
            // after both directions end.
            Socket remote = target;
            Thread upstream = new Thread(() -> pipe(client, remote), "tunnel-up");
            upstream.start();
            pipe(remote, client);
            upstream.join();
        } catch (IOException | InterruptedException ignored) {
        } finally {
            close(target);
            close(client);
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        // Every reply is ten bytes: version 5, the status, a reserved zero, address type 1, then
        // four address and two port bytes, all zero.
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Копирует байты, пока источник не закроется, и передаёт закрытие дальше. */
    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
            // Half-closing passes end-of-stream on while data can still flow the other way. On an
            // error both sockets are closed, which also ends the opposite pipe.
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (IOException ignored) { }
    }
}
