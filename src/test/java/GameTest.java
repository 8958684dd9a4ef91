/*
 * Drives one shared emulated game through JUnit tests run in name order, walking menus and rides
 * with the Game helper's keys and checking the static fields of GameState, GameMenu, TrackScene,
 * Music and RecordStorage. Helpers read private members by reflection, hold keys until a condition
 * holds, and script jumps and tricks from the rider's phase. The tests depend on one another: j06
 * and j10 leave a free-ride best and a won track that j16 expects, and several tests reset saved
 * records for the tests after them.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// One test per job of the game (issue 10), in the order a player meets them, then the rules they rest on.
// All tests share one game started in the headless emulator; z15 (Exit) ends it and runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    /**
     * Reads a static int field by reflection, private or not; the null target works because the
     * field is static. A name that c does not declare throws NoSuchFieldException.
     */
    static int field(Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    /**
     * Wraps the checked reflection failure in an AssertionError, so the score can be read inside
     * BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    static int scoreTotal()
    {
        try
        {
            return field(TrackScene.class, "scoreTotal");
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Index 0 is the player's rider, the same slot Sprites.spawnParticles uses for the player's
     * spray.
     */
    static MoverSprite rider()
    {
        return TrackScene.riders[0];
    }

    // Holds a key until the condition holds (or the timeout), then lets it go
    static void hold(int code, long ms, java.util.function.BooleanSupplier until) throws Exception
    {
        GameCanvas.instance.keyPressed(code);
        try
        {
            Game.waitFor("a held key's effect", ms, until);
        }
        finally
        {
            // Releasing in finally keeps a timed-out wait from leaving the key down for every
            // later test.
            GameCanvas.instance.keyReleased(code);
        }
    }

    // Jumps with fire and returns when the rider is in the air
    static void jump() throws Exception
    {
        // The condition also ends when the ride is left, so a ride that has ended returns without
        // a jump instead of timing out.
        Game.waitFor("the rider on the ground", 5000, () -> GameState.state != 102 || rider().phase == 0 && !rider().airborne);
        if (GameState.state != 102)
        {
            return;
        }
        // Fire is held only until phase 11 and then let go; the jump counts once airborne is set.
        hold(Game.FIRE, 3000, () -> rider().phase == 11);
        Game.waitFor("a jump", 3000, () -> rider().airborne);
    }

    // A jump with a trick: fire held in the air starts it and adds its points while it is held
    static void trick(long holdMs) throws Exception
    {
        jump();
        if (GameState.state != 102)
        {
            return;
        }
        // A fresh press after jump let fire go; holdMs sets how long it stays down once phase 4 is
        // reached.
        GameCanvas.instance.keyPressed(Game.FIRE);
        try
        {
            Game.waitFor("a trick", 3000, () -> rider().phase == 4);
            Thread.sleep(holdMs);
        }
        finally
        {
            GameCanvas.instance.keyReleased(Game.FIRE);
        }
    }

    @Test
    public void j01_startShowsSplashThenLanguageMenu() throws Exception
    {
        Game.start();
        Game.waitState(1);
        assertTrue(VservManager.startMainApp && RadikalSnowboard.ms_bMidletStarted);
        // first start (empty RMS): the splash screens lead to the language menu through the loading step
        assertEquals(1, GameState.state);
        // A previous state of 99 shows that the language menu was entered from the loading state.
        assertEquals(99, GameState.previousState);
        assertEquals(5, OptionList.itemCount);
        // No track plays because Music.enabled starts false, so play returns before choosing one.
        assertEquals(-1, Music.currentTrack);
    }

    @Test
    public void j02_languageIsChosenLoadedAndSaved() throws Exception
    {
        Game.start();
        assertEquals(1, GameState.state);
        // pick(1) presses DOWN once and then FIRE, so the second language, index 1, is chosen.
        Game.pick(1);
        Game.waitState(2);
        assertEquals(1, GameMenu.language);
        // Text 169 being set shows that the chosen language's texts reached GameState.texts.
        assertNotNull(GameState.texts[169]);
        // Clearing language and reloading record 2 proves the choice was saved, not only held in
        // memory.
        GameMenu.language = -1;
        assertTrue(RecordStorage.loadState(2));
        assertEquals(1, GameMenu.language);
        // Options > Language (state 15) changes it again
        Game.pick(1);
        Game.waitState(3);
        // Main menu item 3 is Options (9); its last item opens the language screen (15).
        Game.pick(3);
        Game.waitState(9);
        Game.pick(OptionList.itemCount - 1);
        Game.waitState(15);
        Game.pick(0);
        Game.waitState(9);
        assertEquals(0, GameMenu.language);
        assertNotNull(GameState.texts[169]);
        // toMain first, so the reload reads what the language screen saved.
        Game.toMain();
        GameMenu.language = -1;
        assertTrue(RecordStorage.loadState(2));
        assertEquals(0, GameMenu.language);
    }

    @Test
    public void j03_soundQuestionAndMainMenuItems() throws Exception
    {
        Game.toMain();
        // The sound answer given in j02 left music enabled, with track 0 playing in the main menu.
        assertTrue(Music.enabled);
        assertEquals(0, Music.currentTrack);
        // Play, Stats, (Character: j04), Options, Help, About, Exit; the right soft key goes back
        int[] targets = { 4, 8, -1, 9, 10, 11, 12 };
        // pick counts DOWN presses from the current cursor, so each pick assumes the main menu
        // puts its cursor back on the first item, as r3 checks.
        for (int i = 0; i < targets.length; i++)
        {
            if (targets[i] != -1)
            {
                Game.pick(i);
                Game.waitState(targets[i]);
                Game.key(Game.SOFT_R);
                Game.waitState(3);
            }
        }
    }

    @Test
    public void j04_characterIsChosenSavedAndRides() throws Exception
    {
        // the first career goes through the character screen
        Game.play(true);
        // State 14 is the character screen, which this first career opens before any track menu.
        assertEquals(14, GameState.state);
        // The preview wraps over three characters: right from 0 gives 1, two more rights give 2
        // and then 0, and left from 0 gives 2.
        Game.key(Game.RIGHT);
        assertEquals(1, GameMenu.characterPreview);
        Game.keys(Game.RIGHT, Game.RIGHT);
        assertEquals(0, GameMenu.characterPreview);
        Game.key(Game.LEFT);
        assertEquals(2, GameMenu.characterPreview);
        assertEquals("ROBERTO", GameMenu.characterName);
        // Picking the second item keeps preview 2 as the character and returns to the main menu.
        Game.pick(1);
        Game.waitState(3);
        assertEquals(2, GameMenu.character);
        GameMenu.character = 0;
        // Record 1 holds the character; reloading it after clearing the field proves it was saved.
        assertTrue(RecordStorage.loadState(1));
        assertEquals(2, GameMenu.character);
        Game.play(false);
        Game.ride();
        // The free ride uses the saved character: the rider's spriteIndex equals it.
        assertEquals(2, rider().spriteIndex);
    }

    @Test
    public void j05_careerTrackCardInfoAndLoading() throws Exception
    {
        Game.play(true);
        // With a character already chosen, the career goes straight to the track menu (5) in game
        // mode 0.
        assertEquals(5, GameState.state);
        assertEquals(0, TrackScene.gameMode);
        // only unlocked tracks can be picked
        Game.key(Game.RIGHT);
        // Right reaches track 1 only when a track has been won; otherwise the cursor stays on 0.
        assertEquals(TrackScene.tracksWon > 0 ? 1 : 0, GameMenu.selectedTrack);
        Game.keys(Game.LEFT);
        assertEquals(0, GameMenu.selectedTrack);
        // Each fire steps the track card's panelStep once, 2, 3, then 4; the fourth fire opens the
        // loading screen (117).
        Game.key(Game.FIRE);
        assertEquals(2, field(GameMenu.class, "panelStep"));
        Game.key(Game.FIRE);
        assertEquals(3, field(GameMenu.class, "panelStep"));
        Game.key(Game.FIRE);
        assertEquals(4, field(GameMenu.class, "panelStep"));
        Game.key(Game.FIRE);
        Game.waitState(117);
        // The test waits for the sprite load to finish and for ten loading ticks before pressing
        // fire, as Game.ride does.
        Game.waitFor("the loading bar", 10000, () -> Sprites.loadedCount == Sprites.totalCount && TrackScene.loadingTicks >= 10);
        Game.key(Game.FIRE);
        Game.waitState(102);
        assertEquals(0, TrackScene.trackIndex);
        assertEquals(0, TrackScene.gameMode);
    }

    @Test
    public void j06_freeRideKeepsBestScore() throws Exception
    {
        Game.play(false);
        // Free ride opens its track menu as state 6, in game mode 1.
        assertEquals(6, GameState.state);
        assertEquals(1, TrackScene.gameMode);
        Game.ride();
        trick(100);
        Game.waitFor("the trick's score", 10000, () -> scoreTotal() > 0);
        int score = scoreTotal();
        // At 300 ticks a second a 33 ms step is due about 10 ticks, so the ride runs about ten
        // times as fast and reaches its end (116) sooner.
        GameState.setTimer(300);
        Game.waitState(116);
        assertEquals(Math.max(score, TrackScene.bestFreeRideScores[0]), TrackScene.bestFreeRideScores[0]);
        // The stored best must be at least the score read before the ride ended.
        assertTrue(TrackScene.bestFreeRideScores[0] >= score);
        Game.key(Game.FIRE);
        Game.waitState(6);
    }

    @Test
    public void j07_ridingSteerBrakeJumpTrickScoreAndEnd() throws Exception
    {
        Game.play(false);
        Game.ride();
        // Speed above 600 is taken as full speed before steering is measured.
        Game.waitFor("full speed", 5000, () -> rider().speed > 600);
        int x = rider().posX;
        // Right is held until velocity passes 1000; the position must then grow past its earlier
        // value.
        hold(Game.RIGHT, 3000, () -> rider().velocity > 1000);
        Game.waitFor("steering", 3000, () -> rider().posX > x);
        int speed = rider().speed;
        // DOWN brakes: it is held until speed falls more than 100 below the value read before.
        hold(Game.DOWN, 3000, () -> rider().speed < speed - 100);
        // a trick in the air: fire alone is trick 4 until tricksUnlocked unlocks the others
        trick(100);
        // The three-argument form compares as doubles within 4: with tricks unlocked actionType
        // must lie in 0..4, otherwise in 0..8.
        assertEquals(TrackScene.tricksUnlocked > 0 ? 0 : 4, rider().actionType, 4);
        assertTrue(TrackScene.comboCount > 0 && TrackScene.comboShown);
        Game.waitFor("the landing", 5000, () -> !rider().airborne);
        Game.waitFor("the combo's score", 10000, () -> scoreTotal() > 0);
        // the track's end slows the rider down, then the results
        GameState.setTimer(300);
        // At ten times speed the end of the track passes through 114 before the results (116),
        // where the rider has stopped.
        Game.waitState(114);
        Game.waitState(116);
        assertEquals(0, rider().speed);
    }

    @Test
    public void j08_eventPromptFailRetryClearAndReward() throws Exception
    {
        Game.play(true);
        Game.ride();
        // a landed trick's points are banked once, not again at the prompt
        trick(100);
        Game.waitFor("the combo banked", 10000, () -> TrackScene.comboEnded);
        // trackScore after the combo is banked must be unchanged once the prompt (103) shows.
        int banked = field(TrackScene.class, "trackScore");
        GameState.setTimer(300);
        Game.waitFor("an event prompt", 30000, () -> GameState.state == 103);
        assertEquals(banked, field(TrackScene.class, "trackScore"));
        // promptedEvent is the event the prompt offers; fire accepts it and makes it activeEvent.
        int level = TrackScene.promptedEvent;
        Game.key(Game.FIRE);
        Game.waitState(102);
        assertEquals(level, TrackScene.activeEvent);
        // no score in time: failed, with a retry
        Game.waitState(104);
        Game.key(Game.FIRE);
        Game.waitState(102);
        assertEquals(level, TrackScene.activeEvent);
        // tricks reach the goal in time: cleared, best recorded, reward
        GameState.setTimer(30);
        int stage = TrackScene.tricksUnlocked;
        while (GameState.state == 102 && GameState.nextState == -1)
        {
            trick(200);
        }
        // Either the cleared screen (105) or the reward (112) can come first.
        Game.waitFor("the event cleared", 5000, () -> GameState.state == 105 || GameState.state == 112);
        // The check treats index 4 of the event's trackScripts row as the goal the best score must
        // reach.
        assertTrue(TrackScene.bestEventScores[0][level] >= TrackScene.trackScripts[0][level][4]);
        if (GameState.state == 105)
        {
            Game.key(Game.FIRE);
        }
        // the reward (112) of this event unlocks a trick
        Game.waitFor("the reward", 5000, () -> TrackScene.tricksUnlocked == stage + 1);
        assertTrue(TrackScene.eventCleared[0][level]);
        if (GameState.state == 112)
        {
            Game.key(Game.FIRE);
        }
        // After the reward the ride goes on, or the next prompt may already be showing.
        Game.waitFor("the ride", 5000, () -> GameState.state == 102 || GameState.state == 103);
        // the next event: accepted, then quit from the pause menu (111)
        GameState.setTimer(300);
        Game.waitFor("an event prompt", 30000, () -> GameState.state == 103);
        level = TrackScene.promptedEvent;
        Game.key(Game.FIRE);
        Game.waitState(102);
        GameState.setTimer(30);
        // pause menu: quit the event (111)
        Game.pause();
        // With an event running, the pause menu's second item opens 111, not the 113 that j09's
        // free ride reaches.
        Game.pick(1);
        Game.waitState(111);
        Game.keys(Game.RIGHT, Game.FIRE);
        Game.waitState(102);
        // Right then fire confirms quitting the event: the ride goes on with no active event (-1).
        assertEquals(-1, TrackScene.activeEvent);
        Game.toMain();
    }

    @Test
    public void j09_pauseMenu() throws Exception
    {
        Game.play(false);
        Game.ride();
        Game.pause();
        int items = OptionList.itemCount;
        // The pause menu has an extra item when vibration is allowed: 5 items, else 4.
        assertEquals(GameCanvas.vibrationAllowed ? 5 : 4, items);
        Game.pick(0);
        Game.waitState(102);
        Game.pause();
        Game.pick(1);
        Game.waitState(113);
        Game.key(Game.SOFT_R);
        Game.waitState(106);
        // sound switch
        Game.keys(Game.DOWN, Game.DOWN);
        boolean sound = Music.enabled;
        Game.key(Game.RIGHT);
        assertEquals(!sound, Music.enabled);
        Game.key(Game.RIGHT);
        assertEquals(sound, Music.enabled);
        // quit: No goes back, Yes goes to the main menu
        Game.pick(items - 3);
        Game.waitState(107);
        // Fire on the first answer (No) returns to the pause menu with its cursor back on the
        // first item, so items - 1 downs reach quit again.
        Game.key(Game.FIRE);
        Game.waitState(106);
        Game.pick(items - 1);
        Game.waitState(107);
        // Right moves to Yes; fire ends the ride in the main menu.
        Game.keys(Game.RIGHT, Game.FIRE);
        Game.waitState(3);
        // back on the Tricks row leaves for the track menu through the loading step: its card draws
        Game.play(false);
        Game.ride();
        Game.pause();
        Game.key(Game.DOWN);
        // The right soft key on row 1 leads to state 7.
        Game.key(Game.SOFT_R);
        Game.waitState(7);
        Game.keys(Game.FIRE, Game.SOFT_R);
        assertEquals(3, field(GameMenu.class, "panelStep"));
        // Rendering straight onto an off-screen 128 x 160 image makes any exception in drawing
        // that card fail the test here.
        GameState.render(Image.createImage(128, 160).getGraphics());
    }

    // A career ride on track 0 at ten times the speed, riding on past the events, up to the results
    static void careerToResults() throws Exception
    {
        Game.play(true);
        Game.ride();
        while (GameState.state != 115)
        {
            GameState.setTimer(300);
            // A prompt (103) is declined with RIGHT then FIRE, and the clock is set to 300 again
            // before each wait.
            Game.waitFor("the results", 30000, () -> GameState.state == 115 || GameState.state == 103);
            if (GameState.state == 103)
            {
                Game.keys(Game.RIGHT, Game.FIRE);
            }
        }
    }

    @Test
    public void j10_careerResultsRetryAndUnlock() throws Exception
    {
        careerToResults();
        // Declining every event leaves the best under the goal, so fire at the results leads to
        // 118, whose first item restarts the ride.
        assertTrue(TrackScene.bestScore[0] < TrackScene.goalScore[0]);
        Game.key(Game.FIRE);
        Game.waitState(118);
        Game.pick(0);
        Game.waitState(102);
        Game.toMain();
        careerToResults();
        // a best score at the goal on the newest track unlocks the next one
        TrackScene.bestScore[0] = TrackScene.goalScore[0];
        Game.key(Game.FIRE);
        Game.waitState(21);
        assertEquals(1, TrackScene.tracksWon);
        Game.key(Game.FIRE);
        Game.waitState(5);
        // passing the last track shows the career's end (22), then the main menu
        TrackScene.tracksWon = 5;
        careerToResults();
        assertEquals(5, TrackScene.trackIndex);
        TrackScene.bestScore[5] = TrackScene.goalScore[5];
        Game.key(Game.FIRE);
        Game.waitState(22);
        assertTrue(GameMenu.achievements[0]);
        GameMenu.achievements[0] = false;
        // The career-end achievement is saved in record 1: clearing and reloading it brings it
        // back.
        assertTrue(RecordStorage.loadState(1) && GameMenu.achievements[0]);
        Game.key(Game.FIRE);
        Game.waitState(3);
        // back to one won track for the tests after this one
        TrackScene.tracksWon = 1;
        GameMenu.achievements[0] = false;
        RecordStorage.saveState(0);
        RecordStorage.saveState(1);
    }

    @Test
    public void j11_stats() throws Exception
    {
        Game.toMain();
        Game.pick(1);
        Game.waitState(8);
        // Stats items in order open 16, 19, 17 and 18; three downs are pressed on each before the
        // soft key returns to 8.
        int[] screens = { 16, 19, 17, 18 };
        for (int i = 0; i < screens.length; i++)
        {
            Game.pick(i);
            Game.waitState(screens[i]);
            Game.keys(Game.DOWN, Game.DOWN, Game.DOWN);
            Game.key(Game.SOFT_R);
            Game.waitState(8);
        }
    }

    @Test
    public void j12_optionsSoundAndVibration() throws Exception
    {
        Game.toMain();
        Game.pick(3);
        Game.waitState(9);
        // Options shows a vibration row only when vibration is allowed.
        assertEquals(GameCanvas.vibrationAllowed ? 3 : 2, OptionList.itemCount);
        // Right on the first row turns the sound off and stops the music at once.
        Game.key(Game.RIGHT);
        assertFalse(Music.enabled);
        assertEquals(-1, Music.currentTrack);
        Game.key(Game.SOFT_R);
        Game.waitState(3);
        // Leaving Options does not start the music again while sound is off.
        assertEquals(-1, Music.currentTrack);
        Game.pick(3);
        Game.waitState(9);
        Game.key(Game.RIGHT);
        assertTrue(Music.enabled);
        // Turning the sound back on starts track 0 again straight away.
        assertEquals(0, Music.currentTrack);
    }

    @Test
    public void j13_helpPages() throws Exception
    {
        Game.toMain();
        Game.pick(4);
        Game.waitState(10);
        for (int i = 0; i < 20; i++)
        {
            Game.key(Game.RIGHT);
        }
        // Twenty rights stop on page 17 with no wrap; one left goes back a page.
        assertEquals(17, field(GameMenu.class, "helpPage"));
        Game.key(Game.LEFT);
        assertEquals(16, field(GameMenu.class, "helpPage"));
        Game.key(Game.SOFT_R);
        Game.waitState(3);
    }

    @Test
    public void j14_about() throws Exception
    {
        Game.toMain();
        Game.pick(5);
        Game.waitState(11);
        // the whole key sequence, then one key more: the screen goes on
        for (int i = 0; i < 3; i++)
        {
            Game.keys(Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT);
        }
        // Three rounds of the four keys leave sequenceIndex at 12, and the extra UP must keep
        // state 11.
        assertEquals(12, field(GameMenu.class, "sequenceIndex"));
        Game.key(Game.UP);
        assertEquals(11, GameState.state);
        Game.key(Game.SOFT_R);
        Game.waitState(3);
    }

    @Test
    public void j16_savedProgressSurvivesRestart() throws Exception
    {
        Game.toMain();
        int best = TrackScene.bestFreeRideScores[0], streak = TrackScene.tracksWon, character = GameMenu.character;
        // Relies on earlier tests: j06 set a free-ride best and j10 saved one won track.
        assertTrue(best > 0 && streak > 0);
        TrackScene.bestFreeRideScores[0] = 0;
        TrackScene.tracksWon = 0;
        GameMenu.character = 0;
        GameMenu.language = -1;
        // the start state reloads the records; a later start asks the sound question
        GameState.requestState(0);
        Game.waitState(2);
        assertEquals(best, TrackScene.bestFreeRideScores[0]);
        assertEquals(streak, TrackScene.tracksWon);
        assertEquals(character, GameMenu.character);
        // Language 0 comes back from the record j02 saved.
        assertEquals(0, GameMenu.language);
    }

    @Test
    public void j17_hidingDuringRidePauses() throws Exception
    {
        Game.play(false);
        Game.ride();
        // The test expects hiding to stop the music at once and a ride to land in the pause menu
        // (106), as GameState.pause does.
        GameCanvas.instance.hideNotify();
        assertEquals(-1, Music.currentTrack);
        Game.waitState(106);
        GameCanvas.instance.showNotify();
        int f = GameState.frameCounter;
        // After showNotify the frame counter must keep moving, so the loop did not stall.
        Game.waitFor("the game going on", 3000, () -> GameState.frameCounter > f + 3);
        Game.pick(0);
        Game.waitState(102);
    }

    /**
     * Same waits as Game.key: two steps after the press and two after the release, so each event
     * is seen by at least one step.
     */
    static void tap(int x, int y) throws Exception
    {
        int f = GameState.frameCounter;
        GameCanvas.instance.pointerPressed(x, y);
        Game.waitFor("a step", 2000, () -> GameState.frameCounter > f + 1);
        GameCanvas.instance.pointerReleased(x, y);
        int g = GameState.frameCounter;
        Game.waitFor("a step", 2000, () -> GameState.frameCounter > g + 1);
    }

    @Test
    public void j18_touch() throws Exception
    {
        Game.toMain();
        assertTrue(GameCanvas.pointerEventsSupported);
        // tap the sixth item (About), then the right soft-key corner
        int h = TextRenderer.lineHeights[0];
        // Example with h = 10: x = 48 + 25 + 4 = 77 and y = originY + 50 - 1, since h - (h >> 3)
        // equals h only when h is below 8.
        tap(48 + (h >> 1) * 5 + 4, OptionList.originY + 5 * h - (h - (h >> 3) == h ? 0 : 1));
        Game.waitState(11);
        // (120, 150) lies in the bottom right corner of the 128 x 160 screen, where the right soft
        // key is.
        tap(120, 150);
        Game.waitState(3);
        Game.play(false);
        Game.ride();
        // a swipe to the right steers right
        int f = GameState.frameCounter;
        // A drag from x 40 to 116 in steps of 4, with 15 ms between moves, must give positive
        // velocity before the release.
        GameCanvas.instance.pointerPressed(40, 100);
        for (int x = 44; x < 120; x += 4)
        {
            GameCanvas.instance.pointerDragged(x, 100);
            Thread.sleep(15);
        }
        Game.waitFor("steering", 3000, () -> rider().velocity > 0);
        GameCanvas.instance.pointerReleased(120, 100);
        Game.toMain();
    }

    @Test
    public void r1_recordsRoundTrip() throws Exception
    {
        Game.toMain();
        TrackScene.tracksWon = 3;
        TrackScene.tricksUnlocked = 2;
        TrackScene.bestScore[4] = 12345;
        TrackScene.eventCleared[5][1] = true;
        TrackScene.bestEventScores[5][1] = 777;
        RecordStorage.saveState(0);
        GameMenu.playTime = 9000;
        GameMenu.bestCombo = 7;
        GameMenu.achievements[3] = true;
        GameMenu.character = 1;
        GameMenu.characterName = "LISA";
        RecordStorage.saveState(1);
        GameCanvas.vibrationEnabled = false;
        GameMenu.language = 4;
        RecordStorage.saveState(2);
        // Zeroing every saved field before loading makes each assert prove its value came from
        // storage.
        TrackScene.tracksWon = TrackScene.tricksUnlocked = TrackScene.bestScore[4] = TrackScene.bestEventScores[5][1] = 0;
        TrackScene.eventCleared[5][1] = GameMenu.achievements[3] = false;
        GameMenu.playTime = GameMenu.bestCombo = GameMenu.character = 0;
        GameMenu.language = 0;
        GameCanvas.vibrationEnabled = true;
        // loadState returns true only for a record that was read, here records 0, 1 and 2.
        assertTrue(RecordStorage.loadState(0) && RecordStorage.loadState(1) && RecordStorage.loadState(2));
        assertEquals(3, TrackScene.tracksWon);
        assertEquals(2, TrackScene.tricksUnlocked);
        assertEquals(12345, TrackScene.bestScore[4]);
        assertTrue(TrackScene.eventCleared[5][1]);
        assertEquals(777, TrackScene.bestEventScores[5][1]);
        assertEquals(7, GameMenu.bestCombo);
        assertTrue(GameMenu.achievements[3]);
        assertEquals(1, GameMenu.character);
        assertEquals("LISA", GameMenu.characterName);
        assertEquals(4, GameMenu.language);
        assertFalse(GameCanvas.vibrationEnabled);
        // back to a plain profile for the tests after this one
        TrackScene.tracksWon = 1;
        GameMenu.language = 0;
        GameCanvas.vibrationEnabled = true;
        RecordStorage.saveState(0);
        RecordStorage.saveState(2);
        // each save replaces the store's one record
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("AMP_S", false);
        // The store name is read as a string; the store is opened without creating it, so it must
        // already exist.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void r2_riderLandsCrashesAndLosesBalance() throws Exception
    {
        Game.play(false);
        Game.ride();
        // a plain jump lands back on the ground
        jump();
        Game.waitFor("the landing", 5000, () -> !rider().airborne && rider().phase == 0);
        // up starts the manual (10); with no balancing the rider falls (5) and crashes (6)
        Game.waitFor("full speed", 5000, () -> rider().speed > 600);
        // UP is held at full speed until phase 10, the manual, begins.
        hold(Game.UP, 3000, () -> rider().phase == 10);
        Game.waitFor("the fall", 5000, () -> rider().phase == 5 || rider().phase == 6);
        Game.waitFor("the crash", 5000, () -> rider().phase == 6);
        // The crash leaves speed at 333 or less.
        assertTrue(rider().speed <= 333);
        // a flip (down in the air) cut short by the landing crashes too
        Game.waitFor("the rider back on the board", 10000, () -> rider().phase == 0 && rider().stunTicks <= 0);
        jump();
        // DOWN in the air is held until phase 3; phase 5 or 6 then counts as the crash.
        hold(Game.DOWN, 3000, () -> rider().phase == 3);
        Game.waitFor("the crash", 5000, () -> rider().phase == 5 || rider().phase == 6);
        Game.toMain();
    }

    @Test
    public void r3_menuCursorWrapsAround() throws Exception
    {
        Game.toMain();
        assertEquals(0, OptionList.cursor);
        Game.key(Game.UP);
        // UP from the first item wraps to the last, and DOWN from the last wraps back to 0.
        assertEquals(OptionList.itemCount - 1, OptionList.cursor);
        Game.key(Game.DOWN);
        assertEquals(0, OptionList.cursor);
    }

    static int charIndex(int c) throws Exception
    {
        // Calls the private charIndex by reflection; the returned Integer is unboxed by the cast.
        java.lang.reflect.Method m = TextRenderer.class.getDeclaredMethod("charIndex", int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(null, c);
    }

    // The accent glyph that charIndex marks letter c with; the game's own drawing shares that state,
    // so where a frame drawn in between reset it (0), it is asked again
    static int accentOf(int c) throws Exception
    {
        int mark = 0;
        // At most 50 tries; 0 comes back if none of them catches the mark.
        for (int i = 0; i < 50 && mark == 0; i++)
        {
            charIndex(c);
            mark = field(TextRenderer.class, "accentGlyph");
        }
        return mark;
    }

    @Test
    public void r4_textWrapsToWidthAndMarksAccents() throws Exception
    {
        Game.toMain();
        String[] texts = { "one two three four five six seven eight nine ten" };
        short[] ids = { 0 };
        // wrapText returns the line count: 1000 pixels fit the sentence on one line, 40 pixels
        // need more than two.
        int wide = TextRenderer.wrapText(ids, texts, 1000, 1, -1);
        int narrow = TextRenderer.wrapText(ids, texts, 40, 1, -1);
        assertEquals(1, wide);
        assertTrue(narrow > 2);
        // a grave letter is marked with the grave accent, an acute one with the acute
        assertEquals(charIndex('`'), accentOf('\u00c0'));
        assertEquals(charIndex('\u00b4'), accentOf('\u00e9'));
        // lines set on their baseline start their whole height above y
        TextRenderer.drawWrapped(Image.createImage(128, 160).getGraphics(), ids, texts, 64, 100, 40, 1, -1, 10, 17, javax.microedition.lcdui.Graphics.BASELINE, true);
        // The expectation uses 10 per line and the line count of the 40-pixel wrap; with 5 lines
        // it is 100 - 50 = 50.
        assertEquals(100 - 10 * narrow, field(TextRenderer.class, "wrapStartY"));
    }

    @Test
    public void r5_frameClock() throws Exception
    {
        Game.toMain();
        int f = GameState.frameCounter, t = GameMenu.playTime;
        long start = System.currentTimeMillis();
        Game.waitFor("frames", 5000, () -> GameState.frameCounter >= f + 30);
        long ms = System.currentTimeMillis() - start;
        // 30 frames at 30 a second take about a second; over 700 ms allows for timer slack but
        // fails a loop that does not wait.
        assertTrue("30 frames took " + ms + " ms", ms > 700);
        // playTime grows by frameTicks each step, at least 1, so 30 steps add at least 30.
        assertTrue(GameMenu.playTime - t >= 30 && GameState.frameTicks >= 1);
        // a faster clock gives several ticks a step
        GameState.setTimer(300);
        Thread.sleep(200);
        // After 200 ms at 300 a second, each 33 ms step is due about 10 ticks, so frameTicks must
        // exceed 3; the clock is then set back to 30.
        assertTrue(GameState.frameTicks > 3);
        GameState.setTimer(30);
    }

    @Test
    public void r6_paintEveryState() throws Exception
    {
        Game.toMain();
        javax.microedition.lcdui.Graphics g = Image.createImage(128, 160).getGraphics();
        // Each path is a main menu item and states holds the screen it opens; each screen is
        // rendered after 300 ms on a 128 x 160 off-screen image.
        int[][] paths = { { 0 }, { 1 }, { 3 }, { 4 }, { 5 }, { 6 } };
        int[] states = { 4, 8, 9, 10, 11, 12 };
        for (int i = 0; i < paths.length; i++)
        {
            Game.pick(paths[i][0]);
            Game.waitState(states[i]);
            Thread.sleep(300);
            GameState.render(g);
            Game.key(Game.SOFT_R);
            Game.waitState(3);
        }
        GameState.render(g);
        // The track menu and the card steps that each fire opens are rendered too.
        Game.play(true);
        GameState.render(g);
        Game.key(Game.FIRE);
        GameState.render(g);
        Game.key(Game.FIRE);
        GameState.render(g);
        Game.toMain();
        Game.play(false);
        Game.ride();
        // The ride (102), the pause menu (106) and its item 1 screen (113) are each rendered after
        // 200 ms.
        for (int s : new int[] { 102, 106, 113 })
        {
            if (s == 106)
            {
                Game.pause();
            }
            if (s == 113)
            {
                Game.pick(1);
                Game.waitState(113);
            }
            Thread.sleep(200);
            GameState.render(g);
        }
        Game.toMain();
    }

    // While go holds: holds key a where c holds, else key b (0: none)
    static void steerWhile(java.util.function.BooleanSupplier go, java.util.function.BooleanSupplier c, int a, int b) throws Exception
    {
        // held is the key that is down, 0 for none; keys change only when the wanted key changes,
        // so a key stays held across polls.
        int held = 0;
        // Gives up after 20 seconds without failing; the caller's assert reports it.
        long end = System.currentTimeMillis() + 20000;
        while (go.getAsBoolean() && System.currentTimeMillis() < end)
        {
            int want = c.getAsBoolean() ? a : b;
            if (want != held)
            {
                GameCanvas.instance.keyReleased(held);
                if ((held = want) != 0)
                {
                    GameCanvas.instance.keyPressed(held);
                }
            }
            Thread.sleep(5);
        }
        // Releases whatever key is still down when the loop ends.
        GameCanvas.instance.keyReleased(held);
    }

    @Test
    public void r7_railTrickGoesBackToTheRail() throws Exception
    {
        Game.toMain();
        int stage = TrackScene.tricksUnlocked;
        // Set to 5 for this ride; the earlier value is put back at the end.
        TrackScene.tricksUnlocked = 5;
        Game.play(false);
        Game.ride();
        MoverSprite r = rider();
        GameState.setTimer(300);
        // At ten times speed until progress passes 2900000, which the test takes as the first rail
        // being near.
        Game.waitFor("the first rail near", 20000, () -> r.progress > 2900000);
        GameState.setTimer(30);
        // set in the rail's line, braking, onto the rail (7)
        steerWhile(() -> r.phase != 7, () -> {
            if (TrackScene.riderLaneX[0] != 641 && r.phase == 0)
            {
                r.posX = TrackScene.riderLaneX[0];
            }
            return r.speed > 400;
        }, Game.DOWN, 0);
        assertEquals(7, r.phase);
        // left, down, right: the rail trick (8), kept in balance, then back on the rail
        for (int c : new int[] { Game.LEFT, Game.DOWN, Game.RIGHT })
        {
            int f = GameState.frameCounter;
            // Each key is pressed for at least one step and released at once, so the three come in
            // quick order.
            GameCanvas.instance.keyPressed(c);
            Game.waitFor("a step", 2000, () -> GameState.frameCounter > f);
            GameCanvas.instance.keyReleased(c);
        }
        assertEquals(8, r.phase);
        // Balance above 2048 holds LEFT, otherwise RIGHT, until phase 8 ends.
        steerWhile(() -> r.phase == 8, () -> r.balance > 2048, Game.LEFT, Game.RIGHT);
        assertEquals(7, r.phase);
        int f = GameState.frameCounter;
        // The ride must keep stepping after the trick returns to the rail.
        Game.waitFor("the ride going on", 2000, () -> GameState.frameCounter > f + 3);
        TrackScene.tricksUnlocked = stage;
        Game.toMain();
    }

    @Test
    public void z15_exitNoThenYesEndsTheMidlet() throws Exception
    {
        Game.toMain();
        Game.pick(6);
        Game.waitState(12);
        // Fire on the first answer is No, which returns to the main menu.
        Game.key(Game.FIRE);
        Game.waitState(3);
        Game.pick(6);
        Game.waitState(12);
        Game.key(Game.RIGHT);
        // Yes sets GameState.paused, which ends GameLoop's loop and makes it call
        // destroyApp(true); the test waits for running to be cleared and the end flag.
        GameCanvas.instance.keyPressed(Game.FIRE);
        Game.waitFor("the end of the MIDlet", 5000, () -> GameState.paused && !GameLoop.running && RadikalSnowboard.isEndInstanceRunning);
    }
}
