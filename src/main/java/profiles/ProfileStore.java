/*
 * Keeps VPN profiles in an insertion-ordered map keyed by UUID string and mirrors them to
 * Gson-written JSON files in the app's files dir. The constructor reads the index of UUIDs, then
 * each profile file, and skips any that are missing or unreadable. Saving goes through stage (the
 * map), persist (the profile file) and commit (the index), in that order. The active profile is a
 * separate static field and is not part of the stored data.
 */
package profiles;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import vpn.VpnProfile;

/**
 * The app's VPN profiles, kept in its files dir: one JSON file per profile and an index file that
 * lists the stored ones. A profile is stored once it is staged, its file persisted and the index
 * committed.
 */
public class ProfileStore {

    private static final String INDEX_FILE = "vpn_profiles.json";
    /**
     * %s is filled with the profile's UUID, which gives each profile its own file name.
     */
    private static final String PROFILE_FILE = "vpn_profile_%s.json";

    private static ProfileStore instance;
    /**
     * This field is static and never written to disk, so it does not outlive the process.
     */
    private static VpnProfile activeProfile;

    private final Context appContext;
    private final Gson gson = new Gson();
    /**
     * Insertion order means getAll and the index list profiles in the order they were first
     * staged. Staging an existing UUID again keeps its position.
     */
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    /**
     * One store per application; it is loaded from the files on first use.
     */
    public static synchronized ProfileStore getInstance(Context context) {
        // The check compares by identity: a call with a different application context replaces the
        // instance and reloads everything from disk.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new ProfileStore(context.getApplicationContext());
        }
        return instance;
    }

    ProfileStore(Context context) {
        appContext = context;
        String[] uuids = read(INDEX_FILE, String[].class);
        // When the index file is missing or cannot be parsed, the store stays empty.
        if (uuids == null) return;
        for (String uuid : uuids) {
            VpnProfile profile = read(String.format(PROFILE_FILE, uuid), VpnProfile.class);
            // A UUID whose file is missing or corrupt is left out of the map, so the next commit
            // writes an index without it.
            if (profile != null) profiles.put(uuid, profile);
        }
    }

    /** The profile that LaunchVPN connected, or null while none is. */
    public static VpnProfile getActiveProfile() {
        return activeProfile;
    }

    public static void setActiveProfile(VpnProfile profile) {
        activeProfile = profile;
    }

    public synchronized Collection<VpnProfile> getAll() {
        // Returns a copy, so callers can iterate over it while other threads stage profiles.
        return new ArrayList<>(profiles.values());
    }

    public synchronized VpnProfile findByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            // Returns the first match in insertion order. Profiles without a name never match, and
            // a null argument finds nothing.
            if (profile.name != null && profile.name.equals(name)) return profile;
        }
        return null;
    }

    /** Adds the profile to the store in memory. */
    public synchronized void stage(VpnProfile profile) {
        // Replaces any profile already staged under the same UUID.
        profiles.put(profile.getUUID().toString(), profile);
    }

    /** Writes the profile's file. */
    public synchronized void persist(Context context, VpnProfile profile) {
        // Overwrites the file of any earlier profile with the same UUID, writing through
        // appContext.
        write(String.format(PROFILE_FILE, profile.getUUID()), profile);
    }

    /** Writes the index of the staged profiles. */
    public synchronized void commit(Context context) {
        // Writes every key of the map, in insertion order, as a JSON string array.
        write(INDEX_FILE, profiles.keySet().toArray(new String[0]));
    }

    /**
     * The three steps run under one lock, so no other thread on this instance can commit between
     * staging and writing the file.
     */
    public synchronized void saveProfile(Context context, VpnProfile profile) {
        stage(profile);
        persist(context, profile);
        commit(context);
    }

    private <T> T read(String name, Class<T> type) {
        File file = new File(appContext.getFilesDir(), name);
        // A missing file returns null without logging anything.
        if (!file.exists()) return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        } catch (IOException | RuntimeException e) {
            Log.e("ProfileStore", "Can't read " + name, e);
            return null;
        }
    }

    private void write(String name, Object value) {
        File file = new File(appContext.getFilesDir(), name);
        // Errors are only logged; the caller is not told whether the write succeeded.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            gson.toJson(value, writer);
        } catch (IOException e) {
            Log.e("ProfileStore", "Can't write " + name, e);
        }
    }
}
