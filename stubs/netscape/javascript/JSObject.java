/*
 * Stand-in for the browser's JavaScript bridge (a host part that cannot be had here): one plain
 * window object with the members SpyCD calls. It reports a Netscape 4 browser, and eval runs no
 * script but keeps each one in the static list scripts, where a test can read it. On JDK 17 the
 * JDK's own class of this name wins at run time; a JVM without jdk.jsobject loads this one.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Vector;

public class JSObject
	{
	public static Vector scripts = new Vector();

	public static JSObject getWindow(Applet applet)
		{
		return new JSObject();
		}

	public Object getMember(String name)
		{
		if (name.equals("appName"))
			return "Netscape";
		if (name.equals("appVersion"))
			return "4.0";
		if (name.equals("name"))
			return "";
		return this;
		}

	public Object eval(String script)
		{
		scripts.addElement(script);
		return null;
		}
	}
