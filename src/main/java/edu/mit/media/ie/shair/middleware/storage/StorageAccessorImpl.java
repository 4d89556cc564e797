/*
 * Stores Serializable objects as files through a StorageDriver using standard Java serialization.
 * Object names become file names by adding a leading dot and a trailing ".object". readFromFile
 * and writeToFile take file names unchanged, and the object-named methods delegate to them. Every
 * public method except getStorage is synchronized on this instance, so compound steps such as
 * read-then-delete run without other accessor calls in between.
 */
package edu.mit.media.ie.shair.middleware.storage;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.DataAccessException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

@Singleton
public class StorageAccessorImpl implements StorageAccessor {
    /**
     * The prefix of the objects.
     */
    public final static String OBJECT_PREFIX = ".";

    /**
     * The suffix of the objects.
     */
    public final static String OBJECT_SUFFIX = ".object";

    private final StorageDriver storage;

    @Inject
    public StorageAccessorImpl(StorageDriver storage) {
        this.storage = storage;
    }

    /**
     * For example, "shair-nickname" becomes ".shair-nickname.object".
     */
    private static String objectFileName(String objectName) {
        Preconditions.checkNotNull(objectName);
        return OBJECT_PREFIX + objectName + OBJECT_SUFFIX;
    }

    @Override
    public synchronized Serializable readObject(String objectName)
            throws IOException {
        return readFromFile(objectFileName(Preconditions
                .checkNotNull(objectName)));
    }

    @Override
    public synchronized Serializable readFromFile(String fileName)
            throws IOException {
        // Fails with IOException from the driver when the file does not exist, before any stream
        // is built.
        InputStream is = storage.getInputStreamFromFile(Preconditions
                .checkNotNull(fileName));
        ObjectInputStream ois = null;
        Object o;
        try {
            ois = new ObjectInputStream(is);
            o = ois.readObject();
        } catch (ClassNotFoundException e) {
            // A stored class that cannot be found on the classpath is reported as
            // DataAccessException, carrying the original cause.
            throw new DataAccessException(e.getMessage(), e);
        } finally {
            if (ois != null) {
                ois.close();
            }
            // The raw stream is closed even when the ObjectInputStream could not be constructed,
            // for example on a corrupt header.
            is.close();
        }
        return (Serializable) o;
    }

    @Override
    public synchronized Serializable writeObject(String objectName,
                                                 Serializable object) throws IOException {
        writeToFile(objectFileName(Preconditions.checkNotNull(objectName)),
                Preconditions.checkNotNull(object));
        return object;
    }

    @Override
    public synchronized void writeToFile(String fileName, Serializable object)
            throws IOException {
        Preconditions.checkNotNull(fileName);
        Preconditions.checkNotNull(object);
        // The object is serialized fully in memory first. A serialization failure is thrown before
        // the driver touches the file, so any existing file stays intact.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        try {
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            byte[] serializedObject = bos.toByteArray();
            // writeNewRawFile replaces an existing file of the same name.
            storage.writeNewRawFile(fileName, serializedObject);
        } catch (IOException e) {
            if (out != null)
                out.close();
            bos.close();
            throw e;
        }
    }

    @Override
    public synchronized Serializable deleteObject(String objectName)
            throws IOException {
        // Reading first yields the object to return. A missing object throws here, so nothing is
        // deleted.
        final Serializable object = readObject(Preconditions
                .checkNotNull(objectName));
        final String fileName = objectFileName(objectName);
        storage.deleteFile(fileName);
        return object;
    }

    @Override
    public synchronized boolean haveObject(String objectName) {
        // A null name fails in objectFileName with NullPointerException.
        return storage.haveFile(objectFileName(objectName));
    }

    @Override
    public StorageDriver getStorage() {
        return storage;
    }
}
