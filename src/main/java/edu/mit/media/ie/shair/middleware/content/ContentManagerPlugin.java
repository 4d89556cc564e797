package edu.mit.media.ie.shair.middleware.content;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Objects;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentHeaderImpl;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.EmptyTag;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.PeerObjectInputStream;
import edu.mit.media.ie.shair.middleware.common.StreamInfo;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UnsharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.storage.StorageAccessor;
import edu.mit.media.ie.shair.middleware.storage.StorageDriver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main content manager.
 * <p>
 * This class implements a backend for storing and retrieving
 * different types of shair data, including {@code ContentHeader}
 * and shair content.
 * </p>
 */

@Singleton
public class ContentManagerPlugin extends AbstractEventExchanger {
    // size of chunks (256 kb)
    public static final int CHUNK_SIZE_BYTES = 256 * 1024;
    /**
     * Header files are named HEADER_PREFIX + content file name + HEADER_SUFFIX, so content
     * "peer.content" gets the header ".peer.content.header".
     */
    public static final String HEADER_PREFIX = ".";
    public static final String HEADER_SUFFIX = ".header";

    private static final String IGNORE_FILE = "shair-ignore";
    private static final String INDEX_FILE = "shair-index";
    private final Logger logger = LoggerFactory.getLogger(ContentManagerPlugin.class);
    /**
     * Fair lock, so waiting threads acquire it in arrival order. It must be reentrant because
     * public methods call each other while already holding it, for example checkContent calling
     * contentExists.
     */
    private ReentrantLock localLock = new ReentrantLock(true);
    /**
     * Events are queued here while the lock is held and only run by the outermost unlock(), so
     * listeners never run with the lock held.
     */
    private CopyOnWriteArrayList<Runnable> pendingNotifications = new CopyOnWriteArrayList<Runnable>();
    private StorageAccessor storageAccessor;
    private StorageDriver storage;
    /**
     * Maps every known content to its shared flag. It is persisted to INDEX_FILE after each
     * change, and new content always enters as unshared.
     */
    private Map<ContentId, Boolean> index;
    /**
     * Cache of headers keyed by content id. It is filled at startup and refreshed by
     * notifyWrittenContent.
     */
    private Map<ContentId, ContentHeader> contentHeaders;
    /**
     * Headers of deleted content, persisted to IGNORE_FILE. isIgnored() matches on content id plus
     * checksum.
     */
    private Set<ContentHeader> ignoredContent;

    @Inject
    public ContentManagerPlugin(StorageAccessor storageAccessor) {
        // The index must be loaded before the header cache is built, because the cache is filled
        // only for ids present in the index.
        this.storageAccessor = checkNotNull(storageAccessor);
        storage = storageAccessor.getStorage();
        index = new HashMap<ContentId, Boolean>();
        loadIndex();
        contentHeaders = new HashMap<ContentId, ContentHeader>();
        // Iterates over a copy of the key set because unreadable entries are removed from the
        // index inside the loop.
        for (ContentId cid : new HashSet<ContentId>(index.keySet())) {
            try {
                contentHeaders.put(cid, rawReadContentHeader(cid));
            } catch (IOException e) {
                // A header that cannot be read drops its id from the index, and the shrunken index
                // is saved at once. A failed save is only logged.
                logger.warn("Unable to read corrupted content: " + cid);
                index.remove(cid);
                try {
                    saveIndex();
                } catch (IOException e1) {
                    logger.warn("Unable to save index");
                }
            }
        }

        // Replaced by loadIgnoredContent(); this default only matters if loading throws something
        // other than IOException.
        ignoredContent = new HashSet<ContentHeader>();
        loadIgnoredContent();

        logger.debug("INITIALIZING STORAGE");
        for (Map.Entry<ContentId, Boolean> entry : index.entrySet()) {
            try {
                logger.debug("Found content: " + rawReadContentHeader(entry.getKey()) + (entry.getValue() ? "shared" : "non-shared"));
            } catch (IOException e) {
                logger.warn("Error loading " + entry.getKey(), e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void loadIndex() {
        try {
            // A missing or unreadable index file is not fatal: the manager starts with an empty
            // index.
            index = (Map<ContentId, Boolean>) storageAccessor.readObject(INDEX_FILE);
        } catch (IOException e) {
            index = new HashMap<ContentId, Boolean>();
        }
    }

    private void saveIndex() throws IOException {
        // The persisted object is the map itself, so the field must hold a HashMap.
        storageAccessor.writeObject(INDEX_FILE, (HashMap<ContentId, Boolean>) index);
    }

    @SuppressWarnings("unchecked")
    private void loadIgnoredContent() {
        try {
            // A missing or unreadable ignore file leaves the ignore set empty.
            ignoredContent = (Set<ContentHeader>) storageAccessor.readObject(IGNORE_FILE);
        } catch (IOException e) {
            ignoredContent = new HashSet<ContentHeader>();
        }
    }

    private void saveIgnoredContent() throws IOException {
        storageAccessor.writeObject(IGNORE_FILE, (HashSet<ContentHeader>) ignoredContent);
    }

    /**
     * Store the content. Then notifyWrittenContent() analyses the index in order to
     * trigger  the proper event.
     */
    public ContentHeader storeContent(ContentId contentId, Object object) throws IOException {
        // The Added or Updated event queued by notifyWrittenContent fires only after this unlock
        // releases the outermost hold.
        lock();
        try {
            ContentHeader header = rawWriteContent(contentId, object);
            logger.debug("Storing full content for " + contentId + " (" + header.getTransferStatus().getPercentageCompleted() + ")");
            notifyWrittenContent(header);
            return header;
        } finally {
            unlock();
        }
    }

    /**
     * Retrieves the header for the specified {@code ContentId}.
     *
     * @param contentId the id representing the content
     * @return header the header associated with the content
     * @throws IOException if an I/O error occurs.
     */
    public ContentHeader retrieveContentHeader(ContentId contentId) throws IOException {
        checkNotNull(contentId);
        lock();
        try {
            // On a cache miss the header is read from storage but not put into the cache.
            ContentHeader cachedHeader = contentHeaders.get(contentId);
            if (cachedHeader != null) {
                return cachedHeader;
            } else {
                checkContent(contentId);
                cachedHeader = rawReadContentHeader(contentId);
            }
            return cachedHeader;
        } finally {
            unlock();
        }
    }


    /**
     * Retrieves the content for the specified {@code ContentId}.
     *
     * @param contentId the id representing the content
     * @return the object associated with the content
     * @throws DataNotReadyException if the content's data is not completely available yet.
     * @throws IOException           if an I/O error occurs.
     */
    public Object retrieveContent(ContentId contentId) throws DataNotReadyException, IOException {
        lock();
        try {
            // Throws DataAccessException when the id is not in the index.
            checkContent(checkNotNull(contentId));
            return rawReadContent(contentId);
        } finally {
            unlock();
        }
    }

    /**
     * Deletes the specified {@code ContentId}.
     *
     * @param contentId the id representing the content
     * @return the header of the deleted content
     * @throws IOException if an I/O error occurs.
     */
    public ContentHeader deleteContent(ContentId contentId) throws IOException {
        lock();
        ContentHeader header;
        try {
            checkContent(checkNotNull(contentId));
            header = rawReadContentHeader(contentId);
            // The header is recorded as ignored and persisted before the files are removed. If
            // saving the ignore list fails, nothing is deleted.
            ignoredContent.add(header);
            saveIgnoredContent();
            header = rawDeleteContent(contentId);
        } finally {
            unlock();
        }
        logger.debug("Deleted content " + contentId);
        // Runs outside the lock taken above. It takes the lock itself, so its Removed event fires
        // when it unlocks.
        notifyDeletedContent(header);
        return header;
    }

    /**
     * Returns the complete list of locally shared IDs.
     * This method always succeed and does not return null.
     *
     * @return a list of available content IDs
     */
    public List<ContentId> getContentIds() {
        lock();
        try {
            // Returns a copy, so callers can iterate while the index changes.
            return new ArrayList<ContentId>(index.keySet());
        } finally {
            unlock();
        }
    }

    /**
     * Returns the content IDs that satisfy the specified filter.
     * This method always succeed and does not return null.
     *
     * @param filter a  {@link edu.mit.media.ie.shair.middleware.common.ContentFilter}
     *               that matches IDs
     * @return a list of the filtered content IDs
     */
    public List<ContentId> getContentIds(ContentFilter filter) {
        lock();
        try {
            checkNotNull(filter);
            List<ContentId> ids = new ArrayList<ContentId>();
            for (ContentId id : index.keySet()) {
                try {
                    // Headers that cannot be read are silently left out of the result rather than
                    // failing the whole query.
                    if (filter.match(retrieveContentHeader(id)))
                        ids.add(id);
                } catch (IOException e) {
                    continue;
                }
            }
            return ids;
        } finally {
            unlock();
        }
    }


    /**
     * Indicates if this {@code ContentId} has data available.
     *
     * @param contentId the id representing the content
     * @return a boolean that indicates if the content ID represents data effectively stored by this manager
     */
    public boolean contentExists(ContentId contentId) {
        lock();
        try {
            return index.containsKey(checkNotNull(contentId));
        } finally {
            unlock();
        }
    }

    /**
     * Sets the content as shared
     *
     * @param contentId the id representing the content
     * @throws DataAccessException
     * @throws IOException
     */
    public boolean shareContent(ContentId contentId) throws IOException {
        lock();
        try {
            checkContent(checkNotNull(contentId));
            // Returns false with no save and no event when the content is already shared.
            if (isShared(contentId))
                return false;

            index.put(contentId, true);
            saveIndex();
            logger.debug("Shared content " + contentId);
            // The Shared event fires when the outermost lock is released, not here.
            pendingNotifications.add(new NotifySharedContent(retrieveContentHeader(contentId)));
            return true;
        } finally {
            unlock();
        }
    }

    /**
     * Sets the content as unshared
     *
     * @param contentId the id representing the content
     * @return {@code true} if the content has been set as unshared, {@code false} if the content
     * was already  unshared.
     * @throws DataAccessException
     * @throws IOException
     */
    public boolean unshareContent(ContentId contentId) throws IOException {
        lock();
        try {
            checkContent(checkNotNull(contentId));
            // Returns false with no save and no event when the content is already unshared.
            if (!isShared(contentId)) {
                return false;
            }
            index.put(contentId, false);
            saveIndex();
            logger.debug("Unshared content " + contentId);
            pendingNotifications.add(new NotifyUnsharedContent(retrieveContentHeader(contentId)));
            return true;
        } finally {
            unlock();
        }

    }

    /**
     * Check if the content is shared
     *
     * @param contentId the id representing the content
     * @return {@code true} if the content has been set as shared, {@code false} if the content
     * is unshared.
     * @throws DataAccessException
     */
    public boolean isShared(ContentId contentId) throws DataAccessException {
        lock();
        try {
            checkContent(checkNotNull(contentId));
            // checkContent guarantees the key exists, so the unboxed Boolean is never null here.
            return index.get(contentId);
        } finally {
            unlock();
        }

    }

    private void checkContent(ContentId contentId) throws DataAccessException {
        lock();
        try {
            if (!contentExists(checkNotNull(contentId))) {
                throw new DataAccessException("Content " + contentId + " not found in the index");
            }
        } finally {
            unlock();
        }
    }


    /************************************************
     * Chunk-level methods
     ************************************************/

    /**
     * Retrieve a chunk for the specified content
     *
     * @param contentId   the {@code ContentId}
     * @param chunkNumber the number of the chunk to retrieve
     * @return the chunk
     * @throws IOException
     */
    public Chunk retrieveChunk(ContentId contentId, int chunkNumber) throws IOException {
        lock();
        try {
            checkContent(checkNotNull(contentId));
            return rawReadChunk(contentId, chunkNumber);
        } finally {
            unlock();
        }
    }

    /**
     * Write or update a chunk to the storage
     *
     * @param chunk a chunk to be stored
     * @return the ContentHeader associated with the chunk
     * @throws IOException
     */
    public ContentHeader storeChunk(Chunk chunk) throws IOException {
        lock();
        try {
            // Chunks are accepted only for content already in the index. The header must be stored
            // first with storeContentHeader.
            checkContent(checkNotNull(chunk).getContentId());
            ContentHeader header = rawWriteChunk(chunk);
            logger.debug("Written chunk " + chunk.getContentId() + " of " + chunk.getContentId() + " (" + header.getTransferStatus().getPercentageCompleted() + "%)");
            notifyWrittenContent(header);
            return header;
        } finally {
            unlock();
        }
    }

    /**
     * Store a contentHeader in the repository. It checks if the header is going
     * to modify an existing one or if it corresponds to a new content.  Then notifyWrittenContent()
     * analyses the index in order to trigger  the proper event.
     */
    public void storeContentHeader(ContentHeader header) throws IOException {
        lock();
        try {
            checkNotNull(header);
            logger.debug("Storing header content for " + header.getContentId() + " (" + header.getTransferStatus().getPercentageCompleted() + ")");
            // An id not yet in the index is registered as unshared by notifyWrittenContent and
            // raises an Added event. A known id raises an Updated event.
            rawWriteContentHeader(header);
            notifyWrittenContent(header);
        } finally {
            unlock();
        }
    }

    /**
     * Checks whether the specified content header should be ignored.
     *
     * @param header the content header
     * @return {@code true} if the header must be ignored
     */
    public boolean isIgnored(ContentHeader header) {
        checkNotNull(header);
        lock();
        try {
            for (ContentHeader h : ignoredContent) {
                // Content is ignored only if both id and checksum match, so re-published content
                // with a different checksum is accepted again. Two null checksums count as equal.
                if (h.getContentId().equals(header.getContentId())
                        && Objects.equal(header.getCheckSum(), h.getCheckSum())) {
                    return true;
                }
            }
            return false;
        } finally {
            unlock();
        }
    }

    private void notifyDeletedContent(ContentHeader contentHeader) {
        lock();
        try {
            // Does nothing if the id is already gone from the index. The index file is not
            // rewritten here.
            if (index.containsKey(contentHeader.getContentId())) {
                index.remove(contentHeader.getContentId());
                contentHeaders.remove(contentHeader.getContentId());
                pendingNotifications.add(new NotifyRemovedContent(contentHeader));
            }
        } finally {
            unlock();
        }
    }

    private void notifyWrittenContent(ContentHeader contentHeader) {
        lock();
        try {
            // add/update the current header
            contentHeaders.put(contentHeader.getContentId(), contentHeader);
            // if the content is new the proper event is triggered
            if (index.containsKey(contentHeader.getContentId())) {
                pendingNotifications.add(new NotifyUpdatedContent(contentHeader));
            } else {
                index.put(contentHeader.getContentId(), false);
                try {
                    saveIndex();
                } catch (IOException e) {
                    // A failed index save is only logged. The in-memory index and the Added event
                    // still go ahead.
                    logger.warn("Unable to update the index: " + e.getMessage());
                }
                pendingNotifications.add(new NotifyAddedContent(contentHeader));
            }
        } finally {
            unlock();
        }
    }

    /**
     * Lock mechanism required in case several threads try to access the content simultaneously.
     */
    public void lock() {
        localLock.lock();
    }

    public void unlock() {
        List<Runnable> notifications = null;
        // A hold count of 1 means this is the outermost unlock. The queue is swapped out while the
        // lock is still held so that no other thread can add to the batch being run.
        if (localLock.getHoldCount() == 1) {
            notifications = pendingNotifications;
            pendingNotifications = new CopyOnWriteArrayList<Runnable>();
        }
        localLock.unlock();
        // Notifications run after the lock is released, so listeners may call back into this
        // manager.
        if (notifications != null) {
            for (Runnable r : notifications) {
                r.run();
            }
        }
    }


    /******************************************************************************
     * LOW LEVEL METHODS
     ******************************************************************************/

    private ContentHeader rawDeleteContent(ContentId contentId) throws IOException {
        ContentHeader contentHeader = rawReadContentHeader(contentId);
        // The header is deleted first. From then on haveContent() reports the content as absent
        // even if deleting the data file fails.
        storage.deleteFile(headerFileName(contentId));
        storage.deleteFile(contentFileName(contentId));
        return contentHeader;
    }

    /**
     * Checks the availability of the content associated with the specified {@code ContentId}.
     * Note that this method checks only for the stored header, not for the complete data.
     *
     * @param contentId the id representing the content
     * @return {@code true} if the content is available, {@code false} otherwise.
     */
    public boolean haveContent(ContentId contentId) {
        // Does not lock and does not consult the index: it checks only that the header file
        // exists.
        return storage.haveFile(headerFileName(contentId));
    }

    /**
     * Serializes a java object to a byte array.
     *
     * @param object
     * @return bytes of the object
     * @throws IOException
     */
    private static byte[] serializableToBytes(Serializable object) throws IOException {
        ByteArrayOutputStream bos = null;
        ObjectOutput out = null;
        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            return bos.toByteArray();
        } finally {
            if (out != null)
                out.close();
            if (bos != null)
                bos.close();
        }
    }

    private static String contentFileName(ContentId contentId) {
        checkNotNull(contentId);
        // The content file name is peerId + "." + id. For example, peer "peer" and id "content"
        // give "peer.content".
        String name = contentId.getCreator().getPeerId() + "." + contentId.getId();
        // Rejects names that could leave the storage directory: ".", "..", and names containing
        // '/', '\\' or NUL.
        checkArgument(isPlainFileName(name), "Invalid file name for content %s", contentId);
        return name;
    }

    private static boolean isPlainFileName(String name) {
        return !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    private static String headerFileName(ContentId contentId) {
        checkNotNull(contentId);
        return HEADER_PREFIX + contentFileName(contentId) + HEADER_SUFFIX;
    }

    private ContentHeader rawReadContentHeader(ContentId contentId) throws IOException {
        checkNotNull(contentId);
        try {
            return (ContentHeader) storageAccessor.readFromFile(headerFileName(contentId));
        } catch (ClassCastException e) {
            throw new DataAccessException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private Object rawReadContent(ContentId contentId) throws DataNotReadyException, IOException {
        checkNotNull(contentId);
        ContentHeader contentHeader = rawReadContentHeader(contentId);
        // Data that is still arriving cannot be read whole. The exception carries the current
        // transfer status.
        if (contentHeader.isBeingTransferred()) {
            throw new DataNotReadyException(contentHeader.getTransferStatus());
        }
        Object res;
        if (contentHeader.isInputStream()) {
            // Stream content is returned as an open stream, and the caller must close it.
            res = storage.getInputStreamFromFile(contentFileName(contentId));
        } else if (contentHeader.isSerializable()) {
            res = deserializeStream(storage.getInputStreamFromFile(contentFileName(contentId)));
        } else {
            throw new IOException("The content " + contentId + " contains a reference to an invalid class: " + contentHeader.getContentType());
        }
        return res;
    }

    private Serializable deserializeStream(InputStream stream) throws IOException {
        ObjectInputStream in = null;
        try {
            in = new PeerObjectInputStream(stream);
            return (Serializable) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new DataAccessException("Object class not found", e);
        } finally {
            if (in != null) {
                in.close();
            }
            stream.close();
        }
    }

    private ContentHeader rawWriteContentHeader(ContentHeader contentHeader) throws IOException {
        checkNotNull(contentHeader);
        storageAccessor.writeToFile(headerFileName(contentHeader.getContentId()), contentHeader);
        return contentHeader;
    }

    private ContentHeader rawWriteContent(ContentId contentId, Object object) throws IOException {
        checkNotNull(contentId);
        checkNotNull(object);
        List<Peer> contributors = new ArrayList<Peer>();
        contributors.add(contentId.getCreator());
        StreamInfo info;

        // FileInputStream must be tested before InputStream because it is a subclass. Only file
        // streams are written chunk by chunk.
        if (object instanceof FileInputStream) {
            long size = ((FileInputStream) object).getChannel().size();
            // The initial header marks the transfer as incomplete and has a null checksum, so that
            // verifyChunkCanBeWritten accepts each chunk written below.
            TransferStatus status = new TransferStatus(CHUNK_SIZE_BYTES, size, false);
            ContentHeader initialContentHeader = new ContentHeaderImpl(contentId, new EmptyTag(),
                    System.currentTimeMillis(), size, null, object.getClass(), status);
            rawWriteContentHeader(initialContentHeader);
            info = writeInputStreamToFileChunkByChunk(contentId, (FileInputStream) object, size);
        } else if (object instanceof InputStream) {
            info = storage.writeNewRawFileFromStream(contentFileName(contentId), (InputStream) object);
        } else if (object instanceof Serializable) {
            info = storage.writeNewRawFile(contentFileName(contentId), serializableToBytes((Serializable) object));
        } else {
            throw new IOException("The content of type " + object.getClass() + " is not  supported");
        }

        // The final header marks the transfer complete and records the size and checksum computed
        // while writing.
        TransferStatus status = new TransferStatus(CHUNK_SIZE_BYTES, info.getStreamSize(), true);
        ContentHeader newContentHeader = new ContentHeaderImpl(contentId, new EmptyTag(),
                System.currentTimeMillis(), info.getStreamSize(), info.getStreamChecksum(), object.getClass(), status);
        rawWriteContentHeader(newContentHeader);
        return newContentHeader;
    }

    private StreamInfo writeInputStreamToFileChunkByChunk(ContentId contentId, FileInputStream input, long fileSize) throws IOException {
        byte[] data = new byte[CHUNK_SIZE_BYTES];
        MessageDigest digest = StreamInfo.getDigestAlgorithm();
        long remaining;
        int chunk;
        // Chunks are numbered from 0. A 614400-byte file gives chunks of 262144, 262144 and 90112
        // bytes. An empty file writes no chunks.
        for (remaining = fileSize, chunk = 0; remaining > 0; ++chunk) {
            if (remaining < CHUNK_SIZE_BYTES) {
                // Only the last, short chunk gets a smaller buffer, so the digest and the chunk
                // cover exactly the file's bytes.
                data = new byte[(int) remaining];
            }
            try {
                ByteStreams.readFully(input, data);
            } catch (EOFException e) {
                // Thrown when the file delivers fewer bytes than the size measured beforehand.
                throw new DataAccessException("Error writing chunk " + chunk + ": " + e.getMessage(), e);
            }
            // update the stream checksum
            digest.update(data);
            // write the chunk
            rawWriteChunk(new Chunk(contentId, data, chunk));
            // update the 'remaining' variable
            remaining -= data.length;
        }
        // The digest is rendered as uppercase hex, zero-padded to at least 32 characters.
        final String checksum = String.format("%1$032X", new BigInteger(1, digest.digest()));
        return new StreamInfo(checksum, fileSize);
    }

    private ContentHeader rawWriteChunk(Chunk chunk) throws IOException {
        checkNotNull(chunk);
        ContentHeader contentHeader = rawReadContentHeader(chunk.getContentId());

        TransferStatus status = contentHeader.getTransferStatus();
        verifyChunkCanBeWritten(chunk, contentHeader);

        // The new status is the old one with this chunk marked as completed.
        TransferStatus newStatus = new TransferStatus(status, chunk.getChunkNumber());
        // update the status only if it is actually increasing
        if (newStatus.getTransferredBytes() > status.getTransferredBytes()) {
            storage.writeRawFile(contentFileName(contentHeader.getContentId()),
                    (long) CHUNK_SIZE_BYTES * chunk.getChunkNumber(),
                    chunk.getData());
            // The header is rewritten only after the data is stored, so a chunk is marked complete
            // only once its bytes are on disk.
            contentHeader = contentHeader.updateTransferStatus(newStatus).mergeTag(chunk.getTag());
            rawWriteContentHeader(contentHeader);
        }
        return contentHeader;
    }

    private void verifyChunkCanBeWritten(Chunk chunk, ContentHeader contentHeader) throws IOException {
        TransferStatus status = contentHeader.getTransferStatus();
        String error = null;
        // Checks run in order, and the index range is checked before chunksCompleted is indexed. A
        // chunk with a null checksum skips the checksum comparison.
        if (!contentHeader.isBeingTransferred()) {
            // check the transfer status
            error = "Cannot write a chunk to a file when the transfer is not in progress";
        } else if (chunk.getChunkNumber() < 0 || chunk.getChunkNumber() >= status.getChunksCompleted().length) {
            // check the chunk number
            error = "The received chunk has a wrong index";
        } else if (chunk.getChecksum() != null && !chunk.getChecksum().equals(contentHeader.getCheckSum())) {
            // check the chunk checksum
            error = "The received chunk has a wrong checksum";
        } else if (chunk.getData().length > CHUNK_SIZE_BYTES) {
            // check the chunk size
            error = "The received chunk is too large";
        } else if (contentHeader.getTransferStatus().getChunksCompleted()[chunk.getChunkNumber()]) {
            // check if the chunk was already received
            error = "The received chunk was already received";
        }
        if (error != null) {
            throw new IOException(error);
        }
    }


    private Chunk rawReadChunk(ContentId contentId, int chunkId) throws IOException {
        ContentHeader contentHeader = rawReadContentHeader(checkNotNull(contentId));

        // The upper bound is contentSize / CHUNK_SIZE_BYTES. For 614400 bytes that is 2, allowing
        // chunks 0 to 2.
        if (chunkId < 0 || chunkId > contentHeader.getContentSize() / CHUNK_SIZE_BYTES) {
            throw new IOException("Invalid chunk number");
        }
        TransferStatus status = contentHeader.getTransferStatus();
        // A header with no transfer status skips the availability check.
        if (status != null) {
            if (status.getChunksCompleted().length <= chunkId) {
                throw new IOException("Transfer information are not coherent with the chunk number");
            }
            if (!status.getChunksCompleted()[chunkId]) {
                throw new IOException("The specified chunk cannot be read because is not available");
            }
        }

        return new Chunk(contentHeader.getContentId(),
                storage.readRawFile(contentFileName(contentHeader.getContentId()), chunkId * (long) CHUNK_SIZE_BYTES, CHUNK_SIZE_BYTES),
                chunkId,
                contentHeader.getCheckSum(),
                contentHeader.getTag());

    }


    /**
     * Queued in pendingNotifications and run only after the outermost unlock.
     */
    private final class NotifyAddedContent implements Runnable {
        private final ContentHeader contentHeader;

        private NotifyAddedContent(ContentHeader contentHeader) {
            this.contentHeader = contentHeader;
        }

        @Override
        public void run() {
            sendEvent(new AddedContentEvent(contentHeader));
        }
    }

    private final class NotifySharedContent implements Runnable {
        private final ContentHeader contentHeader;

        private NotifySharedContent(ContentHeader contentHeader) {
            this.contentHeader = contentHeader;
        }

        @Override
        public void run() {
            sendEvent(new SharedContentEvent(contentHeader));
        }
    }

    private final class NotifyUnsharedContent implements Runnable {
        private final ContentHeader contentHeader;

        private NotifyUnsharedContent(ContentHeader contentHeader) {
            this.contentHeader = contentHeader;
        }

        @Override
        public void run() {
            sendEvent(new UnsharedContentEvent(contentHeader));
        }
    }

    private final class NotifyUpdatedContent implements Runnable {
        private final ContentHeader contentHeader;

        private NotifyUpdatedContent(ContentHeader contentHeader) {
            this.contentHeader = contentHeader;
        }

        @Override
        public void run() {
            sendEvent(new UpdatedContentEvent(contentHeader));
        }
    }

    private final class NotifyRemovedContent implements Runnable {
        private final ContentHeader contentHeader;

        private NotifyRemovedContent(ContentHeader contentHeader) {
            this.contentHeader = contentHeader;
        }

        @Override
        public void run() {
            sendEvent(new RemovedContentEvent(contentHeader));
        }
    }

}
