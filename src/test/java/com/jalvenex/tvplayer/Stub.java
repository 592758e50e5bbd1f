package com.jalvenex.tvplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Test helpers: the stand-in servers on the loopback port the build reserved, and waiting. */
public final class Stub {
    private Stub() {}

    static final int PORT = Integer.getInteger("stub.port");
    public static final String HOST = "http://127.0.0.1:" + PORT;
    static final File DATA = new File("target/stub-data");
    private static StubServer server;

    /** Starts the server if it isn't running and empties its data folder. */
    public static void reset() throws IOException {
        if (DATA.exists()) {
            for (File f : DATA.listFiles()) f.delete();
        }
        DATA.mkdirs();
        if (server == null) start();
    }

    static void start() throws IOException {
        server = new StubServer(PORT, DATA);
        server.start();
    }

    static void stop() {
        server.stop();
        server = null;
    }

    public static void write(String name, String content) throws IOException {
        Files.write(new File(DATA, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
