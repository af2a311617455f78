package com.tortetor.vox;

import app.account.CipherHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Makes the station list asset (not a test; surefire's default includes leave it out): encrypts
 * src/test/resources/stations-plain.json, one line at a time, with CipherHelper.encryptStream (the
 * format RadioStationManager decrypts) into src/main/assets/sources.txt.
 * Run: mvn -q test -Dtest=StationAssetMaker
 */
@RunWith(RobolectricTestRunner.class)
public class StationAssetMaker {
    @Test
    public void make() throws Exception {
        String encrypted;
        try (InputStream in = new FileInputStream("src/test/resources/stations-plain.json")) {
            encrypted = CipherHelper.instance.encryptStream(in);
        }
        try (OutputStream out = new FileOutputStream("src/main/assets/sources.txt")) {
            out.write(encrypted.getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("Wrote src/main/assets/sources.txt");
    }
}
