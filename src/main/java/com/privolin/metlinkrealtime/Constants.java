package com.privolin.metlinkrealtime;

/**
 * Shared keys, intent ids and defaults used across the widget, settings screens and database
 * loaders.
 */
public class Constants {

	/**
	 * General. The system property metlink.realtime.url points the realtime page elsewhere.
	 */
	public static final String BASE_DATA_URL = System.getProperty("metlink.realtime.url", "https://www.metlink.org.nz/realtime-display/");

	///
	/// INTENTS usually used when the clock alarm goes off (cause an update etc). They are created from the widget provider on update events. They are distinguished from
	/// one another using different action strings.
	///
	public static final String REFRESH_WIDGET_ACTION = " REFRESH_WIDGET_ACTION";			// Refresh the display itself
	/**
	 * Used as the PendingIntent request code; each action keeps its own code so the system does
	 * not treat two pending intents as one.
	 */
	public static final int REFRESH_WIDGET_INTENT_ID = 1001;
	public static final String SWITCH_PAGE_WIDGET_ACTION = "SWITCH_PAGE_WIDGET_ACTION";	// Switch to another stop
	public static final int SWITCH_PAGE_INTENT_ID = 1002;
	public static final String CONFIG_WIDGET_ACTION = "CONFIG_WIDGET_ACTION";			// Go into user tap mode to set-up.
	public static final int CONFIG_INTENT_ID = 1003;
	public static final String PROPAGATE_WIDGET_ACTION = "PROPAGATE_WIDGET_ACTION";		// Tell the processService to fetch new data. Specific when used with a NETWORK_STATUS.
	public static final int PROPAGATE_WIDGET_ACTION_ID = 1004;
	public static final String ALERT_WIDGET_ACTION = "ALERT_WIDGET_ACTION";				// Fetch alert data.
	public static final int ALERT_INTENT_ID = 1005;
	public static final String NETWORK_STATUS = "NETWORK_STATUS";						// Check whether we are on wifi or not.
	public static final int NETWORK_STATUS_ACTION_ID = 1006;


	/**
	 * Urls to parsers
	 */
	public static final String CSV_FILENAME = "stops.csv";
	// The system property metlink.csv.url points the stop list elsewhere.
	public static final String CSV_URL = System.getProperty("metlink.csv.url", "http://www.metlink.org.nz/assets/Metlink-Widget/metwidget.csv");

	/**
	 * Display strings
	 */
	public static final CharSequence INITIALIZING_TOAST_STRING = "Metlink Widget will now pull in a stop database. This only happens once and may take 1-2 minutes.";
	public static final CharSequence MINUTES_IDENTIFIER = " mins";
	public static final CharSequence DUE_IDENTIFIER = "Due";

	/**
	 * Default preferences
	 */
	public static final String DEFAULT_STOP_ONE = "WELL";
	/**
	 * Stop code paired with DEFAULT_STOP_NAME_TWO; the two lists are matched by position.
	 */
	public static final String DEFAULT_STOP_TWO = "5010";
	public static final String DEFAULT_STOP_NAME_ONE= "Wgtn Station";
	public static final String DEFAULT_STOP_NAME_TWO = "Lambton Quay - Cable Car";
	/**
	 * Kept as a String because preference values are read back as text.
	 */
	public static final String DEFAULT_REFRESH_INTERVAL = "15";

	/**
	 * Day first, 24-hour clock, for example "05-03-2014 17:45".
	 */
	public static final String STANDARD_DATE_FORMAT = "dd-MM-yyyy HH:mm";

	public static final String STOP_DATABASE_FILENAME = "stops.db";
	public static final String TIMETABLE_DATABASE_FILENAME = "timetable.db";

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
	 */
	public static final long DAY_MILLI_CONST = 86400000;
}
