package edu.mit.media.ie.shair.middleware.common;

import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Exception thrown when access to a stream is denied or some other exception occurs
 */
public class DataAccessException extends IOException {

  private static final long serialVersionUID = 8596307933571918317L;
  
  public DataAccessException(String message, Throwable cause) {
    // A null message throws NullPointerException; a null cause makes the stack-trace copy throw as
    // well.
    super(Preconditions.checkNotNull(message));
    initCause(cause);
    // The reported trace becomes the cause's trace, not where this exception was built.
    this.setStackTrace(cause.getStackTrace());
  }
  
  public DataAccessException(String message) {
    super(Preconditions.checkNotNull(message));
  }

  public DataAccessException() {
  }
}
