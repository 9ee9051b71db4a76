/*
 * Resolves, checks and deletes downloaded files in the app's external Downloads folder. A file
 * name is the URL's last path segment, the same rule DownloadFile applies. This lets existence
 * checks and deletions find the files that downloads wrote.
 */
package com.ralnodex.visualscandemo.utils;

import android.content.Context;
import android.os.Environment;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.util.List;

public class DownloadFileUtils {

    public static void clearDownloadedFiles(Context context) {

        String pathname = getPathname(context);
        File pathfile = new File(pathname);
        // Deletes each entry in the folder; File.delete does not remove a non-empty subdirectory.
        File[] files = pathfile.listFiles();

        for (File file : files) {
            file.delete();
        }
    }

    /**
     * A URL whose file is absent is skipped silently, because delete just returns false.
     */
    public static void clearDownloadedFiles(Context context, List<String> urls) {
        String pathname = getPathname(context);
        for (String url : urls) {

            String filepath = String.format("%s%s%s", pathname, File.separator, getFilename(url));

            File file = new File(filepath);
            file.delete();
        }
    }

    public static String getPathname(Context context) {
        // getExternalFilesDir gives a per-app folder on external storage.
        String pathname = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
        return pathname;
    }

    public static String getFilename(String url) {
        String filename = url;
        int slash = url.lastIndexOf(File.separator);
        if (slash > 0) {
            filename = url.substring(slash + 1);
        }
        return filename;
    }

    public static String getPathFilename(Context context, String url) {

        String pathPart = getPathname(context);
        String filename = getFilename(url);

        // Removes every "/mnt" substring, e.g. "/mnt/sdcard/x" becomes "/sdcard/x", before
        // appending the file name.
        pathPart = pathPart.replace("/mnt","");
        String pathfile = String.format("%s%s%s", pathPart, File.separator, filename);

        return pathfile;
    }

    public static boolean isDownloaded(Context context, String url) {

        String pathname = getPathname(context);
        String filepath = String.format("%s%s%s", pathname, File.separator, getFilename(url));

        File file = new File(filepath);
        return file.exists();
    }

    public static boolean isDownloaded(Context context, ParseObject object) {

        boolean rc = false;

        // Reads the dataset's "data" field as a ParseFile; a row without one counts as not
        // downloaded.
        ParseFile file = (ParseFile)object.get("data");
        if (file != null) {
            rc = DownloadFileUtils.isDownloaded(context, file.getUrl());
        }

        return rc;
    }
}
