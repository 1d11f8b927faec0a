// Stand-in for the PC program the app links to: a TCP server on 127.0.0.1 that reads the ride data the app streams and answers each message with the slope of its route where the rider is.
package pc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app writes one message a second, back to back with no delimiter: {@code [{speed:..,cadence:..,...}]} or a
 * JSON object {@code {"speed":..,...}}; each is cut from the stream by its brackets. Each message is a second
 * ridden at its speed (km/h); the reply is {@code {"slope":<fraction>}} of the route segment reached.
 */
public class PcProgram {
    private static final Pattern SPEED = Pattern.compile("\"?speed\"?:(-?[\\d.]+)");
    private final ServerSocket server;
    private final double[] grades;
    private final double segment;
    private final List<String> messages = new ArrayList<>();
    private int clients;
    private double metres;

    /** A route of segments of {@code segment} metres with these grades (fractions); the last one runs on. */
    public PcProgram(double segment, double... grades) {
        this.segment = segment;
        this.grades = grades;
        try {
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s), "pc client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "pc");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    /** Links open now. */
    public synchronized int clients() {
        return clients;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket s) {
        synchronized (this) {
            clients++;
        }
        try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            StringBuilder message = new StringBuilder();
            int depth = 0;
            boolean quoted = false;
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                for (char c : new String(buf, 0, n, StandardCharsets.UTF_8).toCharArray()) {
                    message.append(c);
                    if (c == '"') quoted = !quoted;
                    else if (!quoted && (c == '[' || c == '{')) depth++;
                    else if (!quoted && (c == ']' || c == '}') && --depth == 0) {
                        out.write(("{\"slope\":" + ride(message.toString()) + "}").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        message.setLength(0);
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (this) {
                clients--;
            }
        }
    }

    /** Keeps the message, moves the rider on by one second at its speed and gives the grade there. */
    private synchronized double ride(String message) {
        messages.add(message);
        if (messages.size() > 100) messages.remove(0);
        Matcher m = SPEED.matcher(message);
        if (m.find()) metres += Double.parseDouble(m.group(1)) / 3.6;
        return grades[Math.min((int) (metres / segment), grades.length - 1)];
    }
}
