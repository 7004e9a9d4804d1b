/*
 * Writes a debug-level Android log line, prefixing the message with " :: ".
 */
package app.book.reader;

import android.util.Log;

public class DebugLog
{
	public static void debug(String tag, String s)
	{
		Log.d(tag, " :: " + s);
	}
}
