/*
 * Exercises ContentManagerPlugin over an in-memory virtual storage driver. The tests cover
 * storing, reading and deleting serializable values and streams, checking sizes and checksums,
 * rebuilding content chunk by chunk, listing ids with and without filters, sharing, and the events
 * posted to the bus. A fresh plugin with fresh peers, ids and filters is built before every test,
 * so tests share no stored content. The large byte array, its text form and the file written from
 * it are built once per class. Event tests read the last event captured through the inherited bus
 * and chain into one another to set up their state.
 */
package edu.mit.media.ie.shair.middleware.content;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.StreamInfo;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UnsharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.storage.StorageAccessorImpl;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ContentManagerPluginTest extends AbstractShAirPluginTest{

	
	private static final String DATA = "data";
	private static final String NAME = "name";
	/**
	 * Two distinct serializable values, used to tell stored content apart and to overwrite one id.
	 */
	private static final Serializable DATA1 = "DATA1";
	private static final Serializable DATA2 = "DATA2";
	
	/**
	 * Fixed ids whose creators differ from the per-test peers, used by tests that only store, read
	 * and delete.
	 */
	private static final ContentId CONTENT_ID1 = new ContentId("c1", new Peer("p1"));
	private static final ContentId CONTENT_ID2 = new ContentId("c2", new Peer("p2"));
	
	private ContentManagerPlugin dm;
	
	private Peer pA;
	private Peer pB;
	
	private byte[] dataBytes1;
	private byte[] dataBytes2;
	
	private String dataString1;
	
	private File file1;
	
	private ContentFilter filterA;
	private ContentFilter filterB;
	
	private ContentId idA1;
	private ContentId idA2;
	private ContentId idB1;
	
	/**
	 * Id created by the superclass's peer and shared by the event tests.
	 */
	private ContentId cid;
	
	@Override
	@BeforeClass
	public void beforeClass() throws Exception{
		super.beforeClass();
		// Created after super.beforeClass, so it uses the peer as that setup leaves it.
		cid = new ContentId(NAME, super.peer);
		
		// The loop fills both byte arrays and the digit string from index 1, leaving byte 0 of
		// each array at zero and giving dataString1 size-1 characters. For example, i=129 puts
		// byte 1 in dataBytes1 and byte 3 in dataBytes2, and appends '9'.
		int size = 1441792;
		
		StringBuilder sb1 = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		dataBytes1 = new byte[size];
		dataBytes2 = new byte[size];
		for(int i=1; i< size; i++){
			sb1.append(""+i%10);
			sb2.append(""+(i+1)%9);
			dataBytes1[i] = (byte)(i%128);
			dataBytes2[i] = (byte)((i+1)%127);
		}
		dataString1 = sb1.toString();
		// Written relative to the working directory and removed in afterClass; it holds exactly
		// dataBytes1 for the file-stream test.
		file1 = new File("mydata.test");
		Files.write(dataBytes1, file1);
	}
	
	@Override
	@BeforeMethod
	public void beforeMethod() throws Exception{
		super.beforeMethod();
		// Cleared so each test sees only the events posted during its own run.
		lastEvent = null;
		pA = new Peer("pA");
		pB = new Peer("pB");
		// A new plugin on a new virtual driver for each test, so stored content never carries
		// over. It is attached to the bus so that the event tests can observe what it posts.
		dm = new ContentManagerPlugin(new StorageAccessorImpl(new VirtualStorageDriver()));
		dm.addEventBus(bus);
		idA1 = new ContentId("idA1", pA);
		idA2 = new ContentId("idA2", pA);
		idB1 = new ContentId("idB1", pB);
		// Each filter matches by creator, so filterA selects idA1 and idA2, and filterB selects
		// idB1.
		filterA = new DummyContentFilter(pA);
		filterB = new DummyContentFilter(pB);
	}
	
	@Override
	@AfterClass
	public void afterClass() throws Exception{
		file1.delete();
	}
	
	@Test
	public void deleteContent() throws Exception{
		// Removes any leftovers first; exceptions, such as for ids never stored, are ignored
		// because only absence matters below.
		try{
			dm.deleteContent(CONTENT_ID1);
			dm.deleteContent(CONTENT_ID2);
		}catch(Exception e){
			
		}
		assertFalse(dm.haveContent(CONTENT_ID1));
		assertFalse(dm.haveContent(CONTENT_ID2));
		dm.storeContent(CONTENT_ID1, dataString1);
		assertTrue(dm.haveContent(CONTENT_ID1));
		dm.deleteContent(CONTENT_ID1);
		assertFalse(dm.haveContent(CONTENT_ID1));
		assertFalse(dm.haveContent(CONTENT_ID2));
	}
	
	@Test
	public void readWriteSerializableContent() throws Exception{
		dm.storeContent(CONTENT_ID1, dataString1);
		Object read = dm.retrieveContent(CONTENT_ID1);
		assertEquals(read, dataString1);
		dm.deleteContent(CONTENT_ID1);
		
		// Reading a deleted id must throw IOException; a successful read fails the test.
		try{
			dm.retrieveContent(CONTENT_ID1);
			fail("Cannot read a content that has been deleted");
		}catch(IOException ioe){
			//passed
		}
	}
	
	@Test
	public void readWriteFileInputStreamContent() throws Exception{
		// Stores the file's bytes, then checks that the written header, the header read back, and
		// the retrieved stream all agree with StreamInfo computed directly from dataBytes1.
		InputStream writtenStream = new FileInputStream(file1);
		ContentHeader writtenHeader = dm.storeContent(CONTENT_ID1, writtenStream);
		writtenStream.close();
		
		ContentHeader readHeader = dm.retrieveContentHeader(CONTENT_ID1);
		InputStream readStream = (InputStream)dm.retrieveContent(CONTENT_ID1);
		StreamInfo readInfo = new StreamInfo(readStream);
		readStream.close();
		StreamInfo calculatedInfo = new StreamInfo(dataBytes1);
		
		// After a single storeContent call, the header is not marked as being transferred.
		assertFalse(readHeader.isBeingTransferred());
		assertEquals(readHeader.getContentSize(), calculatedInfo.getStreamSize());
		assertEquals(writtenHeader.getContentSize(), calculatedInfo.getStreamSize());
		assertEquals(readInfo.getStreamSize(), calculatedInfo.getStreamSize());
		assertEquals(readInfo.getStreamChecksum(), calculatedInfo.getStreamChecksum());
		assertEquals(readHeader.getCheckSum(), writtenHeader.getCheckSum());
		assertEquals(writtenHeader.getCheckSum(), calculatedInfo.getStreamChecksum());
		assertEquals(readHeader.getCheckSum(), calculatedInfo.getStreamChecksum());
		
		
		dm.deleteContent(CONTENT_ID1);
	}
	
	@Test
	public void readWriteInputStreamContent() throws Exception{
		InputStream writtenStream = new ByteArrayInputStream(dataBytes1);
		dm.storeContent(CONTENT_ID1, writtenStream);
		writtenStream.close();
		
		ContentHeader header1 = dm.retrieveContentHeader(CONTENT_ID1);
		
		InputStream readStream = null;
		try{
			// Retrieves twice to show that each call yields a new stream over the full content,
			// not one already consumed.
			readStream = (InputStream)dm.retrieveContent(CONTENT_ID1);
			StreamInfo info1 = new StreamInfo(readStream);
			readStream.close();
			
			
			readStream = (InputStream)dm.retrieveContent(CONTENT_ID1);
			StreamInfo info2 = new StreamInfo(readStream);
			readStream.close();
			
			assertEquals(info1.getStreamChecksum(), header1.getCheckSum());
			assertEquals(info1.getStreamSize(), header1.getContentSize());
			
			assertEquals(info2.getStreamChecksum(), header1.getCheckSum());
			assertEquals(info2.getStreamSize(), header1.getContentSize());
			
			dm.deleteContent(CONTENT_ID1);
			try{
				readStream = (InputStream)dm.retrieveContent(CONTENT_ID1);
				fail("Cannot read a content that has been deleted");
				readStream.close();
			}catch(IOException ioe){
				//passed
			}
		}finally{
			// Closes the last opened stream if a read or assertion threw before its own close.
			if(readStream != null)
				readStream.close();
		}
		
	}
	
	/**
	 * Chunk count from the header size, rounded up; for example, 600000 bytes gives 600000/262144
	 * ≈ 2.29, so 3 chunks.
	 */
	private static int totalNumberOfChunks(ContentHeader contentHeader) {
		return (int) Math.ceil(1.0 * Preconditions.checkNotNull(contentHeader).getContentSize()
				/ 262144.0);
	}
	
	@Test
	public void readWriteChunk() throws Exception{
		dm.storeContent(CONTENT_ID1, dataString1);
			
		ContentHeader header1 = dm.retrieveContentHeader(CONTENT_ID1);
		// Reads every chunk from the complete copy, last to first, before that copy is deleted.
		Chunk[] chunks = new Chunk[ totalNumberOfChunks(header1) ];
		
		for(int i=chunks.length-1; i>=0; i--){
			chunks[i] = dm.retrieveChunk(header1.getContentId(), i);
		}
		
		/*
		 * Clean the store!
		 */
		dm.deleteContent(CONTENT_ID1);
		
		ContentHeader read;
		assertFalse(dm.haveContent(CONTENT_ID1));
		// Only the header is put back, marked as in transfer, so the plugin reports the content as
		// present with no chunks yet.
		dm.storeContentHeader(header1.updateTransferStatus(
				new TransferStatus(262144, header1.getContentSize())));
		
		/*
		 * In the header direcoty it should be present the header
		 * but in the chunks directory it should exist nothing
		 */
		assertTrue(dm.haveContent(CONTENT_ID1));
		/*
		 * NOTE this depends on how many chunks are in the other
		 */
		for(int i=1; i< chunks.length/2; i++){
			
			// Stores the first half of the chunks, skipping chunk 0. Because chunk 0 is held back
			// until the end, every check in the next loop sees incomplete content. This relies on
			// there being at least two chunks, so that the next loop starts after index 0.
			dm.storeChunk(chunks[i]); 
		}
		assertTrue(dm.haveContent(CONTENT_ID1));
		
		// Each further chunk keeps the content in transfer, and a read must fail with a
		// DataNotReadyException carrying the same transfer status as the header just read.
		for(int i=chunks.length/2; i< chunks.length; i++){
			dm.storeChunk(chunks[i]);
			read =dm.retrieveContentHeader(CONTENT_ID1);  
			assertTrue(read.isBeingTransferred());
			
			try{
				@SuppressWarnings("unused")
				Object obj = dm.retrieveContent(CONTENT_ID1);
				fail("The object should not be ready");
			}catch(DataNotReadyException dnre){
				assertEquals(dnre.getTransferStatus(), read.getTransferStatus());
			}
		}
		
		/*
		 * Continue sending the chunks
		 */
		dm.storeChunk(chunks[0]);
		// Once chunk 0, the last missing one, is stored, the content reads back equal to the
		// original string.
		assertEquals(dm.retrieveContent(CONTENT_ID1), dataString1);
	}
	
	@Test
	public void getContentIds() throws Exception {
		dm.storeContent(idA1, DATA1);
		// A second store to idA1 replaces its value rather than adding an id, so three ids are
		// expected.
		dm.storeContent(idA1, DATA2);
		dm.storeContent(idA2, DATA2);
		dm.storeContent(idB1, DATA1);
		
		Collection<ContentId> ids = dm.getContentIds();
		assertTrue(ids.contains(idA1), "added content not found");
		assertTrue(ids.contains(idA2), "added content not found");
		assertTrue(ids.contains(idB1), "added content not found");
		assertEquals(ids.size(), 3);
	}

	@Test
	public void getContentIdsFiltered() throws Exception {
		dm.storeContent(idA1, DATA1);
		dm.storeContent(idA1, DATA2);
		dm.storeContent(idA2, DATA2);
		dm.storeContent(idB1, DATA1);
		
		// DummyContentFilter matches by creator peer, giving two ids for pA and one for pB.
		Collection<ContentId> idA = dm.getContentIds(filterA);
		Collection<ContentId> idB = dm.getContentIds(filterB);
		
		assertTrue(idA.contains(idA1), "added content not found");
		assertTrue(idA.contains(idA2), "added content not found");
		assertTrue(idB.contains(idB1), "added content not found");
		assertFalse(idA.contains(idB1), "non-matching content found");
		assertFalse(idB.contains(idA1), "non-matching content found");
		assertFalse(idB.contains(idA2), "non-matching content found");
		
		assertEquals(idA.size(), 2);
		assertEquals(idB.size(), 1);
	}

	@Test
	public void contentExists() throws Exception {
		assertFalse(dm.contentExists(idA1), "Content should not exist");
		dm.storeContent(idA1, DATA1);
		assertTrue(dm.contentExists(idA1), "Content should exist");
		assertFalse(dm.contentExists(idA2), "Content should not exist");
		dm.deleteContent(idA1);
		assertFalse(dm.contentExists(idA1), "Content should exist");
	}

	@Test
	public void storeRetrieveContent() throws Exception {
		
		
		dm.storeContent(idA1, DATA1);
		assertEquals(dm.retrieveContent(idA1), (Serializable) DATA1, "Content is not valid");
		dm.storeContent(idA2, DATA2);
		assertEquals(dm.retrieveContent(idA2), (Serializable) DATA2, "Content is not valid");
		
		// Confirms that the two ids hold different values rather than one shared entry.
		assertNotEquals(dm.retrieveContent(idA2),dm.retrieveContent(idA1));
		
	}

	@Test
	public void shareUnshareContent() throws Exception {
		// Newly stored content starts unshared; sharing and unsharing toggle isShared.
		dm.storeContent(idA1, DATA1);
		assertFalse(dm.isShared(idA1));
		dm.shareContent(idA1);
		assertTrue(dm.isShared(idA1));
		dm.unshareContent(idA1);
		assertFalse(dm.isShared(idA1));
	}	
	

	@Test
	public void notifyAddedContentTest() throws Exception {
		// Storing an id not yet present posts an AddedContentEvent whose header carries that id.
		dm.storeContent(cid, DATA);	
		assertNotNull(lastEvent);
		assertTrue(lastEvent instanceof AddedContentEvent);	
		final AddedContentEvent event = (AddedContentEvent) lastEvent;
			
		final ContentHeader header = event.getContentHeader();
		assertEquals(header.getContentId(),cid);		
	
	}

	@Test
	public void notifyRemovedContentTest() throws Exception {
		// Runs the add test first so that cid exists and lastEvent is set; the delete must then
		// replace that event with a RemovedContentEvent.
		notifyAddedContentTest();		
		
		
		dm.deleteContent(cid);	
		assertTrue(lastEvent instanceof RemovedContentEvent);	
		final RemovedContentEvent event = (RemovedContentEvent) lastEvent;
			
		final ContentHeader header = event.getContentHeader();
		assertEquals(header.getContentId(),cid);		
	
	}
	@Test
	public void notifySharedContentTest() throws Exception {
		// Stores cid through the add test; sharing must then post a SharedContentEvent for it.
		notifyAddedContentTest();		
		
		dm.shareContent(cid);
		assertTrue(lastEvent instanceof SharedContentEvent);	
		final SharedContentEvent event = (SharedContentEvent) lastEvent;
			
		final ContentHeader header = event.getContentHeader();
		assertEquals(header.getContentId(),cid);		
	
	}
	@Test
	public void notifyUnsharedContentTest() throws Exception {
		// Chains through the share test, so cid is stored and shared before it is unshared.
		notifySharedContentTest();		
		dm.unshareContent(cid);		
		assertTrue(lastEvent instanceof UnsharedContentEvent);	
		final UnsharedContentEvent event = (UnsharedContentEvent) lastEvent;
			
		final ContentHeader header = event.getContentHeader();
		assertEquals(header.getContentId(),cid);		
	
	}
	@Test
	public void notifyUpdatedContentTest() throws Exception {
		// Storing cid a second time is an update, so it posts an UpdatedContentEvent instead of
		// the AddedContentEvent from the first store.
		notifyAddedContentTest();		
		dm.storeContent(cid, DATA);
		assertTrue(lastEvent instanceof UpdatedContentEvent);	
		final UpdatedContentEvent event = (UpdatedContentEvent) lastEvent;
			
		final ContentHeader header = event.getContentHeader();
		assertEquals(header.getContentId(),cid);		
	
	}
}
