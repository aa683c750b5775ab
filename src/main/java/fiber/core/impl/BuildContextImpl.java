/*
 * Collects build diagnostics. Each error, warn, info or debug call bumps that level's counter. If
 * the level is within the configured message level, it also prints a prefixed,
 * MessageFormat-expanded line to the given Writer or to System.out. Error counts are scoped:
 * pushErrorCount starts a fresh count and popErrorCount returns it and folds it back, so
 * getErrorCount gives the total across all open scopes.
 */
package fiber.core.impl;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Stack;

/**
 * Implementation of BuildContext
 * 
 */
public class BuildContextImpl implements BuildContext {
	
	// Indexed by message level: 0 error, 1 warning, 2 info, 3 debug.
	protected static final String[] levelPrefix = {"ERROR", "WARNING", "INFO", "DEBUG"};
	
	private final Writer writer;
	protected int messageLevel;

	/**
	 * Each entry is the current error count saved at a push and restored at the matching pop.
	 */
	protected final Stack<Integer> errorCountStack;
	protected int currentErrorCount;
	/**
	 * Running sum of every entry on errorCountStack, kept so getErrorCount needs no walk over the
	 * stack.
	 */
	protected int pushedErrorCount;
	
	protected int warningCount;
	protected int infoCount;
	protected int debugCount;

	/**
	 * Constructs a BuildContextImpl.
	 * 
	 * @param writer An optional Writer to receive status messages or null to use System.out.
	 * @param messageLevel The message level.
	 */
	public BuildContextImpl(Writer writer, int messageLevel) {
		this.writer = writer;
		// Unlike setMessageLevel, this stores the level without a range check.
		this.messageLevel = messageLevel;
		this.errorCountStack = new Stack<Integer>();

		this.currentErrorCount = 0;
		this.pushedErrorCount = 0;
	}

	/**
	 * Constructs a BuildContextImpl which sends status messages to System.out.
	 * 
	 * @param messageLevel The message level.
	 */
	public BuildContextImpl(int messageLevel) {
		this(null, messageLevel);
	}

	/**
	 * Constructs a default BuildContextImpl which sends status messages to System.out.
	 */
	public BuildContextImpl() {
		this(MESSAGE_INFO);
	}

	public int getMessageLevel() {
		return messageLevel;
	}
	
	public void setMessageLevel(int messageLevel) {
	
		if (messageLevel < MESSAGE_ERROR || messageLevel > MESSAGE_DEBUG)
			throw new IllegalArgumentException("unknown message level: " + messageLevel);
		
		this.messageLevel = messageLevel;
	}
	
	public void pushErrorCount() {
		// Example: with 2 errors, a push leaves stack [2], pushedErrorCount 2 and
		// currentErrorCount 0.
		errorCountStack.push(currentErrorCount);
		pushedErrorCount += currentErrorCount;
		currentErrorCount = 0;
	}

	public int popErrorCount() {
		// Continuing that example, 3 more errors give current 3; the pop returns 3, and pushed
		// goes to 0 while current goes to 5. A pop without a matching push fails on the empty
		// stack.
		int popErrorCount = currentErrorCount;
		pushedErrorCount -= errorCountStack.peek();
		currentErrorCount += errorCountStack.pop();
		return popErrorCount;
	}

	public int getCurrentErrorCount() {
		return currentErrorCount;
	}

	public int getErrorCount() {
		return pushedErrorCount + currentErrorCount;
	}

	public int getWarningCount() {
		return warningCount;
	}

	public int getInfoCount() {
		return infoCount;
	}

	public int getDebugCount() {
		return debugCount;
	}

	public void error(String msg, Object... args) {
		error(null, msg, args);
	}

	public void error(Location location, String msg, Object... args) {
		// Counters grow whether or not the message is printed, so counts do not depend on the
		// message level.
		currentErrorCount++;
		log(location, MESSAGE_ERROR, msg, args);
	}

	public void warn(String msg, Object... args) {
		warn(null, msg, args);
	}

	public void warn(Location location, String msg, Object... args) {
		warningCount++;
		log(location, MESSAGE_WARNING, msg, args);
	}

	public void info(String msg, Object... args) {
		info(null, msg, args);
	}

	public void info(Location location, String msg, Object... args) {
		infoCount++;
		log(location, MESSAGE_INFO, msg, args);
	}

	public void debug(String msg, Object... args) {
		debug(null, msg, args);
	}

	public void debug(Location location, String msg, Object... args) {
		debugCount++;
		log(location, MESSAGE_DEBUG, msg, args);
	}

	public boolean isDebug() {
		return messageLevel >= MESSAGE_DEBUG;
	}

	protected void log(Location location, int messageLevel, String message, Object... args) {
		// Lower levels are more severe, so a message is printed when its level is at or below the
		// configured one.
		if (messageLevel <= this.messageLevel) {
			// Varargs calls with no arguments pass an empty array, not null, so MessageFormat
			// still runs and quotes or braces in the message are interpreted.
			log(new StringBuffer(levelPrefix[messageLevel]).append(" ")
					.append(location != null ? location.toString() : "").append(": ")
					.append(args != null ? MessageFormat.format(message, args) : message).toString());
		}
	}

	protected void log(String msg) {
		if (writer != null) {
			try {
				writer.write(msg);
				writer.write("\n");
			}
			catch (IOException e) {
				System.err.println("IOException sending message to writer: " + msg);
			}
		}
		else {
			System.out.println(msg);
		}
	}
}
