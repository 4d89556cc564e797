package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;

/**
 * The high-level interface to manage the contents available in ShAir-enabled devices.
 */

@ImplementedBy(ContentBridge.class)
public interface ContentController extends Controller {

	/**
	 * Adds a serializable content to the local storage.
	 * @param id {@link ContentId} of the content to be added.
	 * @param content content itself.
	 * @return {@link ContentHeader}
	 * @throws IOException
	 */
	ContentHeader putSerializableContent(ContentId id, Serializable content) throws IOException;

	/**
	 * Adds a stream content to the local storage.
	 * @param id {@link ContentId} of the content to be added.
	 * @param stream stream of the content to be added.
	 * @return {@link ContentHeader}
	 * @throws IOException
	 */
	ContentHeader putStreamContent(ContentId id, InputStream stream) throws IOException;

	/**
	 * Tells whether the local storage has a content whose Id matches the parameter.
	 * @param id
	 * @return
	 */
	boolean haveContent(ContentId id);

	/**
	 * return a serializable content from local storage whose Id matches the parameter.
	 * @param id
	 * @return
	 * @throws DataNotReadyException
	 * @throws IOException
	 */
	Serializable getSerializableContent(ContentId id) throws DataNotReadyException, IOException;

	/**
	 * return a stream content from local storage whose Id matches the parameter.
	 * @param id
	 * @return
	 * @throws DataNotReadyException
	 * @throws IOException
	 */
	InputStream getStreamContent(ContentId id) throws DataNotReadyException, IOException;

	/**
	 * Adds a property value to the content whose Id matches the parameter.
	 * @param id
	 * @param property
	 * @param value
	 * @return the updated {@link ContentHeader}
	 * @throws IOException
	 */
	ContentHeader addContentProperty(ContentId id, String property, Serializable value) throws IOException;

	/**
	 * Deletes the content whose Id matches the parameter from local storage.
	 * @param id
	 * @throws IOException
	 */
	ContentHeader delete(ContentId id) throws IOException;

	/**
	 * return all the ContentId of ContentHeader that the local device has.
	 * @return
	 */
	 Collection<ContentId> getAllContent();

	/**
	 * return a ContentHeader whose Id matches the parameter.
	 * @param id
	 * @return
	 * @throws IOException
	 */
	 ContentHeader getContentHeader(ContentId id) throws IOException;

	/**
	 * look for the content ID that match with the passing filter.
	 * @param filter
	 * @return
	 */
	 Collection<ContentId> search(ContentFilter filter);

	/**
	* Shares the content represented by <code>id</code>.
	* 
	* @param id Identifier of the content to share.
	* @return true if successfully shared, false if failed to share.
	* @throws IOException
	*/
	 boolean shareContent(ContentId id) throws IOException;

	/**
	* Unshares the content represented by <code>id</code>.
	* 
	* @param id Identifier of the content to unshare.
	* @return true if successfully unshared, false if failed to unshare.
	* @throws IOException
	*/
	 boolean unshareContent(ContentId id) throws IOException;

	/**
	 * Tells whether a matching content header has already been shared.
	 * @param id
	 * @return
	 * @throws DataAccessException
	 */
	 boolean isShared(ContentId id) throws DataAccessException;

	/**
	 * Subscribes to content headers matching <code>filter</code>.
	 * Results will be notified by event.
	 * @param filter
	 */
	 void subscribe(ContentFilter filter);

	/**
	 * Returns the current content subscriptions.
	 * @return
	 */
	 Collection<ContentFilter> getSubscriptions();

	/**
	 * Cancels content subscription matching <code>filter</code> if it
	 * exists.
	 * @param filter
	 * @throws DataAccessException
	 */
	 void unsubscribe(ContentFilter filter) throws DataAccessException;

}
