/*
 * Fetches a JSON server list, downloads each listed config into the app's private files directory,
 * imports every .ovpn file found there as a stored VPN profile, and broadcasts the outcome.
 * onHandleIntent fixes the order: check connectivity, delete old .ovpn files, download the list,
 * hand stored profiles back to the store, then import the local files. The fields carry state
 * between these steps. context must be set first because the download and file methods read it,
 * profile holds the config parsed most recently, and importResult collects the outcome. Country
 * and score travel inside each downloaded file name as country_score_name and are split out again
 * on import.
 */
package com.pelnovio.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.pelnovio.app.R;

import app.util.PrefsUtils;

import de.blinkt.openvpn.core.ConfigParser;

import vpn.OnlineListFetcher;
import vpn.VpnProfile;

import profiles.ProfileStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadVpnFilesService extends IntentService {

    /** Setting (PrefsUtils) that points the list at another server. */
    public static final String KEY_VPN_LIST_URL = "vpn_list_url";

    public Context context;
    public VpnProfile profile;

    /**
     * Outcome of the current pass: 0 means offline, a failed list download or nothing imported,
     * and -1 means a profile was saved or found already stored.
     */
    public int importResult;

    public DownloadVpnFilesService() {
        super("DownloadService");



    }

    /**
     * Returns null on success and otherwise a message, either the status line of a non-200
     * response or the exception text. openFileOutput in MODE_PRIVATE replaces any existing file of
     * the same name.
     */
    public final String downloadFile(String fileURL, String country, String score ){

        HttpURLConnection httpConn = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try{
            URL url = new URL(fileURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.connect();
            int responseCode = httpConn.getResponseCode();

            // always check HTTP response code first
            if (responseCode == HttpURLConnection.HTTP_OK) {
                int contentLength = httpConn.getContentLength();

                // stored as country_score_originalname so the import can read them back
                String fileName = country+"_"+score+"_"+fileURL.substring( fileURL.lastIndexOf("/")+1);
                inputStream = httpConn.getInputStream();

                outputStream = context.openFileOutput(fileName,Context.MODE_PRIVATE);

                int bytesRead = -1;
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at end of stream, writing only
                // the bytesRead bytes filled each time.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }


            } else {
                return "Server returned HTTP " + httpConn.getResponseCode()
                        + " " + httpConn.getResponseMessage();
            }
        }catch (Exception e){
            Log.e("DOWNLOAD_SERVICE","Exception on download: "+e.toString());
            return e.toString();
        }finally {

            // Streams close before the connection is released, and an IOException from close is
            // dropped so disconnect still runs.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // Ignore
            }

            if(httpConn!=null) httpConn.disconnect();

        }

        return null;
    }

    /**
     * Saves profile only when one was parsed and no stored profile already has its name, and
     * returns whether it saved.
     */
    public final boolean saveIfNew() {
        if (profile == null) {
            return false;
        }

        ProfileStore db = ProfileStore.getInstance(this);
        VpnProfile old = db.findByName(profile.name);
        if (old != null) {
            return false;
        }
        saveProfileToDb();

        return true;
    }

    /**
     * Deletes every file in the files directory whose text after the last dot is ovpn in any
     * letter case, so the import that follows sees only files from this run's download.
     */
    public final void deleteOvpnFiles(){
        File file_dir =  context.getFilesDir();
        if (!file_dir.exists()) return ;
        File list[] = file_dir.listFiles();
        String extension;
        for (int i = 0; i < list.length; i++)
        {
            File f = list[i];
            String path = f.getPath();
            int dotIndex = path.lastIndexOf(".");

            extension = path.substring(dotIndex+1,path.length());
            if(extension.equalsIgnoreCase("ovpn"))
            {
                f.delete();
            }
        }

    }

    /**
     * Passes each profile the store already holds back to its saveProfile, working from a copied
     * list, and returns at once when the store is empty.
     */
    public final void importSavedProfiles(){

        Collection<VpnProfile> totalvpnlist = ProfileStore.getInstance(context).getAll();
        List<VpnProfile> vpnlist = new ArrayList<VpnProfile>(totalvpnlist);
        if(vpnlist.size()==0) return;

        VpnProfile tmp;

        for(int i=0;i<vpnlist.size();i++){

            tmp = vpnlist.get(i);
            ProfileStore.getInstance(context).saveProfile(context, tmp);

        }

    }
    /**
     * On a read or parse error profile is left null, which importProfile tests before going on.
     */
    public final void parseStream(InputStream is) {
        ConfigParser ovpncfg = new ConfigParser();

        try {

            ovpncfg.parseConfig(new InputStreamReader(is));
            this.profile = ovpncfg.convertProfile();

        } catch (IOException | ConfigParser.ConfigParseError e) {
            Log.d("DOWNLOAD_SERVICE","Error reading config file");
            Log.d("DOWNLOAD_SERVICE",e.getLocalizedMessage());
            this.profile = null;
        }
    }

    public final void importFromUri(Uri data) {
        String fileName = null;
        // The last path segment seeds the name for file URIs or for segments ending in .ovpn or
        // .conf, with anything up to a slash inside it cut off.
        if(data.getScheme() != null && data.getScheme().equals("file")
                ||
                (data.getLastPathSegment() != null && (data.getLastPathSegment().endsWith(".ovpn") || data.getLastPathSegment().endsWith(".conf"))
                )
        ) {

                fileName = data.getLastPathSegment();
                if (fileName.lastIndexOf('/') != -1) {
                    fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                }

        }

        // A non-null DISPLAY_NAME from the content resolver overrides that name, and the mime type
        // is only logged; a null cursor leaves the name as it was.
        Cursor c = getContentResolver().query(data, null, null, null, null);
        try {

            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index != -1) {
                    String tempname = c.getString(index);
                    if(tempname!=null){
                        fileName = tempname;
                    }
                }
                int iindex= c.getColumnIndex("mime_type");

                if(iindex != -1)
                {
                    Log.d("DOWNLOAD_SERVICE","Mime type: "+c.getString(iindex));
                }

            }
        } finally {
            if (c != null)
                c.close();
        }

        String country="unknown";
        String score="0";

        if(fileName!=null){
            // The extensions are removed wherever they occur, so US_80_us1.ovpn becomes US_80_us1
            // and splits into US, 80 and us1.
            fileName = fileName.replace(".ovpn","");
            fileName = fileName.replace(".conf","");

            String[] filearray = fileName.split("\\_");
            // Only exactly three parts are read as country, score and name. US_80_us_1 gives four
            // parts, so the defaults unknown and 0 stay and the whole US_80_us_1 is the name.
            if(filearray.length==3){
                country = filearray[0];
                score = filearray[1];
                fileName = filearray[2];
            }
        }


        importProfile(data,fileName,country,score);

    }

    /**
     * Fetches the list from the URL stored under KEY_VPN_LIST_URL, or the built-in default, and
     * downloads each entry's file. importResult becomes 0 when the fetch returns null or the JSON
     * fails to parse.
     */
    public final void downloadVpnList(){

        OnlineListFetcher ovpn_fetcher = new OnlineListFetcher();

        String listUrl = PrefsUtils.getPref(context, KEY_VPN_LIST_URL, "https://vpn.provider.example/vpn/ovpn.json");
        String content = ovpn_fetcher.fetch(listUrl);
        Log.d("MEX","downloadVpnList "+listUrl+" "+content);

        if(content != null){

            try{
                JSONObject json = new JSONObject(content);

                JSONArray jsonNames = json.names();
                JSONObject jsonData;
                String dl_result;
                String country;
                String score;

                // Each top-level key maps to an object with country, score and file. A missing key
                // throws JSONException, which ends the loop, keeps the files already downloaded
                // and sets importResult to 0.
                for(int i=0;i<jsonNames.length();i++){
                    jsonData = json.getJSONObject(jsonNames.getString(i));
                    country = jsonData.getString("country");
                    score = jsonData.getString("score");

                    // Rewrites the legacy host to the https host, and its folder to the list's, before downloading.
                    dl_result = downloadFile(jsonData.getString("file").replace("http://vpn.legacy.example","https://vpn.provider.example").replace("https://vpn.provider.example/vpn/", listUrl.substring(0, listUrl.lastIndexOf('/') + 1)), country, score);
                    jsonNames.length();
                }

            }catch(JSONException e){
                Log.e("DOWNLOAD_SERVICE","Json parsing error: "+e.getMessage());
                importResult = 0;
            }


        }else{
            Log.e("DOWNLOAD_SERVICE","Couldn't get json from server.");
            importResult = 0;
        }

    }

    /**
     * Takes the parsed profile's own name unless it is null or the parser's default converted
     * Profile, and inname otherwise. While that name is null or taken, it tries converted_profile,
     * then converted_profile_i with 2, 3 and so on. With both the name and converted_profile
     * taken, the result is converted_profile_i for 2.
     */
    public final String uniqueProfileName(String inname) {

        ProfileStore db = ProfileStore.getInstance(this);

        String name = inname;

        if (this.profile.name != null &&
                !("converted Profile".equals(this.profile.name)))
            name = this.profile.name;

        for (int i = 1; name == null || db.findByName(name) != null; i++) {
            if (i == 1)
                name = getString(R.string.converted_profile);
            else
                name = getString(R.string.converted_profile_i, i);
        }

        return name;
    }

    /**
     * An unreadable or unparsable config ends the import and leaves importResult as it was.
     * forcename is both the lookup key for an earlier import and the fallback name, and country
     * and score are copied onto the profile before it is saved.
     */
    public final void importProfile(Uri uri, String forcename, String country, String score) {


        InputStream ovpnConf;
        try {

            ovpnConf = getContentResolver().openInputStream(uri);

            parseStream(ovpnConf);
            if(this.profile == null) return;
        } catch (FileNotFoundException fe) {

            return;
        } catch (SecurityException se) {

            return;
        }


        // A server stored by an earlier run counts as imported and is not saved a second time.
        if (ProfileStore.getInstance(this).findByName(forcename) != null) {
            importResult = -1;
            return;
        }
        this.profile.name = uniqueProfileName(forcename);
        this.profile.country = country;
        this.profile.score = score;
        // uniqueProfileName has already chosen a name the store lacks, so saveIfNew finds no
        // match, saves, and sets importResult to -1.
        saveIfNew();
    }

    public final void importLocalFiles(){
        // Reset so that only an imported file, saved now or stored before, sets it back to -1.
        // With no imported file, the pass ends without a broadcast.
        importResult = 0;
        File file_dir =  context.getFilesDir();
        if (!file_dir.exists()) return ;
        File list[] = file_dir.listFiles();
        String extension;

        for (int i = 0; i < list.length; i++)
        {
            File f = list[i];
            String path = f.getPath();
            int dotIndex = path.lastIndexOf(".");

            extension = path.substring(dotIndex+1,path.length());
            if(extension.equalsIgnoreCase("ovpn"))
            {
                // Each .ovpn file goes through a file-scheme URI built from its path, the same
                // route importFromUri takes for any other URI.
                importFromUri(new Uri.Builder().path(path).scheme("file").build());
            }
        }

    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * The extra download_result carries 0 when offline and -1 after a pass that imported
     * something, because onHandleIntent sends nothing in the other cases.
     */
    public final void sendResult(int result) {
        Intent resultintent = new Intent("com.pelnovio.app.finishreceiver");
        resultintent.putExtra("download_result", result);

        sendBroadcast(resultintent);
    }

    /**
     * Stages, persists and commits the profile on the store in that order, then marks the pass
     * successful with -1.
     */
    public final void saveProfileToDb()
    {
        ProfileStore db = ProfileStore.getInstance(this);

        db.stage(profile);
        db.persist(this, profile);
        db.commit(this);

        importResult = -1;
    }


    /**
     * Runs on the IntentService worker thread. A failed list download or a pass that imports
     * nothing returns early without a broadcast, and only the offline case broadcasts 0.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        context = this.getApplicationContext();
        importResult = -1;

        if(!isOnline(context)){
            importResult = 0;
            sendResult(importResult);
            return;
        }



        // Old .ovpn files go before the download, so files from an earlier list are not imported
        // again.
        deleteOvpnFiles();
        downloadVpnList();
        if(importResult == 0) return;

        importSavedProfiles();
        importLocalFiles();
        if(importResult==0) return;

        Log.d("DOWNLOAD_SERVICE","ENDED IMPORTING");

        sendResult(importResult);

    }
}
