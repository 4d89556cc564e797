/*
 * Runs the storage-peer synchronizer end to end with two in-memory peers and one virtual storage
 * driver, vs, that plays the storage peer. Each test stores and shares content through a peer's
 * content manager, attaches the storage peer through that peer's network storage driver, then
 * calls waitExecutor before checking either the files in vs or the content on the other peer.
 * Stored files are located by name with headerToFileName plus the .DAT or .HEA extension and
 * decoded with dataStreamToObject.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;

import edu.mit.media.ie.shair.middleware.DefaultConfigurationModule;
import edu.mit.media.ie.shair.middleware.base.DeadEventsPlugin;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.netstorage.VirtualNetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class StoragePeerSynchronizerPluginTest {
	private static Peer peer1 = new Peer("p1");
	private static Peer peer2 = new Peer("p2");

	private static Peer storagePeer = new Peer("sp");
	
	private static final ContentId CONTENT_ID1 = new ContentId("c1", peer1);
	private static final ContentId CONTENT_ID2 = new ContentId("c2", peer2);
	
	/** Content manager for each peer */
	private ContentManagerPlugin dm1, dm2;
	
	private ScheduledExecutorService executor;
	
	/**
	 * Guarded by this test's monitor: waitExecutor sets it and a marker task on the executor
	 * clears it.
	 */
	private boolean locked;

	private VirtualNetworkDriver net1;
	private VirtualNetworkDriver net2;
	private VirtualNetworkStorageDriver ns1;
	private VirtualNetworkStorageDriver ns2;

	/**
	 * Backing store of the storage peer; it is kept apart from the two VirtualStorageDriver
	 * instances given to the injectors as each peer's local storage.
	 */
	private VirtualStorageDriver vs;
	private String dataString1 = "data1";
	private String dataString2 = "data2";
	
	@BeforeMethod
	public void beforeMethod() throws Exception {
		locked = false;
		
		net1 = new VirtualNetworkDriver(peer1);
		net2 = new VirtualNetworkDriver(peer2);
		
		ns1 = new VirtualNetworkStorageDriver();
		ns2 = new VirtualNetworkStorageDriver();
		
		vs = new VirtualStorageDriver();
		
		net1.start();
		net2.start();
		ns1.start();
		ns2.start();

		// Both injectors receive this single-thread executor, so tasks from both peers run one at
		// a time in submission order, which waitExecutor relies on.
		executor = Executors.newSingleThreadScheduledExecutor();
		Injector[] i = {
				Guice.createInjector(new DefaultConfigurationModule(net1, new VirtualStorageDriver(), ns1, executor, false)),
				Guice.createInjector(new DefaultConfigurationModule(net2, new VirtualStorageDriver(), ns2, executor, false))};
		
		for(int j  = 0; j < 2; j++) {
			i[j].getInstance(DeadEventsPlugin.class);
			i[j].getInstance(ChunkRequestsReplierPlugin.class);
			i[j].getInstance(ReceiveChunkPlugin.class);
			i[j].getInstance(ResourceAdvertisingPlugin.class);
			i[j].getInstance(RemoteResourceAvailabilityPlugin.class);
			i[j].getInstance(ChunkRequestsSenderPlugin.class);
			i[j].getInstance(ChunkRequestsUpdaterPlugin.class);
			i[j].getInstance(StoragePeerSynchronizerPlugin.class);
		}
		// Each driver is wired to its own peer's bus, keeping peer 1's events apart from peer 2's.
		net1.addEventBus(i[0].getInstance(EventBus.class));
		ns1.addEventBus(i[0].getInstance(EventBus.class));
		net2.addEventBus(i[1].getInstance(EventBus.class));
		ns2.addEventBus(i[1].getInstance(EventBus.class));
		
		dm1 = (ContentManagerPlugin) i[0].getInstance(ContentManagerPlugin.class);
		dm2 = (ContentManagerPlugin) i[1].getInstance(ContentManagerPlugin.class);
		dm1.addEventBus(i[0].getInstance(EventBus.class));
		dm2.addEventBus(i[1].getInstance(EventBus.class));
		
	}
	
	@Test
	public void preSharedContentUpload() throws Exception {
		ContentHeader header = dm1.storeContent(CONTENT_ID1, dataString1);
		dm1.storeContent(CONTENT_ID2, dataString2);// shouldn't be uploaded
		dm1.shareContent(CONTENT_ID1);
		waitExecutor();
		// No storage peer is attached yet, so sharing has nowhere to upload.
		Assert.assertEquals(vs.getFiles().size(), 0);
		ns1.addStoragePeer(storagePeer, vs);
		waitExecutor();
		// Two files are the .DAT and .HEA for CONTENT_ID1; CONTENT_ID2 is not shared, so
		// uploadFiles skips it on its isShared check.
		Assert.assertEquals(vs.getFiles().size(), 2);
		// The name is derived from the content id, creator and creation timestamp, so it matches
		// only if the uploaded header carries the same values as the one returned by storeContent.
		Assert.assertTrue(vs.haveFile(StoragePeerSynchronizerPlugin.headerToFileName(header) + StoragePeerSynchronizerPlugin.DATA_FILE_EXTENSION));
		Assert.assertTrue(vs.haveFile(StoragePeerSynchronizerPlugin.headerToFileName(header) + StoragePeerSynchronizerPlugin.HEADER_FILE_EXTENSION));
		ContentHeader headerStored = (ContentHeader) StoragePeerSynchronizerPlugin.dataStreamToObject(vs.getInputStreamFromFile(StoragePeerSynchronizerPlugin.headerToFileName(header) + StoragePeerSynchronizerPlugin.HEADER_FILE_EXTENSION));
		String dataStored = (String) StoragePeerSynchronizerPlugin.dataStreamToObject(vs.getInputStreamFromFile(StoragePeerSynchronizerPlugin.headerToFileName(header) + StoragePeerSynchronizerPlugin.DATA_FILE_EXTENSION));
		Assert.assertEquals(dataStored, dataString1);
		Assert.assertEquals(headerStored.getCheckSum(), header.getCheckSum());
	}
	
	@Test
	public void postSharedContentUpload() throws Exception {
		ContentHeader header = dm1.storeContent(CONTENT_ID1, dataString1);
		dm1.storeContent(CONTENT_ID2, dataString2); // shouldn't be uploaded
		ns1.addStoragePeer(storagePeer, vs);
		waitExecutor();
		// The storage peer is attached before sharing, so its sync pass finds no shared content to
		// upload.
		Assert.assertEquals(vs.getFiles().size(), 0);
		dm1.shareContent(CONTENT_ID1);
		waitExecutor();
		// Sharing now reaches sharedContentEvent, and tryToUploadHeader uploads to each attached
		// storage peer.
		Assert.assertEquals(vs.getFiles().size(), 2);
		Assert.assertTrue(vs.haveFile(StoragePeerSynchronizerPlugin.headerToFileName(header) + StoragePeerSynchronizerPlugin.DATA_FILE_EXTENSION));
		Assert.assertTrue(vs.haveFile(StoragePeerSynchronizerPlugin.headerToFileName(header) + StoragePeerSynchronizerPlugin.HEADER_FILE_EXTENSION));
		ContentHeader headerStored = (ContentHeader) StoragePeerSynchronizerPlugin.dataStreamToObject(vs.getInputStreamFromFile(StoragePeerSynchronizerPlugin.headerToFileName(header) + StoragePeerSynchronizerPlugin.HEADER_FILE_EXTENSION));
		String dataStored = (String) StoragePeerSynchronizerPlugin.dataStreamToObject(vs.getInputStreamFromFile(StoragePeerSynchronizerPlugin.headerToFileName(header) + StoragePeerSynchronizerPlugin.DATA_FILE_EXTENSION));
		Assert.assertEquals(dataStored, dataString1);
		Assert.assertEquals(headerStored.getCheckSum(), header.getCheckSum());
	}
	
	@Test
	public void updatedSharedContentIsUploadedAgain() throws Exception {
		ContentHeader header = dm1.storeContent(CONTENT_ID1, dataString1);
		dm1.shareContent(CONTENT_ID1);
		ns1.addStoragePeer(storagePeer, vs);
		waitExecutor();
		ContentHeader updated = dm1.retrieveContentHeader(CONTENT_ID1).addPropertyValue("comment", "nice");
		// Adding a property changes the tag but not the id, creator or timestamp, so the upload
		// reuses the file name built from the original header.
		dm1.storeContentHeader(updated);
		waitExecutor();
		// uploadFile finds the cached remote header no longer equal to the local one, so the .HEA
		// file is rewritten with the new tag.
		ContentHeader headerStored = (ContentHeader) StoragePeerSynchronizerPlugin.dataStreamToObject(vs.getInputStreamFromFile(StoragePeerSynchronizerPlugin.headerToFileName(header) + StoragePeerSynchronizerPlugin.HEADER_FILE_EXTENSION));
		Assert.assertEquals(headerStored.getTag(), updated.getTag());
	}

	@Test
	public void preSharedContentDownload() throws Exception {
		dm1.storeContent(CONTENT_ID1, dataString1);
		dm1.storeContent(CONTENT_ID2, dataString2); // This one should not be used
		ns1.addStoragePeer(storagePeer, vs);
		dm1.shareContent(CONTENT_ID1);
		
		waitExecutor();
		
		// Peer 2 has no storage peer attached, so it cannot have received anything.
		Assert.assertFalse(dm2.contentExists(CONTENT_ID1));
		Assert.assertFalse(dm2.contentExists(CONTENT_ID2));
		
		Assert.assertEquals(vs.getFiles().size(), 2);

		// Peer 2's sync pass keeps each .DAT that has a matching .HEA; with no local header,
		// checkIfFileShouldBeDownloaded returns true and downloadFile stores and shares the
		// content.
		ns2.addStoragePeer(storagePeer, vs);
		waitExecutor();
		Assert.assertTrue(dm2.contentExists(CONTENT_ID1));
		Assert.assertFalse(dm2.contentExists(CONTENT_ID2));
		
		Assert.assertEquals(dm2.retrieveContent(CONTENT_ID1), dataString1);
	}
	
	@Test
	public void preMixedContentDownload() throws Exception {
		dm1.storeContent(CONTENT_ID1, dataString1);
		dm2.storeContent(CONTENT_ID2, dataString2);
		
		dm1.shareContent(CONTENT_ID1);
		dm2.shareContent(CONTENT_ID2);
		
		ns1.addStoragePeer(storagePeer, vs);
		waitExecutor();
		ns2.addStoragePeer(storagePeer, vs);
		waitExecutor();
		// Detaching and reattaching makes peer 1 run another sync pass, which now sees CONTENT_ID2
		// uploaded by peer 2's pass.
		ns1.removeStoragePeer(storagePeer);
		ns1.addStoragePeer(storagePeer, vs);
		waitExecutor();
		
		Assert.assertEquals(dm1.retrieveContent(CONTENT_ID2), dataString2);
		Assert.assertEquals(dm2.retrieveContent(CONTENT_ID1), dataString1);
	}
	
	@AfterMethod
	public void afterMethod() {
		// Each test builds its own executor in beforeMethod, so this one is discarded along with
		// any queued work.
		executor.shutdownNow();
	}

	/**
	 * Blocks until every task queued before the call has run, by queueing a marker that clears
	 * locked and notifies. wait releases the monitor so the marker can take it, and the loop
	 * re-checks locked after spurious wakeups and ignored interrupts. Tasks queued after the
	 * marker, even by earlier tasks, are not awaited.
	 */
	private synchronized void waitExecutor() {
		locked = true;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized(StoragePeerSynchronizerPluginTest.this) {
					 locked = false;
					 StoragePeerSynchronizerPluginTest.this.notify();
				}
			}
		});
		while(locked) {
			try {
				this.wait();
			} catch (InterruptedException e) { }
		}
	}
	
}
