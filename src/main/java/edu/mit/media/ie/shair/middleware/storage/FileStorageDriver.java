/*
 * Implements StorageDriver over plain files in one directory. The directory is checked for
 * existence and read/write permission once, in the constructor. Every public method prefixes the
 * given name with that directory and is synchronized on the instance, so operations on one driver
 * never overlap. Whole-file writes delete and recreate the target. The streaming variant also
 * computes a checksum and byte count while copying, and partial reads and writes address byte
 * offsets directly.
 */
package edu.mit.media.ie.shair.middleware.storage;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.StreamInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * A file storage driver, capable of writing/reading stream of bytes in a file.
 */
@Singleton
public class FileStorageDriver implements StorageDriver {

    /**
     * 512 KiB copy buffer, allocated once per writeNewRawFileFromStream call.
     */
    private static final int BUFFER_SIZE = 1024 * 512;

    /**
     * Always ends with File.separator, so buildFileName can concatenate names directly.
     */
    private final String currentDirectory;

    /**
     * Using the current directory to save files.
     * @throws IOException Any IO error occurred
     */
    public FileStorageDriver() throws IOException {
        this(".");
    }

    /**
     * Specific a directory where the files will be
     * @param directory The directory
     * @throws IOException Any IO error occurred
     */
    public FileStorageDriver(String directory) throws IOException {
        // Normalises the path so "data" and "data/" both become "data/" on a system whose
        // separator is "/".
        if (directory.endsWith(File.separator)) {
            this.currentDirectory = directory;
        } else {
            this.currentDirectory = directory + File.separator;
        }

        File file = new File(currentDirectory);
        if (!file.isDirectory()) {
            throw new IOException("The directory " + currentDirectory + " does not exist");
        }
        if (!file.canRead() || !file.canWrite()) {
            throw new IOException("Not enough permissions to use the directory: " + currentDirectory);
        }
    }

    @Override
    public synchronized StreamInfo writeNewRawFileFromStream(String fileName, InputStream stream) throws IOException {
        OutputStream out = null;
        File newFile = new File(buildFileName(Preconditions.checkNotNull(fileName)));
        // An existing file is deleted and recreated rather than truncated, so a write starts from
        // an empty file.
        if (newFile.exists()) {
            if (!newFile.delete()) {
                throw new IOException("Error overwriting the file");
            }
        }

        if (!newFile.createNewFile()) {
            throw new IOException("Unable to create the file");
        }

        // The same digest is fed every chunk written to disk, so the checksum covers exactly the
        // bytes stored.
        MessageDigest m = StreamInfo.getDigestAlgorithm();
        long totalRead = 0;

        try {
            out = new FileOutputStream(newFile);

            byte[] bytes = new byte[BUFFER_SIZE];

            while (true) {
                // read may return fewer bytes than the buffer holds. Only the first read bytes are
                // written, hashed and counted. The loop stops at end of stream.
                int read = stream.read(bytes);
                if (read == -1) {
                    break;
                }
                out.write(bytes, 0, read);
                m.update(bytes, 0, read);
                totalRead += read;
            }

            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
        }

        // Upper-case hex, left-padded with zeros to at least 32 characters. Signum 1 keeps a
        // digest whose first byte is 0x80 or higher from being read as negative.
        String checkSum = String.format("%1$032X", new BigInteger(1, m.digest()));
        return new StreamInfo(checkSum, totalRead);
    }

    @Override
    public synchronized void writeRawFile(String fileName, long position, byte[] data) throws IOException {
        File file = new File(buildFileName(Preconditions.checkNotNull(fileName)));
        RandomAccessFile accessor = null;
        try {
            // Mode "rws" creates the file if absent and writes content and metadata synchronously.
            // Writing past the current end extends the file.
            accessor = new RandomAccessFile(file, "rws");
            accessor.seek(position);
            accessor.write(data);
        } finally {
            if (accessor != null) {
                accessor.close();
            }
        }
    }

    @Override
    public synchronized StreamInfo writeNewRawFile(String fileName, byte[] data) throws IOException {
        File newFile = new File(buildFileName(Preconditions.checkNotNull(fileName)));
        if (newFile.exists()) {
            if (!newFile.delete()) {
                throw new IOException("Error overwriting the file");
            }
        }

        if (!newFile.createNewFile()) {
            throw new IOException("Unable to create the file");
        }

        // Passes the bare name because writeRawFile adds the directory prefix itself.
        writeRawFile(fileName, 0, data);
        return new StreamInfo(data);
    }

    @Override
    public synchronized InputStream getInputStreamFromFile(String fileName) throws IOException {
        File file = findFile(buildFileName(Preconditions.checkNotNull(fileName)));
        return new FileInputStream(file);
    }

    @Override
    public synchronized byte[] readRawFile(String fileName, long position, int maxData) throws IOException {
        File file = findFile(buildFileName(Preconditions.checkNotNull(fileName)));

        long fileLength = file.length();
        // A position equal to the file length is allowed and yields an empty array. Only positions
        // past the end fail.
        if (fileLength < position)
            throw new IOException("Position not found in the file");

        int dataToRead;
        // Clamps the read to what is left. For a 1000-byte file at position 200, maxData 512 reads
        // 512 bytes and maxData 1024 reads 800.
        if (file.length() - position > maxData) {
            dataToRead = maxData;
        } else {
            // The cast cannot overflow because this branch only runs when the remainder is at most
            // maxData, an int.
            dataToRead = (int) (file.length() - position);
        }
        byte[] data = new byte[dataToRead];

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            // Moving the channel position also moves where the FileInputStream reads from.
            stream.getChannel().position(position);
            // readFully fails if fewer bytes than the array length are available, for example if
            // the file shrank after its length was taken.
            ByteStreams.readFully(stream, data);
        } finally {
            if (stream != null)
                stream.close();
        }

        return data;
    }

    @Override
    public synchronized byte[] readRawFile(String fileName) throws IOException {
        // The directory is prepended by the called method
        return readRawFile(Preconditions.checkNotNull(fileName), 0, Integer.MAX_VALUE);
    }

    @Override
    public synchronized boolean haveFile(String fileName) {
        // Reports true for any existing path, including a directory of that name.
        File file = new File(buildFileName(Preconditions.checkNotNull(fileName)));
        return file.exists();
    }

    @Override
    public synchronized void deleteFile(String fileName) throws IOException {
        File file = findFile(buildFileName(Preconditions.checkNotNull(fileName)));
        if (!file.delete())
            throw new IOException("Error deleting the file");
    }

    private String buildFileName(String fileName) {
        return currentDirectory + fileName;
    }

    /**
     * Expects a full path already built by buildFileName and turns absence into an IOException.
     */
    private static File findFile(String fileName) throws IOException {
        File file = new File(fileName);
        if (!file.exists()) {
            throw new IOException("File not found");
        }
        return file;
    }
}
