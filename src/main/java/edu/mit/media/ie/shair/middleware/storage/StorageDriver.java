package edu.mit.media.ie.shair.middleware.storage;

import edu.mit.media.ie.shair.middleware.common.StreamInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface used to handle read/write of objects from/to the physical storage.
 */
public interface StorageDriver {

    /**
     * Write a stream of bytes to the physical storage and create a new file. If a file with the
     * same filename exists the file will be deleted.
     * @param fileName The filename
     * @param source The source stream
     * @return The StreamInfo object of the added stream
     * @throws IOException Any IO error happened
     */
    public StreamInfo writeNewRawFileFromStream(String fileName, InputStream source) throws IOException;

    /**
     * Write a stream of bytes without care about the filesystem.
     * @param fileName The filename
     * @param position The position in the file
     * @param data The written data
     * @throws IOException Any IO error happened
     */
    public void writeRawFile(String fileName, long position, byte[] data) throws IOException;

    /**
     * Write a stream of bytes to the physical storage and create a new file. If a file with the
     * same filename exists the file will be deleted.
     * @param fileName The filename
     * @param data The written data
     * @return The StreamInfo object of the added stream
     * @throws IOException Any IO error happened
     */
    public StreamInfo writeNewRawFile(String fileName, byte[] data) throws IOException;

    /**
     * Retrieve the stream associated with a given file.
     * @param fileName The filename
     * @return The stream of the file
     * @throws IOException Any IO error happened
     */
    public InputStream getInputStreamFromFile(String fileName) throws IOException;

    /**
     * Read a stream of bytes in the physical storage starting in a given position.
     * @param fileName The filename
     * @param position The starting position
     * @param maxData The maximum of data to retrieve.
     * @return The readed stream of data
     * @throws IOException Any IO error happened
     */
    public byte[] readRawFile(String fileName, long position, int maxData) throws IOException;

    /**
     * Read a stream of bytes in the physical storage starting from the beginning.
     * @param fileName The filename
     * @return The readed stream of data
     * @throws IOException Any IO error happened
     */
    public byte[] readRawFile(String fileName) throws IOException;

    /**
     * Check if there is a file in the storage driver.
     * @param fileName The filename
     * @return True if the file exist on the physical storage.
     */
    public boolean haveFile(String fileName);

    /**
     * Delete a file in the physical storage.
     * @param fileName The filename
     * @throws IOException Any IO error happened
     */
    public void deleteFile(String fileName) throws IOException;
}
