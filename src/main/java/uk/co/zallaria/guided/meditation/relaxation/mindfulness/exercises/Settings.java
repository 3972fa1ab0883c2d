package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

/**
 * This class is used to configure the application
 */
public class Settings
{
	// -----------------------------------
	/**
	 * The version of the application
	 */
	// -----------------------------------
	public static String appVersion												= "0.0.3";

	// -----------------------------------
     /**
      * Debug Mode
      */
	// -----------------------------------
	public static boolean isLogDebug												= false;

	// -----------------------------------
     /**
      * Developer Mode
      */
	// -----------------------------------
	public static boolean developerMode											= false;

	// -----------------------------------
     /**
      * Debug Mode for clocks
      */
	// -----------------------------------
	public static boolean isClockDebug												= false;

	// -----------------------------------
     /**
      * Debug Mode for buy days
      */
	// -----------------------------------
	public static boolean isBuyDebug												= false;

	// -----------------------------------
     /**
      * Length of time to listen to meditations
      */
	// -----------------------------------
	public static long medClockTime 												= 8 * 60 * 60 * 1000;

	// -----------------------------------
     /**
      * Debug Length of time to listen to meditations
      */
	// -----------------------------------
	public static long debugMedClockTime 											= 20 * 1000;

	// -----------------------------------
     /**
      * Hour used for the daily lesson clock
      */
	// -----------------------------------
	public static int lessonClockHour												= 4;

}
