/*
 * Passes info-level messages straight to Android's Log under the given tag.
 */
package kr.braronex.altplusmediaplayer.player.pragma;

import android.util.Log;

public class DebugLog
{
	public static void i( String tag, String msg )
	{
		Log.i( tag, msg );
	}
}
