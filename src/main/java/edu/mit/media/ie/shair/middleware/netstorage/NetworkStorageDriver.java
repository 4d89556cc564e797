package edu.mit.media.ie.shair.middleware.netstorage;

import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.Startable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * <p>
 * A driver describing a remote file storage peers able to put and handover
 * files of any kind.
 * </p>
 * <p>
 * The flow of operations for the driver is:<br/>
 * <ul>
 * <li>When in need, the client can ask (thru {@link #listFiles(Peer)}) if a
 * peer owns a specific file</li>
 * <li>If the file is in the storage peer, then the client can retrieve (thru
 * {@link #getFile(Peer, String)}) a particular file, mainly a
 * {@link InputStream} to read the file chunks</li>
 * <li>By the way, if a peer want to upload (thru
 * {@link #putFile(Peer, String, InputStream)}) a file, stream it directly to
 * the remote peers. Other peers might then query the file via
 * {@link #listFiles(Peer)}</li>
 * <li>Finally, a file can be deleted from a peer (thru
 * {@link #deleteFile(Peer, String)})</li>
 * </ul>
 *
 * @see {@link Startable} for information about the start, stop and status of
 *      the driver
 * @see {@link EventExchanger} in order to register the listeners to the events
 *      that might be fired by the driver
 *
 */
public interface NetworkStorageDriver extends EventExchanger, Startable {

    /**
     * Return a collection of peers that own/may give remote shared storage.
     *
     * @return a collection of peers providing remote storage
     */
    public Collection<Peer> getStoragePeers();

    /**
     * List all files owned by the specific peer.
     *
     * @param peer a peer that owns a remote storage
     *
     * @return a collection of file name in the remote peer
     *
     * @throws IOException if the peer does not exists or an externals storage
     *                     error occur
     */
    public Collection<String> listFiles(Peer peer) throws IOException;

    /**
     * Get the input stream of a file from a peer with the given file name.
     *
     * @param peer     a peer that owns a remote storage
     * @param filename the name of the file in the remote owner storage
     *
     * @return an {@link InputStream} containing the file chunks that can be read
     *
     * @throws IOException if the peer does not exists or an externals storage
     *                     error occur
     */
    public InputStream getFile(Peer peer, String filename) throws IOException;

    /**
     * Put a new file in the remote peer storage with the given file name from the
     * given stream.
     *
     * @param peer     a peer that owns a remote storage
     * @param filename the name of the file to add in the remote owner storage
     * @param stream   the stream that provides the chunks of the file
     *
     * @throws IOException if the peer does not exists or an externals storage
     *                     error occur
     */
    public void putFile(Peer peer, String filename, InputStream stream) throws IOException;

    /**
     * Delete a file from a peer with the given file name.
     *
     * @param peer     a peer that owns a remote storage
     * @param filename the name of the file to delete from the remote owner storage
     *
     * @throws IOException if the peer does not exists or an externals storage
     *                     error occur
     */
    public void deleteFile(Peer peer, String filename) throws IOException;
}
