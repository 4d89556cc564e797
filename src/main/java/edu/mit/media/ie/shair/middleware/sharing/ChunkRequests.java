/*
 * Holds the shared set of chunk requests the local peer still wants made, as one injected
 * instance.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ChunkRequest;

import java.util.HashSet;

@Singleton
public class ChunkRequests extends HashSet<ChunkRequest> {

	private static final long serialVersionUID = -5672014387648266638L;

}
