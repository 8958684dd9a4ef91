// Stand-in for the ad SDK's MIDlet base class (the SDK is not served by any registry here).
// It shows no ads: startApp() hands on to the subclass's start().
import javax.microedition.midlet.MIDlet;

public abstract class UVserv extends MIDlet
{
	protected abstract void start();

	public abstract void startMainApp();

	public abstract void pauseMainApp();

	public abstract void constructorMainApp();

	protected void startApp()
	{
		start();
	}
}// end_class_UVserv
