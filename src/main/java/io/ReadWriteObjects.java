/*
 * Writes any serializable object as a GZIP-compressed Java serialization stream and reads it back,
 * and sets a file's modification time; the write stream closes before delete-on-exit is
 * registered.
 */
package io;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes and reads serialized objects through GZIP
 *
 */
public class ReadWriteObjects {

    private ReadWriteObjects() {
    }

    public static void writeCompressedObject(Object obj, String destFile, boolean deleteOnExit) throws IOException {
        try (ObjectOutputStream oos = new ObjectOutputStream(
                new GZIPOutputStream(Files.newOutputStream(Paths.get(destFile))))) {
            oos.writeObject(obj);
        }
        if (deleteOnExit) {
            // Only registers the file for deletion when the JVM exits normally, so the file stays
            // in place until then.
            new File(destFile).deleteOnExit();
        }
    }

    public static Object readCompressedObject(String fileName) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(
                new GZIPInputStream(Files.newInputStream(Paths.get(fileName))))) {
            return ois.readObject();
        }
    }

    public static void setLastModDate(long date, String fileName) {
        new File(fileName).setLastModified(date);
    }

}
