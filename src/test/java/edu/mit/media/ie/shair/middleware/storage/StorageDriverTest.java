/*
 * Runs the same StorageDriver checks against VirtualStorageDriver and FileStorageDriver, with each
 * test receiving a driver class from the data provider and building a fresh instance through its
 * no-argument constructor. Each test clears the shared test file name, exercises one group of
 * operations (create, check and delete; whole-file writes from a stream or an array; positioned
 * writes; stream reads; positioned reads) and clears the file again at the end. Buffers are 128
 * and 64 bytes, and the positioned tests split a 128-byte block into four 32-byte quarters handled
 * out of order to check offsets, gap filling and clamping.
 */
package edu.mit.media.ie.shair.middleware.storage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class StorageDriverTest {

    private static final String DATA_PROVIDER = "classDataProvider";

    private static final String TEST_FILE_NAME = "TESTNGFILE.test";
    
    private static final int BUFFER1 = 128;
    /**
     * BUFFER2 is 64, so BUFFER2/2 is 32, the quarter size used by the positioned tests.
     */
    private static final int BUFFER2 = BUFFER1 / 2;

    
    private StorageDriver storage;
    
	@DataProvider
	public static Object[][] classDataProvider() {
		// Each row is one test argument, so every test runs once per driver class.
		return new Object[][] { { VirtualStorageDriver.class }, { FileStorageDriver.class } };
	}

	private void initializeStorage(Class<StorageDriver> storageClass)
			throws Exception {
		// newInstance calls the constructor directly, so each call gives a new driver; for
		// VirtualStorageDriver that means an empty map.
		this.storage = storageClass.newInstance();
		
		// Deletion errors are ignored because the file may already be absent; the assertion below
		// then checks it is gone.
		try {
			this.storage.deleteFile(TEST_FILE_NAME);
		} catch (Exception e) {
			//Nothing here, it must have been already deleted
		}
		
		Assert.assertFalse(storage.haveFile(TEST_FILE_NAME), "File " + TEST_FILE_NAME + " exists after removal");
	}

    @Test(dataProvider = DATA_PROVIDER)
    public void createHaveDeleteFile(Class<StorageDriver> storageClass) throws Exception {    	
    	initializeStorage(storageClass);
    	//Now deleted
    	
    	storage.writeNewRawFile(TEST_FILE_NAME, new byte[0]);
    	Assert.assertTrue(storage.haveFile(TEST_FILE_NAME), "Written file non-existent");
    	
    	try {
    		// Reading a zero-length file whole must succeed.
    		storage.readRawFile(TEST_FILE_NAME);
    	} catch (Exception e) {
    		Assert.fail("Exception reading existent file: " + e.getMessage());
    	}
    	
    	//Deletion test
    	storage.deleteFile(TEST_FILE_NAME);
    	Assert.assertFalse(storage.haveFile(TEST_FILE_NAME), "Removed file exists");
    	//Check no data can be read from the storage
    	try {
    		storage.readRawFile(TEST_FILE_NAME);
    		// Assert.fail throws AssertionError, which is an Error, so the catch of Exception
    		// below does not swallow it; only an exception from the read lets the test pass.
    		Assert.fail("Read deleted file!");
    	} catch (Exception e) {
    	}
		// A new instance plus deletion leaves no test file behind for the next test.
		initializeStorage(storageClass);
    }
    
    @Test(dataProvider = DATA_PROVIDER)
    void testWriteRawFileFromStream(Class<StorageDriver> storageClass) throws Exception {
    	initializeStorage(storageClass);
    	
    	byte[] written = new byte[BUFFER1];
    	Arrays.fill(written, 0, BUFFER1, (byte)0x07);
    	InputStream stream = new ByteArrayInputStream(written);
    	this.storage.writeNewRawFileFromStream(TEST_FILE_NAME, stream);
    	stream.close();
    	
    	byte[] read = this.storage.readRawFile(TEST_FILE_NAME);
    	Assert.assertTrue(Arrays.equals(read, written));
    	
    	//Rewriting file.
    	written = new byte[BUFFER2];
    	// The second content is shorter than the first, so equality shows the file was replaced;
    	// writing over the first 64 bytes alone would still leave 128.
    	Arrays.fill(written, 0, BUFFER2, (byte)0x0B);
    	stream = new ByteArrayInputStream(written);
    	this.storage.writeNewRawFileFromStream(TEST_FILE_NAME, stream);
    	stream.close();
    	read = this.storage.readRawFile(TEST_FILE_NAME);
    	Assert.assertTrue(Arrays.equals(read, written));
    	
    	initializeStorage(storageClass);
    }
    
    @Test(dataProvider = DATA_PROVIDER)
    void testWriteRawFile(Class<StorageDriver> storageClass) throws Exception {
    	initializeStorage(storageClass);
    	
    	//Write first data (creation)
    	byte[] written = new byte[BUFFER1];
    	Arrays.fill(written, 0, BUFFER1, (byte)0x04);    	
    	this.storage.writeNewRawFile(TEST_FILE_NAME, written);    	
    	byte[] read = this.storage.readRawFile(TEST_FILE_NAME);    	
    	Assert.assertTrue(Arrays.equals(read, written));

    	//Simulate writing the file (overwriting)
    	written = new byte[BUFFER2];
    	// Again shorter than the first write, so equality shows writeNewRawFile truncates rather
    	// than overwriting a prefix.
    	Arrays.fill(written, 0, BUFFER2, (byte)0x11);
    	this.storage.writeNewRawFile(TEST_FILE_NAME, written);
    	read = this.storage.readRawFile(TEST_FILE_NAME);
    	Assert.assertTrue(Arrays.equals(read, written));
    	
    	initializeStorage(storageClass);
    }
    
    @Test(dataProvider = DATA_PROVIDER)
    void testWriteRawFileAtPosition(Class<StorageDriver> storageClass) throws Exception {    	
    	initializeStorage(storageClass);
    	
    	//Will try to write a full block in four steps. All partial files (written in blocks) will have size BUFFER2/2
    	
    	byte[] written = new byte[BUFFER1];
    	byte[] written1 = new byte[BUFFER2/2];
    	byte[] written2 = new byte[BUFFER2/2];
    	byte[] written3 = new byte[BUFFER2/2];
    	byte[] written4 = new byte[BUFFER2/2];
    	
    	for(int i = 0; i < BUFFER1; i++) {
    		// The cast keeps values 0 to 127 distinct; byte i goes to quarter i/32 at index i%32,
    		// so i = 100 lands in written4[4].
    		written[i] = (byte)i;
    		if(i < BUFFER2/2)
    			written1[i] = written[i];
    		else if(i < BUFFER2)
    			written2[i - BUFFER2/2] = written[i];
    		else if(i < BUFFER1 - BUFFER2/2)
    			written3[i - BUFFER2] = written[i];
    		else 
    			written4[i - BUFFER1 + BUFFER2/2] = written[i];
    	}
    	
    	//First write
    	this.storage.writeRawFile(TEST_FILE_NAME, 0, written1);
    	//Third write
    	this.storage.writeRawFile(TEST_FILE_NAME, BUFFER2, written3);
    	//Second write
    	this.storage.writeRawFile(TEST_FILE_NAME, BUFFER2/2, written2);
    	//Fourth write
    	this.storage.writeRawFile(TEST_FILE_NAME, BUFFER1 - BUFFER2/2, written4);
    	
    	//We should read the entire, ordered block
    	byte[] read = this.storage.readRawFile(TEST_FILE_NAME);
    	// Passes only if the write at 64 grew the file to 96 bytes with a zero gap, the write at
    	// 32 filled that gap in place, and the write at 96 extended it to 128.
    	Assert.assertTrue(Arrays.equals(read, written));
    	
    	initializeStorage(storageClass);
    }
    
    @Test(dataProvider = DATA_PROVIDER)
    void testGetInputStreamFromFile(Class<StorageDriver> storageClass) throws Exception {
    	initializeStorage(storageClass);
    	//Write first data (creation)
    	byte[] written = new byte[BUFFER1];
    	//Fill with a number
    	Arrays.fill(written, 0, BUFFER1, (byte)0x7b);
    	
    	this.storage.writeNewRawFile(TEST_FILE_NAME, written);
    	
    	InputStream ins = this.storage.getInputStreamFromFile(TEST_FILE_NAME);
    	
    	//Read all data
    	byte[] read = new byte[BUFFER1];
    	// A single read must return all 128 bytes, which the count check confirms.
    	int res = ins.read(read);
    	ins.close();
    	
    	Assert.assertEquals(res, BUFFER1);
    	Assert.assertTrue(Arrays.equals(read, written));
    	
    	initializeStorage(storageClass);
    }

    @Test(dataProvider = DATA_PROVIDER)
    void testReadRawFileAtPosition(Class<StorageDriver> storageClass) throws Exception {
    	initializeStorage(storageClass);
    	
    	//Will try to read a full block in four steps. All partial files (read from the block) will have size BUFFER2/2
    	
    	byte[] written = new byte[BUFFER1];
    	byte[] read1 = new byte[BUFFER2/2];
    	byte[] read2 = new byte[BUFFER2/2];
    	byte[] read3 = new byte[BUFFER2/2];
    	byte[] read4 = new byte[BUFFER2/2];
    	
    	for(int i = 0; i < BUFFER1; i++) {
    		written[i] = (byte)i;
    		if(i < BUFFER2/2)
    			read1[i] = written[i];
    		else if(i < BUFFER2)
    			read2[i - BUFFER2/2] = written[i];
    		else if(i < BUFFER1 - BUFFER2/2)
    			read3[i - BUFFER2] = written[i];
    		else 
    			read4[i - BUFFER1 + BUFFER2/2] = written[i];
    	}
    	
    	this.storage.writeNewRawFile(TEST_FILE_NAME, written);
    	
    	//First read
    	byte[] read = this.storage.readRawFile(TEST_FILE_NAME, 0, BUFFER2/2);
    	Assert.assertTrue(Arrays.equals(read, read1));
    	
    	//Third read
    	read = this.storage.readRawFile(TEST_FILE_NAME, BUFFER2, BUFFER2/2);
    	// Reading the third quarter before the second shows each positioned read depends only on
    	// its own offset.
    	Assert.assertTrue(Arrays.equals(read, read3));
    	
    	//Second read
    	read = this.storage.readRawFile(TEST_FILE_NAME, BUFFER2/2, BUFFER2/2);
    	Assert.assertTrue(Arrays.equals(read, read2));
    	
    	//Fourth read
    	read = this.storage.readRawFile(TEST_FILE_NAME, BUFFER1 - BUFFER2/2, Integer.MAX_VALUE);
    	// Integer.MAX_VALUE asks for more than remains, so the driver must clamp to the 32 bytes
    	// left from offset 96 for the result to equal read4.
    	Assert.assertTrue(Arrays.equals(read, read4));
    	
    	initializeStorage(storageClass);
    }
}
