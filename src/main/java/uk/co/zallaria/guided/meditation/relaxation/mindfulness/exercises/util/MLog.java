/*
 * Writes log messages to Android's Log, tagged with a short class name and method name taken from
 * a fixed depth of the current stack. Info messages appear only when Settings.isLogDebug is set.
 * Errors are also formatted with XMLHelper and passed to remoteLog regardless of that flag.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util;

import android.util.Log;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Settings;

/**
 * For logging. Tags each message with the calling class and method.
 */
public class MLog {


	public static void info(String msg) {
		if (Settings.isLogDebug) {
			// Frame 3 is read as the calling method, so calling these through another helper would
			// shift the tag. The package is cut off: a.b.Library becomes Library.
			String className = Thread.currentThread().getStackTrace()[3].getClassName(); 
			Log.i(className.substring(className.lastIndexOf('.')+1)+"."+Thread.currentThread().getStackTrace()[3].getMethodName(),msg);
		}
	}
	
	public static void error(String msg) {
		StackTraceElement el = Thread.currentThread().getStackTrace()[3];
		String className =  el.getClassName(); 
		className = className.substring(className.lastIndexOf('.')+1);
		String methodName = el.getMethodName();
		int lineNumber = el.getLineNumber();
		// Short location string, e.g. Library.getXML line N, which is escaped before embedding.
		String stack = className + "." + methodName + " line " + lineNumber;
		remoteLog(XMLHelper.makeMessage("error", "message", msg, "stack", XMLHelper.escapeXML(stack)));
		if (Settings.isLogDebug) {
			Log.e(className+"."+methodName,msg);
		}
	}
	
	public static void error(String msg, Throwable th) {
		StackTraceElement el = Thread.currentThread().getStackTrace()[3];
		String className =  el.getClassName(); 
		className = className.substring(className.lastIndexOf('.')+1);
		String methodName = el.getMethodName();
		int lineNumber = el.getLineNumber();
		String stack = "ERROR";
		try {
			stack = getStackTrace(th);
			Throwable cause = th.getCause();
			// The cause's trace is appended once; deeper causes are not followed. If building the
			// trace throws, whatever was built so far is sent, or ERROR if nothing was built.
			if ((cause!=null)&&(cause!=th)) {
					String causeString = getStackTrace(cause);
					stack+=" CAUSED BY " + cause.getClass() + " " + cause.getMessage() + " " + causeString; 
			}
		} catch (Exception ex) {
			info("Exception remote logging " + msg);
		}
		remoteLog(XMLHelper.makeMessage("error", "message", msg,"exception", th.getClass() + " " + th.getMessage(),"stack", stack));
		if (Settings.isLogDebug) {
			Log.e(className+"."+methodName,msg,th);
		}
	}
	/** logs tagged with the caller from 3 calls ago. */
	public static void info(String msg,Throwable th) {
		if (Settings.isLogDebug) {
			String className = Thread.currentThread().getStackTrace()[3].getClassName(); 
			Log.i(className.substring(className.lastIndexOf('.')+1)+"."+Thread.currentThread().getStackTrace()[3].getMethodName(),msg, th);
		}
	}

	static void remoteLog(String message) {
	}

	/**
	 * Lists at most the first 100 frames, each rendered as Class.method N and followed by a comma,
	 * including after the last frame.
	 */
	public static String getStackTrace(Throwable th) {
		String ret = "";
		StackTraceElement[] els = th.getStackTrace();
		int n = els.length;
		for (int i = 0; i < n && i < 100; i++) {
			StackTraceElement ex = els[i];
			String className = ex.getClassName() ;
			className = className.substring(className.lastIndexOf('.')+1);
			String methodName = ex.getMethodName();
			int lineNumber = ex.getLineNumber();
			ret +=  className + "." + methodName + " " + lineNumber + ",";
		}
		return ret;
	}
}
