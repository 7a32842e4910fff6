package com.melbevio.keylink.testutil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A pseudo-terminal pair made by socat: the app's serial stand-in opens {@link #appSide}, the
 * test plays the reader module on the other end.
 */
public class PtyPair implements AutoCloseable {
    public final String appSide;
    public final String readerSide;
    private final Process socat;
    private final FileInputStream in;
    private final FileOutputStream out;

    public PtyPair() throws IOException {
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start();
        BufferedReader err = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
        String[] paths = new String[2];
        Pattern pty = Pattern.compile("PTY is (\\S+)");
        for (int found = 0; found < 2; ) {
            String line = err.readLine();
            if (line == null) throw new IOException("socat gave no pseudo-terminal");
            Matcher m = pty.matcher(line);
            if (m.find()) paths[found++] = m.group(1);
        }
        appSide = paths[0];
        readerSide = paths[1];
        in = new FileInputStream(readerSide);
        out = new FileOutputStream(readerSide);
    }

    /** Sends bytes to the app, as the reader would. */
    public void send(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    public void send(String text) throws IOException {
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** What the app wrote, waiting up to timeoutMs for the first byte and a short quiet gap after. */
    public byte[] read(long timeoutMs) throws IOException, InterruptedException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            int n = in.available();
            if (n > 0) {
                byte[] buf = new byte[n];
                got.write(buf, 0, in.read(buf));
                end = System.currentTimeMillis() + 200;
            } else {
                Thread.sleep(20);
            }
        }
        return got.toByteArray();
    }

    public String readText(long timeoutMs) throws IOException, InterruptedException {
        return new String(read(timeoutMs), StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        in.close();
        out.close();
        socat.destroy();
    }
}
