/*
 * Acts as the game's full-screen MIDP canvas: it hands painting to GameState.render and draws
 * soft-key icons on top, turns key events into a bitmask of held keys, and tracks one pointer as a
 * small state machine. Game code polls instead of receiving events. consumeKey reads and can clear
 * one key bit, while consumeTap, consumeTapInArea and hitButton test the pointer state and can
 * reset it. hideNotify and showNotify pause and resume GameState. All state is static and shared,
 * and the constructor stores itself in instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
    extends Canvas
{
    public static GameCanvas instance = null;
    static String platform;
    static int numColors;
    /**
     * True only when the device reports both pointer presses and pointer motion; otherwise every
     * touch query returns false.
     */
    static boolean pointerEventsSupported = false;
    static boolean vibrationEnabled = true;
    static boolean vibrationAllowed = true;
    // One bit per key: 0-4 directions/fire, 5-6 soft keys, 10-19 digit keys
    private static int keyState;
    /**
     * Sprite indices for soft-key icons, indexed by the soft-key value; value 0 draws nothing.
     */
    private static byte[] softKeyIcons = {
        0, 10, 11, 12, 13, 12
    };
    public static byte leftSoftKey = 0;
    public static byte rightSoftKey = 0;
    private static Image shadeImage;
    /**
     * Seeded with 0, so the random sequence is the same on every run.
     */
    public static Random random = new Random(0L);
    static int pointerX;
    static int pointerY;
    static int pressStartX;
    static int pressStartY;
    /**
     * Counts pointerDragged events since the last press. A drag with 5 or more events no longer
     * counts as a tap, and 5 is also written here to expire a consumed touch.
     */
    private static int holdTime = 0;
    /**
     * 0 means no touch, 1 a press with no motion yet, 2 a press that has been dragged.
     */
    static int touchState = 0;
    /**
     * Set when resetTouch cancels an active touch. It blocks every tap query until pointerReleased
     * clears it, so a finger held across a reset cannot fire on the next screen.
     */
    private static boolean touchReleased;
    /**
     * Frame of the last press counted for double-tap detection, or 0 right after a double tap.
     */
    private static int lastPressFrame;
    public static boolean doubleTapped;
    
    /**
     * Clears every held key and ends any touch; holdTime 5 keeps a leftover drag from being read
     * as a short tap.
     */
    static void resetTouch()
    {
        keyState = 0;
        if (touchState != 0)
        {
            touchReleased = true;
        }
        holdTime = 5;
        touchState = 0;
    }

    static int randomFive(int dummy)
    {
        // Yields 0 to 4, because the remainder of any int by 5 lies between -4 and 4.
        return Math.abs(random.nextInt() % 5);
    }
    
    /**
     * For a positive bound the absolute random value is reduced modulo bound, so bound 10 gives 0
     * to 9. A negative bound takes the remainder by its magnitude without abs, so the result keeps
     * the sign of the random number.
     */
    static int randomBelow(int bound)
    {
        if (bound < 0)
        {
            return (random.nextInt() % -bound);
        }
        return Math.abs(random.nextInt()) % bound;
    }
    
    public GameCanvas()
    {
        pointerEventsSupported = hasPointerEvents() && hasPointerMotionEvents();
        instance = this;
        setFullScreenMode(true);
        try
        {
            // Any failure to load the image is ignored and leaves shadeImage null.
            shadeImage = Image.createImage("/Shade.png");
            shadeImage.getHeight();
        }
        catch (Exception e)
        {
        }
    }
    
    public final void paint(Graphics g)
    {
        // Sprites gets the Graphics before GameState.render so sprite calls draw into this frame;
        // an exception while drawing skips the rest of the frame.
        Sprites.setGraphics(g);
        try
        {
            GameState.render(g);
            if (leftSoftKey != 0)
            {
                // Any nonzero left soft key draws the icon at softKeyIcons[1] at (4, 155).
                Sprites.drawSprite(softKeyIcons[1], 4, 155, 0);
            }
            if (rightSoftKey == 0)
            {
                return;
            }
            // On a touch device, right soft key 5 is drawn near the top edge, with its y offset
            // taken from entry 4 of the sprite's info row; hitButton(2) tests that top-right
            // corner.
            if (rightSoftKey == 5 && pointerEventsSupported)
            {
                Sprites.drawSprite(softKeyIcons[rightSoftKey], 124, 5 + Sprites.spriteInfo[softKeyIcons[rightSoftKey]][4], 0);
            }
            else
            {
                Sprites.drawSprite(softKeyIcons[rightSoftKey], 124, 155, 0);
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Each press sets one bit and returns. Key codes are checked before game actions, so a digit
     * that a device also maps to a direction sets only its digit bit. Example: KEY_NUM3 sets 8192,
     * which is bit 13.
     */
    public final void keyPressed(int keyCode)
    {
        // getGameAction may throw for codes the device does not map; the action then stays 0 and
        // matches no direction.
        int gameAction = 0;
        try
        {
            gameAction = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }
        if (keyCode == -6)
        {
            keyState |= 32;
            return;
        }
        if (keyCode == -7)
        {
            keyState |= 64;
            return;
        }
        if (keyCode == KEY_NUM0)
        {
            keyState |= 1024;
            return;
        }
        if (keyCode == KEY_NUM1)
        {
            keyState |= 2048;
            return;
        }
        if (keyCode == KEY_NUM2)
        {
            keyState |= 4096;
            return;
        }
        if (keyCode == KEY_NUM3)
        {
            keyState |= 8192;
            return;
        }
        if (keyCode == KEY_NUM4)
        {
            keyState |= 16384;
            return;
        }
        if (keyCode == KEY_NUM5)
        {
            keyState |= 32768;
            return;
        }
        if (keyCode == KEY_NUM6)
        {
            keyState |= 65536;
            return;
        }
        if (keyCode == KEY_NUM7)
        {
            keyState |= 131072;
            return;
        }
        if (keyCode == KEY_NUM8)
        {
            keyState |= 262144;
            return;
        }
        if (keyCode == KEY_NUM9)
        {
            keyState |= 524288;
            return;
        }
        if (gameAction == UP)
        {
            keyState |= 1;
            return;
        }
        if (gameAction == DOWN)
        {
            keyState |= 2;
            return;
        }
        if (gameAction == LEFT)
        {
            keyState |= 4;
            return;
        }
        if (gameAction == RIGHT)
        {
            keyState |= 8;
            return;
        }
        if (gameAction == FIRE && keyCode != KEY_NUM5)
        {
            keyState |= 16;
        }
    }
    
    /**
     * Mirrors keyPressed. Each mask is the complement of the bit set there, so -33 clears bit 5.
     */
    public final void keyReleased(int keyCode)
    {
        int gameAction = 0;
        try
        {
            gameAction = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }
        if (keyCode == -6)
        {
            keyState &= -33;
            return;
        }
        if (keyCode == -7)
        {
            keyState &= -65;
            return;
        }
        if (keyCode == KEY_NUM0)
        {
            keyState &= -1025;
            return;
        }
        if (keyCode == KEY_NUM1)
        {
            keyState &= -2049;
            return;
        }
        if (keyCode == KEY_NUM2)
        {
            keyState &= -4097;
            return;
        }
        if (keyCode == KEY_NUM3)
        {
            keyState &= -8193;
            return;
        }
        if (keyCode == KEY_NUM4)
        {
            keyState &= -16385;
            return;
        }
        if (keyCode == KEY_NUM5)
        {
            keyState &= -32769;
            return;
        }
        if (keyCode == KEY_NUM6)
        {
            keyState &= -65537;
            return;
        }
        if (keyCode == KEY_NUM7)
        {
            keyState &= -131073;
            return;
        }
        if (keyCode == KEY_NUM8)
        {
            keyState &= -262145;
            return;
        }
        if (keyCode == KEY_NUM9)
        {
            keyState &= -524289;
            return;
        }
        if (gameAction == UP)
        {
            keyState &= -2;
            return;
        }
        if (gameAction == DOWN)
        {
            keyState &= -3;
            return;
        }
        if (gameAction == LEFT)
        {
            keyState &= -5;
            return;
        }
        if (gameAction == RIGHT)
        {
            keyState &= -9;
            return;
        }
        if (gameAction == FIRE && keyCode != KEY_NUM5)
        {
            keyState &= -17;
        }
    }
    
    /**
     * Tests bit keyIndex. With consume, the XOR clears that bit, and it runs only when the bit is
     * set, so a press is reported once even while the key stays held. Example: index 12 reads
     * KEY_NUM2.
     */
    static boolean consumeKey(byte keyIndex, boolean consume)
    {
        boolean pressed = (keyState & (1 << keyIndex)) != 0;
        if (pressed && consume)
        {
            keyState ^= 1 << keyIndex;
        }
        return pressed;
    }
    
    /**
     * Pausing on hide and resuming on show keeps the game loop in step with whether the canvas is
     * visible.
     */
    protected final void hideNotify()
    {
        GameState.pause();
    }
    
    protected final void showNotify()
    {
        GameState.resume();
    }

    /**
     * Vibrates for 200 ms only when both the user setting and the allowed flag are true; any
     * exception from the display is ignored.
     */
    static void vibrate()
    {
        try
        {
            if (GameCanvas.vibrationAllowed && GameCanvas.vibrationEnabled)
            {
                RadikalSnowboard.display.vibrate(200);
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * A tap is a fresh press, a drag of fewer than 5 events, or, with includeDragHold, any drag.
     * All three need pointer support and no pending touchReleased. Consuming happens only without
     * includeDragHold, so polling a hold never ends it.
     */
    static boolean consumeTap(boolean consume, boolean includeDragHold)
    {
        boolean isTap = false;
        if ((touchState == 1 || (touchState == 2 && holdTime < 5) || (touchState == 2 && includeDragHold)) && pointerEventsSupported && !touchReleased)
        {
            isTap = true;
        }
        if (isTap && consume && !includeDragHold)
        {
            touchState = 0;
            holdTime = 5;
        }
        return isTap;
    }
    
    /**
     * Runs the same test as consumeTap plus a strict bounds check, so a pointer lying exactly on
     * x1, x2, y1 or y2 is outside.
     */
    static boolean consumeTapInArea(int x1, int y1, int x2, int y2, boolean consume, boolean includeDragHold)
    {
        boolean isTap = false;
        if ((touchState == 1 || (touchState == 2 && holdTime < 5) || (touchState == 2 && includeDragHold)) && pointerEventsSupported && !touchReleased && pointerX > x1 && pointerX < x2 && pointerY > y1 && pointerY < y2)
        {
            isTap = true;
        }
        if (isTap && consume && !includeDragHold)
        {
            touchState = 0;
            holdTime = 5;
        }
        return isTap;
    }
    
    static boolean isIdle()
    {
        if (touchState == 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Buttons are fixed screen corners: 0 is bottom-left (x below 21, y above 140), 1 is
     * bottom-right (x above 107, y above 140), 2 is top-right (x above 64, y below 40). Buttons 1
     * and 2 also reject a touch whose pointer moved 21 or more right or 20 or more down from the
     * press point; the differences are signed.
     */
    static boolean hitButton(int buttonIndex, boolean consume)
    {
        boolean hit = false;
        if (pointerEventsSupported && (touchState == 1 || (touchState == 2 && holdTime < 5)))
        {
            if (buttonIndex == 0 && pointerX < 21 && pointerY > 140)
            {
                hit = true;
            }
            if (buttonIndex == 1 && pointerX - pressStartX < 21 && pointerY - pressStartY < 20 && pointerX > 107 && pointerY > 140)
            {
                hit = true;
            }
            if (buttonIndex == 2 && pointerX - pressStartX < 21 && pointerY - pressStartY < 20 && pointerX > 64 && pointerY < 40)
            {
                hit = true;
            }
        }
        // A hit ends the touch, so one press cannot trigger a button twice.
        if (hit)
        {
            holdTime = 5;
            touchState = 0;
        }
        return hit;
    }
    
    protected final void pointerPressed(int x, int y)
    {
        touchState = 1;
        pointerX = x;
        pointerY = y;
        holdTime = 0;
        pressStartX = pointerX;
        pressStartY = pointerY;
        // Two presses within 5 frames form a double tap: a last press at frame 100 and a new press
        // at 103 give 105 > 103. Resetting lastPressFrame to 0 keeps a third quick press from
        // counting again.
        if (lastPressFrame + 5 > GameState.frameCounter)
        {
            doubleTapped = true;
            lastPressFrame = 0;
        }
        else
        {
            lastPressFrame = GameState.frameCounter;
        }
    }
    
    /**
     * Every drag event advances holdTime, so after 5 events the touch stops being a short tap; any
     * drag also cancels a double tap.
     */
    protected final void pointerDragged(int x, int y)
    {
        touchState = 2;
        pointerX = x;
        pointerY = y;
        holdTime++;
        doubleTapped = false;
    }
    
    /**
     * Release returns the state to 0, so tap queries fail until the next press; it also clears
     * touchReleased so that press counts again.
     */
    protected final void pointerReleased(int x, int y)
    {
        touchState = 0;
        pointerX = x;
        pointerY = y;
        holdTime = 0;
        touchReleased = false;
        doubleTapped = false;
    }
}
