/*
 * Sends log output to the console as bare message lines at INFO and above. Each call adds another
 * appender, so calling it twice prints every line twice.
 */
package com.liferay.tools.patching.init;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Sets log4j up: messages go to the console as they are.
 */
public class Init {

	public static void init() {
		Logger rootLogger = Logger.getRootLogger();

		rootLogger.addAppender(new ConsoleAppender(new PatternLayout("%m%n")));
		rootLogger.setLevel(Level.INFO);
	}

}
