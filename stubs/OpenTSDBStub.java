/*
 * Stand-in for an OpenTSDB server, for trying OpenTSDBMetricsHandler on this machine; not OpenTSDB.
 * It takes only the telnet-style put command:
 *
 *     put <metric> <timestamp> <value> <tagk=tagv> [<tagk=tagv> ...]
 *
 * keeps and prints each data point it accepts, and answers a malformed line with an error line.
 * Run it with `java stubs/OpenTSDBStub.java <port>`; it listens on loopback only.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OpenTSDBStub {

    private static final List<String> points = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("OpenTSDB stand-in listening on " + server.getLocalSocketAddress());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                String error = put(line.trim().split("\\s+"));
                if (error != null) {
                    out.println(error);
                }
            }
        } catch (IOException e) {
            System.err.println("connection closed: " + e);
        }
    }

    /**
     * Keeps the data point of one put line, or returns the error line to answer with.
     */
    private static String put(String[] words) {
        // Only put is taken here; OpenTSDB's telnet interface also answers other commands, such as
        // version and help.
        if (!words[0].equals("put")) {
            return "error: unknown command " + words[0];
        }
        // Metric and tag names are not checked for characters here, while OpenTSDB accepts only
        // letters, digits and the characters - _ . / in them.
        if (words.length < 5) {
            return "error: put takes a metric, a timestamp, a value and at least one tag";
        }
        if (!words[2].matches("\\d{1,13}")) {
            return "error: bad timestamp " + words[2];
        }
        try {
            Double.parseDouble(words[3]);
        } catch (NumberFormatException e) {
            return "error: bad value " + words[3];
        }
        for (int i = 4; i < words.length; i++) {
            if (!words[i].matches("[^=]+=[^=]+")) {
                return "error: bad tag " + words[i];
            }
        }
        String point = String.join(" ", words).substring(4);
        synchronized (points) {
            points.add(point);
            System.out.println("#" + points.size() + " " + point);
        }
        return null;
    }
}
