/*
 * Checks the bundled station asset against its plain JSON source. Decrypting the asset with
 * CipherHelper.decryptStream must give the same stations, field by field, while the raw bytes show
 * no station name in clear text. A second test swaps one encrypted chunk line and expects
 * decryption to throw rather than return altered text. Both read the packaged asset through the
 * Robolectric application's AssetManager, opening a new stream for each read.
 */
package com.tortetor.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import app.account.CipherHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StationAssetTest {
    /**
     * The string fields compared between each decrypted entry and its plain source; any other key
     * in an entry goes unchecked.
     */
    private static final String[] FIELDS = {"id", "name", "language", "frequency", "band", "url", "format"};

    @Test
    public void stationListParsesFromTheEncryptedAsset() throws Exception {
        String decrypted;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sources.txt")) {
            decrypted = CipherHelper.instance.decryptStream(in);
        }
        // The asset hides the list: no station name is readable in it.
        String asset;
        // A second stream on the same asset, read as raw text, because the first one was consumed
        // and closed by the decryption.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sources.txt")) {
            asset = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertFalse(asset.contains("Harbour Static"));

        JSONArray stations = new JSONArray(decrypted);
        JSONArray expected;
        try (InputStream in = new FileInputStream("src/test/resources/stations-plain.json")) {
            expected = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Lengths are compared first so the index loop cannot run past the expected array. Entries
        // are matched by position, so a reordered source fails even with the same stations.
        assertEquals(expected.length(), stations.length());
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            for (String field : FIELDS) {
                assertEquals(expected.getJSONObject(i).getString(field), station.getString(field));
            }
            // Each URL must begin with this fixed 16-character prefix; substring throws for a URL
            // shorter than 16 characters, which fails the test with an exception instead of an
            // assertion.
            assertEquals("http://127.0.0.1", station.getString("url").substring(0, 16));
        }
    }

    @Test
    public void aCorruptedChunkFailsTheDecryption() throws Exception {
        String[] lines;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sources.txt")) {
            // The -1 limit keeps trailing empty strings, so String.join below rebuilds the text
            // with every original line break and only the entry at index 3 differs.
            lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n", -1);
        }
        lines[3] = "AAAAAAAAAAAAAAAAAAAAAA=="; // the first chunk after the key, the IV and a blank line
        byte[] corrupted = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        // A single replaced chunk must make decryptStream throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> CipherHelper.instance.decryptStream(new ByteArrayInputStream(corrupted)));
    }
}
