/*
 * Checks that ContentId equality and hash codes depend on both the id string and the creator
 * peer's id.
 */
package edu.mit.media.ie.shair.middleware.common;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ContentIdTest {

  @Test
  public void contentIdStringPeer() {
    ContentId c1a = new ContentId("id1", new Peer("a"));
    ContentId c1a_bis = new ContentId("id1", new Peer("a"));
    ContentId c1b = new ContentId("id1", new Peer("b"));
    ContentId c2a = new ContentId("id2", new Peer("a"));
    
    Assert.assertEquals(c1a, c1a_bis);
    Assert.assertEquals(c1a.hashCode(), c1a_bis.hashCode());
    Assert.assertEquals(c1a.getId(), "id1");
    Assert.assertEquals(c1a.getCreator(), new Peer("a"));
    // Same id with a different creator, and a different id with the same creator, must both
    // compare unequal.
    Assert.assertNotEquals(c1a, c1b);
    Assert.assertNotEquals(c1a, c2a);
  }

}
