/*
 * Test client for the console port: it connects to localhost and exchanges GBK text with the
 * server. Each answer is framed by a line starting with "<<<-" and a closing line of 60 dashes
 * followed by ">>>". The constructor consumes the welcome frame, so each later ask reads the
 * answer to its own line.
 */
package gm;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * A console client: each answer is the text between the server's framing lines.
 */
final class Telnet implements Closeable {
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * read compares each line with equals, so END must match the server's closing line exactly.
     */
    private static final String END = "-".repeat(60) + ">>>";
    private final Socket socket;
    final BufferedReader in;
    private final Writer out;
    final String welcome;

    Telnet(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // With a 10 second read timeout, a frame that never arrives fails the test with a
        // SocketTimeoutException instead of hanging.
        socket.setSoTimeout(10_000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), GBK));
        out = new OutputStreamWriter(socket.getOutputStream(), GBK);
        welcome = read();
    }

    void send(String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }

    String ask(String line) throws IOException {
        send(line);
        return read();
    }

    String read() throws IOException {
        String line;
        // Skips all text up to the opening marker. If the stream ends first, readLine returns null
        // and startsWith throws a NullPointerException.
        while (!(line = in.readLine()).startsWith("<<<-")) {
        }
        StringBuilder sb = new StringBuilder();
        while (!(line = in.readLine()).equals(END)) {
            sb.append(line).append('\n');
        }
        // the two blank lines that close the frame
        in.readLine();
        in.readLine();
        // trim drops the newline appended after the last body line and any surrounding blank
        // lines.
        return sb.toString().trim();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
