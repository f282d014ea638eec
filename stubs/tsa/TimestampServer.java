// Stand-in for the timestamp server named by the timestamp_url applet parameter: a tiny HTTP/1.0
// server on 127.0.0.1 that answers every request with the current UTC time as GeneralizedTime
// (yyyyMMddHHmmss'Z') in a text/plain body.
// Usage: java tsa.TimestampServer [port]   (default 8318)
package tsa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimestampServer implements Runnable {

    private final ServerSocket server;
    private final Thread thread;
    private volatile boolean stopped = false;

    private TimestampServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this, "timestamp-server");
        thread.setDaemon(true);
    }

    public static TimestampServer start(int port) throws IOException {
        TimestampServer s = new TimestampServer(port);
        s.thread.start();
        return s;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        stopped = true;
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public void run() {
        while (!stopped) {
            try {
                Socket s = server.accept();
                try {
                    answer(s);
                } finally {
                    s.close();
                }
            } catch (IOException e) {
                if (!stopped) {
                    System.err.println("Timestamp server: " + e);
                }
            }
        }
    }

    private static void answer(Socket s) throws IOException {
        s.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
        String line = in.readLine();                        // request line
        while (line != null && line.length() > 0) {
            line = in.readLine();                           // headers up to the blank line
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] body = f.format(new Date()).getBytes("US-ASCII");
        String head = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
                + body.length + "\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(head.getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8318;
        TimestampServer s = start(port);
        System.out.println("Timestamp server on http://127.0.0.1:" + s.getPort() + "/");
        s.thread.join();
    }
}
