package com.melbevio.keylink.testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The host's part the tests play: the main looper, and sounds the shadow media player can play. */
public class Host {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads work meanwhile); fails after timeoutMs. */
    public static void waitFor(long timeoutMs, BooleanSupplier condition, Supplier<String> failure) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs; ; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() >= end) fail(failure.get());
        }
    }

    /** Every sound the app loads is playable. */
    public static void playableSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }
}
