package edu.mit.media.ie.shair.middleware;

import de.mindpipe.android.logging.log4j.LogCatAppender;

import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Logger configuration for the framework.
 * 
 *
 */
public final class LoggerConfiguration {

	private static boolean configured = false;
	
	private LoggerConfiguration(){
		
	}
	
	/**
	 * A method to configure the logger facility to be used 
	 * by ShAir. This logger configuration works with Android
	 * and with any other environment.
	 * 
	 * @param isAndroid a flag to indicate whether this method
	 * is being executed in the Android OS or not.
	 */
	public static void configureLogger(boolean isAndroid){
		// The flag makes repeated calls harmless: without it each call would add one more appender
		// to the root logger and every message would be printed again.
		if(!configured){
			configured = true;
			Logger root = Logger.getRootLogger();
			if(isAndroid){
				// The pattern is only the message and a newline, since the Android log records
				// level and tag on its own.
				Layout logCatLayout = new PatternLayout("%m%n");
				LogCatAppender android= new LogCatAppender(logCatLayout);
				root.addAppender(android);
			}else{
				ConsoleAppender console = new ConsoleAppender();
				console.setEncoding("UTF-8");
				// The writer is set explicitly so the console output is UTF-8 whatever the
				// platform default charset is.
				console.setWriter(new OutputStreamWriter(System.out, Charset.forName("UTF-8")));
				console.setLayout(new PatternLayout("%-5p [%t]: %m%n"));
				root.addAppender(console);
			}
			root.setLevel(Level.DEBUG);
			org.apache.log4j.Logger.getLogger("edu.mit.media.ie.shair.middleware").setLevel(Level.DEBUG);
		}
	}

}
