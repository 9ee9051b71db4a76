/* Stand-in for the Parse SDK (com.parse), which cannot be had here: see ParseBackend. */
package com.parse;

public class ParseFile {
    final String name;
    final byte[] data;
    volatile String url;

    public ParseFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    /** Null until the file is saved. */
    public String getUrl() {
        return url;
    }

    public void saveInBackground(final SaveCallback callback) {
        // The stub saves at once on the calling thread, where the SDK saves in the background;
        // only the callback is posted.
        final ParseException answer = ParseBackend.attempt(() -> ParseBackend.saveFile(this));
        ParseBackend.deliver(() -> callback.done(answer));
    }
}
