// Stand-in for the ad SDK's manager (the SDK is not served by any registry here).
// With no ad to show, the start ad starts the main app at once and the end ad ends the MIDlet.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager
{
	public static boolean startMainApp = false;
	private MIDlet midlet;

	public VservManager( MIDlet midlet, Hashtable config )
	{
		this.midlet = midlet;
	}

	public void showAtStart()
	{
		startMainApp = true;
		((UVserv)midlet).startMainApp();
	}

	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}// end_class_VservManager
