/*
 * Stand-in for the native recogniser com.ralnodex.visualscan.NativeVisualScan, which cannot be had
 * here. A small working replacement written from its callers: frames are reduced to a 16x16 grid
 * of block means, mean removed and normalised, and matched by normalised correlation.
 */
package com.ralnodex.visualscan;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NativeVisualScan {
    private static final int GRID = 16;
    /** Lowest correlation that counts as a match. */
    private static final float MATCH_THRESHOLD = 0.9f;

    private static final class Entry {
        final String label;
        final float[] features;

        Entry(String label, float[] features) {
            this.label = label;
            this.features = features;
        }
    }

    /** Entries learned since the last detectorAddLearnedDataset. */
    private static final List<Entry> learned = new ArrayList<Entry>();
    /** Entries of the dataset files loaded last, matched by detectorRun. */
    private static final List<Entry> loaded = new ArrayList<Entry>();

    /** The luminance of an NV21 frame, one byte a pixel. */
    public static void convertYUV420sp2GRAY(byte[] nv21, int width, int height, ByteBuffer grey) {
        grey.rewind();
        grey.put(nv21, 0, width * height);
    }

    /** An NV21 frame to colour, 4 bytes a pixel in the order R, G, B, A. */
    public static void convertYUV420sp2ARGB(byte[] nv21, int width, int height, ByteBuffer colour) {
        colour.rewind();
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = nv21[y * width + x] & 0xff;
                int uv = frameSize + (y >> 1) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                colour.put(clamp(lum + 1.402f * v));
                colour.put(clamp(lum - 0.344f * u - 0.714f * v));
                colour.put(clamp(lum + 1.772f * u));
                colour.put((byte) 0xff);
            }
        }
    }

    /** Remembers the features of the region roiWidth x roiHeight of the frame under the label. */
    public static synchronized void detectorLearn(ByteBuffer grey, int width, int height, int roiWidth, int roiHeight, String label) {
        learned.add(new Entry(label, features(grey, width, roiWidth, roiHeight)));
    }

    /** Adds the remembered entries to the dataset file, keeping what it held, and forgets them. */
    public static synchronized void detectorAddLearnedDataset(String filepath) {
        List<Entry> entries = new ArrayList<Entry>();
        try {
            readDataset(filepath, entries);
        } catch (IOException e) {
            // A file that can't be read starts a new dataset.
            entries.clear();
        }
        entries.addAll(learned);
        learned.clear();

        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(filepath));
            try {
                dos.writeInt(entries.size());
                for (Entry entry : entries) {
                    dos.writeUTF(entry.label);
                    for (float value : entry.features) {
                        dos.writeFloat(value);
                    }
                }
            } finally {
                dos.close();
            }
        } catch (IOException e) {
            // Nothing can be reported to the caller; the dataset file stays as far as written.
        }
    }

    /** Loads the entries of the dataset files, replacing what was loaded before; unreadable files are skipped. */
    public static synchronized void detectorLoadDatasets(List<String> filepaths) {
        loaded.clear();
        for (String filepath : filepaths) {
            List<Entry> entries = new ArrayList<Entry>();
            try {
                readDataset(filepath, entries);
                loaded.addAll(entries);
            } catch (IOException e) {
                // Skipped.
            }
        }
    }

    /** The label of the loaded entry that best matches the frame, or "" when none is close enough. */
    public static synchronized String detectorRun(ByteBuffer grey, int width, int height, int roiWidth, int roiHeight) {
        float[] features = features(grey, width, roiWidth, roiHeight);
        String label = "";
        float best = MATCH_THRESHOLD;

        for (Entry entry : loaded) {
            float correlation = 0;
            for (int i = 0; i < features.length; i++) {
                correlation += features[i] * entry.features[i];
            }
            if (correlation >= best) {
                best = correlation;
                label = entry.label;
            }
        }
        return label;
    }

    private static void readDataset(String filepath, List<Entry> entries) throws IOException {
        DataInputStream dis = new DataInputStream(new FileInputStream(filepath));
        try {
            int count = dis.readInt();
            for (int n = 0; n < count; n++) {
                String label = dis.readUTF();
                float[] features = new float[GRID * GRID];
                for (int i = 0; i < features.length; i++) {
                    features[i] = dis.readFloat();
                }
                entries.add(new Entry(label, features));
            }
        } finally {
            dis.close();
        }
    }

    /** Block means on a GRID x GRID grid, mean removed and normalised; all zero for a flat region. */
    private static float[] features(ByteBuffer grey, int stride, int roiWidth, int roiHeight) {
        float[] sums = new float[GRID * GRID];
        int[] counts = new int[GRID * GRID];

        for (int y = 0; y < roiHeight; y++) {
            for (int x = 0; x < roiWidth; x++) {
                int cell = (y * GRID / roiHeight) * GRID + x * GRID / roiWidth;
                sums[cell] += grey.get(y * stride + x) & 0xff;
                counts[cell]++;
            }
        }

        float mean = 0;
        for (int i = 0; i < sums.length; i++) {
            sums[i] /= counts[i];
            mean += sums[i] / sums.length;
        }
        float norm = 0;
        for (int i = 0; i < sums.length; i++) {
            sums[i] -= mean;
            norm += sums[i] * sums[i];
        }
        norm = (float) Math.sqrt(norm);
        for (int i = 0; i < sums.length; i++) {
            sums[i] = norm > 1e-3f ? sums[i] / norm : 0;
        }
        return sums;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
