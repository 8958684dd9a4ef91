/*
 * Shows an ad screen before the game starts and another when the app is destroyed. start() builds
 * an ad configuration table and hands it to the ad manager until the manager's startMainApp flag
 * is set; after that it runs startMainApp(). On its first call, startMainApp() creates the game
 * loop thread and the canvas; on later calls it resumes the canvas. Static flags keep each ad
 * screen from being built twice.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RadikalSnowboard extends UVserv
{
	static RadikalSnowboard instance = null;
	static GameLoop		gameLoop;
	static Display	display;
	private static Thread		mainThread;
	public static boolean	ms_bMidletStarted	= false;
	
	static java.util.Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;
	
	public void pauseMainApp()
	{
		GameLoop.canvas.hideNotify();
	}// pauseMainApp
	
	public void startMainApp( )
	{
		System.gc();
		// The first call builds the game; later calls come on resume and only re-show the canvas.
		if( ms_bMidletStarted == false )
		{
			instance = this;
			gameLoop = new GameLoop();
			mainThread = new Thread( gameLoop );
			// The game loop thread is already running while the display setup below happens.
			mainThread.start();
			
			display = Display.getDisplay( instance );
			display.setCurrent( GameLoop.canvas );
			GameCanvas.numColors = display.numColors();
			GameCanvas.platform = System.getProperty("microedition.platform");
			display.setCurrent( GameCanvas.instance );
			
			System.gc();
			ms_bMidletStarted = true;
		}
		else
		{
			//Resume the main app
			GameLoop.canvas.showNotify(); 
		}
	}// startMainApp
	
	
	public void destroyApp( boolean bCondicional )
	{
		// Any exception from shutdown or the ad manager is swallowed, so destroyApp never throws.
		try{
			AppLifecycle.onDestroy();
			vservMidlet = this;
			// onDestroy above runs on every call, but the end ad is built only on the first call.
			if(isEndInstanceRunning){ return; }
			isEndInstanceRunning = true;
			
        	configHashTable = new java.util.Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("zoneId", "YOUR_ZONE_ID");
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdTemplate", "staticAd_end.txt");
			configHashTable.put("showAds", "true");
			
        	new VservManager(vservMidlet, configHashTable).showAtEnd();
		}catch(Exception e){}
	}// destroyApp
	
	public void pauseApp()
	{
		// Pauses reach the canvas only once the flag is set, the same flag that lets start() call
		// startMainApp().
		if(!VservManager.startMainApp){
			return;
		}
		else
			pauseMainApp();
	}
	
	public void constructorMainApp()
	{}

	protected void start() 
	{
		if(VservManager.startMainApp){
			startMainApp();
			return;
		}
		
		// A second start() before the flag is set returns without building another start ad.
		if(isStartInstanceRunning){ return; }
		isStartInstanceRunning = true;
		
        configHashTable = new java.util.Hashtable();
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds", "true");
        
        new VservManager(this, configHashTable).showAtStart();
	}
}// end_class_RadikalSnowboard
