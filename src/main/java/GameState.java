import javax.microedition.lcdui.Graphics;

public final class GameState
{
    // States up to 99 are the menus (GameMenu), 100 and up the ride (TrackScene)
    static int state = -1;
    static int nextState = 0;
    // The state that was left at the last change
    static int previousState = -1;
    static int frameCounter = 0;
    // 30-per-second ticks that passed in this step, at least 1
    static int frameTicks = 1;
    // Frames shown of the current state
    static int framesShown = 0;
    static int holdThreshold = 8;
    static boolean loading = false;
    static boolean paused = false;
    static String[] texts = new String[RecordStorage.totalSize];
    static String[] resourcePaths = {
        "/txt_all", "/txt_en", "/txt_fr", "/txt_de", "/txt_it", "/txt_es"
    };
    private static int tickRate = 30;
    private static long clockStart;
    private static long ticksDone;

    static void requestState(int newState)
    {
        nextState = newState;
    }

    // Restarts the frame clock at the given rate, so a long load is not counted as ticks
    static void setTimer(int rate)
    {
        tickRate = rate;
        clockStart = System.currentTimeMillis();
        ticksDone = 0;
    }

    // One step of the game: the requested change of state, then the current state's update
    static void step()
    {
        long due = (System.currentTimeMillis() - clockStart) * tickRate / 1000;
        frameTicks = (int)Math.max(1, due - ticksDone);
        ticksDone += frameTicks;
        if (nextState != -1)
        {
            previousState = state;
            state = nextState;
            nextState = -1;
            framesShown = 0;
            if (state < 100)
            {
                GameMenu.enterState(state);
            }
            else
            {
                TrackScene.enterState();
            }
        }
        if (state < 100)
        {
            GameMenu.update();
        }
        else
        {
            TrackScene.updateState();
        }
        GameMenu.playTime += frameTicks;
        frameCounter++;
    }

    static void render(Graphics g)
    {
        if (loading)
        {
            return;
        }
        if (state < 100)
        {
            GameMenu.paint(g);
        }
        else
        {
            TrackScene.paintScene(g);
        }
        framesShown++;
    }

    // The phone hides the game: the music stops and a ride opens its pause menu
    static void pause()
    {
        Music.stop();
        if (state == 102)
        {
            requestState(106);
        }
    }

    static void resume()
    {
        setTimer(30);
    }
}
