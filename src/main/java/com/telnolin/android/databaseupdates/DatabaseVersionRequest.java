package com.telnolin.android.databaseupdates;

import android.content.Context;

import database.DatabasePreferences;

import update.UpdateFileInfo;
import update.UpdateParseException;

public final class DatabaseVersionRequest extends UpdateFileInfo<DatabaseVersionRequest.Response> {

    public static final class Response extends UpdateFileInfo.StringPair {
        public Response(final String firstUrl, final String secondUrl, final int version) {
            super(firstUrl, secondUrl);
            this.version = version;
        }

        public int getVersion() {
            return version;
        }

        public final int version;
    }

    @Override
    public DatabaseVersionRequest.Response parse() {
        // The first URL is the diff URL and the second is the full URL, as DatabaseUpdateTask
        // reads them. localVersion becomes the response version.
        return new Response(getDiffUrl(), getFullUrl(), localVersion);
    }

    public DatabaseVersionRequest(final String mainFileContent, Context context) throws UpdateParseException {
        super(mainFileContent);

        // The key matches the file-name prefix chosen by the same flag, so the version and file
        // names come from one variant.
        if(DatabasePreferences.useVariant.get(context)){
            localVersion = findValue("androidvdbudb");
        }else{
            localVersion = findValue("androidvdb");
        }
    }

    /**
     * The database version read from the main file, -1 until it has been read.
     */
    public int localVersion = -1;
}
