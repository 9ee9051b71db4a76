/*
 * Stand-in for the Parse SDK (com.parse) and its back end, which cannot be had here. The back end
 * lives in this process: saved objects by class and id, file contents in a temporary folder. Every
 * answer is computed from what was saved, and callbacks are delivered on the main thread.
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

final class ParseBackend {
    private static final Map<String, Map<String, ParseObject>> classes = new HashMap<String, Map<String, ParseObject>>();
    private static long lastCreated = 0;
    private static File folder;

    static {
        // The one row the app reads and no screen writes.
        ParseObject config = new ParseObject("Config");
        config.objectId = "JB7Ao9aLpo";
        config.createdAt = nextCreated();
        config.put("analytics", true);
        table("Config").put(config.objectId, config);
    }

    private ParseBackend() {
    }

    interface Call {
        void run() throws ParseException;
    }

    /** Runs the call, returning its error or null. */
    static ParseException attempt(Call call) {
        try {
            call.run();
            return null;
        } catch (ParseException e) {
            return e;
        }
    }

    static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    static synchronized void save(ParseObject object) throws ParseException {
        for (Object value : object.data.values()) {
            if (value instanceof ParseFile) {
                saveFile((ParseFile) value);
            }
        }
        Map<String, ParseObject> table = table(object.className);
        if (object.objectId == null) {
            object.objectId = UUID.randomUUID().toString().substring(0, 10);
            object.createdAt = nextCreated();
        } else if (!table.containsKey(object.objectId)) {
            throw new ParseException("object not found for update");
        }
        table.put(object.objectId, object.copy());
    }

    static synchronized void delete(ParseObject object) throws ParseException {
        if (object.objectId == null || table(object.className).remove(object.objectId) == null) {
            throw new ParseException("object not found for delete");
        }
    }

    static synchronized List<ParseObject> find(String className, Predicate<ParseObject> constraint) {
        List<ParseObject> found = new ArrayList<ParseObject>();
        for (ParseObject object : table(className).values()) {
            if (constraint.test(object)) {
                found.add(object.copy());
            }
        }
        return found;
    }

    static synchronized void saveFile(ParseFile file) throws ParseException {
        if (file.url != null) {
            return;
        }
        try {
            if (folder == null) {
                folder = Files.createTempDirectory("parse-files").toFile();
            }
            // A unique name that ends in the given one, as the back end names its files.
            File stored = new File(folder, UUID.randomUUID() + "-" + file.name);
            FileOutputStream fos = new FileOutputStream(stored);
            try {
                fos.write(file.data);
            } finally {
                fos.close();
            }
            file.url = stored.toURI().toString();
        } catch (IOException e) {
            throw new ParseException("file not saved", e);
        }
    }

    /** Creation times strictly increase, so they order the saves. */
    private static Date nextCreated() {
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        return new Date(lastCreated);
    }

    private static Map<String, ParseObject> table(String className) {
        Map<String, ParseObject> table = classes.get(className);
        if (table == null) {
            table = new LinkedHashMap<String, ParseObject>();
            classes.put(className, table);
        }
        return table;
    }
}
