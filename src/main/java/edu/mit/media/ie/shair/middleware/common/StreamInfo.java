/*
 * Records a byte count and, except when built from a size alone, an MD5 checksum for data from a
 * byte array, a serialized object or an input stream read to its end. Each digesting constructor
 * gets a fresh digest from getDigestAlgorithm and formats it the same way, so equal bytes from
 * different sources give equal checksum strings.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class is used to contain some information about a stream, used
 * to verify the integrity of a stream for example.
 */
public class StreamInfo {
  private static final int BUFFER_SIZE = 8192;
  private static final String DIGEST_ALGORITHM = "MD5";
  
  private final long streamSize;
  private final String checksum;
  
  
  public StreamInfo(byte[] data) {
    MessageDigest digest = getDigestAlgorithm();
    // BigInteger with signum 1 reads the digest as a non-negative number, and the format writes it
    // as uppercase hex zero-padded to 32 digits, the length of a 16-byte MD5 digest.
    this.checksum = String.format("%1$032X",  new BigInteger(1, digest.digest(data)));
    this.streamSize = data.length;
  }
  
  public StreamInfo(long streamSize) {
    // No checksum is computed here, so getStreamChecksum returns null for objects built this way.
    this.checksum = null;
    this.streamSize = streamSize;
  }
  
  public StreamInfo(String checksum, long streamSize) {
    super();
    this.checksum = Preconditions.checkNotNull(checksum);
    this.streamSize = streamSize;
  }

  public StreamInfo(Serializable object) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bos);
    out.writeObject(Preconditions.checkNotNull(object));
    // The size and checksum describe the Java serialization of the object, not its in-memory form.
    byte[] buffer = bos.toByteArray();
    MessageDigest digest = getDigestAlgorithm();
    digest.update(buffer);
    out.close();
    bos.close();
    BigInteger digestValue = new BigInteger(1, digest.digest());
    this.streamSize = buffer.length;
    this.checksum = String.format("%1$032X", digestValue);

  }

  public StreamInfo(InputStream stream) throws IOException {
    super();
    Preconditions.checkNotNull(stream);
    MessageDigest digest = getDigestAlgorithm();
    int size = 0;
    int readBytes;
    byte[] buffer = new byte[BUFFER_SIZE];
    // Reads until read reports no more bytes, feeding only the filled part of the buffer to the
    // digest.
    while((readBytes = stream.read(buffer)) > 0) {
      size += readBytes;
      digest.update(buffer, 0, readBytes);
    }
    BigInteger digestValue = new BigInteger(1, digest.digest());
    this.checksum = String.format("%1$032X", digestValue);
    this.streamSize = size;
    
  }
  

  public long getStreamSize() {
    return streamSize;
  }

  public String getStreamChecksum() {
    return checksum;
  }
  
  public static MessageDigest getDigestAlgorithm() {
    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
    } catch (NoSuchAlgorithmException e) {
      // This will never happen. Just to make happy the compiler
      
    }
    return digest;
  }
  
}
