/*
 * Builds log text by filling placeholders in message templates, then sends it to
 * java.util.logging. getInstance returns one shared factory whose build call creates a
 * LoggerMessage. That message starts with the template text of a LoggerMessageId and the INFO
 * level. Chained add calls replace '?' marks in order, setLogLevel optionally changes the level,
 * and log writes the result through a logger named after the class name passed to build.
 */
package gr.dorveria.bambasclient.model.general;

import com.dalderia.types.LogLevel;
import com.dalderia.types.LoggerMessageId;

public class Logger
{
	/**
	 * The instance is created when this holder class is first loaded, on the first getInstance
	 * call, and the JVM makes that class initialisation thread-safe.
	 */
	private static class SingletonHolder
	{
		protected static final Logger _instance = new Logger();
	}

	public static Logger getInstance()
	{
		return SingletonHolder._instance;
	}

	public LoggerMessage build(String className, LoggerMessageId msgId)
	{
		return new LoggerMessage(className, msgId);
	}

	public class LoggerMessage
	{
		private String _classname;
		private String _text;
		private LogLevel _ll;

		public LoggerMessage(String className, LoggerMessageId msgId)
		{
			_ll = LogLevel.INFO;
			_classname = className;
			_text = msgId.getText();
		}

		public String getClassName()
		{
			return _classname;
		}

		public String getText()
		{
			return _text;
		}

		/**
		 * Each add overload replaces only the first remaining '?', so calls must follow
		 * placeholder order; e.g. template "x=? y=?" with add(1).add(true) gives "x=1 y=true".
		 * Once no '?' is left, further adds leave the text unchanged.
		 */
		public LoggerMessage add(boolean value)
		{
			_text = _text.replaceFirst("\\?", value ? "true" : "false");
			return this;
		}

		public LoggerMessage add(float value)
		{
			_text = _text.replaceFirst("\\?", String.valueOf(value));
			return this;
		}

		public LoggerMessage add(double value)
		{
			_text = _text.replaceFirst("\\?", String.valueOf(value));
			return this;
		}

		public LoggerMessage add(int value)
		{
			_text = _text.replaceFirst("\\?", String.valueOf(value));
			return this;
		}

		public LoggerMessage add(long value)
		{
			_text = _text.replaceFirst("\\?", String.valueOf(value));
			return this;
		}

		/**
		 * The value is quoted, so '$' or '\' in it are written as they are.
		 */
		public LoggerMessage add(String value)
		{
			_text = _text.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(value));
			return this;
		}

		public LoggerMessage setLogLevel(LogLevel ll)
		{
			_ll = ll;
			return this;
		}

		public LogLevel getLogLevel() {
			return _ll;
		}

		public void log() {
			java.util.logging.Logger logger = java.util.logging.Logger.getLogger(getClassName());

			// Any level without its own case is logged as info; a level set to null makes this
			// switch throw NullPointerException.
			switch (getLogLevel()) {

				case SEVERE:
					logger.severe(getText());
					break;

				case WARNING:
					logger.warning(getText());
					break;

				case INFO:
					logger.info(getText());
					break;

				case FINE:
					logger.fine(getText());
					break;

				default:
					logger.info(getText());
					break;
			}
		}
	}
}
