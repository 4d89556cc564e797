package edu.mit.media.ie.shair.middleware.storage;

import com.google.inject.ImplementedBy;

import java.io.IOException;
import java.io.Serializable;

/**
 * Class used to handle read/write of objects to a {@link StorageDriver}
 */
@ImplementedBy(StorageAccessorImpl.class)
public interface StorageAccessor {

    /**
     * Read a {@link Serializable} object from the storage.
     * @param objectName The object name
     * @throws IOException Any IO error happened
     * @return The object
     */
    Serializable readObject(String objectName) throws IOException;

    /**
     * Read a {@link Serializable} object directly from a file
     * @param fileName The filename
     * @throws IOException Any IO error happened
     * @return The object
     */
    Serializable readFromFile(String fileName) throws IOException;

    /**
     * Write a {@link Serializable} object to the storage.
     * @param objectName The object name
     * @param object The object
     * @throws IOException Any IO error happened
     * @return The written object
     */
    Serializable writeObject(String objectName, Serializable object) throws IOException;

    /**
     * Write a {@link Serializable} object to a certain file.
     * @param fileName The filename
     * @param object The object
     * @throws IOException Any IO error happened
     */
    void writeToFile(String fileName, Serializable object) throws IOException;

    /**
     * Delete a {@link Serializable} object from the storage.
     * @param objectName The object name
     * @throws IOException Any IO error happened
     * @return The deleted object
     */
    Serializable deleteObject(String objectName) throws IOException;

    /**
     * Check if there is a serializable object in the storage driver.
     * @param objectName The object name
     * @return True if the {@link Serializable} object exist in the storage.
     */
    boolean haveObject(String objectName);

    /**
     * The binded storageDriver.
     */
    StorageDriver getStorage();
}
