package edu.mit.media.ie.shair.middleware.net;

import java.io.Serializable;

/**
 * This class represents a network address, i.e. something that identifies a peer like a MAC address or an IP address.
 * It is implemented as an interface rather than a class because different Networks require different addresses.
 */
public interface NetworkAddress extends Serializable {

}
