/*
 * Tests ContentController end to end against a full ShAir instance built on virtual network,
 * storage and network-storage drivers. Before each test a fresh instance is built and this class
 * is registered as its event listener. The five @Subscribe methods then pass the header of every
 * content event to a Mockito mock, so tests can count notifications with verify. Stored content,
 * shared state and subscriptions are checked through the controller's own query methods. Each test
 * therefore starts from an empty store, and the executor is shut down after it.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.DefaultConfigurationModule;
import edu.mit.media.ie.shair.middleware.ShAir;
import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.StreamInfo;
import edu.mit.media.ie.shair.middleware.content.DummyContentFilter;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UnsharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.netstorage.VirtualNetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

public class ContentBridgeTest {
  private ContentController ctrl;
  private ContentFilter filter1;
  private ContentFilter filter2;
  /**
   * idA1 and idA2 share the name "idA" but belong to different peers, and the tests treat them as
   * two distinct ids.
   */
  private ContentId idA1, idA2;
  private ContentId idB1;
  private LocalEventListener l1;
  private Peer peer1, peer2;
  private ScheduledExecutorService executor;
  private final static Serializable DATA1 = "DATA1";
  private final static Serializable DATA2 = "DATA2";

  @BeforeMethod
  public void beforeMethod() throws Exception {
      peer1 = new Peer("peer1");
      peer2 = new Peer("peer2");
      NetworkDriver network = new VirtualNetworkDriver(peer1);
      // Both drivers are started here, before the configuration and the ShAir instance are built
      // on them.
      network.start();
      NetworkStorageDriver networkStorage = new VirtualNetworkStorageDriver();
      networkStorage.start();
      executor = Executors.newSingleThreadScheduledExecutor();
      DefaultConfigurationModule config = new DefaultConfigurationModule(network,
              new VirtualStorageDriver(), networkStorage,
              executor,
              false);

      ShAir shair = ShAir.create(config);
      // Registers this object's @Subscribe methods. They dereference l1, which is assigned below,
      // before any test body can put content and fire an event.
      shair.addEventListener(this);
      ctrl = shair.getController(ContentController.class);
      filter1 = new DummyContentFilter(peer1);
      filter2 = new DummyContentFilter(peer2);
      idA1 = new ContentId("idA", peer1);
      idA2 = new ContentId("idA", peer2);
      idB1 = new ContentId("idB", peer1);
      l1 = Mockito.mock(LocalEventListener.class);
  }

  @AfterMethod
  public void afterMethod() {
      // shutdownNow stops the single scheduler thread so that each test's executor does not
      // outlive it.
      executor.shutdownNow();
  }

  @Subscribe
  public void notifyNewContent(AddedContentEvent event) {
      l1.notifyNewContent(event.getContentHeader());
  }

  @Subscribe
  public void notifyRefreshContent(UpdatedContentEvent event) {
      l1.notifyRefreshContent(event.getContentHeader());
  }

  @Subscribe
  public void notifyLostContent(RemovedContentEvent event) {
      l1.notifyLostContent(event.getContentHeader());
  }

  @Subscribe
  public void notifySharedContent(SharedContentEvent event) {
      l1.notifySharedContent(event.getContentHeader());
  }

  @Subscribe
  public void notifyUnsharedContent(UnsharedContentEvent event) {
      l1.notifyUnsharedContent(event.getContentHeader());
  }

  @Test
  public void putGetSerializableContent() throws Exception {
      Assert.assertFalse(ctrl.haveContent(idA1));
      ctrl.putSerializableContent(idA1, DATA1);
      Assert.assertTrue(ctrl.haveContent(idA1));
      // assertEquals compares with equals, so the stored value only has to come back equal to
      // "DATA1", not as the same object.
      Assert.assertEquals(ctrl.getSerializableContent(idA1), DATA1, "wrong content found");
  }

  @Test
  public void putGetInputStreamContent() throws Exception {
      Assert.assertFalse(ctrl.haveContent(idA1));
      // 8192 bytes, each set to 14; the size read back must equal this length.
      byte[] bytes = new byte[8192];
      Arrays.fill(bytes, (byte) 14);
      InputStream stream = new ByteArrayInputStream(bytes);
      ctrl.putStreamContent(idA1, stream);
      // The source stream is closed right after the put, so the store must have consumed it by
      // then.
      stream.close();
      Assert.assertTrue(ctrl.haveContent(idA1));
      stream = ctrl.getStreamContent(idA1);
      // StreamInfo reads the returned stream to get its size and checksum before it is closed; the
      // checksum must match the one in the stored header.
      StreamInfo info = new StreamInfo(stream);
      stream.close();
      ContentHeader header1 = ctrl.getContentHeader(idA1);
      Assert.assertEquals(info.getStreamSize(), bytes.length, "wrong content found (bad length)");
      Assert.assertEquals(info.getStreamChecksum(), header1.getCheckSum(),
              "wrong content found (bad checksum)");
  }

  @Test
  public void deleteContent() throws Exception {
      ctrl.putSerializableContent(idA1, DATA1);
      Assert.assertTrue(ctrl.haveContent(idA1));
      ctrl.delete(idA1);
      Assert.assertFalse(ctrl.haveContent(idA1));
      // Deleting an id that is already gone must throw IOException; reaching Assert.fail means it
      // did not, and the empty catch is the passing path.
      try {
          ctrl.delete(idA1);
          Assert.fail("Unexistant content deleted");
      } catch (IOException e) {
      }
  }

  @Test
  public void getAllContent() throws Exception {
      Assert.assertEquals(ctrl.getAllContent().size(), 0);
      ctrl.putSerializableContent(idA1, DATA1);
      Assert.assertEquals(ctrl.getAllContent().size(), 1);
      ctrl.putSerializableContent(idA2, DATA2);
      Assert.assertTrue(ctrl.getAllContent().contains(idA1));
      Assert.assertEquals(ctrl.getAllContent().size(), 2);
      // Putting idA2 a second time replaces it instead of adding an entry, so the count stays at
      // 2.
      ctrl.putSerializableContent(idA2, DATA2);
      Assert.assertEquals(ctrl.getAllContent().size(), 2);
      Assert.assertTrue(ctrl.getAllContent().contains(idA1));
      Assert.assertTrue(ctrl.getAllContent().contains(idA2));
      ctrl.delete(idA1);
      Assert.assertEquals(ctrl.getAllContent().size(), 1);
      Assert.assertTrue(ctrl.getAllContent().contains(idA2));
      ctrl.delete(idA2);
      Assert.assertEquals(ctrl.getAllContent().size(), 0);
  }

  @Test
  public void search() throws Exception {
      ctrl.putSerializableContent(idA1, DATA1);
      // The assertions show a DummyContentFilter matching ids by their peer: after idA1, idA2 and
      // idB1 are stored, filter1 finds 2 ids and filter2 finds 1.
      Assert.assertEquals(ctrl.search(filter2).size(), 0, "filter should not match idA");
      Assert.assertTrue(ctrl.search(filter1).contains(idA1), "idA not found");
      Assert.assertEquals(ctrl.search(filter1).size(), 1, "filter should match 1 idA");
      ctrl.putSerializableContent(idA2, DATA2);
      Assert.assertEquals(ctrl.search(filter2).size(), 1);
      Assert.assertTrue(ctrl.search(filter1).contains(idA1));
      Assert.assertTrue(ctrl.search(filter2).contains(idA2));
      Assert.assertEquals(ctrl.search(filter1).size(), 1);
      ctrl.putSerializableContent(idB1, DATA1);
      Assert.assertTrue(ctrl.search(filter1).contains(idA1));
      Assert.assertTrue(ctrl.search(filter1).contains(idB1));
      Assert.assertEquals(ctrl.search(filter1).size(), 2);
      Assert.assertTrue(ctrl.search(filter2).contains(idA2));
      Assert.assertEquals(ctrl.search(filter2).size(), 1);
  }

  @Test
  public void shareContent() throws Exception {
      ctrl.putSerializableContent(idA1, DATA1);
      Assert.assertFalse(ctrl.isShared(idA1), "content should not be shared");
      ctrl.putSerializableContent(idA1, DATA2);
      Assert.assertFalse(ctrl.isShared(idA1), "content should not be shared");
      ctrl.shareContent(idA1);
      Assert.assertTrue(ctrl.isShared(idA1), "content should be shared");
      ctrl.putSerializableContent(idA1, DATA1);
      Assert.assertTrue(ctrl.isShared(idA1), "content should be shared");
      ctrl.delete(idA1);
      // Once the content is deleted, isShared on its id must throw; the empty catch is the passing
      // path.
      try {
          ctrl.isShared(idA1);
          Assert.fail("Content not found exception expected");
      } catch (IOException e) {
      }
      ctrl.putSerializableContent(idA1, DATA1);
      // After delete and re-add the content starts unshared again, so the shared flag does not
      // survive a delete.
      Assert.assertFalse(ctrl.isShared(idA1), "content should not be shared");
      ctrl.shareContent(idA1);
      Assert.assertTrue(ctrl.isShared(idA1), "content should be shared");
      ctrl.unshareContent(idA1);
      Assert.assertFalse(ctrl.isShared(idA1), "content should not be shared anymore");
  }

  @Test
  public void subscribeUnsubscribe() throws Exception {
      // Subscriptions start empty because every test gets a new ShAir instance.
      Assert.assertEquals(ctrl.getSubscriptions().size(), 0);
      ctrl.subscribe(filter1);
      Assert.assertEquals(ctrl.getSubscriptions().size(), 1);
      ctrl.subscribe(filter2);
      Assert.assertEquals(ctrl.getSubscriptions().size(), 2);
      ctrl.unsubscribe(filter1);
      Assert.assertEquals(ctrl.getSubscriptions().size(), 1);
      ctrl.unsubscribe(filter2);
      Assert.assertEquals(ctrl.getSubscriptions().size(), 0);
  }

  @Test
  public void notifyAvailableContent() throws Exception {
      ctrl.subscribe(filter1);
      ctrl.putSerializableContent(idA1, DATA1);
      ContentHeader header1 = ctrl.getContentHeader(idA1);
      // verify defaults to exactly one call matching this header by equals, and it runs right
      // after the put, so the test relies on the event having been dispatched by then.
      verify(l1).notifyNewContent(header1);
  }

  @Test
  public void notifyLostContent() throws Exception {
      ctrl.subscribe(filter1);
      ctrl.putSerializableContent(idA1, DATA1);
      ContentHeader header1 = ctrl.getContentHeader(idA1);
      ctrl.delete(idA1);
      verify(l1).notifyLostContent(header1);
  }

  @Test
  public void notifyRefreshContent() throws Exception {
      ctrl.subscribe(filter1);
      ctrl.putSerializableContent(idA1, DATA1);
      ContentHeader header1 = ctrl.getContentHeader(idA1);
      // The first put is new content, which is reported as new rather than refreshed; only the
      // second put of the same id fires a refresh.
      verify(l1, times(0)).notifyRefreshContent(header1);
      ctrl.putSerializableContent(idA1, DATA2);
      header1 = ctrl.getContentHeader(idA1);
      verify(l1, times(1)).notifyRefreshContent(header1);
  }

  @Test
  public void notifySharedContent() throws Exception {
      ctrl.subscribe(filter1);
      ctrl.putSerializableContent(idA1, DATA1);
      ContentHeader header1 = ctrl.getContentHeader(idA1);
      verify(l1, times(0)).notifySharedContent(header1);
      ctrl.shareContent(idA1);
      header1 = ctrl.getContentHeader(idA1);
      // Sharing fires one shared event, whose header equals the one read back after the share.
      verify(l1, times(1)).notifySharedContent(header1);
  }

  @Test
  public void notifyUnsharedContent() throws Exception {
      ctrl.subscribe(filter1);
      ctrl.putSerializableContent(idA1, DATA1);
      ctrl.shareContent(idA1);
      ctrl.unshareContent(idA1);
      ContentHeader header1 = ctrl.getContentHeader(idA1);
      // One share then one unshare must produce exactly one unshared notification.
      verify(l1, times(1)).notifyUnsharedContent(header1);
  }

  @Test
  public void addNotifyContentProperty() throws IOException {
      ctrl.subscribe(filter1);
      ctrl.putSerializableContent(idA1, DATA1);
      // addContentProperty returns the updated header, which must equal the header read back from
      // the controller.
      ContentHeader header1 = ctrl.addContentProperty(idA1, "testp1", "valuep1");
      ContentHeader header11 = ctrl.getContentHeader(idA1);
      Assert.assertEquals(header1, header11);
      Assert.assertEquals(header1.getProperty("testp1"), "valuep1");
      Assert.assertTrue(header1.getPropertySet("testp1").contains("valuep1"));
      Assert.assertEquals(header11.getProperty("testp1"), "valuep1");
      Assert.assertTrue(header11.getPropertySet("testp1").contains("valuep1"));
      verify(l1).notifyRefreshContent(header1);
      // A second value for the same property is added beside the first rather than replacing it,
      // so the property set holds both "valuep1" and "valuep1bis".
      header1 = ctrl.addContentProperty(idA1, "testp1", "valuep1bis");
      header11 = ctrl.getContentHeader(idA1);
      Assert.assertEquals(header1, header11);
      Assert.assertTrue(header1.getPropertySet("testp1").contains("valuep1"));
      Assert.assertTrue(header1.getPropertySet("testp1").contains("valuep1bis"));
      Assert.assertTrue(header11.getPropertySet("testp1").contains("valuep1"));
      Assert.assertTrue(header11.getPropertySet("testp1").contains("valuep1bis"));
      // verify matches headers by equals, so this refresh counts separately from the first one as
      // long as the two headers differ.
      verify(l1).notifyRefreshContent(header11);
  }

  private interface LocalEventListener {
      void notifyNewContent(ContentHeader h);

      void notifyRefreshContent(ContentHeader h);

      void notifyLostContent(ContentHeader h);

      void notifySharedContent(ContentHeader h);

      void notifyUnsharedContent(ContentHeader h);
  }
}
