public final class AppLifecycle
{
    // The MIDlet is being destroyed: nothing of the game runs on after it
    static void onDestroy()
    {
        GameLoop.running = false;
        Music.stop();
    }
}
