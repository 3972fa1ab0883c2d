/*
 * Builds one self-closing XML element string from a tag name and alternating name/value arguments.
 * Values are escaped, and an appversion attribute and an elapsed apptime attribute are added.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Settings;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;

public class XMLHelper
{
	public static String escapeXML(String target)
	{
		String ret="ESCAPEERROR";
		try
		{
			// The ampersand is replaced first so the entities added afterwards are not escaped
			// again, e.g. "a<b" becomes "a&lt;b". Null input returns null, and a failure returns
			// "ESCAPEERROR".
			ret = target==null ? null : target
							.replaceAll("&","&amp;")
							.replaceAll("<","&lt;")
							.replaceAll(">","&gt;")
							.replaceAll("'","&apos;")
							.replaceAll("\"","&quot;");
		}
		catch(Exception e)
		{
			MLog.info("Exception escaping "+target,e);				
		}
		return ret;
	}
	
	public static String makeMessage(String type,Object ...nameValuePairs)
	{
		String ret = "<"+type;
		boolean isName = true, setAppVersion = false;
		String name = "";
		for(Object s:nameValuePairs)
		{
			if(isName)
			{
				isName = false;
				name = s + "";
			}
			else
			{
				String value = s + "";
				isName = true;
				// A null value, or the string "null", drops the whole pair. A trailing name with
				// no value is ignored, and names are not escaped.
				if(!"null".equals(value))
				{
					if("appversion".equals(name)) setAppVersion = true;
					ret += " "+name+"=\""+escapeXML(value)+"\"";
				}
			}
		}
		// makeMessage("ping", "user", 5) gives <ping user="5" appversion="…" apptime="…" />,
		// unless the caller passed its own appversion.
		if(setAppVersion == false) ret +=" appversion=\""+Settings.appVersion+"\"";
		// The first message seen with a negative lastCreate sets it to now, so its apptime is
		// about zero.
		if(Sublime.lastCreate < 0) Sublime.lastCreate = System.currentTimeMillis();
		ret +=" apptime=\""+(System.currentTimeMillis()-Sublime.lastCreate)+"\"";
		return ret+" />";
	}
}
