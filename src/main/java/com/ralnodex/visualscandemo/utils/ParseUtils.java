/*
 * Holds the Parse class and field names used by datasets and config, plus helpers around them. It
 * checks network state, validates file names and builds ParseFile objects from a path or from
 * bytes. It also decides whether a dataset row is local or already downloaded, delegating the
 * download check to DownloadFileUtils.
 */
package com.ralnodex.visualscandemo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class ParseUtils {

    public static final String CONFIG_CLASS = "Config";
    public static final String CONFIG_ROW = "JB7Ao9aLpo";
    public static final String CONFIG_FIELD_ANALYTICS = "analytics";

    public static final String DATASET_CLASS = "Datasets";

    public static final String DATASET_FIELD_FILE = "data";
    public static final String DATASET_FIELD_FILENAME = "filename";

    public static final String DATASET_FIELD_USER = "user";
    public static final String DATASET_FIELD_TITLE = "title";

    public static final String DATASET_FIELD_CREATED_AT = "createdAt";
    public static final String DATASET_FIELD_UPDATED_AT = "updatedAt";

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives false; a connection still being set up counts as connected.
        return (netInfo == null) ? false : netInfo.isConnectedOrConnecting();
    }

    public static boolean isFilenameValid(String filename) {
        // Rejects any name containing slash, dot, colon, asterisk, question mark, double quote,
        // angle brackets or vertical bar. The + also rejects an empty name.
        final Pattern FILENAME_PATTERN = Pattern.compile("^[^/./\\:*?\"<>|]+$");
        // Because the pattern is anchored at both ends, find only succeeds when the whole name
        // matches.
        boolean isValid = FILENAME_PATTERN.matcher(filename).find();
        return isValid;
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static ParseFile createParseFile(String strFilename) {

        ParseFile parseFile = null;

        //getting file from storage
        // The whole file is read into memory because ParseFile is built from a byte array.
        try (InputStream fileInputStream = new BufferedInputStream(new FileInputStream(strFilename))) {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            while ((nRead = fileInputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            data = buffer.toByteArray();

            // With no separator, lastIndexOf gives -1, so substring(0) keeps the whole string as
            // the name.
            int position = strFilename.lastIndexOf(File.separatorChar);
            String name = strFilename.substring(position + 1);

            parseFile = new ParseFile(name, data);

        } catch (FileNotFoundException e) {
            parseFile = null;
        } catch (IOException e) {
            parseFile = null;
        }

        return parseFile;
    }

    public static ParseFile createParseFile(String strFilename, byte[] data) {

        // Uses the same name rule as above, e.g. "/a/b/set.bin" gives "set.bin".
        int position = strFilename.lastIndexOf(File.separatorChar);
        String name = strFilename.substring(position + 1);

        ParseFile parseFile = new ParseFile(name, data);

        return parseFile;
    }

    public static boolean isLocal(ParseObject dataset) {
        // A dataset counts as local only when its filename field is exactly "dataset_local.bin";
        // the comparison is case-sensitive.
        return dataset.getString(DATASET_FIELD_FILENAME).compareTo("dataset_local.bin") == 0;
    }

    public static boolean isDownloaded(Context context, ParseObject dataset) {
        // Local datasets count as downloaded; otherwise the existence of the "data" file on disk
        // decides.
        return isLocal(dataset) ? true : DownloadFileUtils.isDownloaded(context, dataset);
    }
}
