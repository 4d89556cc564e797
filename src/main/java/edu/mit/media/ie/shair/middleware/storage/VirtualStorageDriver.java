/*
 * Keeps named files as byte arrays in a map held in memory, serving the StorageDriver operations
 * by copying bytes into and out of per-file ByteArray holders. Writers either replace a whole
 * file, from a stream or an array, or patch bytes at an offset and grow the file as needed.
 * Readers hand back copies, so callers never share the stored array. Every public method is
 * synchronized on the driver, so the map and its holders are only touched under that one lock, and
 * readers call checkFile first so unknown names fail with IOException.
 */
package edu.mit.media.ie.shair.middleware.storage;

import com.google.common.base.Preconditions;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.StreamInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Simple in-memory storage driver
 * 
 */
@Singleton
public class VirtualStorageDriver implements StorageDriver {
	
	private static final int BUFFER = 1024;
	
	/**
	 * Maps each file name to its contents; the whole-file writers replace entries, and
	 * writeRawFile creates them when missing.
	 */
	private Map<String, ByteArray> fs;
	
	/**
	 * Creates a new <code>VirtualStorageDriver</code> instance.
	 */
	public VirtualStorageDriver () {
		super();
		
		//Initialize file system
		this.fs = new HashMap<String, VirtualStorageDriver.ByteArray>();
	}

	@Override
	public synchronized StreamInfo writeNewRawFileFromStream(String fileName, InputStream stream) throws IOException {
		Preconditions.checkNotNull(fileName);
		Preconditions.checkNotNull(stream);
		
		// Reads in chunks of BUFFER bytes, and each chunk grows the stored array to exactly its
		// new length. An empty stream ends the loop at once and stores an empty file; an existing
		// file of the same name is replaced, not appended to.
		byte[] buffer = new byte[BUFFER];
		ByteArray byteArray = new ByteArray();
		int readBytes = -1;
		while(true) {
			readBytes = stream.read(buffer);
			if (readBytes < 0) {
				break;
			} else {
				byteArray.appendData(buffer, readBytes);
			}
		}
		this.fs.put(fileName, byteArray);
		
		return new StreamInfo (byteArray.getData());
	}

	@Override
	public synchronized void writeRawFile(String fileName, long position, byte[] data) throws IOException {
		ByteArray byteArray = this.fs.get(fileName);		
		if(byteArray == null) {
			byteArray = new ByteArray();
		}
		// Bytes past the current end are appended and any gap stays zero: writing 32 bytes at
		// position 64 into an empty file gives 96 bytes, the first 64 of them zero. Empty data
		// throws IOException, and because put comes after this call, a failed write to a new name
		// stores nothing.
		byteArray.writeData(data, (int)position, data.length);
		
		// Needed only for a new holder; an existing one has already been changed in place.
		this.fs.put(fileName, byteArray);
	}

	@Override
	public synchronized StreamInfo writeNewRawFile(String fileName, byte[] data) throws IOException {		
		// The ByteArray constructor clones the array, so later changes to the caller's array leave
		// the file as written; unlike writeData it also accepts an empty array.
		this.fs.put(fileName, new ByteArray(data));
		return new StreamInfo(data);
	}

	@Override
	public synchronized InputStream getInputStreamFromFile(String fileName) throws IOException {		
		checkFile(Preconditions.checkNotNull(fileName));
		// The stream reads a snapshot, so writes made after this call do not show up in it.
		return new ByteArrayInputStream(this.fs.get(fileName).getData());
	}

	@Override
	public synchronized byte[] readRawFile(String fileName, long position, int max) throws IOException {		
		checkFile(Preconditions.checkNotNull(fileName));
		// Throws IOException unless position lies inside the file, so an empty file can't be read
		// this way; max is clamped to the bytes left, so a 128-byte file read at 96 with max
		// Integer.MAX_VALUE yields 32 bytes.
		return this.fs.get(fileName).getData((int)position, max);
	}

	@Override
	public synchronized byte[] readRawFile(String fileName) throws IOException {
		checkFile(Preconditions.checkNotNull(fileName));
		return this.fs.get(fileName).getData();
	}

	@Override
	public synchronized boolean haveFile(String fileName) {
		return this.fs.containsKey(Preconditions.checkNotNull(fileName));
	}
	
	@Override
	public synchronized void deleteFile(String fileName) throws IOException {		
		// Removing a name that is not stored does nothing and throws nothing.
		this.fs.remove(Preconditions.checkNotNull(fileName));
	}
	
	/**
	 * Retrieves the list of file names in the storage.
	 * 
	 * @return The list of file names stored in the storage.
	 */
	public synchronized Set<String> getFiles() {
		// Returns a copy of the names, so callers can iterate it while other threads add or delete
		// files.
		return new HashSet<String>(this.fs.keySet());
	}

	/**
	 * Checks whether a file exists in the local storage.
	 * 
	 * @param fileName The name of the file to check.
	 * @throws IOException If the file does not exist.
	 */
	private synchronized void checkFile(String fileName) throws IOException {
		if(!haveFile(Preconditions.checkNotNull(fileName))) {
			throw new IOException("File not found!");
		}
	}
	
	private static class ByteArray {
		private byte[] data;
		
		public ByteArray () {
			super();	
			
			this.data = new byte[0];
		}
		
		public ByteArray (byte[] data) {
			super();	
			
			this.data = data.clone();
		}

		public void appendData(byte[] newData, int size) throws IOException {
			writeData(newData, this.data.length, size);
		}
		
		public void writeData(byte[] newData, int position, int size) throws IOException {
			// Only the first size bytes of newData are copied, so size must be positive and no
			// larger than newData.length.
			if(size <= 0 || newData == null || newData.length < size)
				throw new IOException("Error inserting data!");
			
			int requiredSize = position + size;
			// Grows to exactly position + size, copying every existing byte into the new array
			// each time the file gets longer.
			if(requiredSize > this.data.length) {
				byte[] oldData = this.data;
				this.data = new byte[requiredSize];
				System.arraycopy(oldData, 0, this.data, 0, oldData.length);
			}
			// The array is now large enough to hold the new data
			System.arraycopy(newData, 0, this.data, position, size);
		}
		
		public byte[] getData() {
			return this.data.clone();
		}

		public byte[] getData(int position, int size) throws IOException {			
			if(position < 0 || position >= this.data.length)
				throw new IOException("Error reading data!");
			
			int actualSize = Math.min(size, this.data.length - position);
			byte[] newData = new byte[actualSize];
			for(int i = 0; i < actualSize; i++) {
				newData[i] = this.data[position + i];
			}
			return newData;
		}
	}
}
