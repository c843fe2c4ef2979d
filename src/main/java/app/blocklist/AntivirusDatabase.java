/*
 * Looks up a virus name by MD5 in a SQLite database that is copied from the app's assets into its
 * files directory when that file does not yet exist. findVirusByMd5 gets its connection from
 * openAntivirusDatabase, queries table "datable" for the name, and closes both cursor and database
 * before returning, so each lookup opens a fresh connection.
 */
package app.blocklist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bean.InfectedAppInfo;

import java.io.File;
import java.io.IOException;

import app.util.FileUtils;

public class AntivirusDatabase {

    public Context context;

    public AntivirusDatabase(Context context) {
        this.context = context;
    }

    public final SQLiteDatabase openAntivirusDatabase() {
        try {
            File file = new File(context.getFilesDir(), "antivirus.db");
            // Copy the bundled database out of the assets on first use
            if (!file.exists()) {
                FileUtils.copyToFile(file, context.getAssets().open("antivirus.db"));
            }

            SQLiteDatabase antivirusDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            return antivirusDatabase;
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        // Reached only when opening the asset or copying it threw IOException, so callers get null
        // instead of a database.
        return null;
    }

    public InfectedAppInfo findVirusByMd5(String md5) {
        SQLiteDatabase antivirusDatabase = openAntivirusDatabase();

        Cursor cursor = antivirusDatabase.query("datable", new String[]{"name"}, "md5 = ?", new String[]{md5}, null, null, null);
        InfectedAppInfo infectedAppInfo = null;
        // The loop keeps the last matching row, so with duplicate md5 rows the last name wins;
        // with no match the result stays null.
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            infectedAppInfo = new InfectedAppInfo(md5, name);
        }
        cursor.close();
        antivirusDatabase.close();
        return infectedAppInfo;
    }
}
