import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Music
{
    // The sound setting: nothing plays while it is off, and nothing plays until the player turns the sound on
    static boolean enabled = false;
    // The track that plays, -1 for none
    static int currentTrack = -1;
    private static Player player;
    // Counts play and stop calls, so a delayed start that was replaced does not play
    private static int playCount = 0;

    // Plays /<track>.mid after a delay of delayMs milliseconds, in place of what plays
    static synchronized void play(byte track, boolean loop, int delayMs)
    {
        if (!enabled)
        {
            return;
        }
        stop();
        currentTrack = track;
        final int count = playCount;
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(delayMs);
                    Player p = Manager.createPlayer(Music.class.getResourceAsStream("/" + track + ".mid"), "audio/midi");
                    p.realize();
                    p.setLoopCount(loop ? -1 : 1);
                    synchronized (Music.class)
                    {
                        if (count != playCount)
                        {
                            p.close();
                            return;
                        }
                        player = p;
                    }
                    p.start();
                }
                catch (Exception e)
                {
                    // No sound device: the game goes on without sound
                }
            }
        }).start();
    }

    static synchronized void stop()
    {
        playCount++;
        currentTrack = -1;
        if (player != null)
        {
            try
            {
                player.close();
            }
            catch (Exception e)
            {
            }
            player = null;
        }
    }
}
