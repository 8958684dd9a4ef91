/*
 * Runs one rider on the track: it seeds the rider's start, turns touch gestures or computer
 * choices into inputs, runs a phase-driven state machine, moves the rider sideways and vertically,
 * attaches it to and releases it from lanes, settles landings, and draws the sprite, shadow and
 * particles. handleInput is the main per-frame step. It reads touch into the static push flags,
 * runs the phase switch, integrates lateral motion, interpolates the four lanes into
 * TrackScene.riderLaneX and riderLaneY, handles locks, applies gravity and ends with obstacle
 * collision. update moves the rider forward along the track, and render and renderShadow draw at
 * screenX, screenY and shadowY, which are set elsewhere. Animation uses stepTable: startRow picks a
 * row and advanceFrame steps through it by GameState.frameTicks. All touch, flash and shadow state
 * is static, so every instance shares it.
 */
import javax.microedition.lcdui.Graphics;

public final class MoverSprite {
    /**
     * True only for the instance whose index is 0. It gates touch input, particles, messages,
     * scoring and advancing TrackScene.cameraDistance.
     */
    public boolean isPlayer;
    /**
     * State-machine value switched on in handleInput. The shown transitions are: 0 riding, 10 and
     * 11 reached from 0, 1 free flight, 2 and 3 moves started in flight, 4 tricks, 5 knocked down
     * and falling, 6 crash animation, 7 and 8 locked balance, and 12 waiting until waitTicks
     * passes 60.
     */
    public int phase;
    /**
     * Index into spriteBases. For a computer rider the value 4 also makes checkAction report no
     * input at all.
     */
    public int spriteIndex;
    /**
     * The low 8 bits are added to the sprite base. Bit 0x100 is the mirror flag that render reads.
     */
    public int frame;
    /**
     * Transform passed to Sprites.drawSprite: 0 plain, 2 mirrored. render computes it, and the phase-0
     * frame choice in handleInput reads the value left by the previous render.
     */
    private int flip;
    /**
     * Passed as both size arguments of Sprites.drawScaled when a computer rider is drawn.
     */
    public int drawSize;
    /**
     * Rider slot. 0 is the player, and for other slots the value scales the speed adjustment in
     * update.
     */
    private int playerIndex;
    /**
     * Set in handleInput when progress lies strictly between 4096 behind and 60000 ahead of rider
     * 0. It gates scaled drawing, the slope term of top speed and obstacle collision.
     */
    private boolean onScreen;
    /**
     * Result of TrackScene.hasGroundObstacle, refreshed in update. Computer riders steer away from
     * the side they are on while it is set.
     */
    private boolean blocked;
    /**
     * Phase restored once the phase-12 wait ends.
     */
    public int phaseAfterWait;
    /**
     * Counts calls while in phase 12. render fills the screen white only while it is still 0.
     */
    public int waitTicks;
    /**
     * Phase-11 counter that grows by 10 per call and is clamped at 2987. Above 20 it switches the
     * frame to 16.
     */
    public int crouchCharge;
    /**
     * Vertical speed in 1/256 height units per tick. Negative values raise the rider (a jump sets
     * -2986), and gravity adds 341 per tick.
     */
    public int fallSpeed;
    /**
     * Lateral speed in 1/256 posX units per tick. Steering clamps it to ±4266.
     */
    public int velocity;
    /**
     * Lateral position. The walls keep it between -530 and 530.
     */
    public int posX;
    /**
     * Distance along the track. update adds speed once per tick.
     */
    public int progress;
    public int prevPosX;
    public int prevProgress;
    /**
     * Forward distance per tick. Acceleration caps it at speedDivisor.
     */
    public int speed;
    /**
     * Vertical coordinate that grows downward: the rider stands at groundLevel and is above it
     * while height is smaller.
     */
    public int height;
    public int prevHeight;
    /**
     * While true, the gravity block in handleInput integrates fallSpeed into height.
     */
    public boolean airborne;
    /**
     * Set while braking reduces speed. The player then shows frame 1 and spawns particles in phase
     * 0.
     */
    private boolean braking;
    public int groundLevel;
    /**
     * Sample indices bracketing the rider. Lane values are interpolated between them over 8192
     * progress units.
     */
    public int startIndex;
    public int endIndex;
    /**
     * Top speed computed by update, and also the divisor in the curve drift. init sets it to 1 so
     * the drift never divides by zero before the first update.
     */
    public int speedDivisor;
    /**
     * -1 when free. The value 1 is a platform lock that lets the rider move sideways on top. Other
     * values pin posX to the lane.
     */
    public int lockKind;
    /**
     * Obstacle id of the locked segment, or -1. It is compared each frame against the id at
     * endIndex to detect the segment ending.
     */
    private int lockedZone;
    /**
     * Which of the four interpolated lanes the lock follows.
     */
    private int laneIndex;
    /**
     * Three quarters of height - groundLevel, so it is negative above ground. It lifts the shadow
     * projection and shrinks the shadow ellipse.
     */
    public int heightOffset;
    /**
     * While positive in phase 0, frame 16 is held instead of the lean frames.
     */
    public int stunTicks;
    /**
     * Direction of the current phase-2 move. It selects message base 5 or 10 and flips when the
     * opposite direction is chained.
     */
    private boolean spinRight;
    /**
     * Set after a phase-2 reversal. The next report then uses message 24 instead of a count
     * message.
     */
    private boolean reversed;
    /**
     * True when phase 3 was entered with up (row 4), false with down (row 5). It chooses message
     * base 15 or 18.
     */
    private boolean backflip;
    /**
     * Phase-2 cycles completed. It offsets the message id.
     */
    private int halfTurns;
    /**
     * Parity decides which of the mirrored rows 3 and 14 a phase-2 move uses, and render inverts
     * the sprite when it is odd.
     */
    private int moveCount;
    /**
     * Completed phase-3 loops. It offsets message 15 or 18.
     */
    private int flipCount = 0;
    public int screenX;
    public int screenY;
    public int offsetX;
    /**
     * Ground line of the rider on screen. render spawns trail particles only while it equals
     * screenY, meaning the sprite sits on the ground.
     */
    public int shadowY;
    /**
     * Current stepTable row.
     */
    private int currentRow;
    /**
     * Ticks spent in the current row, kept below the row's full duration by advanceFrame.
     */
    private int rowTicks;
    /**
     * Step within the row. Landing checks use it to judge how far a move has progressed.
     */
    private int stepIndex;
    /**
     * Raised by advanceFrame when the row wraps and cleared by startRow. Phases use it to end or
     * chain animations.
     */
    public boolean frameDone;
    /**
     * Required before an airborne rider can grab a rail. Falling off a rail clears it, so the same
     * rail is not regrabbed at once.
     */
    public boolean canGrabRail;
    /**
     * Allows starting moves from phase 1. It is cleared once the rider falls within 100 units of
     * the ground.
     */
    public boolean canAct;
    /**
     * Chosen trick 0 to 4, selecting row 7 + actionType, or -1 for none. Phase 10 sets it to 21
     * and a rail grab to 22 only to pick the message.
     */
    public int actionType;
    /**
     * -1 when idle. Set to 0 on the player's landings, it then counts ticks in phase 0 and calls
     * TrackScene.endCombo(isPlayer, true) at 30.
     */
    public int comboTimer;
    /**
     * Blocks entering phase 10 and choosing action 2 while positive. It drops by one per
     * handleInput call.
     */
    private int cooldown;
    /**
     * Balance value that starts at 2048 in phases 7, 8 and 10. Reaching 4096 or dropping to 0 ends
     * the balance.
     */
    public int balance;
    /**
     * Rate added to balance each tick. Without correcting input it grows by 3 per tick up to
     * ±96.
     */
    private int swing;
    /**
     * Extra drift in phase 10, raised on every third frameCounter value, so balancing gets harder
     * the longer it lasts.
     */
    private int swingBias;
    /**
     * Progress through the three-input sequence that starts phase 8.
     */
    private int railSequence;

    static final short[] riderImages;

    /**
     * First sprite id for each spriteIndex. The frame's low byte is added to it.
     */
    private static short[] spriteBases;
    /**
     * One row per animation: element 0 is ticks per step and the rest are frame ids, where bit
     * 0x100 mirrors the frame. Rows 7 to 11 are the tricks chosen as 7 + actionType. Rows 3 and 14
     * are mirror pairs, used as 17 - currentRow. init rewrites element 0 of several rows, and because
     * the table is static this affects every rider.
     */
    private static int[][] stepTable = {
            {4, 17, 18, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19},
            {2, 18, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19},
            {3, 263, 263, 7, 7, 8, 8},
            {3, 265, 265, 9, 9, 264, 264},
            {3, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 15, 3},
            {3, 15, 15, 14, 14, 13, 13, 12, 12, 11, 11, 11, 3},
            {2, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19},
            {4, 20, 22, 25},
            {4, 22, 24, 25},
            {4, 21, 21, 18},
            {4, 23, 23, 18},
            {4, 24, 24, 25},
            {8, 26},
            {6, 27, 27, 27, 16},
            {3, 7, 7, 263, 263, 264, 264},
            {3, 30, 9, 265, 265, 8, 8},
            {20, 38},
            {3, 30, 264, 264, 263, 263, 7, 7, 8, 8, 265, 265, 9}
    };

    /**
     * Per-tick correction applied to swing while the balancing input is held, indexed by
     * TrackScene.skillLevels[2] on the rail and [3] in phase 10.
     */
    private static int[] swingStep;

    /**
     * Selects which of three sprite trios render draws above a rider in phase 6 on frame 0x1B. It
     * advances on every fifth frameCounter value.
     */
    private static int burstStep;

    /**
     * Six shadow-trail points as (x, y, depth) pairs at three depths behind the rider.
     * renderShadow rewrites the x of rows 2 to 5 while moving.
     */
    private static int[][] trailOffsets;

    /**
     * Screen coordinates of trailOffsets after projection, rewritten each renderShadow call.
     */
    private static int[][] trailPoints;

    /**
     * Number of trail bands drawn. It ramps up by one per call to at most 2 and resets outside the
     * trail phases.
     */
    private static int trailBands;
    /**
     * For each band, two triangles of point indices that together fill the quad between one depth
     * pair and the next.
     */
    private static int[][][] trailTriangles;
    private static boolean pushedDown;
    private static boolean tapFlag;
    private static boolean pushedLeft;
    private static boolean pushedRight;
    private static boolean pushedUp;
    /**
     * True while a touch that began in the play area is still down.
     */
    private static boolean touchHeld;
    private static int releaseX;
    private static int releaseY;
    /**
     * Frames left after a release in which a new touch near the release point counts as a tap.
     */
    private static int touchCooldown;

    static {
        riderImages = new short[]{20, 23, 26};
        spriteBases = new short[]{58, 97, 136};
        swingStep = new int[]{6, 8, 10};
        burstStep = 0;
        // Left and right points (x ±8) at depths 256, 512 and 1024 before the base depth 5096 used
        // in renderShadow.
        trailOffsets = new int[][]{new int[]{-8, 0, -256}, new int[]{8, 0, -256}, new int[]{-8, 0, -512}, new int[]{8, 0, -512}, new int[]{-8, 0, -1024}, new int[]{8, 0, -1024}};
        // Sized to match trailOffsets so the projection loop can index both the same way.
        trailPoints = new int[MoverSprite.trailOffsets.length][2];
        MoverSprite.trailBands = 0;
        MoverSprite.trailTriangles = new int[][][]{new int[][]{new int[]{0, 1, 2}, new int[]{1, 2, 3}}, new int[][]{new int[]{2, 3, 4}, new int[]{3, 4, 5}}};
        pushedDown = false;
        pushedLeft = (pushedRight = (pushedUp = (MoverSprite.touchHeld = false)));
        releaseX = (MoverSprite.releaseY = 0);
        touchCooldown = 0;
    }

    /**
     * Prepares a rider for a race. Computer riders read TrackScene.riders[0].progress, so rider 0
     * must be initialised first.
     */
    public final void init(final int index) {
        this.playerIndex = index;
        this.isPlayer = (this.playerIndex == 0);
        this.phase = 0;
        this.actionType = -1;
        this.cooldown = 0;
        this.posX = 0;
        this.progress = TrackScene.cameraDistance;
        // Computer riders start ahead of the player. In game mode 0 that is 32048 past rider 0,
        // plus 8012 and a random extra, with a lateral offset within ±299 because % keeps the sign
        // of nextInt.
        if (this.playerIndex != 0) {
            if (TrackScene.gameMode == 0) {
                this.progress = TrackScene.riders[0].progress + 32048;
            }
            this.posX += GameCanvas.random.nextInt() % 300;
            this.progress += 8012 + GameCanvas.randomBelow(8012);
            this.height = TrackScene.heightSamples[TrackScene.nearIndex] + 1000;
            this.prevHeight = this.height;
        }
        this.prevPosX = this.posX;
        this.prevProgress = this.progress;
        this.moveCount = 0;
        this.velocity = 0;
        this.fallSpeed = 0;
        this.speed = 0;
        this.speedDivisor = 1;
        this.stunTicks = 0;
        this.airborne = false;
        // canGrabRail starts true so a rider can grab a rail on its first landing.
        this.canGrabRail = true;
        this.startRow(0, 0);
        // Shortens the step time of rows 2, 3, 14 and 15 as skillLevels[0] rises, with a floor of
        // 2: a level of 0 gives 3 ticks per step, and 1 or more gives 2.
        MoverSprite.stepTable[2][0] = Math.max(2, 3 - TrackScene.skillLevels[0]);
        MoverSprite.stepTable[3][0] = Math.max(2, 3 - TrackScene.skillLevels[0]);
        MoverSprite.stepTable[14][0] = Math.max(2, 3 - TrackScene.skillLevels[0]);
        MoverSprite.stepTable[15][0] = Math.max(2, 3 - TrackScene.skillLevels[0]);
        // Rows 4 and 5 use 3 - (skillLevels[1] >> 1): a level of 0 or 1 gives 3 ticks per step, and
        // 2 or 3 gives 2.
        MoverSprite.stepTable[4][0] = 3 - (TrackScene.skillLevels[1] >> 1);
        MoverSprite.stepTable[5][0] = 3 - (TrackScene.skillLevels[1] >> 1);
    }

    /**
     * Starts a stepTable row from its first frame. The step argument only seeds stepIndex, which
     * the next advanceFrame recomputes from rowTicks.
     */
    public final void startRow(final int row, final int step) {
        this.currentRow = row;
        this.rowTicks = 0;
        this.stepIndex = step;
        this.frameDone = false;
        this.frame = MoverSprite.stepTable[this.currentRow][1];
    }

    /**
     * Draws the rider and, for the player, the particles. On phase 12 it also draws the overlay
     * sprite 360.
     */
    public final void render(final Graphics artGraphics) {
        // A set 0x100 bit mirrors the sprite. An odd moveCount inverts that choice, so alternating
        // phase-2 moves face opposite ways on the same rows.
        this.flip = (((this.frame & 0x100) == 0) ? 0 : 2);
        if (this.moveCount % 2 == 1) {
            this.flip = (((this.frame & 0x100) == 0) ? 2 : 0);
        }
        if (this.isPlayer) {
            if (this.phase == 6) {
                // Frame 0x1B in phase 6 gets a three-sprite burst 20 pixels above the rider, with
                // the middle sprite 5 pixels higher still.
                if ((this.frame & 0xFF) == 0x1B) {
                    if (MoverSprite.burstStep == 0) {
                        Sprites.drawSprite(320, this.screenX - 4, this.screenY - 20, 0);
                        Sprites.drawSprite(321, this.screenX, this.screenY - 20 - 5, this.flip);
                        Sprites.drawSprite(322, this.screenX + 4, this.screenY - 20, 0);
                    } else if (MoverSprite.burstStep == 1) {
                        Sprites.drawSprite(323, this.screenX - 4, this.screenY - 20, 0);
                        Sprites.drawSprite(324, this.screenX, this.screenY - 20 - 5, this.flip);
                        Sprites.drawSprite(325, this.screenX + 4, this.screenY - 20, 0);
                    } else if (MoverSprite.burstStep == 2) {
                        Sprites.drawSprite(326, this.screenX - 4, this.screenY - 20, 0);
                        Sprites.drawSprite(327, this.screenX, this.screenY - 20 - 5, this.flip);
                        Sprites.drawSprite(328, this.screenX + 4, this.screenY - 20, 0);
                    }
                    // burstStep moves on only on frames where frameCounter is a multiple of 5, and
                    // returns to 0 after step 2.
                    if (MoverSprite.burstStep < 2) {
                        if (GameState.frameCounter % 5 == 0) {
                            MoverSprite.burstStep++;
                        }
                    } else {
                        MoverSprite.burstStep = 0;
                    }
                } else {
                    MoverSprite.burstStep = 0;
                }
            }
            Sprites.drawSprite(MoverSprite.spriteBases[this.spriteIndex] + (this.frame & 0xFF), this.screenX, this.screenY, this.flip);
        } else if (this.onScreen) {
            // When the frame's image is not loaded, the scaled draw falls back to frame 17 of the
            // same base.
            if (Sprites.spriteImages[MoverSprite.spriteBases[this.spriteIndex] + (this.frame & 0xFF)] == null) {
                Sprites.drawScaled(MoverSprite.spriteBases[this.spriteIndex] + 17, this.screenX, this.screenY, this.drawSize, this.drawSize, this.flip);
            } else {
                Sprites.drawScaled(MoverSprite.spriteBases[this.spriteIndex] + (this.frame & 0xFF), this.screenX, this.screenY, this.drawSize, this.drawSize, this.flip);
            }
        }
        if (this.isPlayer) {
            // Trail particles are spawned only on screens 102 and 114 and outside phases 12 and
            // 13. Other cases just draw the existing particles.
            if (GameState.state == 102 || GameState.state == 114) {
                if (this.phase == 13 || this.phase == 12) {
                    Sprites.drawParticles(artGraphics, false);
                } else {
                    if (this.shadowY == this.screenY) {
                        final byte driftX = (byte) (GameCanvas.random.nextInt() % 3);
                        byte spawnInterval = 0;
                        // spawnInterval is 4266 / |velocity|, the spawn interval in frames, so faster
                        // sideways motion spawns more often. For example, velocity 4266 gives
                        // every frame and 2133 every second frame. Phase 10 always spawns every
                        // frame.
                        if (this.speed > 0 && velocity != 0) {
                            spawnInterval = (byte) (4266 / Math.abs(velocity));
                        }
                        if (this.phase == 10) {
                            spawnInterval = 1;
                        }
                        if (spawnInterval > 0) {
                            final int color = TrackScene.sprayColors[Math.abs(GameCanvas.random.nextInt()) % TrackScene.sprayColors.length];
                            if (GameState.frameCounter % spawnInterval == 0) {
                                // Horizontal drift is the random driftX minus half of velocity >>
                                // 8, so particles trail away from the sideways motion. For
                                // example, velocity 2048 gives driftX - 4.
                                Sprites.spawnParticles(this.screenX, 0, (byte) (driftX - (this.velocity >> 8) / 2), (byte) (driftX - 3), 0, 1, 1, 1, 1, 1, 10, color, 0);
                            }
                        }
                    }
                    Sprites.drawParticles(artGraphics, true);
                }
            } else {
                Sprites.drawParticles(artGraphics, false);
            }
        }
        if (this.phase == 12) {
            // Only the first phase-12 frame, while waitTicks is still 0, flashes the 128×160
            // screen white.
            if (this.waitTicks == 0) {
                artGraphics.setColor(16777215);
                artGraphics.fillRect(0, 0, 128, 160);
            }
            Sprites.drawSprite(360, this.screenX, this.screenY, 0);
        }
    }

    /**
     * Draws the ground shadow. In phases 0, 10 and 11 it also draws a trail of up to two quads
     * behind the rider, which grows by one band per call.
     */
    public final void renderShadow(final Graphics graphics) {
        if (this.phase == 0 || this.phase == 10 || this.phase == 11) {
            ++MoverSprite.trailBands;
            MoverSprite.trailBands = Math.min(2, MoverSprite.trailBands);
            // The far pair takes the old middle x times 1.5, and the middle pair is set from
            // velocity / 50. For example, velocity 1000 puts the middle points at x -28 and -12,
            // so the trail lags the sideways motion.
            if (this.speed > 0) {
                MoverSprite.trailOffsets[4][0] = MoverSprite.trailOffsets[2][0] + (MoverSprite.trailOffsets[2][0] >> 1);
                MoverSprite.trailOffsets[5][0] = MoverSprite.trailOffsets[3][0] + (MoverSprite.trailOffsets[3][0] >> 1);
                MoverSprite.trailOffsets[2][0] = -(this.velocity / 50) - 8;
                MoverSprite.trailOffsets[3][0] = -(this.velocity / 50) + 8;
            }
            for (int i = 0; i < MoverSprite.trailPoints.length; ++i) {
                // TrackScene.projectScreen leaves its result in TrackScene.screenX and screenY,
                // which must be copied out before the next point is projected.
                TrackScene.projectScreen(TrackScene.scrollX + this.posX + MoverSprite.trailOffsets[i][0], TrackScene.playerY + this.groundLevel - this.heightOffset + MoverSprite.trailOffsets[i][1], 5096 + MoverSprite.trailOffsets[i][2]);
                MoverSprite.trailPoints[i][0] = TrackScene.screenX;
                MoverSprite.trailPoints[i][1] = TrackScene.screenY;
            }
            // Band j fills the two triangles of trailTriangles[j] and draws a line along its right
            // edge, from point 1 + 2j to point 3 + 2j.
            for (int j = 0; j < MoverSprite.trailBands; ++j) {
                graphics.setColor(TrackScene.gradientPalette[5][0]);
                for (int k = 0; k < MoverSprite.trailTriangles.length; ++k) {
                    Sprites.fillTriangle(graphics, MoverSprite.trailPoints[MoverSprite.trailTriangles[j][k][0]][0], MoverSprite.trailPoints[MoverSprite.trailTriangles[j][k][0]][1], MoverSprite.trailPoints[MoverSprite.trailTriangles[j][k][1]][0], MoverSprite.trailPoints[MoverSprite.trailTriangles[j][k][1]][1], MoverSprite.trailPoints[MoverSprite.trailTriangles[j][k][2]][0], MoverSprite.trailPoints[MoverSprite.trailTriangles[j][k][2]][1]);
                }
                graphics.setColor(15658734);
                graphics.drawLine(MoverSprite.trailPoints[1 + (j << 1)][0], MoverSprite.trailPoints[1 + (j << 1)][1], MoverSprite.trailPoints[3 + (j << 1)][0], MoverSprite.trailPoints[3 + (j << 1)][1]);
            }
        } else {
            MoverSprite.trailBands = 0;
        }
        graphics.setColor(TrackScene.gradientPalette[5][0]);
        // The ellipse width is 21 + heightOffset / 4, and heightOffset is negative above ground,
        // so the shadow shrinks as the rider rises. For example, heightOffset -40 gives width 11
        // and height 2.
        final int width = 21 + (this.heightOffset >> 2);
        graphics.fillRoundRect(this.screenX - (width >> 1), this.shadowY + (width >> 3), width, width >> 2, width, width >> 2);
    }

    /**
     * Advances forward motion once per tick of GameState.frameTicks: it brakes, accelerates toward
     * a top speed, or coasts, then adds speed to progress. Phases other than 0, 7 and 10 keep
     * speed unchanged when not braking.
     */
    public final void update() {
        if (this.phase == 12) {
            if (this.waitTicks++ > 60) {
                this.phase = this.phaseAfterWait;
            }
            return;
        }
        this.prevProgress = this.progress;
        for (int i = GameState.frameTicks; i > 0; --i) {
            // Braking applies on screen 114 or in phase 0 while down is held. It removes 33 per
            // tick and stops at 0, where velocity is cleared and braking ends.
            if (GameState.state == 114 || (this.phase == 0 && (checkAction((byte) 1, false) || checkAction((byte) 18, false) || MoverSprite.pushedDown))) {
                this.speed -= 33;
                this.braking = true;
                if (this.speed < 0) {
                    this.speed = 0;
                    this.velocity = 0;
                    this.braking = false;
                }
            } else {
                this.braking = false;
                if (this.phase == 0 || this.phase == 7 || this.phase == 10) {
                    int slopeBonus = 0;
                    // The slope term is four times the height difference across the current
                    // segment. It is used only when on screen and the indices are in order.
                    if (this.onScreen && this.startIndex < this.endIndex) {
                        slopeBonus = (TrackScene.heightSamples[this.endIndex] - TrackScene.heightSamples[this.startIndex]) << 2;
                    }
                    int slowdown = 0;
                    if (!this.isPlayer) {
                        this.blocked = TrackScene.hasGroundObstacle(this);
                        // Computer riders lose playerIndex × 4 from top speed. More than 60000
                        // ahead of the player they lose playerIndex × 32 and may crash at random.
                        // More than 2048 behind they gain playerIndex × 16.
                        int rankAdjust = this.playerIndex << 2;
                        if (this.progress - TrackScene.riders[0].progress >= 60000) {
                            rankAdjust = this.playerIndex << 5;
                            if (GameCanvas.randomBelow(64 << TrackScene.trackIndex) == 0) {
                                knockDown();
                            }
                        } else if (this.progress < TrackScene.riders[0].progress - 2048) {
                            rankAdjust = -this.playerIndex << 4;
                        }
                        // Every computer rider also loses 32 × ((6 - trackIndex) / 2). For
                        // example, slot 2 on track 0 loses 8 + 96 = 104, for a flat top speed of
                        // 729.
                        slowdown = rankAdjust + 32 * ((6 - TrackScene.trackIndex) / 2);
                    }
                    this.speedDivisor = slopeBonus + 833 - slowdown;
                    // Each tick adds a 24th of the top speed. For example, a top of 729 adds 30
                    // per tick and is reached in about 25 ticks.
                    this.speed += this.speedDivisor / 24;
                    if (this.speed > this.speedDivisor) {
                        this.speed = this.speedDivisor;
                    }
                }
            }
            if (this.isPlayer) {
                TrackScene.cameraDistance += this.speed;
            }
            this.progress += this.speed;
        }
    }

    /**
     * Main per-frame step. Input is read first so the phase switch sees this frame's gestures.
     * Lateral motion, lane interpolation and locks come next, then gravity and landing, and
     * obstacle collision runs last.
     */
    public final void handleInput() {
        if (this.isPlayer && GameCanvas.pointerEventsSupported) {
            MoverSprite.pushedRight = false;
            MoverSprite.pushedLeft = false;
            MoverSprite.pushedUp = false;
            MoverSprite.pushedDown = false;
            // A double tap that GameCanvas reports becomes a tap.
            if (GameCanvas.doubleTapped) {
                MoverSprite.tapFlag = true;
                GameCanvas.doubleTapped = false;
            }
            if (!MoverSprite.touchHeld) {
                if (MoverSprite.touchCooldown > 0) {
                    --MoverSprite.touchCooldown;
                }
                // The play area excludes the top 20 pixels. A new touch there starts a hold.
                if (GameCanvas.consumeTapInArea(0, 20, 128, 160, false, true)) {
                    MoverSprite.touchHeld = true;
                    // a second touch close to the last release counts as a tap
                    if (MoverSprite.touchCooldown > 0 && Math.abs(MoverSprite.releaseX - GameCanvas.pointerX) < 8 && Math.abs(MoverSprite.releaseY - GameCanvas.pointerY) < 8) {
                        MoverSprite.tapFlag = true;
                    }
                }
            }
            if (MoverSprite.touchHeld) {
                // While the touch stays down, the drag from GameCanvas.pressStartX/Y becomes
                // direction flags. Any frame on which this call returns false counts as a release.
                if (GameCanvas.consumeTapInArea(0, 20, 128, 160, false, true)) {
                    MoverSprite.touchCooldown = 5;
                    // In the air phases 1 to 4 a push needs more than 8 pixels of drag, and the
                    // anchor moves to the pointer, so each 8-pixel swipe gives one push.
                    if (this.phase == 1 || this.phase == 2 || this.phase == 3 || this.phase == 4) {
                        if (GameCanvas.pressStartX < GameCanvas.pointerX - 8) {
                            GameCanvas.pressStartX = GameCanvas.pointerX;
                            MoverSprite.pushedRight = true;
                        } else if (GameCanvas.pressStartX > GameCanvas.pointerX + 8) {
                            GameCanvas.pressStartX = GameCanvas.pointerX;
                            MoverSprite.pushedLeft = true;
                        }
                        if (GameCanvas.pressStartY > GameCanvas.pointerY + 8) {
                            GameCanvas.pressStartY = GameCanvas.pointerY;
                            MoverSprite.pushedUp = true;
                        } else if (GameCanvas.pressStartY < GameCanvas.pointerY - 8) {
                            GameCanvas.pressStartY = GameCanvas.pointerY;
                            MoverSprite.pushedDown = true;
                        }
                    } else {
                        // In other phases any horizontal drag counts. Vertical drag needs 10
                        // pixels and is not re-anchored, so a held drag keeps the flag set, except
                        // in phase 10 where any movement counts and is re-anchored.
                        if (GameCanvas.pressStartX < GameCanvas.pointerX) {
                            GameCanvas.pressStartX = GameCanvas.pointerX;
                            MoverSprite.pushedRight = true;
                        } else if (GameCanvas.pressStartX > GameCanvas.pointerX) {
                            GameCanvas.pressStartX = GameCanvas.pointerX;
                            MoverSprite.pushedLeft = true;
                        }
                        if (this.phase == 10) {
                            if (GameCanvas.pressStartY > GameCanvas.pointerY) {
                                GameCanvas.pressStartY = GameCanvas.pointerY;
                                MoverSprite.pushedUp = true;
                            } else if (GameCanvas.pressStartY < GameCanvas.pointerY) {
                                GameCanvas.pressStartY = GameCanvas.pointerY;
                                MoverSprite.pushedDown = true;
                            }
                        } else if (GameCanvas.pressStartY > GameCanvas.pointerY + 10) {
                            MoverSprite.pushedUp = true;
                        } else if (GameCanvas.pressStartY < GameCanvas.pointerY - 10) {
                            MoverSprite.pushedDown = true;
                        }
                    }
                } else {
                    // On release the tap and hold end and the release point is stored, so a new
                    // touch within touchCooldown frames and 8 pixels counts as a double tap.
                    MoverSprite.touchHeld = false;
                    MoverSprite.tapFlag = false;
                    MoverSprite.releaseX = GameCanvas.pointerX;
                    MoverSprite.releaseY = GameCanvas.pointerY;
                }
            }
        }
        this.onScreen = false;
        // For the player the difference is 0, so the player is always on screen.
        if (this.progress - TrackScene.riders[0].progress < 60000 && this.progress - TrackScene.riders[0].progress > -4096) {
            this.onScreen = true;
        }
        if (this.phase == 12) {
            if (this.waitTicks++ > 60) {
                this.phase = this.phaseAfterWait;
            }
            return;
        }
        if (this.isPlayer) {
            TrackScene.onEventMarker = false;
            // A sample flagged with bit 4 at startIndex % 10 marks a decision point in game mode 0
            // with no event active. onEventMarker stays true while the rider is over it, but
            // screen 103 is opened only until TrackScene.decisionMade is set.
            if (TrackScene.activeEvent == -1 && TrackScene.gameMode == 0 && (TrackScene.sampleFlags[this.startIndex % 10] & 0x4) != 0x0) {
                TrackScene.onEventMarker = true;
                if (!TrackScene.decisionMade) {
                    GameCanvas.resetTouch();
                    GameState.requestState(103);
                    TrackScene.promptedEvent = TrackScene.sampleEvent[this.startIndex % 10];
                }
            }
        }
        switch (this.phase) {
            case 0 -> {
                this.canGrabRail = true;
                this.crouchCharge = 0;
                if (this.stunTicks > 0) {
                    this.stunTicks -= GameState.frameTicks;
                    this.frame = 16;
                } else {
                    if (this.flip == 0) {
                        // Maps velocity -4266 to 4266 onto lean frames 0 to 6. For example,
                        // velocity 0 gives 29862 / 8532 = 3, the centre frame, and 4266 gives 7,
                        // which is clamped to 6. A mirrored sprite reverses the mapping.
                        this.frame = (this.velocity + 4266) * 7 / 8532;
                        if (this.frame >= 7) {
                            this.frame = 6;
                        }
                    } else {
                        this.frame = 6 - (this.velocity + 4266) * 7 / 8532;
                        if (this.frame < 0) {
                            this.frame = 0;
                        }
                        if (this.frame >= 7) {
                            this.frame = 6;
                        }
                    }
                    if (this.braking && this.isPlayer) {
                        this.frame = 1;
                        final int color = TrackScene.sprayColors[Math.abs(GameCanvas.random.nextInt()) % TrackScene.sprayColors.length];
                        final byte drift = (byte) (GameCanvas.random.nextInt() % 128 / 20);
                        Sprites.spawnParticles(this.screenX, 0, drift, (byte) -Math.abs(drift), 0, 1, 1, 1, 1, 1, 10, color, 0);
                    }
                }
                if (this.comboTimer >= 0) {
                    this.comboTimer += GameState.frameTicks;
                    if (this.comboTimer >= 30) {
                        this.comboTimer = -1;
                        TrackScene.endCombo(this.isPlayer, true);
                    }
                }
                if (checkAction((byte) 2, false) || checkAction((byte) 14, false)) {
                    // Steering changes velocity by 204 per tick.
                    this.velocity -= 204 * GameState.frameTicks;
                    if (this.velocity < -4266) {
                        this.velocity = -4266;
                    }
                } else if (checkAction((byte) 3, false) || checkAction((byte) 16, false)) {
                    this.velocity += 204 * GameState.frameTicks;
                    if (this.velocity > 4266) {
                        this.velocity = 4266;
                    }
                } else if (checkAction((byte) 0, false) || GameCanvas.consumeKey((byte) 12, false)) {
                    if (this.cooldown == 0) {
                        this.phase = 10;
                        this.swingBias = 0;
                        this.swing = ((GameCanvas.random.nextInt() > 0) ? 1 : -1);
                        this.balance = 2048;
                        this.startRow(16, 0);
                        if (TrackScene.comboCount == 0) {
                            TrackScene.resetCombo(this.isPlayer);
                        }
                        this.actionType = 21;
                        TrackScene.addTrick(this.isPlayer, this.actionType, false);
                    }
                }
                // Tap enters phase 11. endCombo is skipped if the up branch just switched to
                // phase 10 on the same frame or TrackScene.comboEnded is set.
                if (checkAction((byte) 4, false) || checkAction((byte) 15, false)) {
                    if (!TrackScene.comboEnded && this.phase != 10) {
                        TrackScene.endCombo(this.isPlayer, true);
                    }
                    this.crouchCharge = 0;
                    this.phase = 11;
                }
            }
            case 4 -> {
                // While tap is held at the row's first tick, the row restarts each frame, so
                // holding keeps the first frame and adds scoreTable[actionType] × frameTicks every
                // frame.
                if (this.rowTicks == 0 && checkAction((byte) 4, false)) {
                    this.startRow(7 + this.actionType, 0);
                    TrackScene.addScore(this.actionType, TrackScene.scoreTable[this.actionType] * GameState.frameTicks);
                } else {
                    advanceFrame();
                }
                // When the trick row ends, the rider returns to free flight on row 6.
                if (this.frameDone) {
                    this.phase = 1;
                    this.startRow(6, 0);
                }
            }
            case 10 -> {
                this.canGrabRail = true;
                // Without the correcting input, swing grows away from zero by 3 per tick plus
                // swingBias, up to ±96. Holding the correcting direction pulls it back by
                // swingStep. With no input and no bias, balance leaves the range after about 37
                // ticks.
                if (this.swing > 0) {
                    if ((!checkAction((byte) 0, false) && !GameCanvas.consumeKey((byte) 12, false)) || (checkAction((byte) 1, false) && GameCanvas.consumeKey((byte) 18, false))) {
                        for (int i = 0; i < GameState.frameTicks; ++i) {
                            this.swing += 3;
                            this.balance += this.swing + this.swingBias;
                            if (this.swing > 96) {
                                this.swing = 96;
                            }
                        }
                    } else {
                        for (int i = 0; i < GameState.frameTicks; ++i) {
                            this.swing -= MoverSprite.swingStep[TrackScene.skillLevels[3]];
                            this.balance += this.swing;
                        }
                    }
                } else if ((!checkAction((byte) 1, false) && !GameCanvas.consumeKey((byte) 18, false)) || (checkAction((byte) 0, false) && GameCanvas.consumeKey((byte) 12, false))) {
                    for (int i = 0; i < GameState.frameTicks; ++i) {
                        this.swing -= 3;
                        this.balance += this.swing - this.swingBias;
                        if (this.swing < -96) {
                            this.swing = -96;
                        }
                    }
                } else {
                    for (int i = 0; i < GameState.frameTicks; ++i) {
                        this.swing += MoverSprite.swingStep[TrackScene.skillLevels[3]];
                        this.balance += this.swing;
                    }
                }
                // Losing balance reports endCombo with false and then crashes the rider.
                if (this.balance >= 4096 || this.balance <= 0) {
                    TrackScene.endCombo(this.isPlayer, false);
                    knockDown();
                } else {
                    if (checkAction((byte) 2, false) || GameCanvas.consumeKey((byte) 14, false)) {
                        // Steering while balancing is half strength: 102 per tick.
                        this.velocity -= 204 * GameState.frameTicks >> 1;
                        if (this.velocity < -4266) {
                            this.velocity = -4266;
                        }
                    } else if (checkAction((byte) 3, false) || GameCanvas.consumeKey((byte) 16, false)) {
                        this.velocity += 204 * GameState.frameTicks >> 1;
                        if (this.velocity > 4266) {
                            this.velocity = 4266;
                        }
                    }
                    // A consumed tap jumps out of phase 10 into free flight with fallSpeed -2986.
                    // Otherwise the player scores scoreTable[21] per tick.
                    if (checkAction((byte) 4, true) || GameCanvas.consumeKey((byte) 15, true)) {
                        this.phase = 1;
                        this.fallSpeed = -2986;
                        this.airborne = true;
                        this.canAct = true;
                        this.canGrabRail = true;
                        this.startRow(0, 0);
                        Music.play((byte) 11, false, 0);
                    } else if (this.isPlayer) {
                        TrackScene.addScore(21, TrackScene.scoreTable[21] * GameState.frameTicks);
                    }
                    if (GameState.frameCounter % 3 == 0) {
                        ++this.swingBias;
                    }
                }
            }
            case 11 -> {
                // Phase 11 lasts only while tap is held. Releasing it makes the same jump as
                // leaving phase 10.
                if (!checkAction((byte) 4, false) && !checkAction((byte) 15, false)) {
                    this.phase = 1;
                    this.fallSpeed = -2986;
                    this.airborne = true;
                    this.canAct = true;
                    this.canGrabRail = true;
                    this.lockKind = -1;
                    this.startRow(0, 0);
                    Music.play((byte) 11, false, 0);
                }
                this.crouchCharge += 10;
                if (this.crouchCharge > 20) {
                    this.frame = 16;
                }
                if (this.crouchCharge > 2987) {
                    this.crouchCharge = 2987;
                }
            }
            case 1 -> {
                advanceFrame();
                // From flat ground a jump of -2986 peaks about 46 units up, so with this 100-unit
                // threshold moves can start only while rising.
                if (this.groundLevel - this.height < 100 && this.fallSpeed > 0) {
                    this.canAct = false;
                }
                if (this.canAct) {
                    if (checkAction((byte) 2, false) || GameCanvas.consumeKey((byte) 14, false)) {
                        this.phase = 2;
                        this.halfTurns = 0;
                        this.spinRight = false;
                        this.reversed = false;
                        // moveCount parity picks the row: left uses row 3 on even counts and row
                        // 14 on odd counts, and right does the opposite, so the mirrored sprite
                        // still turns the requested way.
                        this.startRow((this.moveCount % 2 == 0) ? 3 : 14, 0);
                    } else if (checkAction((byte) 3, false) || GameCanvas.consumeKey((byte) 16, false)) {
                        this.phase = 2;
                        this.halfTurns = 0;
                        this.spinRight = true;
                        this.reversed = false;
                        this.startRow((this.moveCount % 2 == 0) ? 14 : 3, 0);
                    } else if (checkAction((byte) 1, false) || GameCanvas.consumeKey((byte) 18, false)) {
                        this.phase = 3;
                        this.flipCount = 0;
                        this.backflip = false;
                        this.startRow(5, 0);
                    } else if (checkAction((byte) 0, false) || GameCanvas.consumeKey((byte) 12, false)) {
                        this.phase = 3;
                        this.flipCount = 0;
                        this.backflip = true;
                        this.startRow(4, 0);
                    }
                    // chooseAction runs after the direction checks, so tap with a direction on the
                    // same frame replaces a phase 2 or 3 start with a trick.
                    this.actionType = chooseAction();
                    if (this.actionType >= 0) {
                        this.phase = 4;
                        this.startRow(7 + this.actionType, 0);
                        TrackScene.addTrick(this.isPlayer, this.actionType, false);
                    }
                }
            }
            case 3 -> {
                this.actionType = chooseAction();
                if (this.actionType >= 0) {
                    // A trick that interrupts a loop past step 8 first reports the loop with
                    // message 15 or 18.
                    if (this.stepIndex >= 8) {
                        TrackScene.addTrick(this.isPlayer, this.backflip ? 15 : 18, true);
                    }
                    TrackScene.addTrick(this.isPlayer, this.actionType, false);
                    this.phase = 4;
                    this.startRow(7 + this.actionType, 0);
                }
                if (this.groundLevel - this.height < 100 && this.fallSpeed > 0) {
                    this.canAct = false;
                }
                if (this.actionType == -1) {
                    advanceFrame();
                    if (this.frameDone) {
                        ++this.flipCount;
                        // A finished loop repeats while the direction that started it is still
                        // held. The condition differs by touch mode: with touch active it checks
                        // the down route, otherwise the up route.
                        if ((GameCanvas.touchState != 0 && !this.backflip && (checkAction((byte) 1, false) || GameCanvas.consumeKey((byte) 18, false))) || (GameCanvas.touchState == 0 && this.backflip && (checkAction((byte) 0, false) || GameCanvas.consumeKey((byte) 12, false)))) {
                            this.frameDone = false;
                        } else {
                            this.phase = 1;
                            this.startRow(1, 1);
                            if (this.backflip) {
                                // On scriptType 1 away from track 1 the loop message is shown with
                                // false as the last argument. Elsewhere it is shown with true.
                                if (TrackScene.scriptType == 1 && TrackScene.trackIndex != 1) {
                                    TrackScene.addTrick(this.isPlayer, 15 + this.flipCount - 1, false);
                                } else {
                                    TrackScene.addTrick(this.isPlayer, 15 + this.flipCount - 1, true);
                                }
                            } else if (TrackScene.scriptType == 1 && TrackScene.trackIndex != 1) {
                                TrackScene.addTrick(this.isPlayer, 18 + this.flipCount - 1, false);
                            } else {
                                TrackScene.addTrick(this.isPlayer, 18 + this.flipCount - 1, true);
                            }
                        }
                    } else if (this.stepIndex > 9 && this.canAct) {
                        if (checkAction((byte) 2, false) || GameCanvas.consumeKey((byte) 14, false)) {
                            this.phase = 2;
                            this.halfTurns = 0;
                            this.spinRight = false;
                            if (this.backflip) {
                                TrackScene.addTrick(this.isPlayer, 15, true);
                            } else {
                                TrackScene.addTrick(this.isPlayer, 18, true);
                            }
                            this.startRow((this.moveCount % 2 == 0) ? 3 : 14, 0);
                        } else if (checkAction((byte) 3, false) || GameCanvas.consumeKey((byte) 16, false)) {
                            this.phase = 2;
                            this.halfTurns = 0;
                            this.spinRight = true;
                            if (this.backflip) {
                                TrackScene.addTrick(this.isPlayer, 15, true);
                            } else {
                                TrackScene.addTrick(this.isPlayer, 18, true);
                            }
                            this.startRow((this.moveCount % 2 == 0) ? 14 : 3, 0);
                        }
                    }
                }
            }
            case 2 -> {
                this.actionType = chooseAction();
                if (this.actionType != -1) {
                    // A trick that interrupts a move past step 1 first reports the move: message
                    // 24 after a reversal, otherwise the direction base plus halfTurns.
                    if (this.stepIndex > 1) {
                        if (this.reversed) {
                            TrackScene.addTrick(this.isPlayer, 24, true);
                            this.reversed = false;
                        } else {
                            TrackScene.addTrick(this.isPlayer, (this.spinRight ? 5 : 10) + this.halfTurns, true);
                        }
                    }
                    TrackScene.addTrick(this.isPlayer, this.actionType, false);
                    this.phase = 4;
                    this.startRow(7 + this.actionType, 0);
                    ++this.moveCount;
                } else {
                    advanceFrame();
                    if (this.frameDone) {
                        ++this.halfTurns;
                        ++this.moveCount;
                        // Holding either direction at the end of a cycle continues the move. The
                        // opposite direction reverses it on the same row. The same direction
                        // switches to the mirror row, 3 and 14 map to each other through 17 -
                        // currentRow.
                        if (checkAction((byte) 2, false) || GameCanvas.consumeKey((byte) 14, false) || checkAction((byte) 3, false) || GameCanvas.consumeKey((byte) 16, false)) {
                            if (this.reversed) {
                                TrackScene.addTrick(this.isPlayer, 24, true);
                                this.reversed = false;
                                this.halfTurns = 1;
                            }
                            this.frameDone = false;
                            // Leftover ticks from the wrap are restored after startRow so chained
                            // cycles stay in time.
                            final int leftover = this.rowTicks;
                            if ((this.spinRight && (checkAction((byte) 2, false) || GameCanvas.consumeKey((byte) 14, false))) || (!this.spinRight && (checkAction((byte) 3, false) || GameCanvas.consumeKey((byte) 16, false)))) {
                                if (this.halfTurns > 1) {
                                    TrackScene.addTrick(this.isPlayer, (this.spinRight ? 5 : 10) + this.halfTurns - 1, true);
                                }
                                this.spinRight = !this.spinRight;
                                this.halfTurns = 1;
                                this.reversed = true;
                                this.startRow(this.currentRow, 0);
                            } else {
                                this.startRow(17 - this.currentRow, 0);
                            }
                            // Re-anchoring the touch origin means the next swipe is measured
                            // afresh.
                            GameCanvas.pressStartX = GameCanvas.pointerX;
                            this.rowTicks = leftover;
                        } else {
                            // Releasing the direction ends the move in free flight and reports it:
                            // message 24 after a reversal, otherwise base plus halfTurns - 1.
                            this.phase = 1;
                            this.startRow(1, 1);
                            if (this.reversed) {
                                TrackScene.addTrick(this.isPlayer, 24, true);
                                this.reversed = false;
                            } else {
                                TrackScene.addTrick(this.isPlayer, (this.spinRight ? 5 : 10) + this.halfTurns - 1, true);
                            }
                        }
                    }
                }
            }
            case 6 -> {
                advanceFrame();
                for (int i = 0; i < GameState.frameTicks; ++i) {
                    // Each tick of the crash keeps three quarters of velocity and speed. For
                    // example, a speed of 800 drops to 600, then 450.
                    this.velocity = this.velocity * 3 >> 2;
                    this.speed = this.speed * 3 >> 2;
                }
                if (this.frameDone) {
                    this.phase = 0;
                    this.frame = 16;
                }
            }
            // Rail balance uses the same swing scheme as phase 10, but without swingBias and with
            // swingStep indexed by skillLevels[2].
            case 7, 8 -> {
                if (this.swing > 0) {
                    if ((checkAction((byte) 2, false) || GameCanvas.consumeKey((byte) 14, false)) && !checkAction((byte) 3, false) && !checkAction((byte) 16, false)) {
                        for (int i = 0; i < GameState.frameTicks; ++i) {
                            this.swing -= MoverSprite.swingStep[TrackScene.skillLevels[2]];
                            this.balance += this.swing;
                        }
                    } else {
                        for (int i = 0; i < GameState.frameTicks; ++i) {
                            this.swing += 3;
                            this.balance += this.swing;
                            if (this.swing > 96) {
                                this.swing = 96;
                            }
                        }
                    }
                } else if ((checkAction((byte) 3, false) || GameCanvas.consumeKey((byte) 16, false)) && (!checkAction((byte) 2, false) || !GameCanvas.consumeKey((byte) 14, false))) {
                    for (int i = 0; i < GameState.frameTicks; ++i) {
                        this.swing += MoverSprite.swingStep[TrackScene.skillLevels[2]];
                        this.balance += this.swing;
                    }
                } else {
                    for (int i = 0; i < GameState.frameTicks; ++i) {
                        this.swing -= 3;
                        this.balance += this.swing;
                        if (this.swing < -96) {
                            this.swing = -96;
                        }
                    }
                }
                // Losing balance throws the rider off at full sideways velocity toward the side it
                // tipped to. canGrabRail is cleared so the rail is not regrabbed on the way down.
                if (this.balance >= 4096 || this.balance <= 0) {
                    this.lockKind = -1;
                    this.lockedZone = -1;
                    this.phase = 1;
                    this.velocity = ((this.balance <= 0) ? -4266 : 4266);
                    this.fallSpeed = 0;
                    this.airborne = true;
                    this.canGrabRail = false;
                    this.canAct = false;
                    this.startRow(0, 0);
                    TrackScene.endCombo(this.isPlayer, true);
                } else {
                    if (this.phase == 7) {
                        boolean condition = false;
                        // left, down, right in sequence triggers the trick
                        if (TrackScene.tricksUnlocked > 4) {
                            if ((this.checkAction((byte) 2, false) || GameCanvas.consumeKey((byte) 14, true)) && this.railSequence == 0) {
                                ++this.railSequence;
                            } else if ((this.checkAction((byte) 1, false) || GameCanvas.consumeKey((byte) 18, true)) && this.railSequence == 1) {
                                ++this.railSequence;
                            } else if ((this.checkAction((byte) 3, false) || GameCanvas.consumeKey((byte) 16, true)) && this.railSequence == 2) {
                                this.railSequence = 0;
                                condition = true;
                            }
                        }
                        // The sequence starts phase 8 on row 17. When that row finishes, the rider
                        // returns to phase 7 with message actionType.
                        if (condition) {
                            this.phase = 8;
                            TrackScene.addTrick(this.isPlayer, 23, true);
                            this.startRow(17, 0);
                        }
                    } else {
                        advanceFrame();
                        if (this.frameDone) {
                            this.airborne = false;
                            this.phase = 7;
                            this.railSequence = 0;
                            this.startRow(16, 0);
                            TrackScene.addTrick(this.isPlayer, this.actionType, true);
                        }
                    }
                    // Jumping off a rail aims at the neighbouring lane: gap is the lateral gap, or
                    // ±120 if there is none, and velocity = -2986 × gap / 180. For example, no lane
                    // to the left gives -1990.
                    if (checkAction((byte) 4, true) || GameCanvas.consumeKey((byte) 15, true)) {
                        int gap = 0;
                        if (checkAction((byte) 2, false) || GameCanvas.consumeKey((byte) 14, false)) {
                            if (this.laneIndex > 0 && TrackScene.riderLaneX[this.laneIndex - 1] != 641) {
                                gap = TrackScene.riderLaneX[this.laneIndex] - TrackScene.riderLaneX[this.laneIndex - 1];
                            } else {
                                gap = 120;
                            }
                        } else if (checkAction((byte) 3, false) || GameCanvas.consumeKey((byte) 16, false)) {
                            if (this.laneIndex < TrackScene.riderLaneX.length - 1 && TrackScene.riderLaneX[this.laneIndex + 1] != 641) {
                                gap = TrackScene.riderLaneX[this.laneIndex] - TrackScene.riderLaneX[this.laneIndex + 1];
                            } else {
                                gap = -120;
                            }
                        }
                        this.lockKind = -1;
                        this.phase = 1;
                        this.fallSpeed = -2986;
                        this.velocity = -2986 * gap / 180;
                        this.canGrabRail = true;
                        this.canAct = true;
                        this.airborne = true;
                        this.startRow(0, 0);
                        Music.play((byte) 11, false, 0);
                    } else if (this.isPlayer) {
                        TrackScene.addScore(22, TrackScene.scoreTable[22] * GameState.frameTicks);
                    }
                }
            }
        }
        // Cooldown counts calls, not ticks.
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        this.prevPosX = this.posX;
        // Rail phases 7 and 8 skip lateral integration because the lock code sets posX.
        if (this.phase != 7 && this.phase != 8) {
            this.posX += this.velocity * GameState.frameTicks >> 8;
            int drift = 0;
            if (TrackScene.segmentCurve[TrackScene.segmentIndex] != 0) {
                // Curve drift scales with speed / speedDivisor, the fraction of top speed, and
                // pushes against the sign of the segment curve.
                drift = TrackScene.curveDrift[Math.abs(TrackScene.segmentCurve[TrackScene.segmentIndex])] * GameState.frameTicks * this.speed / this.speedDivisor;
                if (TrackScene.segmentCurve[TrackScene.segmentIndex] > 0) {
                    this.posX -= drift;
                } else {
                    this.posX += drift;
                }
            }
        }
        // Hitting a wall clamps posX to ±530. In phase 0 the rider bounces back at half speed, but
        // at least 1066: velocity -3000 becomes 1500, and -1000 becomes 500, which is raised to
        // 1066. Other phases just stop.
        if (this.posX - 10 < -540) {
            this.posX = -530;
            if (this.phase == 0) {
                this.velocity = -this.velocity >> 1;
                if (this.velocity < 1066) {
                    this.velocity = 1066;
                }
            } else {
                this.velocity = 0;
            }
        } else if (this.posX + 10 > 540) {
            this.posX = 530;
            if (this.phase == 0) {
                this.velocity = -this.velocity >> 1;
                if (this.velocity > -1067) {
                    this.velocity = -1067;
                }
            } else {
                this.velocity = 0;
            }
        }
        this.prevHeight = this.height;
        // Each lane's x and y are interpolated linearly between the two samples. The >> 13 assumes
        // samples 8192 progress units apart, so halfway means half the difference. 641 marks a
        // lane that is absent at either sample.
        for (int i = 0; i < 4; ++i) {
            if (TrackScene.laneStart[this.startIndex][i] != 641 && TrackScene.laneStart[this.endIndex][i] != 641) {
                TrackScene.riderLaneX[i] = TrackScene.laneStart[this.startIndex][i] + ((TrackScene.laneStart[this.endIndex][i] - TrackScene.laneStart[this.startIndex][i]) * (this.progress - TrackScene.sampleDistance[this.startIndex]) >> 13);
                TrackScene.riderLaneY[i] = TrackScene.laneY[this.startIndex][i] + ((TrackScene.laneY[this.endIndex][i] - TrackScene.laneY[this.startIndex][i]) * (this.progress - TrackScene.sampleDistance[this.startIndex]) >> 13);
            } else {
                TrackScene.riderLaneX[i] = 641;
            }
        }
        boolean released = false;
        boolean lost = false;
        if (this.lockKind != -1) {
            if (TrackScene.riderLaneX[this.laneIndex] == 641) {
                lost = true;
            }
            // The lock is lost when the obstacle id at endIndex changes, unless the next zone
            // continues this one: same lock type, and matching boundary fields, so the next zone
            // starts where this one ends.
            if (TrackScene.laneZone[this.endIndex][this.laneIndex] != this.lockedZone) {
                lost = true;
                final int nearZone = TrackScene.laneZone[this.startIndex][this.laneIndex];
                final int farZone = TrackScene.laneZone[this.endIndex][this.laneIndex];
                // the rail continues into the next segment
                if (TrackScene.laneStart[this.endIndex][this.laneIndex] != 641 && TrackScene.bonusZones[farZone][8] == this.lockKind) {
                    if (TrackScene.bonusZones[nearZone][5] == TrackScene.bonusZones[farZone][4] && TrackScene.bonusZones[nearZone][0] + TrackScene.bonusZones[nearZone][1] == TrackScene.bonusZones[farZone][0] && TrackScene.bonusZones[nearZone][3] == TrackScene.bonusZones[farZone][2]) {
                        this.lockedZone = farZone;
                        lost = false;
                    }
                }
            }
            // A lost lock starts the timer. The rider lands if at or below ground, otherwise it
            // falls without being able to start moves.
            if (lost) {
                TrackScene.startMessageTimer(this.isPlayer);
                if (this.height >= this.groundLevel) {
                    this.height = this.groundLevel;
                    this.phase = 0;
                    this.airborne = false;
                } else {
                    this.phase = 1;
                    this.airborne = true;
                    this.canAct = false;
                    this.startRow(0, 0);
                }
                this.laneIndex = 0;
                this.lockKind = -1;
                this.lockedZone = -1;
                this.fallSpeed = 0;
                released = true;
            } else if (this.lockKind == 1) {
                // On a platform lock (1) the rider moves freely until it is more than (width + 40)
                // / 2 from the lane centre, then it drops into free flight.
                final int halfWidth = TrackScene.bonusZones[TrackScene.laneZone[this.startIndex][this.laneIndex]][6] + 40 >> 1;
                if (this.posX < TrackScene.riderLaneX[this.laneIndex] - halfWidth || this.posX > TrackScene.riderLaneX[this.laneIndex] + halfWidth) {
                    this.phase = 1;
                    this.airborne = true;
                    this.canAct = true;
                    this.lockKind = -1;
                    this.lockedZone = -1;
                    this.fallSpeed = 0;
                    this.startRow(0, 0);
                }
            } else {
                // Other locks pin posX to the lane and set velocity from the lane's lateral change
                // over the segment.
                this.posX = TrackScene.riderLaneX[this.laneIndex];
                this.velocity = TrackScene.laneStart[this.endIndex][this.laneIndex] - TrackScene.laneStart[this.startIndex][this.laneIndex] >> 13 << 8;
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (TrackScene.riderLaneX[i] != 641) {
                if (this.lockKind == -1) {
                    // Free riders in ground, balance or airborne states are tested against every
                    // present lane, platform zones (type 1) first.
                    if (this.phase == 0 || this.phase == 11 || this.phase == 7 || this.phase == 8 || this.phase == 10 || this.airborne) {
                        if (TrackScene.bonusZones[TrackScene.laneZone[this.startIndex][i]][8] == 1) {
                            final int halfWidth = TrackScene.bonusZones[TrackScene.laneZone[this.startIndex][i]][6] >> 1;
                            // Landing on a platform needs the rider between 35 below and 5 above
                            // its top, not rising, and inside its half width. A lock released on
                            // the same frame puts the rider straight back on the ground.
                            if (this.height - 35 <= TrackScene.riderLaneY[i]) {
                                if (this.height + 5 >= TrackScene.riderLaneY[i] && this.fallSpeed >= 0) {
                                    if (this.posX > TrackScene.riderLaneX[i] - halfWidth && this.posX < TrackScene.riderLaneX[i] + halfWidth) {
                                        this.lockKind = 1;
                                        this.laneIndex = i;
                                        this.lockedZone = TrackScene.laneZone[this.startIndex][this.laneIndex];
                                        if (released) {
                                            this.airborne = false;
                                            this.height = this.groundLevel;
                                            this.phase = 0;
                                        }
                                    }
                                }
                            } else if (this.posX > TrackScene.riderLaneX[i] - halfWidth && this.posX < TrackScene.riderLaneX[i] + halfWidth && this.prevPosX > TrackScene.riderLaneX[i] - halfWidth && this.prevPosX < TrackScene.riderLaneX[i] + halfWidth) {
                                if (this.lockKind != 1) {
                                    if (this.height > TrackScene.riderLaneY[i]) {
                                        this.knockDown();
                                        if (TrackScene.riderLaneX[i] < 0) {
                                            this.velocity = 2133;
                                        } else {
                                            this.velocity = -2133;
                                        }
                                    }
                                }
                            } else if (this.posX > TrackScene.riderLaneX[i] - (halfWidth + 40) && this.posX < TrackScene.riderLaneX[i] + (halfWidth + 40)) {
                                if (this.prevPosX > TrackScene.riderLaneX[i]) {
                                    this.posX = TrackScene.riderLaneX[i] + (halfWidth + 40) + 1;
                                } else {
                                    this.posX = TrackScene.riderLaneX[i] - (halfWidth + 40) - 1;
                                }
                            }
                        } else {
                            int minX;
                            int maxX;
                            // A rail test sweeps from prevPosX to posX, so a fast rider cannot
                            // skip over a rail between frames.
                            if (this.posX < this.prevPosX) {
                                minX = this.posX;
                                maxX = this.prevPosX;
                            } else {
                                minX = this.prevPosX;
                                maxX = this.posX;
                            }
                            if (this.height - 35 <= TrackScene.riderLaneY[i]) {
                                // Grabbing a rail needs the same height window as a platform, plus
                                // falling, canGrabRail set, and the rail within 40 of the swept range.
                                // The move in progress is reported, then the rider starts phase 7
                                // with a fresh balance.
                                if (this.height + 5 >= TrackScene.riderLaneY[i] && this.fallSpeed >= 0 && this.canGrabRail) {
                                    if (TrackScene.riderLaneX[i] + 40 >= minX && TrackScene.riderLaneX[i] - 40 <= maxX) {
                                        if (this.phase == 2 && this.stepIndex > 1) {
                                            if (this.spinRight) {
                                                TrackScene.addTrick(this.isPlayer, 5 + this.halfTurns, true);
                                            } else {
                                                TrackScene.addTrick(this.isPlayer, 10 + this.halfTurns, true);
                                            }
                                        } else if (this.phase == 3 && this.flipCount > 0) {
                                            if (this.backflip) {
                                                TrackScene.addTrick(this.isPlayer, 15 + this.flipCount - 1, true);
                                            } else {
                                                TrackScene.addTrick(this.isPlayer, 18 + this.flipCount - 1, true);
                                            }
                                        }
                                        this.laneIndex = i;
                                        this.lockedZone = TrackScene.laneZone[this.startIndex][this.laneIndex];
                                        this.lockKind = TrackScene.bonusZones[this.lockedZone][8];
                                        this.airborne = false;
                                        this.phase = 7;
                                        this.railSequence = 0;
                                        this.swing = ((GameCanvas.random.nextInt() > 0) ? 1 : -1);
                                        this.balance = 2048;
                                        this.actionType = 22;
                                        TrackScene.addTrick(this.isPlayer, this.actionType, true);
                                    }
                                }
                            } else if (TrackScene.riderLaneX[i] + 20 >= minX && TrackScene.riderLaneX[i] - 20 <= maxX) {
                                if (this.prevPosX > TrackScene.riderLaneX[i]) {
                                    this.posX = TrackScene.riderLaneX[i] + 20 + 1;
                                    this.velocity = 2133;
                                } else {
                                    this.posX = TrackScene.riderLaneX[i] - 20 - 1;
                                    this.velocity = -2133;
                                }
                            }
                        }
                    }
                }
            }
        }
        // While locked, height follows the lane's interpolated y.
        if (this.lockKind != -1) {
            if (this.phase == 7) {
                this.frame = 9;
            }
            this.height = TrackScene.riderLaneY[this.laneIndex];
        }
        int rise = 0;
        if (this.airborne) {
            // Gravity adds 341 per tick and height moves by the summed speed / 256. For example, a
            // jump of -2986 rises for 9 ticks to about 46 units above the ground.
            for (int k = GameState.frameTicks; k > 0; --k) {
                this.fallSpeed += 341;
                rise += this.fallSpeed;
            }
            this.height += rise >> 8;
            // A platform lock counts as landing even above groundLevel.
            if (this.height >= this.groundLevel || this.lockKind == 1) {
                // A knocked-down rider (phase 5) lands into the crash row 13 in phase 6. The
                // player also gets a 30-particle burst.
                if (this.phase == 5) {
                    this.height = this.groundLevel;
                    this.phase = 6;
                    this.airborne = false;
                    if (this.isPlayer) {
                        for (int k = 0; k < 30; ++k) {
                            final int color = TrackScene.sprayColors[Math.abs(GameCanvas.random.nextInt()) % TrackScene.sprayColors.length];
                            Sprites.spawnParticles(this.screenX, -10, (byte) (GameCanvas.random.nextInt() % 128 / 40), (byte) (-(3 + Math.abs(GameCanvas.random.nextInt() % 128 / 40))), 0, 1, 1, 1, 1, 1, 20, color, 0);
                        }
                    }
                    this.startRow(13, 0);
                } else if ((this.phase == 2 && this.stepIndex < 3) || (this.phase == 3 && this.stepIndex < 8) || (this.phase == 4 && this.stepIndex < MoverSprite.stepTable[7 + this.actionType].length - 3)) {
                    // landed before the move finished
                    TrackScene.endCombo(this.isPlayer, false);
                    this.knockDown();
                } else {
                    // A partly finished move is still a landing: early spins slide sideways at
                    // 2133, early loops or tricks stun for 12 and reset the combo, and full moves
                    // stun for only 4.
                    if (this.phase == 2 && this.stepIndex < 5) {
                        if ((this.moveCount % 2 == 1 && this.currentRow == 14) || (this.moveCount % 2 == 0 && this.currentRow == 3)) {
                            this.velocity = 2133;
                        } else {
                            this.velocity = -2133;
                        }
                    } else if ((this.phase == 3 && this.stepIndex < 10) || (this.phase == 4 && this.stepIndex < MoverSprite.stepTable[7 + this.actionType].length - 1)) {
                        this.stunTicks = 12;
                        this.cooldown = 12;
                        if (this.isPlayer) {
                            TrackScene.comboCount = 0;
                        }
                    } else {
                        this.stunTicks = 4;
                    }
                    // On a platform lock the height is left at the platform top instead of being
                    // snapped to ground.
                    if (this.lockKind != 1) {
                        this.height = this.groundLevel;
                    }
                    if (this.isPlayer) {
                        // The player's landing reports the move with its full count, one more than
                        // the mid-air reports use.
                        if (this.phase == 2) {
                            ++this.moveCount;
                            if (this.reversed) {
                                TrackScene.addTrick(this.isPlayer, 24, true);
                                this.reversed = false;
                            } else if (this.spinRight) {
                                TrackScene.addTrick(this.isPlayer, 5 + this.halfTurns, true);
                            } else {
                                TrackScene.addTrick(this.isPlayer, 10 + this.halfTurns, true);
                            }
                        } else if (this.phase == 3) {
                            if (this.backflip) {
                                TrackScene.addTrick(this.isPlayer, 15 + this.flipCount, true);
                            } else {
                                TrackScene.addTrick(this.isPlayer, 18 + this.flipCount, true);
                            }
                        }
                        if (!TrackScene.comboEnded) {
                            this.comboTimer = 0;
                        }
                        TrackScene.startMessageTimer(this.isPlayer);
                    }
                    this.phase = 0;
                    this.frame = 16;
                    this.airborne = false;
                }
            }
        } else if (this.phase != 7 && this.phase != 8 && this.lockKind == -1) {
            this.height = this.groundLevel;
        }
        this.heightOffset = (this.height - this.groundLevel) * 3 / 4;
        // While an event is active, only the player checks obstacle collision.
        if (this.onScreen && (TrackScene.activeEvent == -1 || this.playerIndex == 0)) {
            TrackScene.collideObstacles(this);
        }
    }

    /**
     * Advances the current row by frameTicks. At the end of the row it raises frameDone and wraps
     * once, keeping the leftover ticks. For example, row 7 lasts 3 × 4 = 12 ticks, so rowTicks 13
     * wraps to 1, step 0, frame 20.
     */
    public final void advanceFrame() {
        this.rowTicks += GameState.frameTicks;
        this.stepIndex = this.rowTicks / MoverSprite.stepTable[this.currentRow][0];
        if (this.stepIndex >= MoverSprite.stepTable[this.currentRow].length - 1) {
            this.frameDone = true;
            this.rowTicks -= (MoverSprite.stepTable[this.currentRow].length - 1) * MoverSprite.stepTable[this.currentRow][0];
            this.stepIndex = this.rowTicks / MoverSprite.stepTable[this.currentRow][0];
        }
        this.frame = MoverSprite.stepTable[this.currentRow][this.stepIndex + 1];
    }

    /**
     * Reports whether a direction or tap is active. The player combines touch flags with
     * GameCanvas.consumeKey, and computer riders decide from their own state. Screen 114
     * suppresses all input.
     */
    private boolean checkAction(final byte key, final boolean consume) {
        boolean result = false;
        if (GameState.state == 114) {
            return false;
        }
        if (this.isPlayer) {
            // Touch flags map keys 4 tap, 0 up, 1 down, 2 left and 3 right. They are not consumed
            // here, so they stay set for the whole frame.
            if (key == 4 && MoverSprite.tapFlag) {
                result = true;
            }
            if (key == 0 && MoverSprite.pushedUp) {
                result = true;
            }
            if (key == 1 && MoverSprite.pushedDown) {
                result = true;
            }
            if (key == 2 && MoverSprite.pushedLeft) {
                result = true;
            }
            if (key == 3 && MoverSprite.pushedRight) {
                result = true;
            }
            if (GameCanvas.consumeKey(key, consume)) {
                result = true;
            }
        } else {
            // computer-controlled riders
            switch (key) {
                case 2:
                case 14:
                    if (this.spriteIndex != 4) {
                        // Computer riders steer only while rising in the air, toward the side they
                        // are already on. On the ground they steer when GameCanvas.randomBelow(20)
                        // returns 0, or away from their side while blocked.
                        if (this.airborne) {
                            if (this.fallSpeed < 0 && this.posX < 0) {
                                result = true;
                            }
                        } else {
                            if (GameCanvas.randomBelow(20) == 0) {
                                result = true;
                            }
                            if (this.blocked && this.posX > 0) {
                                result = true;
                            }
                        }
                    }
                    break;
                case 3:
                case 16:
                    if (this.spriteIndex != 4) {
                        if (this.airborne) {
                            if (this.fallSpeed < 0 && this.posX > 0) {
                                result = true;
                            }
                        } else {
                            if (GameCanvas.randomBelow(20) == 0) {
                                result = true;
                            }
                            if (this.blocked && this.posX < 0) {
                                result = true;
                            }
                        }
                    }
                    break;
                case 4:
                case 15:
                    // Computer riders tap whenever they are rising, so chooseAction gives them a
                    // trick during each jump.
                    if (this.spriteIndex != 4 && this.airborne && this.fallSpeed < 0) {
                        result = true;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Crashes the rider: it falls from its current height in phase 5 and switches to the crash row
     * when the gravity code lands it. Speed is halved and capped at 333, and all sideways motion
     * stops.
     */
    public final void knockDown() {
        // An active call timer on the ground is resolved first with an endCombo report.
        if (this.phase == 0 && this.comboTimer > 0) {
            TrackScene.endCombo(this.isPlayer, true);
        }
        this.phase = 5;
        this.fallSpeed = 0;
        this.speed /= 2;
        if (this.speed > 333) {
            this.speed = 333;
        }
        this.lockKind = -1;
        this.airborne = true;
        this.startRow(12, 0);
        Music.play((byte) 9, false, 0);
        if (this.isPlayer) {
            GameCanvas.vibrate();
            TrackScene.comboShown = false;
        }
        this.velocity = 0;
        this.fallSpeed = 0;
    }

    /**
     * Picks a trick while tap is held: 4 for tap alone, or 0 to 3 for right, left, up and down in
     * that priority. Each needs a higher TrackScene.tricksUnlocked, and up also needs cooldown 0. Key
     * codes are consumed only when checkAction does not already report the direction, and only in
     * order until one matches.
     */
    private int chooseAction() {
        int action = -1;
        if (checkAction((byte) 15, false) || checkAction((byte) 4, false)) {
            action = 4;
            if ((checkAction((byte) 3, false) || GameCanvas.consumeKey((byte) 16, true)) && TrackScene.tricksUnlocked > 0) {
                action = 0;
            } else if ((checkAction((byte) 2, false) || GameCanvas.consumeKey((byte) 14, true)) && TrackScene.tricksUnlocked > 1) {
                action = 1;
            } else if ((checkAction((byte) 0, false) || GameCanvas.consumeKey((byte) 12, true)) && this.cooldown == 0 && TrackScene.tricksUnlocked > 2) {
                action = 2;
            } else if ((checkAction((byte) 1, false) || GameCanvas.consumeKey((byte) 18, true)) && TrackScene.tricksUnlocked > 3) {
                action = 3;
            }
        }
        return action;
    }
}
