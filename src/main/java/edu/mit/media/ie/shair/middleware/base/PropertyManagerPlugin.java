/*
 * Keeps named serializable values in a map that is read from storage when the plugin is built and
 * written back whole after every change. Each change is announced as an UpdatePropertyEvent on the
 * attached buses. A fair reentrant lock guards the map. setProperty only queues its notification,
 * and unlock sends the queued notifications after it has released the lock, on the calling thread.
 */
package edu.mit.media.ie.shair.middleware.base;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.event.UpdatePropertyEvent;
import edu.mit.media.ie.shair.middleware.storage.StorageAccessor;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.jgrapht.util.TypeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PropertyManagerPlugin extends AbstractEventExchanger {

	private final Logger logger = LoggerFactory.getLogger(PropertyManagerPlugin.class);
	private static final String PROPERTY_FILE = "shair-properties";
	private StorageAccessor storage;

	private Map<String, Serializable> properties;
	/**
	 * Fair, so waiting threads get the lock roughly in arrival order. Reentrant, so setProperty
	 * can run inside an outer lock() that the caller already holds.
	 */
	private ReentrantLock localLock = new ReentrantLock(true);
	private CopyOnWriteArrayList<Runnable> pendingNotifications = new CopyOnWriteArrayList<Runnable>();

	@Inject
	public PropertyManagerPlugin(StorageAccessor storage) {
		this.storage = Preconditions.checkNotNull(storage);
		properties = new HashMap<String, Serializable>();
		loadProperties();

		for (Map.Entry<String, Serializable> entry : properties.entrySet()) {
			logger.debug("Found property: " + entry.getKey() + "=" + entry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private void loadProperties() {
		try {
			// Whatever object is stored under PROPERTY_FILE becomes the map. If reading fails with
			// IOException, the plugin starts with an empty map.
			Object readObj = storage.readObject(PROPERTY_FILE);
			properties = TypeUtil.uncheckedCast(readObj, null);
		} catch (IOException e) {
			properties = new HashMap<String, Serializable>();
		}
	}

	private void saveProperties() throws IOException {
		storage.writeObject(PROPERTY_FILE, (HashMap<String, Serializable>) properties);
	}

	public void setProperty(String name, Serializable value) throws IOException {
		lock();
		try {
			// A null name or value throws NullPointerException before the map changes. If saving
			// then fails, the map keeps the new value but no notification is queued, because the
			// add comes after the save.
			properties.put(Preconditions.checkNotNull(name), Preconditions.checkNotNull(value));
			saveProperties();
			pendingNotifications.add(new NotifyUpdatedProperty(name, value));
		} finally {
			unlock();
		}
	}

	public Serializable getProperty(String name) {
		lock();
		try {
			return properties.get(Preconditions.checkNotNull(name));
		} finally {
			unlock();
		}
	}

	private final class NotifyUpdatedProperty implements Runnable {

		private final String property;
		private final Object value;

		private NotifyUpdatedProperty(String property, Object value) {
			this.property = property;
			this.value = value;
		}

		@Override
		public void run() {
			sendEvent(new UpdatePropertyEvent(property, value));
		}

	}

	public void lock() {
		localLock.lock();
	}

	/**
	 * Example: lock(), setProperty("a", x), setProperty("b", y), unlock(). The nested unlocks see
	 * a hold count of 2 and send nothing. The last unlock sees 1, takes both queued notifications
	 * and posts two events after releasing. Calling unlock without holding the lock throws
	 * IllegalMonitorStateException.
	 */
	public void unlock() {
		List<Runnable> notifications = null;
		// Pending notifications are dispatched only once the outermost lock is released
		if (localLock.getHoldCount() == 1) {
			notifications = pendingNotifications;
			pendingNotifications = new CopyOnWriteArrayList<Runnable>();
		}
		localLock.unlock();
		if (notifications != null) {
			for (Runnable r : notifications) {
				r.run();
			}
		}
	}
}
