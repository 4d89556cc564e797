/*
 * Runs the console-logging branch of the logger setup before the tests; the empty test only
 * triggers it.
 */
package edu.mit.media.ie.shair.middleware;

import org.testng.annotations.BeforeTest;
import org.testng.annotations.Test;

public class LoggerConfigurationTest {

	@BeforeTest
	public void configureLogger() {
		LoggerConfiguration.configureLogger(false);
	}

	@Test
	public void test() {

	}

}
