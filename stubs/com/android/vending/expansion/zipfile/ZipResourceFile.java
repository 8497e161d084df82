// Stand-in for the APK expansion zip library's ZipResourceFile, which no registry here serves:
// finds an entry of a zip file by name in its central directory and hands out where its bytes
// stand in the file, which is playable in place when the entry is stored uncompressed.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ZipResourceFile {
    private final File file;

    public ZipResourceFile(String zipFileName) throws IOException {
        file = new File(zipFileName);
        if (!file.isFile()) throw new IOException("No zip file at " + zipFileName);
    }

    /** Returns null when there is no such entry or when the entry is compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        // Reads the end record and central directory anew on every call, whereas the library's
        // ZipResourceFile indexes all entries once in its constructor, so changes made to the file
        // after construction show up here.
        try (RandomAccessFile zip = new RandomAccessFile(file, "r")) {
            ByteBuffer tail = read(zip, Math.max(0, zip.length() - 65557), (int) Math.min(zip.length(), 65557));
            int end = tail.limit() - 22;
            while (end >= 0 && tail.getInt(end) != 0x06054b50) end--;
            if (end < 0) throw new IOException("Not a zip file: " + file);
            ByteBuffer dir = read(zip, tail.getInt(end + 16) & 0xffffffffL, tail.getInt(end + 12));
            for (int at = 0, n = tail.getShort(end + 10) & 0xffff; n > 0; n--) {
                int nameLength = dir.getShort(at + 28) & 0xffff;
                byte[] name = new byte[nameLength];
                dir.position(at + 46);
                dir.get(name);
                if (new String(name, "UTF-8").equals(assetPath)) {
                    if (dir.getShort(at + 10) != 0) return null;
                    long header = dir.getInt(at + 42) & 0xffffffffL;
                    ByteBuffer local = read(zip, header, 30);
                    long start = header + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                    return new AssetFileDescriptor(
                            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                            start, dir.getInt(at + 20) & 0xffffffffL);
                }
                at += 46 + nameLength + (dir.getShort(at + 30) & 0xffff) + (dir.getShort(at + 32) & 0xffff);
            }
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile zip, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        zip.seek(offset);
        zip.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
