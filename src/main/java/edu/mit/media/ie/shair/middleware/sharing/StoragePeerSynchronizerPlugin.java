package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.PeerObjectInputStream;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.LostStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Allow to upload/download particular resources on a {@link NetworkStorageDriver}.
 */
public class StoragePeerSynchronizerPlugin extends AbstractLoggableEventExchanger {

	/** Length for file name in the storage peers */
	private static final int FILE_LENGTH = 8;
	
	/** File extension for the headers in the storage peer */
	public static final String HEADER_FILE_EXTENSION = ".HEA";
	
	/** File extension for the data in the storage peer */
	public static final String DATA_FILE_EXTENSION = ".DAT";
	
	private ScheduledExecutorService executor;
	
	private NetworkStorageDriver networkStorage;

	/** Registry for all the content seen on the network storage peers */
	private volatile RemoteResources networkStorageResources;
	
	private ContentManagerPlugin contentManager;

	@Inject
	public StoragePeerSynchronizerPlugin(
			EventBus bus, 
			Peer localPeer,
			ScheduledExecutorService executor,
			NetworkStorageDriver networkStorage,
			ContentManagerPlugin contentManager) {
		super(bus, localPeer);
		this.executor = executor;
		networkStorageResources = new RemoteResources();
		this.networkStorage = networkStorage;
		this.contentManager = contentManager;
	}

	/**
	 * A new peer arrives in the area. 
	 */
	@Subscribe
	public void newStoragePeerEvent(NewStoragePeerEvent event) {
		// Listing and transfers run on the executor, off the event bus thread.
		StoragePeerFileListRetriever retriever = new StoragePeerFileListRetriever(event.getStoragePeer());
		executor.submit(retriever);
	}
	
	/**
	 * A peer is no longer available at the reach of the middleware. The resources registered
	 * for that peer are removed.
	 */
	@Subscribe
	public void lostStoragePeerEvent(LostStoragePeerEvent event) {
		networkStorageResources.removePeer(event.getStoragePeer());
	}
	
	/**
	 * A the network storage plugin has been stopped (or shut down). We clear all the
	 * list of resources. This is a special case of {@link #lostStoragePeerEvent(LostStoragePeerEvent)}
	 */
	@Subscribe
	public void networkStorageStoppedEvent(NetworkStorageStoppedEvent event) {
		// The registry is replaced rather than cleared. Being volatile, the new instance becomes
		// visible to the executor threads.
		networkStorageResources = new RemoteResources();
	}
	
	/**
	 * A new document is shared in the network
	 */
	@Subscribe
	public void sharedContentEvent(SharedContentEvent event) {
		tryToUploadHeader(event.getContentHeader());
	}

	/**
	 * A document has been updated
	 */
	@Subscribe
	public void updatedContentEvent(UpdatedContentEvent event) {
		tryToUploadHeader(event.getContentHeader());
	}
	
	private void tryToUploadHeader(ContentHeader header) {
		try {
			// Headers that are being transferred, unshared, ignored or unreadable are never
			// uploaded.
			if(header.isBeingTransferred() || !contentManager.isShared(header.getContentId())) 
				return;
			if(contentManager.isIgnored(header))
				return;
		} catch (DataAccessException e) {
			return;
		}
		for(Peer storagePeer : networkStorage.getStoragePeers()) {		
			// A failure on one storage peer does not stop uploads to the others.
			try {
				uploadFile(storagePeer, header);
			} catch (IOException e) { }
		}
	}

	/**
	 * Retrieve the complete list of files from a storage peer.
	 * @throws IOException
	 */
	private List<String> downloadFileList(Peer storagePeer) throws IOException {
		// The content is checked to ensure that every DAT file has his respective header (HEA)
		List<String> fileList = new ArrayList<String>(networkStorage.listFiles(storagePeer));
		// Iterates over a copy because removing from the list being looped over would throw
		// ConcurrentModificationException.
		List<String> fileListCopy = new ArrayList<String>(fileList);
		for(String file : fileListCopy) {
			if(!file.endsWith(DATA_FILE_EXTENSION)) {
				fileList.remove(file);
			} else {
				// A DAT file is kept only when a HEA file with the same stem is also listed, so
				// each remaining entry has a readable header.
				if(!fileListCopy.contains(file.replace(DATA_FILE_EXTENSION, HEADER_FILE_EXTENSION)))
					fileList.remove(file);
			}
		}
		return fileList;
	}
	
	/**
	 * Retrieve all the {@link ContentHeader} from a {@link NetworkStorageDriver}, given a file list
	 * that represent the headers to download.
	 * @param storagePeer the peer retrieving the information.
	 * @param fileList the list of files to download
	 * @return a map containing the file as a key, and the content header as a object.
	 * @throws IOException if one file cannot read/open.
	 */
	private Map<String, ContentHeader> downloadHeaders(Peer storagePeer, List<String> fileList) throws IOException {
		Map<String, ContentHeader> headers = new HashMap<String, ContentHeader>();
		for(String file : fileList) {
			// Retrieve all the headers
			String fileNameHeader = file.replace(DATA_FILE_EXTENSION, HEADER_FILE_EXTENSION);
			InputStream fileInputStream = networkStorage.getFile(storagePeer, fileNameHeader);
			ObjectInputStream ois = null;
			try {
				ois = new PeerObjectInputStream(fileInputStream);
				headers.put(file, (ContentHeader) ois.readObject());
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			} finally {
				// One unreadable header throws out of the loop, and headers already read are
				// discarded.
				if (ois != null) ois.close();
				fileInputStream.close();
			}
		}
		return headers;
	}
	
	/**
	 * Downloads the files from the storage peer to the local {@link ContentManagerPlugin} in a smart way.<br/>
	 * 
	 * The files are transfered according to the following rules:
	 * <ul>
	 * <li>No transfer is done when an update is available only in the tag and the tag update is possible.</li>
	 * <li>Only download the files that do not existed locally.</li> 
	 * <li>A timestamp is used to select the appropriate header</li>
	 * <li>The checkSum should be different in order to download the new version</li>
	 * </ul>
	 * @param storagePeer the storage peer from where the files will be downloaded
	 * @param headers the headers processed when retrieving the header list from remote peer.
	 */
	private void downloadFiles(Peer storagePeer, Map<String, ContentHeader> headers) {
		for(Map.Entry<String, ContentHeader> entry : headers.entrySet()) {
			ContentHeader remoteHeader = entry.getValue();
			ContentHeader localHeader = null;
			try {
				// A failed lookup leaves localHeader null, which counts as absent locally and
				// leads to a download.
				localHeader = contentManager.retrieveContentHeader(remoteHeader.getContentId());
			} catch (IOException e1) { }
			if(contentManager.isIgnored(remoteHeader)) 
				continue;
			// Tag merging takes precedence. When checksums and tags are both equal, neither branch
			// runs, because downloading also needs a different checksum.
			if(checkIfTagsMayBeUpdated(localHeader, remoteHeader)) {
				// This means that both files are up to date with respect their content and only the tag must be updated.
				updateTagsIfNeeded(storagePeer, localHeader, remoteHeader);
			} else if(checkIfFileShouldBeDownloaded(localHeader, remoteHeader)) {
				downloadFile(storagePeer, entry.getKey(), remoteHeader);
			}
		}
	}

	/**
	 * Automatic updating the tags is allowed if:
	 * <ul>
	 * <li>The file has been previously downloaded</li>
	 * <li>The checksums are equal on both files</li>
	 * <li>The tags are possibly different</li>
	 * </ul>
	 * @param localHeader the local header
	 * @param remoteHeader the header promoted by the remote storage peer
	 * @return true if the checksums are equal, but the tags are possibly different
	 */
	private boolean checkIfTagsMayBeUpdated(ContentHeader localHeader,
			ContentHeader remoteHeader) {
		// Objects.equal treats two null checksums as equal.
		return localHeader != null && 
				Objects.equal(localHeader.getCheckSum(), remoteHeader.getCheckSum()) &&
				!localHeader.getTag().equals(remoteHeader.getTag());
	}

	/**
	 * We should download the most recent content if any of the following scenarios is actually true:
	 * <ul>
	 * <li>The content does not exist locally</li>
	 * <li>A more recent version of the content is available in the storage peer (timestamp differs), and its checksum is actually different</li>
	 * </ul>
	 * @param localHeader the local header or null
	 * @param remoteHeader the header in the remote storage peer
	 * @return true if the content should be downloaded, false otherwise.
	 */
	private boolean checkIfFileShouldBeDownloaded(ContentHeader localHeader,
			ContentHeader remoteHeader) {
		// The remote copy must be strictly newer and carry a different checksum. Equal timestamps
		// never trigger a download.
		return  ( localHeader == null ) || 
				( localHeader.getCreationTimestamp() < remoteHeader.getCreationTimestamp() && 
					!Objects.equal(localHeader.getCheckSum(), remoteHeader.getCheckSum()));
	}

	/**
	 * Merge the tags of both headers and store each header whose tag changed by the merge.
	 * @param storagePeer the storage peer for updating the header
	 */
	private void updateTagsIfNeeded(Peer storagePeer, ContentHeader localHeader, ContentHeader remoteHeader) {
			// Both merges start from the original headers, so neither result depends on the other
			// having been stored.
			ContentHeader newRemoteHeader = remoteHeader.mergeTag(localHeader.getTag());
			ContentHeader newLocalHeader = localHeader.mergeTag(remoteHeader.getTag());
			
			// Update the storage with the merged version of the tags.
			if(!newRemoteHeader.getTag().equals(remoteHeader.getTag())) {
				try {
					uploadFile(storagePeer, newRemoteHeader);
				} catch (IOException e) { 
					logger().debug("Unable to update remote header in storage peer " + storagePeer);
				}
			}
			if(!newLocalHeader.getTag().equals(localHeader.getTag())) {
				try {
					contentManager.storeContentHeader(newLocalHeader);
				} catch (IOException e) { 
					logger().debug("Unable to update update content header");
				}
			}
	}
	
	/**
	 * Download the file from the storage peer and store its data with the content manager. The header will be updated and labelled as 
	 * shared even if it was not in some cases such as the receiver did not have this version locally and although a remote peer did not share.
	 */
	private void downloadFile(Peer storagePeer, String fileName, ContentHeader remoteHeader) {
		try {
			InputStream stream = networkStorage.getFile(storagePeer, fileName);
			// The declared content type decides whether the data is stored as a raw stream or as a
			// deserialized object.
			if(InputStream.class.isAssignableFrom(remoteHeader.getContentType())) {
				contentManager.storeContent(remoteHeader.getContentId(), stream);
			} else {
				contentManager.storeContent(remoteHeader.getContentId(), dataStreamToObject(stream));
			}

			// The header is stored only after its data, and the content is then shared whether or
			// not it was shared before.
			contentManager.storeContentHeader(remoteHeader);
			contentManager.shareContent(remoteHeader.getContentId());
		} catch (FileNotFoundException e) {
			// This catch must stay above the IOException one because FileNotFoundException is its
			// subclass.
			logger().debug(getLocalPeer().getPeerId() + ": file '" + fileName + "' with content " + remoteHeader.getContentId() + " not found in storage peer " + storagePeer.getPeerId());
		} catch (IOException e) {
			logger().debug(getLocalPeer().getPeerId() + ": file '" + fileName + "' with content " + remoteHeader.getContentId() + " cannot be downloaded from peer " + storagePeer.getPeerId());
		}
	}
	
	private void uploadFiles(Peer storagePeer, Map<String, ContentHeader> headers) throws IOException {
		// Reduce the list of contents residing in the remote peer
		Map<ContentId, ContentHeader> mapIdHeader = new HashMap<ContentId, ContentHeader>();
		// If two files carry the same content id, whichever entry HashMap iterates last wins.
		for(Map.Entry<String,ContentHeader> entry : headers.entrySet()) {
			mapIdHeader.put(entry.getValue().getContentId(), entry.getValue());
		}
		// Upload when shared and remote peer do not have the content
		for(ContentId localContentId : contentManager.getContentIds()) {
			if(contentManager.isShared(localContentId)) {
				ContentHeader localHeader = contentManager.retrieveContentHeader(localContentId);
				ContentHeader remoteHeader = mapIdHeader.get(localContentId);
				if(checkIfFileShouldBeUploaded(localHeader, remoteHeader)) 
					uploadFile(storagePeer, localHeader);
			}
		}
	}
	
	/**
	 * Evaluate if the local header should be uploaded to a remote network storage.
	 */
	private boolean checkIfFileShouldBeUploaded(ContentHeader localHeader,
			ContentHeader remoteHeader) {
		boolean shouldUpload = false;
		// Content still being transferred is never uploaded.
		if(!localHeader.isBeingTransferred()) {
			if(remoteHeader == null) {
				shouldUpload = true;
			} else if(remoteHeader.getCreationTimestamp() < localHeader.getCreationTimestamp() && 
					!Objects.equal(remoteHeader.getCheckSum(), localHeader.getCheckSum())) {
				shouldUpload = true;
			}
		}
		return shouldUpload;
	}

	private void uploadFile(Peer storagePeer, ContentHeader localHeader) throws IOException {
		ContentHeader remoteMetadata = networkStorageResources.getContentHeader(storagePeer, localHeader.getContentId());
		// Skipped only when the storage peer already holds this very header.
		if(remoteMetadata == null || !remoteMetadata.equals(localHeader)) {
			String name = headerToFileName(localHeader);
			InputStream stream = null;
			Object data;
			try {
				data = contentManager.retrieveContent(localHeader.getContentId());
			} catch (DataNotReadyException e) {
				// The data is not available yet, so nothing is uploaded.
				return;
			}
			if(data instanceof InputStream) {
				stream = (InputStream) data;
			} else if(data instanceof Serializable) {
				try {
					stream = objectToStream(data);
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
			// Data is written before its header. A listing therefore never sees a header whose
			// data file was not written first. The registry is updated only after both writes
			// succeed.
			networkStorage.putFile(storagePeer, name + DATA_FILE_EXTENSION, stream);
			stream = objectToStream(localHeader);
			networkStorage.putFile(storagePeer, name + HEADER_FILE_EXTENSION, stream);
			networkStorageResources.putContent(storagePeer, localHeader);
		}
	}
	
	/**
	 * Process the headers and returns a name based on them.
	 */
	static /*... because we need this one in the test as well */ 
	String headerToFileName(ContentHeader header) {
		// Sums the id hash, the creation timestamp and the creator hash as a long, then keeps the
		// last FILE_LENGTH digits. For example, a sum of 1234567890123 gives "67890123". Shorter
		// results are kept whole. Any minus sign can only lead the string, so trimming removes it.
		String hash = String.valueOf(Math.abs(header.getContentId().getId().hashCode() + header.getCreationTimestamp() + header.getContentId().getCreator().hashCode()));
		if(hash.length() > FILE_LENGTH) {
			hash = hash.substring(hash.length() - FILE_LENGTH, hash.length());
		}
		return hash;
	}
	
	/**
	 * Change an object or set of objects to a stream.
	 * @param data the object to transform in a stream
	 * @throws IOException
	 */
	static InputStream objectToStream(Object data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = null;
		byte[] bytes;
		try {
		  out = new ObjectOutputStream(bos);   
		  out.writeObject(data);
		  // The bytes are captured before the streams are closed.
		  bytes = bos.toByteArray();
		} catch(IOException e) {
		  throw e;
		} finally {
		  if (out != null) {
		    out.close();
		  }
		  if (bos != null) {
		    bos.close();
		  }
		}
		return new ByteArrayInputStream(bytes);
	}
	
	/**
	 * Change a stream to an object or set of objects. The stream must not be null.
	 * @throws IOException
	 */
	static /*... because we need this one in the test as well */ 
	Object dataStreamToObject(InputStream stream) throws IOException {
		// A null stream fails here, before anything is read.
		Preconditions.checkNotNull(stream);
		ObjectInputStream in = null;
		Object result;
		try {
			in = new PeerObjectInputStream(stream);
			result = in.readObject();
		} catch(IOException e) {
			throw e;
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			// The source stream is closed even when reading fails.
			stream.close();
			if(in != null) in.close();
		}
		return result;
	}
	
	
	private class StoragePeerFileListRetriever implements Runnable {
		private Peer peer;
	
		StoragePeerFileListRetriever(Peer peer) {
			this.peer = peer;
		}
		
		@Override
		public void run() {
			logger().debug(getLocalPeer() + " is TRYING to download from " + peer);
			try {
				List<String> fileList = downloadFileList(peer);
				Map<String, ContentHeader> headers = downloadHeaders(peer, fileList);
				// The registry is filled before any transfer, so uploadFile later skips headers
				// this storage peer already holds unchanged.
				for(ContentHeader h : headers.values())
					networkStorageResources.putContent(peer, h);
				// Download runs before upload. Upload still compares against the header snapshot
				// taken above, not against anything just downloaded.
				downloadFiles(peer, headers);
				uploadFiles(peer, headers);
				logger().debug(getLocalPeer() + " download COMPLETED from " + peer);
			} catch (IOException e) {
				// Any IOException ends the whole pass for this peer, including the uploads that
				// had not started.
				logger().debug(getLocalPeer() + " CANNOT download from " + peer + ". ABORTING!: " + e + " (" + e.getMessage() + ")");
			}
		}
		
	}
}
