/*
 * Calls cBixParser and DownloadHelper directly, with no UI. A zero-byte stream must make the
 * parser's constructor throw IOException. DownloadHelper must find file entries and build numbers
 * under several JSON key spellings, and turn text into an int.
 */
package com.melbevio.keylink.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Handler;
import android.os.Looper;

import com.melbevio.keylink.readerconfig.xpp.cBixParser;
import com.melbevio.keylink.utils.helpers.DownloadHelper;
import com.melbevio.keylink.utils.objects.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** Reading the .bix configuration file and the OTA JSON shapes. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    @Test
    public void emptyBixFileIsRejected() {
        // The failure comes from the constructor itself, before any other call; the Handler and
        // Device.XPID are only required arguments.
        assertThrows(IOException.class, () -> new cBixParser(new ByteArrayInputStream(new byte[0]),
                new Handler(Looper.getMainLooper()), Device.XPID));
    }

    @Test
    public void otaFileEntriesAndBuildNumbersInEachAcceptedShape() throws Exception {
        // The name comes from "filename" or "name" and the URL from "download_url", "path" or
        // "url", as the three shapes below show.
        DownloadHelper.FileInfo info = DownloadHelper.extractFileInfo(new JSONObject("{\"filename\":\"a.bix\",\"download_url\":\"http://h/a\"}"));
        assertEquals("a.bix http://h/a", info.name + " " + info.url);
        info = DownloadHelper.extractFileInfo(new JSONObject("{\"filename\":\"b.bix\",\"path\":\"http://h/b\"}"));
        assertEquals("b.bix http://h/b", info.name + " " + info.url);
        info = DownloadHelper.extractFileInfo(new JSONObject("{\"name\":\"c.bix\",\"url\":\"http://h/c\"}"));
        assertEquals("c.bix http://h/c", info.name + " " + info.url);
        // A name with no URL key at all gives null rather than an entry.
        assertNull(DownloadHelper.extractFileInfo(new JSONObject("{\"filename\":\"d.bix\"}")));

        assertEquals("12", DownloadHelper.extractBuildNumber(new JSONObject("{\"build_number\":\"12\"}")));
        // A number nested under build_info is returned as the string "13", the same type as the
        // flat form.
        assertEquals("13", DownloadHelper.extractBuildNumber(new JSONObject("{\"build_info\":{\"build_number\":13}}")));
        // Non-numeric text gives 0, and surrounding spaces are trimmed, so " 14 " gives 14.
        assertEquals(0, DownloadHelper.parseSafeInt("beta"));
        assertEquals(14, DownloadHelper.parseSafeInt(" 14 "));
    }
}
