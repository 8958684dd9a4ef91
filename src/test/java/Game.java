import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

// Starts the game once per JVM in the headless emulator and drives it with keys, as a player does
final class Game
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_R = -7;
    private static boolean started;

    static synchronized void start() throws Exception
    {
        if (!started)
        {
            started = true;
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "128", "160", "--propertiesjad", System.getProperty("jad"), "RadikalSnowboard" });
        }
        waitFor("the first menu", 20000, () -> GameState.state > 0 && GameState.state != 99);
    }

    static void waitFor(String what, long ms, BooleanSupplier c) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what + " (state " + GameState.state + ")", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void waitState(int s) throws Exception
    {
        waitFor("state " + s, 10000, () -> GameState.state == s && GameState.nextState == -1);
        // the state is set before it is entered: one more step
        int f = GameState.frameCounter;
        waitFor("a step", 2000, () -> GameState.frameCounter > f);
    }

    // Presses a key for a few frames, as a player does
    static void key(int code) throws Exception
    {
        int f = GameState.frameCounter;
        GameCanvas.instance.keyPressed(code);
        waitFor("a step", 2000, () -> GameState.frameCounter > f + 1);
        GameCanvas.instance.keyReleased(code);
        int g = GameState.frameCounter;
        waitFor("a step", 2000, () -> GameState.frameCounter > g + 1);
    }

    static void keys(int... codes) throws Exception
    {
        for (int c : codes)
        {
            key(c);
        }
    }

    // Moves the menu cursor to item n (from the first) and picks it
    static void pick(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            key(DOWN);
        }
        key(FIRE);
    }

    // Brings the game back to the main menu from wherever it is, through its own screens
    static void toMain() throws Exception
    {
        start();
        long end = System.currentTimeMillis() + 30000;
        while (GameState.state != 3 || GameState.nextState != -1)
        {
            assertTrue("cannot get back to the main menu from " + GameState.state, System.currentTimeMillis() < end);
            switch (GameState.state)
            {
                case 1: case 2: case 15: case 20: case 21: case 22: case 103: case 115: case 105: case 112: case 116: case 117:
                    key(FIRE);
                    break;
                case 99: case 100: case 114:
                    Thread.sleep(20);
                    break;
                case 102:
                    pause();
                    break;
                case 106:
                    pick(OptionList.itemCount - 1);
                    break;
                case 104: case 107:
                    keys(RIGHT, FIRE);
                    break;
                case 118:
                    keys(DOWN, FIRE);
                    break;
                default:
                    key(SOFT_R);
            }
        }
    }

    // Main menu > Play > Free ride or Career
    static void play(boolean career) throws Exception
    {
        toMain();
        pick(0);
        waitState(4);
        pick(career ? 0 : 1);
        waitFor("the track menu", 10000, () -> GameState.state >= 5 && GameState.state != 99);
    }

    // The right soft key during a ride opens the pause menu
    static void pause() throws Exception
    {
        key(SOFT_R);
        waitState(106);
    }

    // From the track menu: through its cards to Play, the loading screen, then the ride
    static void ride() throws Exception
    {
        for (int i = 0; i < 6 && GameState.state != 117; i++)
        {
            key(FIRE);
        }
        waitState(117);
        waitFor("the loading screen", 10000, () -> TrackScene.loadingTicks >= 10);
        key(FIRE);
        waitState(102);
    }
}
