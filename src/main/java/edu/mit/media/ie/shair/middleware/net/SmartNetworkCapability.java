package edu.mit.media.ie.shair.middleware.net;

/**
 * This interface represents the controller on the <b>start</b> and <b>stop</b> of the NetworkDriver. 
 */
public interface SmartNetworkCapability {
	
	/**
	 * Suggest to the Network Driver to stop. Warning, this does not mean that
	 * the NetworkDriver *must* stop. 
	 */
	public void suggestStopReconfiguration();

	/**
	 * Suggest to the Network Driver to start. Warning, this does not mean that
	 * the NetworkDriver *must* start. 
	 */
	public void suggestStartReconfiguration();

}
