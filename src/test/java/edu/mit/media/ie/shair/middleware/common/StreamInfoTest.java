/*
 * Checks StreamInfo size and checksum against an MD5 computed directly by the test, for both the
 * serializable-object and input-stream constructors.
 */
package edu.mit.media.ie.shair.middleware.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.Test;

public class StreamInfoTest {
  
  @Test
  public void createStreamInfoSerializable() throws Exception {
    StringBuilder dataBuilder = new StringBuilder();
    for(int i = 0; i < 1000; i++) {
      dataBuilder.append("Test-Test-");
    }
    String dataString = dataBuilder.toString();
    
    // Serializes the 10,000-character string the same way the constructor does, so the expected
    // size and digest cover the serialized bytes rather than the characters.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(dataString);
    byte[] data = out.toByteArray();
    oos.close();
    out.close();
    
    InputStream dataStream = new ByteArrayInputStream(data);
    
    // Algorithm names are matched case-insensitively, so "md5" selects the same digest as the
    // class constant; the format string must match the one StreamInfo uses for the strings to
    // compare equal.
    MessageDigest digest = MessageDigest.getInstance("md5");
    String checkSum = String.format("%1$032X",  new BigInteger(1, digest.digest(data)));
    dataStream.close();
    
    StreamInfo streamInfo = new StreamInfo(dataString);
    
    Assert.assertEquals(streamInfo.getStreamSize(), data.length);
    Assert.assertEquals(streamInfo.getStreamChecksum(), checkSum);
  }
  
  
  @Test
  public void createStreamInfoInputStream() throws Exception {
    byte[] data = new byte[10000];
    Arrays.fill(data, (byte) 123);
    InputStream dataStream = new ByteArrayInputStream(data);
    
    MessageDigest digest = MessageDigest.getInstance("md5");
    String checkSum = String.format("%1$032X",  new BigInteger(1, digest.digest(data)));
    
    // The 10,000 bytes take two 8192-byte reads (8192 then 1808), exercising the partial-buffer
    // update.
    StreamInfo streamInfo = new StreamInfo(dataStream);
    dataStream.close();
    
    Assert.assertEquals(streamInfo.getStreamSize(), 10000L);
    Assert.assertEquals(streamInfo.getStreamChecksum(), checkSum);
  }
  

}
