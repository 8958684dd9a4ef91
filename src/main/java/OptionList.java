/*
 * Runs a vertical menu whose items slide in from the left, each showing one label chosen from its
 * own list of options. initMenu sets up the static state, update is polled once per frame to read
 * keys and touches and to move the cursor or cycle an item's option, and draw renders the labels
 * with a bobbing cursor sprite. Callers read chosen, changed, cursor and selectedIndices after
 * update. All state is static, so only one menu is active at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionList
{
    private static int originX;
    static int originY;
    private static int[] scrollOffsets;
    static byte[] selectedIndices;
    static byte itemCount;
    static byte cursor;
    static boolean chosen;
    private static int tick = 0;
    private static int frame = 0;
    private static short align;
    private static byte font;
    private static byte offsetY;
    private static byte charSpacing;
    private static boolean moved;
    static boolean changed;
    private static short[][] options;
    private static byte itemHeight;
    private static byte visibleCount;
    private static int scrollOffset;
    private static String[] labels;
    private static boolean touchActive;
    private static int touchStartIndex;
    private static int touchCurrentIndex;
    private static int holdCounter;
    private static int hoverIndex = 0;
    private static int shakeOffset = 0;
    /**
     * Bob offsets for the cursor. The sample index steps by 16 through the 512-entry sine table,
     * so entries repeat every 32, and the second half copies the first.
     */
    private static byte[] sineTable = new byte[128];
    
    static
    {
        for (int i = 0; i < 64; i++)
        {
            // The multiply binds before the shift, so each sample is tripled and then shifted down
            // 16 bits.
            sineTable[i] = (byte)(3 * Sprites.sineValues[(i << 4) % 512] >> 16);
            sineTable[i + 64] = (byte)(3 * Sprites.sineValues[(i << 4) % 512] >> 16);
        }
    }

    /**
     * Each options[i] lists label indices for item i, and selectedIndices[i] picks one of them.
     * draw reads options[i] for every item, so each needs at least one entry. itemHeight falls
     * back to the font's line height when height is 0 or less.
     */
    public static void initMenu(String[] _labels, short[][] _options, short reservedShort, short originX, short originY, int reservedFlags, int count, int _align, int _font, int reservedX, int reservedY, int _charSpacing, int height)
    {
        labels = _labels;
        options = _options;
        OptionList.originX = originX;
        OptionList.originY = originY;
        itemHeight = (byte)((height > 0) ? height : TextRenderer.lineHeights[_font]);
        itemCount = (byte)count;
        cursor = 0;
        visibleCount = itemCount;
        scrollOffset = 0;
        chosen = false;
        moved = false;
        changed = false;
        align = (short)_align;
        font = (byte)_font;
        offsetY = 0;
        charSpacing = (byte)_charSpacing;
        selectedIndices = new byte[itemCount];
        for (int i = 0; i < itemCount; i++)
        {
            if (_options[i] != null)
            {
                selectedIndices[i] = 0;
            }
        }
        // Items start off-screen and slide in one after another
        scrollOffsets = new int[itemCount];
        for (int i = 0; i < itemCount; i++)
        {
            // Item 0 starts 128 pixels left of its place, item 1 starts 256 pixels left, and each
            // later item 128 more.
            scrollOffsets[i] = 128 + (i << 7);
        }
        tick = 0;
    }
    
    public static void update()
    {
        moved = false;
        changed = false;
        if (touchActive)
        {
            holdCounter++;
        }
        // Touch hit boxes take their width from entry 3 of sprite 369's info row and span half an
        // item height above and below each row. Their x uses the same per-item stagger that draw
        // uses.
        short checkW = Sprites.spriteInfo[369][3];
        byte i = 0;
        while (i < itemCount)
        {
            int checkX = originX + (TextRenderer.lineHeights[0] >> 1) * i + 1;
            int checkY = originY + i * itemHeight - (itemHeight >> 1);
            // Passing includeDragHold keeps the touch alive while the finger slides over items, so
            // dragging moves the cursor; the first item hit is recorded as the start.
            if (GameCanvas.consumeTapInArea(checkX, checkY, checkX + checkW, originY + i * itemHeight + (itemHeight >> 1), false, true))
            {
                if (!touchActive)
                {
                    touchStartIndex = i;
                    touchCurrentIndex = i;
                    touchActive = true;
                }
                if (cursor != i)
                {
                    cursor = i;
                    touchCurrentIndex = i;
                    moved = true;
                }
                break;
            }
            i++;
        }
        // A short tap released on the same item acts like the select key
        if (!GameCanvas.consumeTap(false, true) && touchActive)
        {
            // consumeTap turns false once the pointer is released. A select then needs the touch
            // to end on its start item within GameState.holdThreshold frames, as counted by
            // holdCounter.
            if (touchStartIndex == touchCurrentIndex && holdCounter < GameState.holdThreshold)
            {
                if (options[cursor].length == 1)
                {
                    chosen = true;
                }
                else
                {
                    selectedIndices[cursor] = (byte)((options[cursor].length + selectedIndices[cursor] + 1) % options[cursor].length);
                    changed = true;
                }
            }
            touchActive = false;
            holdCounter = 0;
        }
        if (!chosen)
        {
            // Up is bit 0 or KEY_NUM2 (bit 12), and down is bit 1 or KEY_NUM8. The || stops at the
            // first set bit, so a second pressed key waits for the next frame. Movement wraps:
            // with 4 items, up from 0 goes to 3.
            if (GameCanvas.consumeKey((byte)0, true) || GameCanvas.consumeKey((byte)12, true))
            {
                cursor = (byte)((itemCount + cursor - 1) % itemCount);
                // Scrolling applies only when fewer items are visible than exist; wrapping to the
                // last item moves the window to the end.
                if (visibleCount < itemCount)
                {
                    if (cursor == itemCount - 1)
                    {
                        scrollOffset = itemCount - visibleCount;
                    }
                    else if (cursor - scrollOffset <= 0 && scrollOffset > 0)
                    {
                        scrollOffset--;
                    }
                }
                moved = true;
            }
            else if (GameCanvas.consumeKey((byte)1, true) || GameCanvas.consumeKey((byte)18, true))
            {
                cursor = (byte)((itemCount + cursor + 1) % itemCount);
                if (visibleCount < itemCount)
                {
                    if (cursor == 0)
                    {
                        scrollOffset = 0;
                    }
                    else if (cursor - scrollOffset >= visibleCount - 1 && scrollOffset < itemCount - visibleCount)
                    {
                        scrollOffset++;
                    }
                }
                moved = true;
            }
            else if (options[cursor].length > 1)
            {
                // Left (bit 2 or KEY_NUM4) and right (bit 3 or KEY_NUM6) cycle the option with
                // wraparound, and only for items with more than one option.
                if (GameCanvas.consumeKey((byte)2, true) || GameCanvas.consumeKey((byte)14, true))
                {
                    byte oldSelected = selectedIndices[cursor];
                    selectedIndices[cursor] = (byte)((options[cursor].length + selectedIndices[cursor] - 1) % options[cursor].length);
                    if (oldSelected != selectedIndices[cursor])
                    {
                        changed = true;
                    }
                }
                else if (GameCanvas.consumeKey((byte)3, true) || GameCanvas.consumeKey((byte)16, true))
                {
                    selectedIndices[cursor] = (byte)((options[cursor].length + selectedIndices[cursor] + 1) % options[cursor].length);
                    changed = true;
                }
            }
            // Select comes from the left soft key, fire, KEY_NUM5 or a touch on button 0. A
            // one-option item sets chosen; any other item advances its option, so 3 options at
            // index 2 go to 0.
            if (GameCanvas.consumeKey((byte)5, true) || GameCanvas.consumeKey((byte)4, true) || GameCanvas.consumeKey((byte)15, true) || GameCanvas.hitButton(0, true))
            {
                if (options[cursor].length == 1)
                {
                    chosen = true;
                }
                else
                {
                    selectedIndices[cursor] = (byte)((options[cursor].length + selectedIndices[cursor] + 1) % options[cursor].length);
                    changed = true;
                }
            }
        }
        for (int n = 0; n < itemCount; n++)
        {
            // Item n starts moving once tick exceeds n/2 (integer division). Each step removes
            // half the offset plus one, at most 32, so 128 goes to 96, 64, 32, 15, 7, 3, 1 and 0
            // and never drops below zero.
            if (tick > 30 * n / 60 && scrollOffsets[n] > 0)
            {
                scrollOffsets[n] -= Math.min(32, (scrollOffsets[n] >> 1) + 1);
            }
        }
        // Resetting frame restarts the bob phase whenever the cursor or an option changes.
        if (moved || changed)
        {
            frame = 0;
        }
        frame++;
        tick++;
    }
    
    public static void draw(Graphics g)
    {
        shakeOffset = sineTable[frame % sineTable.length];
        int itemY = originY;
        for (int i = 0; i < itemCount; i++)
        {
            int drawX = originX - scrollOffsets[i];
            if (i == cursor)
            {
                Sprites.drawSprite(369, drawX + 1 + (TextRenderer.lineHeights[0] >> 1) * i, itemY + (TextRenderer.textHeights[font] >> 1) - shakeOffset, 0);
            }
            // The label index comes from options[i][selectedIndices[i]]; offsetY is packed above
            // the low 8 bits of the align argument.
            TextRenderer.drawText(g, font, labels[options[i][selectedIndices[i]]], drawX + 1 + (TextRenderer.lineHeights[0] >> 1) * i, itemY, charSpacing, align + (offsetY << 8), -1);
            itemY += itemHeight;
        }
    }
    
    /**
     * There is no range check: value must be a valid index into options[index] before draw or
     * update runs.
     */
    public static void setSelection(int index, int value)
    {
        selectedIndices[index] = (byte)value;
    }
}
