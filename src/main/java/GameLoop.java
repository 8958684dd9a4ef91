/**
 * Runs the game on its own thread: once the font data loads and the MIDlet's display is set, it
 * restarts the clock at 30 ticks a second, then steps and repaints once a frame until running is
 * cleared or paused is set. Only a set paused then destroys the MIDlet.
 */
public final class GameLoop
    implements Runnable
{
    static GameCanvas canvas;
    static boolean running = true;

    public GameLoop()
    {
        canvas = new GameCanvas();
    }

    public void run()
    {
        TextRenderer.loadFontData();
        // The MIDlet sets its display right after starting this thread
        while (RadikalSnowboard.display == null)
        {
            Thread.yield();
        }
        GameState.setTimer(30);
        while (running && !GameState.paused)
        {
            long start = System.currentTimeMillis();
            GameState.step();
            canvas.repaint();
            canvas.serviceRepaints();
            // Example: a 20 ms step waits 33 - 20 = 13 ms; a step over 33 ms still sleeps 1 ms.
            long wait = 1000 / 30 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(Math.max(1, wait));
            }
            catch (InterruptedException e)
            {
            }
        }
        if (GameState.paused)
        {
            // Exit was confirmed in the main menu
            RadikalSnowboard.instance.destroyApp(true);
        }
    }
}
