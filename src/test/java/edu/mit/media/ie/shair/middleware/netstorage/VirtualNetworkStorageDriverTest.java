/*
 * Tests VirtualNetworkStorageDriver against in-memory VirtualStorageDriver peers, checking its
 * started state, peer registration and per-peer file operations. Each test gets a fresh driver and
 * EventBus. The driver posts started, stopped, new-peer and lost-peer events on the bus, and a
 * small subscriber turns each event into a call on a Mockito mock whose calls verify counts. File
 * contents travel as Java-serialized strings: dataStringToStream builds the input for putFile and
 * dataStreamToString decodes what getFile returns.
 */
package edu.mit.media.ie.shair.middleware.netstorage;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.LostStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@SuppressWarnings("unchecked")
public class VirtualNetworkStorageDriverTest {

	/**
	 * Driver under test, rebuilt before every test method so no state leaks between tests.
	 */
	private VirtualNetworkStorageDriver ns;
	/**
	 * Mock that receives the forwarded bus events; it is never reset inside a test, so every
	 * verify count is cumulative from the start of that test.
	 */
	private NetworkStorageListener l1;
	private EventBus bus1;

	private Peer p1;
	private Peer p2;
	/**
	 * In-memory backends paired with p1 and p2 when those peers are added.
	 */
	private VirtualStorageDriver s1;
	private VirtualStorageDriver s2;
	
	private String file1;
	private String file2;
	private String data1;
	private String data2;

	/**
	 * Runs before each test, so every test starts with a stopped driver, no peers and zero
	 * recorded mock calls.
	 */
	@BeforeMethod
	public void setUp() {
		bus1 = new EventBus();
		ns = new VirtualNetworkStorageDriver();
		
		p1 = new Peer("sp1");
		p2 = new Peer("sp2");
		s1 = new VirtualStorageDriver();
		s2 = new VirtualStorageDriver();
		
		l1 = mock(NetworkStorageListener.class);
		
		// The bus is attached before any start call, so the first started event already reaches
		// the mock.
		ns.addEventBus(bus1);
		
		// The returned subscriber is discarded; it only needs to be registered on bus1 to forward
		// events to l1.
		NetworkStorageEventBusListener.create(bus1, l1);
		
		file1 = "file1.dat";
		file2 = "file2.dat";
		
		data1 = "data1";
		data2 = "data2";
	}

	/**
	 * Repeated start is tolerated: the state stays started and, because counts are cumulative,
	 * times(1) after the second call shows no second started event was posted.
	 */
	@Test
	public void start() {
		// must be not started at the very beginning
		assertFalse(ns.isStarted());
		verify(l1, times(0)).notifyNetworkStorageIsStarted();
		verify(l1, times(0)).notifyNetworkStorageIsStopped();
		ns.start();
		// must be started now
		assertTrue(ns.isStarted());
		verify(l1, times(1)).notifyNetworkStorageIsStarted();
		verify(l1, times(0)).notifyNetworkStorageIsStopped();
		ns.start();
		// must be started also now
		assertTrue(ns.isStarted());
		verify(l1, times(1)).notifyNetworkStorageIsStarted();
		verify(l1, times(0)).notifyNetworkStorageIsStopped();
	}

	/**
	 * Unlike start, stop is not idempotent: a second stop on a stopped driver must throw
	 * IllegalStateException.
	 */
	@Test
	public void stop() {
		ns.start();
		// must be started now
		assertTrue(ns.isStarted());
		verify(l1, times(1)).notifyNetworkStorageIsStarted();
		verify(l1, times(0)).notifyNetworkStorageIsStopped();
		ns.stop();
		// must be stopped now
		assertFalse(ns.isStarted());
		verify(l1, times(1)).notifyNetworkStorageIsStarted();
		verify(l1, times(1)).notifyNetworkStorageIsStopped();
		// fail throws an AssertionError, which the IllegalStateException catch does not swallow,
		// so the test fails if stop returns normally.
		try {
			ns.stop();
			fail("An illegalstate exception should be thrown!");
		} catch (IllegalStateException e) {
		}
	}
	
	/**
	 * addStoragePeer requires a started driver, and adding the same peer twice neither duplicates
	 * it nor posts a second new-peer event.
	 */
	@Test
	public void addStoragePeer() {
		try {
			ns.addStoragePeer(p1, s1);
			fail("An illegalstate exception should be thrown!");
		} catch (IllegalStateException e) {
		}
		
		ns.start();
		
		// after start there should be no peers in the list
		assertEquals(ns.getStoragePeers().size(), 0);
		verify(l1, times(0)).notifyNewStoragePeer(p1);
		verify(l1, times(0)).notifyNewStoragePeer(p2);
		verify(l1, times(0)).notifyLostStoragePeer(p1);
		verify(l1, times(0)).notifyLostStoragePeer(p2);
		
		ns.addStoragePeer(p1, s1);

		// there should be one peer in the list
		assertEquals(ns.getStoragePeers().size(), 1);
		verify(l1, times(1)).notifyNewStoragePeer(p1);
		verify(l1, times(0)).notifyNewStoragePeer(p2);
		verify(l1, times(0)).notifyLostStoragePeer(p1);
		verify(l1, times(0)).notifyLostStoragePeer(p2);

		// Same peer again: size stays 1 and the cumulative new-peer count for p1 stays 1.
		ns.addStoragePeer(p1, s1);

		// there should be still one peer in the list
		assertEquals(ns.getStoragePeers().size(), 1);
		verify(l1, times(1)).notifyNewStoragePeer(p1);
		verify(l1, times(0)).notifyNewStoragePeer(p2);
		verify(l1, times(0)).notifyLostStoragePeer(p1);
		verify(l1, times(0)).notifyLostStoragePeer(p2);

		ns.addStoragePeer(p2, s2);

		// there should be two peers in the list
		assertEquals(ns.getStoragePeers().size(), 2);
		verify(l1, times(1)).notifyNewStoragePeer(p1);
		verify(l1, times(1)).notifyNewStoragePeer(p2);
		verify(l1, times(0)).notifyLostStoragePeer(p1);
		verify(l1, times(0)).notifyLostStoragePeer(p2);
	}

	/**
	 * Removing an unknown peer is a silent no-op with no lost event, while each removal of a
	 * registered peer posts exactly one lost event.
	 */
	@Test
	public void removeStoragePeer() {
		try {
			ns.removeStoragePeer(p1);
			fail("An illegalstate exception should be thrown!");
		} catch (IllegalStateException e) {
		}
		
		ns.start();
		
		ns.removeStoragePeer(p1);
		
		// after start there should be no peers in the list
		assertEquals(ns.getStoragePeers().size(), 0);
		verify(l1, times(0)).notifyNewStoragePeer(p1);
		verify(l1, times(0)).notifyNewStoragePeer(p2);
		verify(l1, times(0)).notifyLostStoragePeer(p1);
		verify(l1, times(0)).notifyLostStoragePeer(p2);

		ns.addStoragePeer(p1, s1);
		ns.addStoragePeer(p2, s2);

		ns.removeStoragePeer(p1);
		
		// there should be one peer in the list
		assertEquals(ns.getStoragePeers().size(), 1);
		verify(l1, times(1)).notifyNewStoragePeer(p1);
		verify(l1, times(1)).notifyNewStoragePeer(p2);
		verify(l1, times(1)).notifyLostStoragePeer(p1);
		verify(l1, times(0)).notifyLostStoragePeer(p2);

		// p1 is already gone here, so only the p2 removal adds a lost event; both lost counts end
		// at 1.
		ns.removeStoragePeer(p1);
		ns.removeStoragePeer(p2);
		
		// there should be no peers in the list
		assertEquals(ns.getStoragePeers().size(), 0);
		verify(l1, times(1)).notifyNewStoragePeer(p1);
		verify(l1, times(1)).notifyNewStoragePeer(p2);
		verify(l1, times(1)).notifyLostStoragePeer(p1);
		verify(l1, times(1)).notifyLostStoragePeer(p2);
	}

	/**
	 * putFile requires a started driver, and file names act as keys per peer: writing file1 twice
	 * still lists one file.
	 */
	@Test
	public void putFile() throws Exception {
		try {
			// The stream is built before putFile runs, so the expected IllegalStateException can
			// only come from putFile.
			ns.putFile(p1, file1, dataStringToStream(data1));
			fail("An illegalstate exception should be thrown!");
		} catch (IllegalStateException e) {
		}
		
		ns.start();
		ns.addStoragePeer(p1, s1);
		
		// there should be no files
		assertEquals(ns.listFiles(p1).size(), 0);
		assertFalse(ns.listFiles(p1).contains(file1));
		assertFalse(ns.listFiles(p1).contains(file2));

		ns.putFile(p1, file1, dataStringToStream(data1));
		
		// there should be one file
		assertEquals(ns.listFiles(p1).size(), 1);
		assertTrue(ns.listFiles(p1).contains(file1));
		assertFalse(ns.listFiles(p1).contains(file2));

		ns.putFile(p1, file1, dataStringToStream(data1));
		
		// still, there should be just one file
		assertEquals(ns.listFiles(p1).size(), 1);
		assertTrue(ns.listFiles(p1).contains(file1));
		assertFalse(ns.listFiles(p1).contains(file2));

		ns.putFile(p1, file2, dataStringToStream(data2));
		
		// there should be two files
		assertEquals(ns.listFiles(p1).size(), 2);
		assertTrue(ns.listFiles(p1).contains(file1));
		assertTrue(ns.listFiles(p1).contains(file2));
	}
	
	/**
	 * Files are kept per peer: file1 is written to both peers but file2 only to p1.
	 */
	@Test
	public void getFile() throws Exception {
		try {
			ns.getFile(p1, file1);
			fail("An illegalstate exception should be thrown!");
		} catch (IllegalStateException e) {
		}
		
		ns.start();
		ns.addStoragePeer(p1, s1);
		ns.addStoragePeer(p2, s2);

		ns.putFile(p1, file1, dataStringToStream(data1));
		ns.putFile(p2, file1, dataStringToStream(data1));
		ns.putFile(p1, file2, dataStringToStream(data2));
		
		String readData1_1 = dataStreamToString(ns.getFile(p1, file1));
		String readData2_1 = dataStreamToString(ns.getFile(p2, file1));
		String readData1_2 = dataStreamToString(ns.getFile(p1, file2));
		
		// Any Exception counts here, whether getFile throws or decoding its result fails; the
		// AssertionError from fail is not an Exception and still fails the test.
		try {
			dataStreamToString(ns.getFile(p2, file2));
			fail("Cannot read an unexistent file!");
		} catch (Exception e) {
		}
		
		// read data1, from Peer 1, file1
		assertEquals(readData1_1, data1);
		// read data1, from Peer 2, file1
		assertEquals(readData2_1, data1);
		// read data2, from Peer 1, file2
		assertEquals(readData1_2, data2); 
	}
	
	/**
	 * Deletion affects only the named peer, and deleting a file that no longer exists must not
	 * throw.
	 */
	@Test
	public void deleteFile() throws Exception {
		try {
			ns.deleteFile(p1, file1);
			fail("An illegalstate exception should be thrown!");
		} catch (IllegalStateException e) {
		}
		
		ns.start();
		ns.addStoragePeer(p1, s1);
		ns.addStoragePeer(p2, s2);

		ns.putFile(p1, file1, dataStringToStream(data1));
		ns.putFile(p2, file1, dataStringToStream(data1));
		ns.putFile(p1, file2, dataStringToStream(data2));
		ns.putFile(p2, file2, dataStringToStream(data2));
		
		// there should be two files
		assertEquals(ns.listFiles(p1).size(), 2);
		assertTrue(ns.listFiles(p1).contains(file1));
		assertTrue(ns.listFiles(p1).contains(file2));
		
		assertEquals(ns.listFiles(p2).size(), 2);
		assertTrue(ns.listFiles(p2).contains(file1));
		assertTrue(ns.listFiles(p2).contains(file2));
		
		// Removes different files from each peer, so each one is left holding the file the other
		// lost.
		ns.deleteFile(p1, file1);
		ns.deleteFile(p2, file2);
		
		// there should be one file on each peer
		assertEquals(ns.listFiles(p1).size(), 1);
		assertFalse(ns.listFiles(p1).contains(file1));
		assertTrue(ns.listFiles(p1).contains(file2));
		
		assertEquals(ns.listFiles(p2).size(), 1);
		assertTrue(ns.listFiles(p2).contains(file1));
		assertFalse(ns.listFiles(p2).contains(file2));
		
		ns.deleteFile(p1, file2);
		ns.deleteFile(p2, file1);
		
		// there should be no files
		assertEquals(ns.listFiles(p1).size(), 0);
		assertFalse(ns.listFiles(p1).contains(file1));
		assertFalse(ns.listFiles(p1).contains(file2));
		
		assertEquals(ns.listFiles(p2).size(), 0);
		assertFalse(ns.listFiles(p2).contains(file1));
		assertFalse(ns.listFiles(p2).contains(file2));
		
		// Both files are already gone from both peers; these calls check that missing files are
		// ignored.
		ns.deleteFile(p1, file1);
		ns.deleteFile(p2, file2);
		
		// deleting missing files leaves no files
		assertEquals(ns.listFiles(p1).size(), 0);
		assertFalse(ns.listFiles(p1).contains(file1));
		assertFalse(ns.listFiles(p1).contains(file2));
		
		assertEquals(ns.listFiles(p2).size(), 0);
		assertFalse(ns.listFiles(p2).contains(file1));
		assertFalse(ns.listFiles(p2).contains(file2));
	}
	
	// Util
	
    private static InputStream dataStringToStream(String data) throws Exception {
        // Serializes the string with ObjectOutputStream, so the stream holds the serialization
        // header and encoded String object rather than the raw characters; dataStreamToString is
        // the matching reader.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        byte[] bytes;
        try {
            out = new ObjectOutputStream(bos);   
            out.writeObject(data);
            // The bytes are copied out inside the try, before the finally block closes the
            // streams.
            bytes = bos.toByteArray();
        } finally {
            out.close();
            bos.close();
        }
        // A fresh ByteArrayInputStream over the copied bytes, positioned at the start, ready for
        // putFile to read.
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Reverses dataStringToStream: it reads one serialized object and casts it to String, so a
     * stream holding another type raises ClassCastException.
     */
    private static String dataStreamToString(InputStream stream) throws Exception {
    	ObjectInputStream in = null;
    	String s;
    	try {
        	in = new ObjectInputStream(stream);
        	s = (String) in.readObject();
        } finally {
			// Both the caller's stream and the ObjectInputStream wrapping it are closed, so the
			// stream returned by getFile cannot be reused.
			stream.close();
			in.close();
        }
        return s;
    }
    
	// Mocks
	
    private static class NetworkStorageEventBusListener {
    	
    	/**
    	 * Mock that each bus handler forwards to.
    	 */
    	private NetworkStorageListener listener;
    	
    	/**
    	 * Registering with the bus makes Guava call the Subscribe methods below for matching
    	 * posted events; each one unwraps its event so the test can verify plain method calls on
    	 * the mock.
    	 */
    	NetworkStorageEventBusListener(EventBus bus, NetworkStorageListener listener) {
    		bus.register(this);
    		this.listener = listener;
    	}
    	
        /**
         * Factory used by setUp; the caller need not keep the instance.
         */
        static NetworkStorageEventBusListener create(EventBus bus, NetworkStorageListener listener) {
            return new NetworkStorageEventBusListener(bus, listener);
        }

        /**
         * Guava routes each posted event to the handler whose single parameter type matches it;
         * this one passes on the added peer.
         */
        @Subscribe
        public void notifyNewStoragePeer(NewStoragePeerEvent event) {
        	listener.notifyNewStoragePeer(event.getStoragePeer());
        }

        /**
         * Forwards the peer carried by a lost-peer event.
         */
        @Subscribe
        public void notifyLostStoragePeer(LostStoragePeerEvent event) {
        	listener.notifyLostStoragePeer(event.getStoragePeer());
        }

        /**
         * Start and stop events carry nothing the test checks, so only the fact of the call is
         * forwarded.
         */
        @Subscribe
        public void notifyNetworkStorageIsStarted(NetworkStorageStartedEvent event) {
        	listener.notifyNetworkStorageIsStarted();
        }

        @Subscribe
        public void notifyNetworkStorageIsStopped(NetworkStorageStoppedEvent event) {
        	listener.notifyNetworkStorageIsStopped();
        }
    }
    
    /**
     * Exists only to be mocked; its four methods mirror the four bus handlers, one each, so verify
     * can count events by kind and peer.
     */
    private interface NetworkStorageListener {

        public void notifyNewStoragePeer(Peer peer);
        public void notifyLostStoragePeer(Peer peer);
        public void notifyNetworkStorageIsStarted();
        public void notifyNetworkStorageIsStopped();
    }
}
