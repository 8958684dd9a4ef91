import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Sprites
{
    // One row per sprite id: image index, frame x, frame y, width, height, anchor x, anchor y (the anchor is
    // measured from the frame's top left). null where the game draws no sprite.
    static short[][] spriteInfo = new short[375][];
    // The loaded images by image index ("/<n>.png"); as long as spriteInfo, so that a sprite id reads null
    static Image[] spriteImages = new Image[375];
    // 1 marks an image for the next loadSprites
    static byte[] spriteUsed = new byte[375];
    // Progress of the last loadSprites, for the loading bar
    static int loadedCount = 0;
    static int totalCount = 1;
    // Set when the language menu opens; nothing else reads it
    static boolean resetRequested = false;
    // Sine over one full turn in 512 steps, 16.16 fixed point
    static int[] sineValues = new int[512];
    private static Graphics graphics;
    // Particle pool, reused in turn: position, velocity, acceleration, size at spawn and at the end of its life,
    // frames left and at spawn, colour
    private static int nextParticle = 0;
    private static int[] particleX = new int[128];
    private static int[] particleY = new int[128];
    private static int[] particleVX = new int[128];
    private static int[] particleVY = new int[128];
    private static int[] particleAX = new int[128];
    private static int[] particleAY = new int[128];
    private static byte[] particleW = new byte[128];
    private static byte[] particleH = new byte[128];
    private static byte[] particleEndW = new byte[128];
    private static byte[] particleEndH = new byte[128];
    private static int[] particleLife = new int[128];
    private static int[] particleSpan = new int[128];
    private static int[] particleColor = new int[128];

    static
    {
        // Frames cut side by side from one image: first id, count, image, x, y, width, height, anchor x, anchor y
        short[][] runs = {
            { 0, 1, 0, 0, 0, 96, 48, 0, 0 },         // splash pictures
            { 3, 1, 3, 0, 0, 96, 64, 0, 0 },
            { 6, 1, 7, 0, 0, 112, 40, 0, 0 },        // title
            { 10, 4, 6, 0, 0, 8, 8, 4, 4 },          // soft-key hints
            { 14, 2, 6, 32, 0, 6, 8, 3, 4 },         // arrows left, right
            { 16, 2, 6, 44, 0, 8, 6, 4, 3 },         // arrows up, down
            { 22, 6, 9, 0, 0, 40, 30, 20, 15 },      // track icons
            { 28, 1, 11, 0, 0, 40, 56, 20, 28 },     // characters
            { 29, 1, 12, 0, 0, 40, 56, 20, 28 },
            { 30, 1, 13, 0, 0, 40, 56, 20, 28 },
            { 32, 3, 29, 0, 0, 40, 50, 40, 50 },     // hint pictures, placed by their bottom right
            { 36, 1, 14, 0, 0, 64, 40, 0, 40 },      // background tiles, placed by their bottom left
            { 37, 1, 15, 0, 0, 64, 40, 0, 40 },
            { 38, 1, 16, 0, 0, 64, 40, 0, 40 },
            { 39, 1, 40, 0, 0, 64, 24, 0, 24 },
            { 40, 1, 41, 0, 0, 64, 24, 0, 24 },
            { 41, 1, 42, 0, 0, 64, 24, 0, 24 },
            { 49, 1, 8, 0, 0, 8, 8, 4, 4 },          // check mark
            { 58, 13, 20, 0, 0, 24, 24, 12, 24 },    // riders: 39 frames each, 13 to an image, placed by their feet
            { 71, 13, 21, 0, 0, 24, 24, 12, 24 },
            { 84, 13, 22, 0, 0, 24, 24, 12, 24 },
            { 97, 13, 23, 0, 0, 24, 24, 12, 24 },
            { 110, 13, 24, 0, 0, 24, 24, 12, 24 },
            { 123, 13, 25, 0, 0, 24, 24, 12, 24 },
            { 136, 13, 26, 0, 0, 24, 24, 12, 24 },
            { 149, 13, 27, 0, 0, 24, 24, 12, 24 },
            { 162, 13, 28, 0, 0, 24, 24, 12, 24 },
            { 261, 14, 32, 0, 0, 4, 4, 2, 4 },       // event ticks
            { 320, 9, 31, 0, 0, 8, 8, 4, 4 },        // crash burst
            { 334, 10, 33, 0, 0, 9, 12, 0, 0 },      // score digits
            { 348, 1, 43, 0, 0, 6, 24, 3, 12 },      // balance gauge
            { 349, 1, 43, 6, 0, 24, 6, 12, 3 },      // rail gauge
            { 352, 1, 43, 30, 0, 64, 12, 32, 6 },    // distance bar
            { 353, 7, 43, 94, 0, 12, 12, 6, 6 },     // goal icons and clock
            { 360, 1, 60, 0, 0, 24, 24, 12, 24 },
            { 369, 1, 8, 8, 0, 64, 12, 32, 6 },      // menu cursor
            { 370, 5, 34, 0, 0, 24, 24, 12, 12 }     // medals
        };
        for (int i = 0; i < runs.length; i++)
        {
            short[] run = runs[i];
            for (int k = 0; k < run[1]; k++)
            {
                spriteInfo[run[0] + k] = new short[] { run[2], (short)(run[3] + k * run[5]), run[4], run[5], run[6], run[7], run[8] };
            }
        }
        // Obstacles and items: the frames of the twelve distance levels (TrackScene.depthLevels) side by side, each
        // level scaled like TrackScene's levelScales. First id, frames per level, image, y, width, height, anchor x
        // and anchor y in halves of the frame
        short[] scales = { 1000, 900, 765, 650, 520, 416, 312, 234, 163, 114, 80, 56 };
        short[][] levelRuns = {
            { 177, 1, 19, 0, 12, 32, 2, 2 },         // left half, drawn again mirrored
            { 189, 1, 19, 32, 24, 16, 1, 2 },
            { 201, 1, 19, 48, 16, 32, 1, 2 },
            { 213, 1, 35, 0, 16, 16, 1, 1 },
            { 225, 3, 30, 0, 16, 16, 1, 1 },
            { 275, 1, 36, 0, 16, 16, 1, 1 },
            { 287, 1, 38, 0, 16, 16, 1, 1 }
        };
        for (int i = 0; i < levelRuns.length; i++)
        {
            short[] run = levelRuns[i];
            int id = run[0];
            int x = 0;
            for (int level = 0; level < 12; level++)
            {
                short width = (short)Math.max(1, run[4] * scales[level] / 1000);
                short height = (short)Math.max(1, run[5] * scales[level] / 1000);
                for (int k = 0; k < run[1]; k++)
                {
                    spriteInfo[id++] = new short[] { run[2], (short)x, run[3], width, height, (short)(width * run[6] / 2), (short)(height * run[7] / 2) };
                    x += width;
                }
            }
        }
        for (int i = 0; i < 512; i++)
        {
            sineValues[i] = (int)(Math.sin(i * Math.PI / 256) * 65536);
        }
    }

    static void loadSprite(int image)
    {
        spriteUsed[image] = 1;
    }

    static void queue(short[] images)
    {
        for (int i = 0; i < images.length; i++)
        {
            spriteUsed[images[i]] = 1;
        }
    }

    // Frees every loaded image; the marks stay for the next loadSprites
    static void clearSprites()
    {
        for (int i = 0; i < spriteImages.length; i++)
        {
            spriteImages[i] = null;
        }
    }

    // Loads every marked image that is not loaded and clears the marks. A missing or broken image stays null.
    static void loadSprites()
    {
        loadedCount = 0;
        totalCount = 0;
        for (int i = 0; i < spriteUsed.length; i++)
        {
            totalCount += spriteUsed[i];
        }
        for (int i = 0; i < spriteUsed.length; i++)
        {
            if (spriteUsed[i] != 0)
            {
                spriteUsed[i] = 0;
                if (spriteImages[i] == null)
                {
                    try
                    {
                        spriteImages[i] = Image.createImage("/" + i + ".png");
                    }
                    catch (Exception e)
                    {
                    }
                }
                loadedCount++;
            }
        }
        // An empty load is a finished one
        if (totalCount == 0)
        {
            totalCount = 1;
            loadedCount = 1;
        }
    }

    static void setGraphics(Graphics g)
    {
        graphics = g;
    }

    // Draws the sprite placed by its anchor; transform TRANS_MIRROR (2) mirrors it (and its anchor), other values draw it plain
    static void drawSprite(int id, int x, int y, int transform)
    {
        short[] info = spriteInfo[id];
        if (info == null || spriteImages[info[0]] == null)
        {
            return;
        }
        if (transform == Sprite.TRANS_MIRROR)
        {
            graphics.drawRegion(spriteImages[info[0]], info[1], info[2], info[3], info[4], Sprite.TRANS_MIRROR, x - (info[3] - info[5]), y - info[6], Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            graphics.drawRegion(spriteImages[info[0]], info[1], info[2], info[3], info[4], Sprite.TRANS_NONE, x - info[5], y - info[6], Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draws the sprite stretched to width w and height h, both in eighths of a pixel (the unit of the computer
    // rider's shadow, which is drawSize >> 3 wide), placed by its scaled anchor; transform 2 mirrors it
    static void drawScaled(int id, int x, int y, int w, int h, int transform)
    {
        short[] info = spriteInfo[id];
        Image image;
        if (info == null || (image = spriteImages[info[0]]) == null)
        {
            return;
        }
        int width = w >> 3;
        int height = h >> 3;
        if (width <= 0 || height <= 0)
        {
            return;
        }
        int[] source = new int[info[3] * info[4]];
        image.getRGB(source, 0, info[3], info[1], info[2], info[3], info[4]);
        int[] scaled = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            int sourceRow = row * info[4] / height * info[3];
            for (int col = 0; col < width; col++)
            {
                int sourceCol = col * info[3] / width;
                if (transform == Sprite.TRANS_MIRROR)
                {
                    sourceCol = info[3] - 1 - sourceCol;
                }
                scaled[row * width + col] = source[sourceRow + sourceCol];
            }
        }
        int anchorX = transform == Sprite.TRANS_MIRROR ? info[3] - info[5] : info[5];
        graphics.drawRGB(scaled, 0, width, x - anchorX * width / info[3], y - info[6] * height / info[4], width, height, true);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Mixes two RGB colours channel by channel; amount in 256ths of the way from one to the other
    static int lerpColor(int from, int to, int amount)
    {
        int red = (from >> 16 & 0xFF) + (((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * amount >> 8);
        int green = (from >> 8 & 0xFF) + (((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * amount >> 8);
        int blue = (from & 0xFF) + (((to & 0xFF) - (from & 0xFF)) * amount >> 8);
        return red << 16 | green << 8 | blue;
    }

    // Starts a particle at (x, y) with velocity (vx, vy) and acceleration (ax, ay) per frame, size w x h that
    // shrinks or grows to endW x endH over its life in frames. Kind 0 (the player's spray and crash) takes y from the
    // player's position; kind 1 (score sparks) and kind 2 (snow) are placed on the screen.
    static void spawnParticles(int x, int y, int vx, int vy, int ax, int ay, int w, int h, int endW, int endH, int life, int color, int kind)
    {
        int slot = nextParticle;
        nextParticle = (nextParticle + 1) % particleX.length;
        if (kind == 0)
        {
            y += TrackScene.riders[0].screenY;
        }
        particleX[slot] = x;
        particleY[slot] = y;
        particleVX[slot] = vx;
        particleVY[slot] = vy;
        particleAX[slot] = ax;
        particleAY[slot] = ay;
        particleW[slot] = (byte)w;
        particleH[slot] = (byte)h;
        particleEndW[slot] = (byte)endW;
        particleEndH[slot] = (byte)endH;
        particleLife[slot] = life;
        particleSpan[slot] = life;
        particleColor[slot] = color;
    }

    // Draws the living particles; with advance they then move one frame and age
    static void drawParticles(Graphics g, boolean advance)
    {
        for (int i = 0; i < particleX.length; i++)
        {
            if (particleLife[i] <= 0)
            {
                continue;
            }
            g.setColor(particleColor[i]);
            g.fillRect(particleX[i], particleY[i], particleEndW[i] + (particleW[i] - particleEndW[i]) * particleLife[i] / particleSpan[i], particleEndH[i] + (particleH[i] - particleEndH[i]) * particleLife[i] / particleSpan[i]);
            if (advance)
            {
                particleX[i] += particleVX[i];
                particleY[i] += particleVY[i];
                particleVX[i] += particleAX[i];
                particleVY[i] += particleAY[i];
                particleLife[i]--;
            }
        }
    }
}
