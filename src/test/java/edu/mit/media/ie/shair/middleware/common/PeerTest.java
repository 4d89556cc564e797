/*
 * Checks that peers compare and hash by their id string, including two peers built without an id.
 */
package edu.mit.media.ie.shair.middleware.common;

import org.testng.Assert;
import org.testng.annotations.Test;

public class PeerTest {
  
  @Test
  public void createPeerString() {
    Peer p1 = new Peer("p1");
    Peer p1bis = new Peer("p1");
    Peer p2 = new Peer("p2");
    
    Assert.assertEquals(p1, p1bis);
    Assert.assertEquals(p1.hashCode(), p1bis.hashCode());
    Assert.assertEquals(p1.getPeerId(), "p1");
    Assert.assertNotEquals(p1, p2);
  }
  
  @Test
  public void createPeer() {
    // Both get the same default id, so they are equal even though neither was given one.
    Peer p1 = new Peer();
    Peer p2 = new Peer();
    
    Assert.assertEquals(p1, p2);
    Assert.assertEquals(p1.hashCode(), p2.hashCode());
  }

}
