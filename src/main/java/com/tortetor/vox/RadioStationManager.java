/*
 * Keeps one shared instance that holds the radio station list, a small random selection of it, and
 * a list of audio files cached in the app cache directory. init loads the stations, either by
 * decrypting the bundled sources.txt asset on a worker thread or by reading the plain copy already
 * in storage, and then records cached audio files oldest first. refreshStationList asks the server
 * for changes once the stored next-check time has passed, applies deletions and upserts, rewrites
 * the stored list and deletes cached audio. resolvePlaylist follows playlist lines across worker
 * threads until it finds an audio URL, which downloadSegment saves to a temp file before calling
 * back a DownloadListener.
 */
package com.tortetor.vox;

import app.account.CipherHelper;

import app.network.HttpRequest;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.tortetor.utils.TorteTor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioStationManager {
    /**
     * Set by init before loading and cleared by reset, so repeated init calls load only once.
     */
    private boolean initialized = false;
    /**
     * Created eagerly when the class loads; every static method below works on this one object.
     */
    private static final RadioStationManager instance = new RadioStationManager();
    /**
     * Indexes the full stations list, not selectedStations; an index at or above its size is
     * ignored.
     */
    public static void markStationUsed(int station) {
        if (station >= instance.stations.size()) return;
        instance.stations.get(station).lastUsed = System.currentTimeMillis();
    }
    /**
     * id is final because upsertStation and removeStation match on it; the other mutable fields
     * let an update change a station in place.
     */
    public static class Station
    {
        public String name;
        public final String language;
        public String frequency;
        public String band;
        public String url;
        public final String id;
        public String format;
        /**
         * Milliseconds since the epoch, set by markStationUsed; 0 means never used.
         */
        public long lastUsed = 0;
        public Station(String name, String language, String frequency, String band, String url, String id, String format) {
            this.name = name;
            this.language = language;
            this.frequency = frequency;
            this.band = band;
            this.url = url;
            this.id = id;
            this.format = format;
        }
    }
    /**
     * Pairs a cached file's absolute path with the number of times getCachedFile has handed it
     * out.
     */
    public static class CachedFile
    {
        public final String path;
        public int playCount;
        public CachedFile(String path)
        {
            this.path = path;
            playCount = 0;
        }
    }

    /**
     * After scanCacheDir this is sorted oldest first, and addCachedFile appends, so index 0 is the
     * oldest entry that trimCache deletes first.
     */
    final ArrayList<CachedFile> cachedFiles = new ArrayList<CachedFile>();
    /**
     * Guards cachedFiles in delete, get, add, reset and cleanCacheFiles. Other readers of
     * cachedFiles don't take it.
     */
    final Semaphore lock = new Semaphore(1);

    /**
     * Shuffled each time it is loaded from file, so index order differs between loads.
     */
    public final ArrayList<Station> stations = new ArrayList<Station>();
    /**
     * Holds up to ten stations picked by selectStationsByLanguage; empty until that runs.
     */
    public final ArrayList<Station> selectedStations = new ArrayList<Station>();
    /**
     * Reads the size without taking the lock.
     */
    public static int getCachedCount()
    {
        return instance.cachedFiles.size();
    }
    /**
     * The entry is removed only when the file itself is deleted, so a failed delete leaves both in
     * place and the same index points at that file again.
     */
    public static void deleteCachedFile(int index) throws InterruptedException {
        instance.lock.acquire();
        // The range check runs under the lock, so the index cannot go stale between the check and
        // the removal.
        if (index >= getCachedCount()) {
            instance.lock.release();
            return;
        }

        File f = new File(instance.cachedFiles.get(index).path);
        if (f.delete()) {
            instance.cachedFiles.remove(index);
            Log.e("RadioTuner", "Deleted file: " + index);
        } else {
            Log.e("RadioTuner", "Unable to delete file: " + index);
        }
        instance.lock.release();
    }
    /**
     * Reads the staging.txt asset and, when it holds more than five characters, writes an
     * encrypted copy to encrypted.txt in the cache directory. Every error, including a missing
     * asset, ends in the log line below instead of reaching the caller.
     */
    public static void checkStagingFile(Activity activity)
    {
        try {
            String data = TorteTor.readStream(TorteTor.getApplicationInstance().getApplicationContext().getAssets().open("staging.txt"));
            if (data.length() > 5) {
                // The asset is opened a second time because readStream has already consumed the
                // first stream.
                data = CipherHelper.instance.encryptStream(TorteTor.getApplicationInstance().getApplicationContext().getAssets().open("staging.txt"));
                File output = new File(TorteTor.getInstance().getCacheDir(), "encrypted.txt");
                try {
                    FileOutputStream stream = new FileOutputStream(output);
                    stream.write(data.getBytes());
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Thrown inside the outer try, so it is logged by the catch below and never
                // reaches the caller.
                throw new RuntimeException("Encryption error");
            }
        } catch (Exception e) {
            Log.e("Radio", "Exception checking encrypted stations file: " + e.toString());
        }
    }
    /**
     * Both callbacks run on the worker thread that did the network work, not on the thread that
     * started the request.
     */
    public static interface DownloadListener {
        void onSuccess(File file);
        void onFailure();
    }

    /**
     * Each call starts its own single-thread executor; amount goes through unchanged as the byte
     * cap for downloadFile.
     */
    public static void resolvePlaylist(Context context, String url, int amount, RadioStationManager.DownloadListener listener) {
        Executors.newSingleThreadExecutor().execute(() -> parsePlaylist(url, context, amount, listener));
    }

    public static void downloadSegment(Context context, String url, int amount, RadioStationManager.DownloadListener listener) {
        Executors.newSingleThreadExecutor().execute(() -> downloadFile(url, context, amount, listener));
    }
    /**
     * The timestamps are compared as strings, so the check works only if both sort in time order.
     * The default "0" sorts at or below any timestamp that starts with a digit, so the first run
     * always sends a request.
     */
    static void refreshStationList(boolean forceCheck)
    {
        String checkDate = TorteTor.getString("nextCheckInDateRadioStations", "0");

        if (forceCheck || checkDate.compareTo(TorteTor.getUtcTimestamp()) <= 0) {
            // The stored list version is part of the path, and the version in the reply replaces
            // it.
            TorteTor.getRequest("/stations/" + TorteTor.getString("stationListVersion", "0"), null, false, null, new HttpRequest.ResponseListener() {
                @Override
                public void onSuccess(int responseCode, JSONObject responseObject) {
                    // Each field is read in its own try, so a reply without nextCheckInDate still
                    // updates the version and the stations.
                    try
                    {
                        TorteTor.saveString("nextCheckInDateRadioStations", responseObject.getString("nextCheckInDate"));
                    } catch (Exception e) {e.printStackTrace();}
                    try
                    {
                        TorteTor.saveString("stationListVersion", responseObject.getString("version"));
                    } catch (Exception e) {e.printStackTrace();}
                    // Saved even when the fields above fail to parse.
                    TorteTor.saveString("lastCheckedInDateRadioStations", TorteTor.getUtcTimestamp());
                    try {
                        instance.applyStationUpdates(responseObject.getJSONArray("stations"));
                    } catch (Exception e) {e.printStackTrace();}

                }

                // Failures are ignored and leave nextCheckInDate unchanged, so the next call asks
                // again.
                @Override
                public void onFailure(String message, int httpResponse, JSONObject responseObject) {
                }
            });
        }
    }
    public static RadioStationManager getInstance()
    {
        return instance;
    }
    /**
     * Returns null when interrupted, when the index is out of range, or once the play count is
     * above 5. Counts 0 through 5 pass and each call increments, so one file is handed out at most
     * six times.
     */
    public static File getCachedFile(int index) {
        try {
            instance.lock.acquire();
        } catch (InterruptedException e) {
            return null;
        }
        if (index >= instance.cachedFiles.size()) {
            instance.lock.release();
            return null;
        }
        if (instance.cachedFiles.get(index).playCount > 5) {
            instance.lock.release();
            return null;
        }
        instance.cachedFiles.get(index).playCount++;
        File file = new File(instance.cachedFiles.get(index).path);
        instance.lock.release();
        return file;
    }
    /**
     * Falls back to the full station list when nothing is selected. Indices past the end wrap, so
     * index 13 with ten selected returns element 3.
     */
    public static Station getSelectedStation(int index) {
        if (instance.selectedStations.size() == 0)
        {
            return getStation(index);
        }
        if (index >= instance.selectedStations.size()) {
            return instance.selectedStations.get(index%instance.selectedStations.size());
        }
        return instance.selectedStations.get(index);
    }

    /**
     * Returns null only when no stations are loaded; index 25 with 10 stations gives element 5.
     */
    public static Station getStation(int index) {
        if (instance.stations.size() == 0) return null;
        if (index >= instance.stations.size()) {
            return instance.stations.get(index%instance.stations.size());
        }
        return instance.stations.get(index);
    }
    /**
     * Forgets the loaded stations and the scanned cache, so that the next init loads both again
     * (scanCacheDir adds to cachedFiles, it does not replace them).
     */
    public static void reset()
    {
        try {
            instance.lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        instance.cachedFiles.clear();
        instance.lock.release();
        instance.stations.clear();
        instance.selectedStations.clear();
        // Cleared last, after both lists are empty, so the next init reloads.
        instance.initialized = false;
    }
    /**
     * In debug mode a plain staging.txt asset, where a build has one, is encrypted into the cache
     * as encrypted.txt (checkStagingFile).
     */
    public static void setDebugMode(boolean debugMode)
    {
        if (debugMode) checkStagingFile(null);
    }
    /**
     * Returns without setting initialized when there is no application context, so a later call
     * can try again. When loadStations decrypts on a worker thread, stations may still be empty
     * when init returns.
     */
    public static void init()
    {
        if (instance.initialized) return;
        if (TorteTor.getInstance().getApplicationContext() == null) return;
        instance.initialized = true;
        instance.loadStations();
        instance.scanCacheDir();
    }
    /**
     * Accepts 200 and also 404 bodies. Each non-comment line is sorted into a nested playlist URL
     * or an audio URL; for the first three cases a later match overwrites an earlier one, so the
     * last one wins.
     */
    private static void parsePlaylist(String playlistUrl, Context ctx, int amount, RadioStationManager.DownloadListener listener) {
        try {
            URL url = new URL(playlistUrl);
            HttpURLConnection connection = (HttpURLConnection)
                    url.openConnection();
            connection.setRequestProperty("user-agent","VXPlayer");
            connection.setRequestProperty("referer", "VXPlayer");
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {

                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = "";
                String newUrl = "";
                String audioUrl = "";
                while ((line = br.readLine()) != null) {
                    // Counts the line's bytes, without its line terminator, toward data usage.
                    TorteTor.addDataUsage(line.getBytes().length);
                    if (line.startsWith("#")) continue;
                    // A relative line starting with "/" is resolved against the host. Any other
                    // relative line is appended to the playlist's directory, so a line chunk.aac
                    // in .../live/index.m3u8 gives .../live/chunk.aac.
                    if (line.toLowerCase().endsWith("m3u8") || line.toLowerCase().endsWith("m3u")) {
                        if (!line.toLowerCase().startsWith("http"))
                        {
                            if (line.toLowerCase().startsWith("/")) {
                                newUrl = new URL(url, line).toString();
                            } else {
                                newUrl = url.toString().substring(0, url.toString().lastIndexOf("/")) + "/" + line;
                            }
                        }
                        else {
                            newUrl = line;
                        }

                    } else if (line.toLowerCase().endsWith("aac") || line.toLowerCase().endsWith("mp3")) {
                        if (!line.toLowerCase().startsWith("http"))
                        {
                            if (line.toLowerCase().startsWith("/")) {
                                audioUrl = new URL(url, line).toString();
                            } else {
                                audioUrl = url.toString().substring(0, url.toString().lastIndexOf("/")) + "/" + line;
                            }
                        }
                        else {
                            audioUrl = line;
                        }
                    }
                    else if (line.toLowerCase().contains("m3u8") || line.toLowerCase().contains("m3u"))
                    {
                        if (!line.toLowerCase().startsWith("http"))
                        {
                            if (line.toLowerCase().startsWith("/")) {
                                newUrl = new URL(url, line).toString();
                            } else {
                                newUrl = url.toString().substring(0, url.toString().lastIndexOf("/")) + "/" + line;
                            }
                        }
                        else {
                            newUrl = line;
                        }
                    }
                    else if (line.contains("aac") || line.contains("mp3"))
                    {
                        if (audioUrl.equals("")) {
                            if (!line.toLowerCase().startsWith("http"))
                            {
                                // Here both root-relative and plain relative lines are resolved
                                // with the URL resolver.
                                audioUrl = new URL(url, line).toString();
                            }
                            else {
                                audioUrl = line;
                            }
                        }
                    }
                }
                br.close();
                connection.disconnect();
                // A direct audio URL is preferred over a nested playlist. Each hop to a nested
                // playlist runs on a new executor, and the listener passes through to the final
                // download.
                if (!audioUrl.equals("")) {
                    downloadSegment(ctx, audioUrl, amount, listener);
                } else if (!newUrl.equals("")) {
                    resolvePlaylist(ctx, newUrl, amount, listener);
                } else {
                    listener.onFailure();
                }
                return;

            }
            else
            {
                // Any other status code lands in the catch below, which reports failure.
                throw new Exception("Bad http response!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure();
        }
    }

    /**
     * Saves the response body to a randomly named temp file in the cache directory. aMaxReadLength
     * caps the bytes read; zero or a negative value reads the whole stream.
     */
    private static void downloadFile(String aFileUrl, Context ctx, int aMaxReadLength, RadioStationManager.DownloadListener listener)
    {
        try
        {
            int randomNumber = new Random().nextInt(9999999);
            String ext = "aac";
            // A URL that contains "aac" anywhere overrides an mp3 ending, so .../aac/x.mp3 is
            // saved with the aac extension.
            if (aFileUrl.endsWith("mp3"))
                ext = "mp3";
            if (aFileUrl.contains("aac"))
                ext = "aac";
            // The random part ranges from 0 to 9999998, so names can collide with an existing temp
            // file.
            File fileTarget = new File(ctx.getCacheDir(), "temp" + randomNumber + "."+ ext);
            int bufferSize = 1024;
            URL url = new URL(aFileUrl);
            HttpURLConnection connection = (HttpURLConnection)
                    url.openConnection();
            connection.setRequestProperty("user-agent","VXPlayer");
            connection.setRequestProperty("referer", "VXPlayer");
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {

                FileOutputStream output = new FileOutputStream(fileTarget);
                InputStream is = new BufferedInputStream(connection.getInputStream());
                byte data[] = new byte[bufferSize];
                int bytesTransferred = 0;
                int count;
                while ((count = is.read(data, 0, bufferSize)) != -1) {
                    output.write(data, 0, count);
                    bytesTransferred += count;
                    // The cap is checked after each write, so the file can exceed it by less than
                    // one buffer: with a cap of 1500 and full 1024-byte reads, the loop stops at
                    // 2048.
                    if (bytesTransferred >= aMaxReadLength && aMaxReadLength > 0) {

                        break;
                    }
                }
                // Counts only the bytes actually written, so data past the cap is not counted.
                TorteTor.addDataUsage(bytesTransferred);
                output.close();
                is.close();
                connection.disconnect();
                if (fileTarget.exists())
                {
                    listener.onSuccess(fileTarget);
                }
                else
                {
                    throw new Exception("Unknown error saving file!");
                }
            }
            else
            {
                // Status codes other than 200 and 404 report failure directly, with no temp file
                // created.
                listener.onFailure();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            listener.onFailure();
        }
    }
    /**
     * Runs on the worker thread started by loadStations. It writes the decrypted asset to storage
     * as /sources.txt and then parses it, and it records the app version only when updateCache is
     * set, so later starts on the same version read the stored copy instead.
     */
    private void decryptSources(boolean updateCache)
    {

        try (InputStream inputStream = TorteTor.getInstance().getAssets().open("sources.txt")) {
            Log.v("Radio", "Decrypt from sources.txt...");
            String decryptedData = CipherHelper.instance.decryptStream(inputStream);
            Log.v("Radio", decryptedData);
            Log.v("Radio", "Write decrypted source data to a file in cache called sources.txt");
            TorteTor.getInstance().storage.writeFile("/sources.txt", decryptedData);
            loadStationsFromFile();
            if (updateCache) TorteTor.saveString("lastBuildDictionary", TorteTor.getAppVersionCode());
        } catch (Exception e) {Log.v("Radio", "Error unencrypting radio source data and caching it... " + e); e.printStackTrace();}
    }
    /**
     * Deletes the oldest entries while more than 100 are cached, with at most 51 delete calls per
     * run; with 160 entries and every delete succeeding, 109 remain. removed counts calls, so a
     * file that cannot be deleted is retried at index 0 and still counted.
     */
    public static void trimCache()
    {
        int removed = 0;
        int attempts = 0;
        try {
            while (getCachedCount() > 100) {
                deleteCachedFile(0);
                removed++;
                attempts++;
                if (attempts > 50) break;
            }
        } catch (Exception e) {}
        Log.e("RadioTuner", "Removed " + removed + " files");

    }
    /**
     * New files are appended, which keeps the oldest-first order that trimCache relies on.
     */
    public static void addCachedFile(File file) throws InterruptedException {
        instance.lock.acquire();
        instance.cachedFiles.add(new CachedFile(file.getAbsolutePath()));
        instance.lock.release();
    }
    /**
     * Writes every station as a plain JSON array with isDeleted set to "no". This is the first
     * format loadStationsFromFile tries, and it replaces any earlier object-shaped file.
     */
    public void saveStations()
    {
        JSONArray arr = new JSONArray();
        for (Station station : stations)
        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("frequency", station.frequency);
                obj.put("isDeleted", "no");
                obj.put("url", station.url);
                obj.put("language", station.language);
                obj.put("name", station.name);
                obj.put("format", station.format);
                obj.put("band", station.band);
                obj.put("id", station.id);
                arr.put(obj);
            }
            catch (Exception e) {}
        }
        TorteTor.getInstance().storage.writeFile("/sources.txt", arr.toString());
    }
    /**
     * Matches by id and updates every field except language, which is final. An unknown id is
     * appended at the end, outside the shuffled order.
     */
    public void upsertStation(Station station)
    {
        for (Station s : stations)
        {
            if (s.id.equals(station.id))
            {
                s.name = station.name;
                s.frequency = station.frequency;
                s.band = station.band;
                s.url = station.url;
                s.format = station.format;
                return;
            }
        }

        stations.add(station);
    }
    /**
     * Fills selectedStations with up to ten stations. The fallback is "en" whenever the language
     * code contains "en", and the literal "00" otherwise. All code comparisons ignore case.
     */
    public void selectStationsByLanguage(String language)
    {
        String fallbackLanguage = "00";
        if (language.contains("en"))
            fallbackLanguage = "en";
        TorteTor.isSubscribed();
        selectedStations.clear();
        // Counts stations added from neighbouring languages; Dutch takes at most three German ones
        int neighbourCount = 0;
        for (Station s : stations)
        {
            if (s.language.equalsIgnoreCase(language))
            {
                selectedStations.add(s);
                continue;
            }
            else if (s.language.equalsIgnoreCase(fallbackLanguage))
            {
                selectedStations.add(s);
                continue;
            }
            else if ((language.equalsIgnoreCase("nb") && s.language.equalsIgnoreCase("sv")) || (language.equalsIgnoreCase("nb") && s.language.equalsIgnoreCase("da")) || (language.equalsIgnoreCase("da") && s.language.equalsIgnoreCase("nb")) || (language.equalsIgnoreCase("da") && s.language.equalsIgnoreCase("sv")))
            {
                selectedStations.add(s);
            }
            else if (language.equalsIgnoreCase("cs") && s.language.equalsIgnoreCase("pl"))
            {
                selectedStations.add(s);
            }
            else if (language.equalsIgnoreCase("nl") && s.language.equalsIgnoreCase("de") && neighbourCount < 3)
            {
                selectedStations.add(s);
            }
            else continue;
            // Reached only by the three neighbour branches; the exact-language and fallback
            // branches continue past it.
            neighbourCount++;
        }
        // The list is shuffled before trimming, so the ten kept are random. With "nl", four Dutch
        // and five German stations give 4 + 3 = 7, and three random others fill the rest.
        Collections.shuffle(selectedStations);
        if (selectedStations.size() > 10) {
            while (selectedStations.size() > 10)
            {
                selectedStations.remove(0);
            }
        }
        else if (selectedStations.size() < 10)
        {
            // Station does not override equals, so removeAll drops exactly the objects already
            // selected and no station is added twice.
            ArrayList<Station> randomStations = new ArrayList<Station>(stations);
            randomStations.removeAll(selectedStations);
            Collections.shuffle(randomStations);
            for (int i=0;i<randomStations.size();i++)
            {
                selectedStations.add(randomStations.get(i));
                if (selectedStations.size() >= 10) break;
            }
            return;
        }
    }
    /**
     * Deletes audio files in the cache directory by extension and drops their entries. The lock is
     * taken per file and only after a successful delete, and encrypted.txt survives because its
     * extension is not listed.
     */
    public void cleanCacheFiles()
    {
        File dir;
        try {
            dir = TorteTor.getInstance().getCacheDir();
        }
        catch (Exception e)
        {
            return;
        }

        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children)
        {

            // getFileExtensionFromUrl gives an empty string for names it cannot parse, which
            // matches no case and leaves the file alone.
            String ext = MimeTypeMap.getFileExtensionFromUrl(child.toString());

            switch (ext)
            {
                case "ts":
                case "aac":
                case "mp3":
                case "raw":
                case "pcm":
                    try
                    {
                        if (child.delete()) {
                            lock.acquire();
                            cachedFiles.removeIf(cached -> cached.path.equals(child.getAbsolutePath()));
                            lock.release();
                        }
                    }
                    catch (Exception e) {}
            }
        }
    }
    /**
     * Accepts two layouts: a plain array, as saveStations writes it, or an object with a stations
     * array and a date. The object form is rewritten as an array, and its date is stored as both
     * the list version and the last check time. A station missing any field throws, which ends
     * that parse.
     */
    public void loadStationsFromFile() {
        File file = TorteTor.getInstance().storage.getFile("/sources.txt");
        if (file == null || !file.exists()) return;

        String jsonData;
        try {

            jsonData = TorteTor.readStream(new FileInputStream(file));
        } catch (Exception e) {e.printStackTrace(); return;}
        // Cleared only after the file has been read, so a read failure keeps the current list.
        stations.clear();
        RadioStationManager.Station s;
        try {
            JSONArray arr = new JSONArray(jsonData);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = (JSONObject) arr.get(i);
                s = new RadioStationManager.Station(obj.getString("name"), obj.getString("language"), obj.getString("frequency"), obj.getString("band"), obj.getString("url"), obj.getString("id"), obj.getString("format"));
                stations.add(s);
            }
            Collections.shuffle(stations);
        }
        catch (Exception e)
        {
            try {
                JSONObject jobj = new JSONObject(jsonData);
                JSONArray arr = jobj.getJSONArray("stations");

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = (JSONObject) arr.get(i);
                    s = new RadioStationManager.Station(obj.getString("name"), obj.getString("language"), obj.getString("frequency"), obj.getString("band"), obj.getString("url"), obj.getString("id"), obj.getString("format"));
                    stations.add(s);
                }
                saveStations();
                Collections.shuffle(stations);
                String dateStr = jobj.getString("date");
                TorteTor.saveString("stationListVersion", dateStr);
                TorteTor.saveString("lastCheckedInDateRadioStations", dateStr);
            } catch (Exception e2) {e2.printStackTrace();}
        }
    }
    /**
     * Appends every audio file in the cache directory, oldest modification time first, without
     * clearing earlier entries and without taking the lock.
     */
    public void scanCacheDir()
    {
        File dir;

        dir = TorteTor.getInstance().getCacheDir();

        File[] children = dir.listFiles();
        if (children == null || children.length == 0) return;
        // Each file's time is read once and memoized, so the comparator stays consistent even if a
        // file changes while sorting.
        Map<File, Long> fileLastModifiedMap = new HashMap<>();
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                Long file1LastModified = fileLastModifiedMap.get(file1);
                Long file2LastModified = fileLastModifiedMap.get(file2);

                if (file1LastModified == null) {
                    file1LastModified = file1.lastModified();
                    fileLastModifiedMap.put(file1, file1LastModified);
                }

                if (file2LastModified == null) {
                    file2LastModified = file2.lastModified();
                    fileLastModifiedMap.put(file2, file2LastModified);
                }

                return file1LastModified.compareTo(file2LastModified);
            }
        });

        int k = 0;
        for (File child : children)
        {
            String ext = MimeTypeMap.getFileExtensionFromUrl(child.toString());

            switch (ext)
            {
                case "ts":
                case "aac":
                case "mp3":
                case "raw":
                case "pcm":
                    try {
                        Log.e("RadioTuner", "Cached file: " + k + ": " + child.lastModified());
                        cachedFiles.add(new CachedFile(child.getAbsolutePath()));
                    } catch (Exception e) {
                    }
                    // k only numbers the log lines.
                    k++;
            }
        }
        Log.e("RadioTuner", "Total cached files: " + cachedFiles.size());
    }
    /**
     * Decrypts when the stored copy is missing or was written by another app version; otherwise it
     * parses the stored copy on the calling thread.
     */
    public void loadStations() {
        Log.v("Radio", "LoadStations...");
        String appVersion =  TorteTor.getAppVersionCode();
        // Compares the stored version code with the running app's, so an app update triggers a
        // fresh decrypt.
        boolean updateCache = !TorteTor.getString("lastBuildDictionary", "").equals(appVersion);
        File file = TorteTor.getInstance().storage.getFile("/sources.txt");
        if (file == null || !file.exists() || updateCache == true) {
            Executors.newSingleThreadExecutor().execute(() -> decryptSources(updateCache));
        } else {
            Log.v("Radio", "Unencrypted radio data already cached...");
            loadStationsFromFile();
        }
    }
    /**
     * An empty array returns before saving, so the file and cache stay untouched. Each entry sits
     * in its own try, so a malformed entry is skipped and the rest still apply.
     */
    public void applyStationUpdates(JSONArray updates)
    {
        if (updates.length() == 0) return;
        for (int i=0;i<updates.length();i++)
        {
            try
            {
                JSONObject station = updates.getJSONObject(i);
                // Only the string "true", in any case, deletes; any other value upserts.
                boolean isDeleted = station.getString("isDeleted").equalsIgnoreCase("true");
                if (isDeleted)
                {
                    removeStation(station.getString("id") );
                }
                else
                {
                    upsertStation(new Station(station.getString("name"), station.getString("language"), station.getString("frequency"), station.getString("band"), station.getString("url"), station.getString("id"), station.getString("format")));
                }
            }
            catch (Exception e) {}
        }

        saveStations();
        // Cached audio is deleted after any non-empty update, even when nothing changed.
        cleanCacheFiles();
    }
    /**
     * Removes the first station with this id from both lists, if one is there.
     */
    public void removeStation(String id)
    {
        int k = 0;
        for (Station s : stations)
        {
            if (s.id.equals(id))
            {
                // Removing by index and breaking at once keeps the for-each iterator from
                // advancing after the list changes, which would throw
                // ConcurrentModificationException.
                stations.remove(k);
                break;
            }
            k++;
        }
        k = 0;
        for (Station s : selectedStations)
        {
            if (s.id.equals(id))
            {
                selectedStations.remove(k);
                break;
            }
            k++;
        }
    }
}
