/*
 * Runs the riding scene. It loads one track's segments, obstacles and bonus zones and expands them
 * into a ten-slot ring buffer of road samples spaced 8192 units apart ahead of the camera. It then
 * paints road, roadside shapes, obstacles, lanes and riders from far to near, with a perspective
 * divide onto a 128 by 160 view. enterState, updateState and paintScene dispatch on
 * GameState.state; updateTrack updates riders and event timers, then buildTrack refills the rings
 * that drawTrack and collideObstacles read. Tricks feed a combo that commitScore banks into event
 * and track totals, and loadTrackScripts parses the timed events and score goals.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared by the methods below. buildTrack writes the ring arrays,
 * drawTrack and collideObstacles read them, and the package-visible fields are open to the other
 * classes of the package.
 */
public final class TrackScene {

    /**
     * Track resources are opened as prefix + "_" + trackIndex, so track 3 reads trk_3.
     */
    private static String trackPrefix = "trk"; // prefix for track resources

    /**
     * Indexes the six-entry per-track tables such as bgIndexA, snowing, bestScore and goalScore,
     * so it must stay in 0 to 5.
     */
    static int trackIndex; // current track index

    /**
     * Falls back to 128 when the background image is missing; drawTrack steps the near tiles by
     * this width.
     */
    private static int tileWidth; // near background tile width

    private static int farTileWidth; // far background tile width

    /**
     * Starts at 1073741823 and only decreases with curves, so it stays positive for a long ride
     * and the % results in drawTrack keep the tile start inside one tile width.
     */
    private static int scrollOffset; // accumulated background scroll

    /**
     * drawTrack fills the ground five sixths of the way from the dark row toward this light row of
     * the same background.
     */
    private static int[][] skyColorsLight = {{181, 201, 208}, {181, 201, 208}, {249, 140, 26}}; // RGB per background

    private static int[][] skyColorsDark = {{115, 118, 124}, {65, 90, 152}, {136, 166, 187}}; // RGB per background

    /**
     * Selects the near tile sprite 36 + index, the sky colours, the palette tint and the image 14
     * + index whose width sets tileWidth.
     */
    private static byte[] bgIndexA = {2, 0, 1, 0, 2, 1}; // background A index per track

    /**
     * Selects the second tile layer sprite 39 + index and the image 40 + index whose width sets
     * farTileWidth.
     */
    private static byte[] bgIndexB = {0, 1, 2, 1, 0, 2}; // background B index per track

    /**
     * On true entries updateTrack spawns falling particles every second frame.
     */
    private static boolean[] snowing = {false, false, true, true, false, true}; // particle weather per track

    /**
     * Read only by startRace, to find the segment that contains the start distance.
     */
    private static int[] segmentStart; // segment start offset

    private static int[] segmentLength; // segment length

    private static int[] segmentMax; // segment max slope

    private static int[] segmentMin; // segment min slope

    /**
     * Added to slopeAcc on each of the eight substeps per ring, then clamped between segmentMin
     * and segmentMax.
     */
    private static int[] segmentStep; // segment slope step

    /**
     * Added to the lateral velocity on every substep, so a constant value bends the road
     * quadratically; updateTrack also scrolls the background by it.
     */
    static int[] segmentCurve; // segment curve amount

    /**
     * High byte selects roadside shape A and low byte shape B, per side, in buildTrack.
     */
    private static short[][] segmentTypes; // segment side decoration types

    private static int segmentCount; // total segment count

    /**
     * Sum of all segment lengths; absolute distances are reduced modulo this lap length when
     * matching obstacles, zones and scripts.
     */
    private static int trackLength; // total track length

    static final int[] curveDrift = {0, 3, 6, 8, 10, 12};

    /**
     * Ten ring slots; every sample array below is indexed by the same slot, and consecutive slots
     * wrap from 9 to 0.
     */
    static int[] heightSamples = new int[10]; // ring height values

    /**
     * Absolute distance of each ring including the lap offset; consecutive rings are exactly 8192
     * apart.
     */
    static int[] sampleDistance = new int[10]; // ring distance values

    private static int[] sampleSegment = new int[10]; // ring segment index

    private static int[] sampleOffsetB = new int[10]; // ring lateral offset

    /**
     * Lateral change from this ring to the next, used to interpolate positions between the two.
     */
    private static int[] sampleSlope = new int[10]; // ring lateral slope

    /**
     * Lateral offset after removing the drift along the camera's current heading, recomputed each
     * frame.
     */
    private static int[] sampleScreenX = new int[10]; // ring lateral offset relative to camera

    /**
     * 255 means no shape on that side.
     */
    private static int[][] sampleKindA = new int[10][2]; // side decoration A per ring

    private static int[][] sampleKindB = new int[10][2]; // side decoration B per ring

    /**
     * 641 marks an empty lane slot; any value above 640 is ignored when drawing.
     */
    static int[][] laneStart = new int[10][4]; // ring lane x

    static int[][] laneY = new int[10][4]; // ring lane y

    static int[][] laneZone = new int[10][4]; // ring lane bonus zone index

    /**
     * Bit 1 marks the ring at an event script's start, bit 2 the ring 32768 later, and bit 4 every
     * ring of that window except the last.
     */
    static byte[] sampleFlags = new byte[10]; // ring event flags

    static byte[] sampleEvent = new byte[10]; // ring event script index

    /**
     * Slot of the newest, farthest generated ring.
     */
    private static int ringIndex; // current ring write index

    static int currentSegment; // segment being generated

    /**
     * Advances by 8192 per ring and restarts at 0 when a new segment begins.
     */
    private static int segmentProgress; // progress inside segment

    private static int slopeAcc; // clamped slope

    private static int heightAcc; // accumulated height

    private static int offsetAcc; // accumulated lateral position

    private static int velocityAcc; // accumulated lateral velocity

    private static int lateralDelta; // slope-based position delta

    static int[] skillLevels = new int[4]; // rider skill levels: trick speed and balance

    static int playerY; // player screen y base

    private static int tiltTarget; // target camera tilt

    /**
     * Tilt values are in 1/256 units; the projections use tiltCurrent >> 8.
     */
    private static int tiltCurrent; // current camera tilt

    /**
     * Shared outputs of the project methods; callers copy them before the next projection
     * overwrites them.
     */
    static int screenX; // projected screen x

    static int screenY; // projected screen y

    /**
     * Absolute distance including the lap offset added at start, compared directly with
     * sampleDistance and obstacle distances.
     */
    static int cameraDistance; // track position of the camera

    static int segmentIndex; // player segment index

    /**
     * Slot of the last ring at or before the camera; farIndex is the slot of the ring after it.
     */
    static int nearIndex; // near ring index

    private static int farIndex; // far ring index

    static int scrollX; // scroll x offset

    /**
     * Lateral camera position subtracted from every x before projection.
     */
    private static int cameraX; // camera x position

    private static int slopeDelta; // slope delta

    private static int heightDelta; // height delta

    /**
     * Row i of gradientPalette is built from entry i; palette indices in the shape tables refer to
     * these rows.
     */
    private static int[] paletteColors = {14869218, 0, 12619776, 16750865, 13487565, 11184810, 8947848, 2105472, 255,
            5263504, 10493984, 16711680, 6307856, 3481616, 10246403, 9482432, 2441253, 65280, 15263976, 15658734,
            15987699}; // base palette colors

    /**
     * One row per base colour with 14 shades, picked by a fog index that grows with distance.
     */
    static final int[][] gradientPalette = new int[paletteColors.length][14]; // shaded palette

    private static int[] paletteSeeds = {10526880}; // fog palette seed colors

    /**
     * 24 shades for the ground bands, enough for the height shade of up to 10 plus the distance
     * fog.
     */
    private static int[][] fogPalette = new int[paletteSeeds.length][24]; // fog palettes

    // obstacle geometry: x, y, depth
    private static short[][][] obstacleShapes = {null,
            {{-560, -40, 4096}, {-600, 0, 0}, {-720, 0, 4096}, {560, -40, 4096}, {600, 0, 0}, {720, 0, 4096},
            {-520, -80, 4096}, {-640, -40, 0}, {-560, -40, 4096}, {520, -80, 4096}, {640, -40, 0}, {560, -40, 4096},
            {-500, -100, 4096}, {-640, -80, 0}, {-520, -80, 4096}, {500, -100, 4096}, {640, -80, 0}, {520, -80, 4096},
            {-555, -40, 4096}, {-637, 0, 0}, {555, -40, 4096}, {637, 0, 0}},
            {{-240, -40, 4096}, {-280, 0, 0}, {-400, 0, 4096}, {240, -40, 4096}, {280, 0, 0}, {400, 0, 4096},
            {-200, -80, 4096}, {-320, -40, 0}, {-240, -40, 4096}, {200, -80, 4096}, {320, -40, 0}, {240, -40, 4096},
            {-180, -100, 4096}, {-320, -80, 0}, {-200, -80, 4096}, {180, -100, 4096}, {320, -80, 0}, {200, -80, 4096},
            {-235, -40, 4096}, {-317, 0, 0}, {235, -40, 4096}, {317, 0, 0}},
            {{-240, -40, 4096}, {-280, 0, 0}, {-400, 0, 4096}, {240, -40, 4096}, {280, 0, 0}, {400, 0, 4096},
            {-200, -80, 4096}, {-320, -40, 0}, {-240, -40, 4096}, {200, -80, 4096}, {320, -40, 0}, {240, -40, 4096},
            {-235, -40, 4096}, {-317, 0, 0}, {235, -40, 4096}, {317, 0, 0}},
            {{-80, -40, 4096}, {-120, 0, 0}, {-240, 0, 4096}, {80, -40, 4096}, {120, 0, 0}, {240, 0, 4096},
            {-40, -80, 4096}, {-160, -40, 0}, {-80, -40, 4096}, {40, -80, 4096}, {160, -40, 0}, {80, -40, 4096},
            {-75, -40, 4096}, {-157, 0, 0}, {75, -40, 4096}, {157, 0, 0}},
            {{-240, -40, 4096}, {-280, 0, 0}, {-400, 0, 4096}, {240, -40, 4096}, {280, 0, 0}, {400, 0, 4096},
            {-235, -40, 4096}, {-317, 0, 0}, {235, -40, 4096}, {317, 0, 0}},
            {{-80, -40, 4096}, {-120, 0, 0}, {-240, 0, 4096}, {80, -40, 4096}, {120, 0, 0}, {240, 0, 4096},
            {-75, -40, 4096}, {-157, 0, 0}, {75, -40, 4096}, {157, 0, 0}},
            {{-75, -150, 0}, {-65, 0, 0}, {-75, 0, 0}, {-65, -150, 0}, {-90, -140, 0}, {-75, -140, 0}, {-90, -110, 0},
            {-75, -110, 0}, {-90, -135, 0}, {-90, -105, 0}, {-115, -120, 0}, {75, -150, 0}, {85, 0, 0}, {75, 0, 0},
            {85, -150, 0}, {60, -140, 0}, {75, -140, 0}, {60, -110, 0}, {75, -110, 0}, {60, -135, 0}, {60, -105, 0},
            {35, -120, 0}},
            {{-75, -150, 0}, {-65, 0, 0}, {-75, 0, 0}, {-65, -150, 0}, {-90, -140, 0}, {-75, -140, 0}, {-90, -110, 0},
            {-75, -110, 0}, {-90, -135, 0}, {-90, -105, 0}, {-115, -120, 0}, {75, -150, 0}, {85, 0, 0}, {75, 0, 0},
            {85, -150, 0}, {60, -140, 0}, {75, -140, 0}, {60, -110, 0}, {75, -110, 0}, {60, -135, 0}, {60, -105, 0},
            {35, -120, 0}},
            {{-640, 0, 512}, {-640, 0, -512}, {640, 0, 512}, {640, 0, -512}, {-640, -65, 0}, {-640, -60, 0},
            {-640, -55, 0}, {640, -65, 0}, {640, -60, 0}, {640, -55, 0}, {-620, -55, 0}, {-610, -55, 0}, {-620, 0, 0},
            {-610, 0, 0}, {620, -55, 0}, {610, -55, 0}, {620, 0, 0}, {610, 0, 0}, {-20, -75, 0}, {-20, -45, 0},
            {20, -75, 0}, {20, -45, 0}, {0, -50, 0}, {-15, -70, 0}, {15, -70, 0}},
            {{-640, 0, 512}, {-640, 0, -512}, {640, 0, 512}, {640, 0, -512}, {-640, -20, 0}, {-640, -15, 0},
            {-640, -10, 0}, {640, -20, 0}, {640, -15, 0}, {640, -10, 0}, {-620, -10, 0}, {-610, -10, 0}, {-620, 0, 0},
            {-610, 0, 0}, {620, -10, 0}, {610, -10, 0}, {620, 0, 0}, {610, 0, 0}, {-20, -30, 0}, {-20, 0, 0},
            {20, -30, 0}, {20, 0, 0}, {0, -25, 0}, {-15, -5, 0}, {15, -5, 0}}, null, null, null, null, null, null, null};

    // obstacle triangles per view side: three point indices and a palette index
    private static byte[][][][] shapeFaces = {null,
            {{{12, 1, 0, 19}, {15, 4, 3, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {6, 9, 11, 19}, {6, 8, 11, 19}, {12, 15, 17, 20}, {12, 14, 17, 20},
            {0, 1, 19, 11}, {0, 19, 18, 11}, {20, 21, 4, 11}, {20, 4, 3, 11}}},
            {{{12, 1, 0, 19}, {15, 4, 3, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {6, 9, 11, 19}, {6, 8, 11, 19}, {12, 15, 17, 20}, {12, 14, 17, 20},
            {0, 1, 19, 2}, {0, 19, 18, 2}, {20, 21, 4, 2}, {20, 4, 3, 2}}},
            {{{0, 1, 3, 19}, {3, 4, 0, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {6, 9, 11, 19}, {6, 8, 11, 19}, {0, 1, 13, 8}, {0, 13, 12, 8},
            {14, 15, 4, 8}, {14, 4, 3, 8}}},
            {{{0, 1, 3, 19}, {3, 4, 0, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {6, 9, 11, 19}, {6, 8, 11, 19}, {0, 1, 13, 14}, {0, 13, 12, 14},
            {14, 15, 4, 14}, {14, 4, 3, 14}}},
            {{{0, 1, 3, 19}, {3, 4, 0, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {0, 1, 7, 17}, {0, 7, 6, 17}, {8, 9, 4, 17}, {9, 4, 3, 17}}},
            {{{0, 1, 3, 19}, {3, 4, 0, 19}},
            {{0, 3, 4, 18}, {0, 1, 4, 18}, {0, 1, 7, 15}, {0, 7, 6, 15}, {7, 9, 4, 15}, {9, 4, 3, 15}}},
            {new byte[0][],
            {{0, 1, 2, 1}, {0, 2, 3, 1}, {4, 5, 6, 11}, {5, 6, 7, 11}, {8, 9, 10, 11}, {11, 12, 13, 1}, {11, 13, 14, 1},
            {15, 16, 17, 11}, {16, 17, 18, 11}, {19, 20, 21, 11}}},
            {new byte[0][],
            {{0, 1, 2, 1}, {0, 2, 3, 1}, {4, 5, 6, 15}, {5, 6, 7, 15}, {8, 9, 10, 15}, {11, 12, 13, 1}, {11, 13, 14, 1},
            {15, 16, 17, 15}, {16, 17, 18, 15}, {19, 20, 21, 15}}},
            {new byte[0][],
            {{0, 1, 2, 6}, {1, 2, 3, 6}, {4, 5, 7, 14}, {5, 7, 8, 14}, {5, 6, 8, 12}, {6, 8, 9, 12}, {10, 11, 12, 12},
            {11, 12, 13, 12}, {14, 15, 16, 12}, {15, 16, 17, 12}, {18, 19, 20, 3}, {19, 20, 21, 3}, {22, 23, 24, 1}}},
            {new byte[0][],
            {{0, 1, 2, 6}, {1, 2, 3, 6}, {4, 5, 7, 14}, {5, 7, 8, 14}, {5, 6, 8, 12}, {6, 8, 9, 12}, {10, 11, 12, 12},
            {11, 12, 13, 12}, {14, 15, 16, 12}, {15, 16, 17, 12}, {18, 19, 20, 3}, {19, 20, 21, 3}, {22, 23, 24, 1}}},
            null, null, null, null, null, null, null};

    // side decoration vertices: x, y, depth (depth is scaled up in the static initializer)
    private static short[][][] shapeVerts = {null, null,
            {{0, -50, 0}, {0, -50, 1024}, {0, -60, 0}, {0, -60, 1024}, {30, 0, 512}, {0, -10, 512}},
            {{0, -50, 0}, {0, -50, 1024}, {0, -60, 0}, {0, -60, 1024}, {30, 0, 0}, {0, -10, 0}, {30, 0, 1024},
            {0, -10, 1024}}, {{0, -50, 0}, {0, -50, 1024}, {0, -60, 0}, {0, -60, 1024}}, null,
            {{-20, -48, 1024}, {-10, -42, 0}, {-10, -42, 1024}, {-10, -33, 0}, {-10, -33, 1024}, {-10, -18, 0},
            {-10, -18, 1024}, {-10, -9, 0}, {-10, -9, 1024}},
            {{-20, -48, 1024}, {-10, -42, 0}, {-10, -42, 1024}, {-10, -33, 0}, {-10, -33, 1024}, {-10, -18, 0},
            {-10, -18, 1024}, {-10, -9, 0}, {-10, -9, 1024}, {-20, -48, 0}},
            {{-250, -200, 320}, {-250, -200, 2368}, {-800, -200, 320}, {-250, 0, 320}, {-250, 0, 2368},
            {-250, -500, 704}, {-200, -200, 320}, {-850, -200, 320}, {-200, -500, 704}, {-850, -500, 704},
            {-220, -200, 2368}, {-850, -200, 2368}, {-200, 0, 128}, {-600, -150, 128}, {-100, -50, 128},
            {-600, -150, 128}, {-250, -150, 960}, {-250, -150, 1216}, {-250, -50, 960}, {-250, -50, 1216},
            {-350, -550, 320}, {-300, -450, 320}, {-360, -550, 320}},
            {{-200, 0, 0}, {-275, 0, 256}, {-150, 0, 512}, {-125, 0, 768}, {-200, 0, 1024}, {-3000, 0, 0},
            {-3000, 0, 1024}}, {{-5000, -5000, 0}, {-5000, -8000, 0}},
            {{30, 0, 128}, {30, 0, 0}, {-50, 0, 0}, {30, -200, 128}, {30, -200, 0}, {-50, -240, 0}, {90, -250, 128},
            {90, -250, 0}, {40, -310, 0}, {0, -300, 128}, {0, -300, 0}, {0, -380, 0}, {650, -300, 128}, {650, -300, 0},
            {640, -380, 0}}, {{-3000, -1152, 1024}, {-3000, 0, 1024}, {-35, 0, 1024}},
            {{-50, 0, 1024}, {-50, 0, 0}, {-3000, -1152, 0}, {-3000, -1152, 1024}, {-75, 0, 768}, {-1200, -476, 0},
            {-1100, -476, 0}, {-1150, -676, 0}, {-1000, -402, 512}, {-900, -402, 512}, {-950, -602, 512}},
            {{-50, 0, 1024}, {-50, 0, 0}, {-3000, -1152, 0}, {-3000, -1152, 1024}},
            {{-50, 0, 1024}, {-50, 0, 0}, {-3000, -1152, 0}, {-3000, -1152, 1024}, {-75, 0, 256}, {-1180, -476, 512},
            {-1100, -476, 512}, {-1140, -626, 512}, {-950, -402, 0}, {-900, -402, 0}, {-925, -502, 0}},
            {{-50, 0, 1024}, {-50, 0, 0}, {-3000, -1152, 0}, {-3000, -1152, 1024}, {-35, 0, 512}, {-960, -402, 0},
            {-900, -402, 0}, {-930, -602, 0}, {-800, -322, 256}, {-700, -322, 256}, {-750, -522, 256}},
            {{-30, -80, 512}, {0, 0, 512}, {-25, -410, 512}, {-5, -80, 512}, {-5, -80, 512}, {-10, -410, 512},
            {-85, -330, 512}, {-85, -410, 512}, {55, -330, 512}, {-85, -390, 512}, {55, -390, 512}, {-85, -410, 0},
            {55, -360, 0}, {55, -405, 512}, {55, -385, 512}, {-85, -410, 1024}, {55, -360, 1024}, {-110, -330, 512},
            {-60, -300, 512}, {30, -330, 512}, {80, -300, 512}},
            {{-30, -80, 0}, {0, 0, 0}, {-25, -310, 0}, {-5, -80, 0}, {-5, -80, 0}, {-10, -310, 0}, {0, 0, 0},
            {-85, -310, 0}, {55, -310, 0}, {-85, -290, 0}, {55, -290, 0}, {55, -305, 0}, {55, -285, 0}}};

    // side decoration render ops: op kind (0 line, 1 rect, 2 triangle, 3 vertical bar), point indices, palette index
    private static byte[][][] shapeOps = {null, null,
            {{2, 2, 3, 1, 17}, {2, 3, 1, 0, 17}, {3, 4, 1, 16}, {3, 5, 0, 16}, {2, 6, 7, 0, 0}, {2, 6, 7, 1, 0}},
            {{2, 2, 3, 1, 17}, {2, 3, 1, 0, 17}, {3, 4, 1, 16}, {3, 5, 0, 16}, {2, 6, 7, 0, 0}, {2, 8, 9, 1, 0}},
            {{2, 2, 3, 1, 17}, {2, 3, 1, 0, 17}, {3, 4, 1, 16}, {3, 5, 0, 16}}, null,
            {{1, 2, 0, 7}, {2, 3, 4, 5, 9}, {2, 4, 5, 6, 9}, {2, 7, 8, 9, 9}, {2, 8, 9, 10, 9}},
            {{1, 2, 0, 7}, {1, 11, 1, 7}, {2, 3, 4, 5, 9}, {2, 4, 5, 6, 9}, {2, 7, 8, 9, 9}, {2, 8, 9, 10, 9}},
            {{2, 10, 11, 12, 6}, {2, 11, 12, 13, 6}, {2, 2, 3, 5, 12}, {2, 3, 5, 6, 12}, {2, 7, 2, 3, 12},
            {1, 4, 5, 13}, {2, 8, 9, 11, 0}, {2, 8, 10, 11, 0}, {2, 18, 19, 20, 7}, {2, 19, 20, 21, 7},
            {1, 22, 23, 13}, {1, 23, 24, 13}},
            {{2, 2, 3, 4, 15}, {2, 2, 4, 5, 15}, {2, 5, 6, 8, 15}, {2, 8, 5, 7, 15}, {2, 7, 5, 2, 15}},
            new byte[0][],
            {{2, 3, 6, 7, 14}, {2, 3, 4, 7, 14}, {2, 2, 3, 6, 12}, {2, 2, 5, 6, 12}, {2, 6, 7, 8, 14},
            {2, 6, 14, 15, 12}, {2, 6, 7, 14, 12}, {2, 6, 7, 16, 14}, {2, 6, 15, 16, 14}, {2, 5, 6, 15, 12}},
            {{2, 4, 2, 3, 6}},
            {{2, 2, 5, 6, 5}, {2, 4, 5, 6, 0}, {2, 4, 3, 6, 4}, {2, 7, 8, 9, 16}, {2, 10, 11, 12, 16}},
            {{2, 2, 3, 4, 0}, {2, 2, 4, 5, 0}},
            {{2, 2, 5, 6, 5}, {2, 4, 5, 6, 0}, {2, 4, 3, 6, 4}, {2, 7, 8, 9, 16}, {2, 10, 11, 12, 16}},
            {{2, 2, 5, 6, 4}, {2, 4, 5, 6, 0}, {2, 4, 3, 6, 5}, {2, 7, 8, 9, 16}, {2, 10, 11, 12, 16}},
            {{1, 4, 5, 12}, {1, 7, 5, 14}, {1, 2, 3, 6}, {1, 6, 3, 5}, {0, 18, 14, 1}}, null};

    /**
     * Scratch points for one shape; drawShape keeps slots 0 and 1 for the road edge, and the
     * largest table uses 25 slots.
     */
    private static int[][] projectedPoints = new int[40][2]; // projected polygon points

    /**
     * Loops that update or draw riders stop at this count, and the track load resets it to 1.
     */
    private static int opponentCount = 1; // active rider count

    /**
     * Slot 0 is the player, created on the loading screen; rivals start at slot 1.
     */
    static MoverSprite[] riders = new MoverSprite[3]; // player + opponents

    /**
     * 56 entries mapping depth steps of 1024 to sprite scale levels, filled once by
     * buildDepthLevels.
     */
    private static int[] depthLevels; // sprite scale level per depth step

    /**
     * Per-mille width ratios at which the sprite scale level advances.
     */
    private static short[] levelScales = {1000, 900, 765, 650, 520, 416, 312, 234, 163, 114, 80, 56}; // scale thresholds per level

    /**
     * Nine ints per zone: start distance, length, x at start and end, height at start and end,
     * width, and in slot 8 the kind that drawTrack draws as rail (0), jump ramp (1) or box (2).
     */
    static int[][] bonusZones; // bonus zone definitions

    static int[] riderLaneX = new int[4];

    static int[] riderLaneY = new int[4];

    static boolean onEventMarker;

    /**
     * Indexed by obstacle type; types with -1 are drawn as polygons or not at all.
     */
    private static short[] itemBaseFrame = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 213, 225, 275, 287}; // sprite base frame per item kind

    private static short[] itemWidth = {20, 650, 330, 330, 170, 330, 170, 75, 75, 1280, 1280, 40, 40, 16, 32}; // collision half width per item

    private static short[] itemHalfSize = {1, 1, 1, 1, 1, 1, 1, 150, 150, 50, 50, 50, 50, 50, 50}; // collision height per item

    /**
     * Added to a target's height over a ten-step hop; the ten values sum to 0, so the target lands
     * where it started.
     */
    private static short[] hopOffsets = {14, 8, 4, 2, 1, -1, -2, -4, -8, -14}; // hop vertical offsets

    /**
     * Indexed by hop state 0 to 3: states 2 and 3 are hopping, 0 and 2 use transform 0, and 1 and
     * 3 use transform 2.
     */
    private static int[] hopTransforms = {0, 2, 0, 2}; // sprite transform per hop state

    private static int[] hopSteps = {10, -10, 10, -10}; // lateral step per hop state

    private static short[] spriteFrameBase = {189, 177, 177, 201}; // ground obstacle sprite frame base

    private static short[] obstacleHalfWidth = {32, 20, 20, 64}; // ground obstacle half width

    private static short[] obstacleHalfDepth = {20, 10, 10, 1}; // ground obstacle height

    /**
     * Per obstacle: type, variant, distance, x percent, owning event, height; slots 6 and 7 hold
     * the runtime hop or fall state.
     */
    private static int[][] obstacleData; // obstacle spawn data

    private static int nextObstacle; // next obstacle spawn index

    /**
     * Twenty-slot ring of spawned obstacles; the parallel arrays below share its index.
     */
    private static int[] obstacleIndex = new int[20]; // nearby obstacle indices

    private static int[] obstacleDistance = new int[20]; // nearby obstacle distances

    private static int[] obstacleOffsetX = new int[20]; // nearby obstacle lateral offset

    private static int[] obstacleOffsetY = new int[20]; // nearby obstacle height

    private static byte[] obstacleOwner = new byte[20]; // event the obstacle belongs to

    private static boolean[] obstacleHit = new boolean[20]; // nearby obstacle hit flags

    /**
     * Slot of the newest spawn; it moves down by one per spawn and wraps from 0 to 19.
     */
    private static int obstacleCursor; // wrapping obstacle cursor

    /**
     * Scan position shared by collideObstacles and drawTrack, restarted from obstacleCursor by
     * each of them.
     */
    private static int obstacleScan; // wrapping obstacle scan index

    /**
     * Indexed by trick number, the same number that selects the name text 52 + trick.
     */
    static final int[] scoreTable = {25, 34, 36, 38, 40, 500, 1000, 1500, 2000, 2500, 501, 1001, 1501, 2001, 2501,
            1000, 2000, 3000, 1001, 2001, 3001, 15, 25, 3001, 1200}; // points per trick

    private static int[] trickKindTexts = {56, 77, 78, 79, 73, 75}; // text index per trick kind

    private static int digitHeight; // score digit sprite height

    /**
     * Slot 1 holds the newest trick name and slot 0 the one before.
     */
    private static String[] messages = new String[2]; // trick message lines

    private static int scoreAccum; // points of the current combo

    private static int scoreDisplay; // points shown on screen

    /**
     * 10 stands for x1.0; addTrick caps it at 30.
     */
    private static int comboFactor; // combo multiplier in tenths

    static int comboCount; // tricks in the current combo

    static boolean comboShown; // combo display active

    static boolean comboEnded; // combo finished

    private static long messageTimeMs; // time the combo finished

    private static int scoreTotal; // score in the current event

    /**
     * Per track and event: [0] type, [1] reward, [2] time, [3] start distance, [4] goal, [5] an
     * extra value such as the trick kind or the gate count.
     */
    static int[][][] trackScripts; // event scripts per track

    static int[][] bestEventScores; // best score per track event

    static int[] bestScore = new int[6]; // best score per track

    static int[] goalScore = new int[6]; // required score per track

    static byte[] starsEarned = new byte[6];

    static int[][] medalScores = new int[6][3]; // bronze, silver and gold scores per track

    static int[][] medals = new int[6][1]; // medal per track: 0 bronze, 1 silver, 2 gold, -1 none

    static boolean[][] eventCleared; // whether each track event is cleared

    static int promptedEvent; // event chosen on the prompt

    static int activeEvent; // active event, -1 when none

    private static int[] currentScript; // active event script

    static int scriptType; // active event kind

    /**
     * Counted in update ticks; the HUD clock shows it divided by 30, rounded up.
     */
    private static int timeLeft; // event ticks left

    private static int eventTrickPoints;

    private static int itemsCollected;

    private static int itemsCaught;

    private static int gatesPassed;

    private static int gatesSeen;

    private static int targetsHit;

    private static int pointsGoal;

    private static int gatesGoal;

    private static int catchGoal;

    private static int gateCount;

    private static int itemsGoal;

    private static int targetsGoal;

    /**
     * Bit set of object types whose points count toward a trick event.
     */
    private static int trickMask; // trick kinds that count for the event

    private static int trickLabel; // event caption text index

    /**
     * Trick event points including the running combo; endCombo without bonus rolls it back to
     * eventTrickPoints.
     */
    private static int liveTrickPoints; // event points including the running combo

    /**
     * Added to text 339 to pick the failure message shown in state 104.
     */
    private static int failReason; // failure message index

    static int[] bestFreeRideScores = new int[6]; // best score per track in free mode

    /**
     * Bit masks over object types: kind 0 is bit 4, kind 1 bits 5 to 14, kind 2 bits 15 to 20,
     * kind 3 bits 22 and 23, kind 4 bit 21 and kind 5 bit 23.
     */
    static int[] trickKindMasks = {16, 32736, 2064384, 12582912, 2097152, 8388608}; // trick kind masks

    static int gameMode; // 0 career, 1 free ride

    static int scoreMultiplier;

    private static short[] resumeItem = {321};

    private static short[] soundItem = {47, 46};

    private static short[] vibrationItem = {44, 45};

    private static short[] quitItem = {322};

    private static short[] quitEventItem = {372};

    private static short[] tricksItem = {128};

    /**
     * Rows of the pause menu items, -1 while an item is absent so the cursor never matches it.
     */
    private static int resumeRow;

    private static int soundRow;

    private static int vibrationRow;

    private static int quitRow;

    private static int quitEventRow;

    private static int tricksRow;

    private static int retryHeight;

    private static int retryY;

    private static short[][] retryItems = {{323}, {322}};

    private static int balanceGaugeHeight;

    private static int balanceMarkerWidth;

    private static int railGaugeWidth;

    private static int railMarkerHeight;

    private static int barWidth;

    private static int barHeight;

    private static int barX;

    private static int trackScore; // score on the whole track

    /**
     * Track score saved at the event prompt; startEvent restores it so a retried event starts from
     * the same score.
     */
    private static int savedScore; // track score before the event

    /**
     * Assigned once in the static block from font metrics.
     */
    private static final int hudY;

    private static final int hudXOffset;

    /**
     * Counts down toward 0 to slide the event clock in from the right.
     */
    private static int clockSlide; // slide-in offsets of the event HUD

    private static int counterSlide;

    private static int spareSlide;

    private static int halfLine;

    private static int rewardLines;

    private static int rewardHeight;

    static int tricksUnlocked;

    static int tracksWon;

    private static short[] messageBuffer = new short[1]; // text indices for wrapped messages

    private static boolean yesSelected = false; // yes option selected

    private static int panelHeight;

    private static int panelY;

    private static int previousBest;

    private static int tipLines;

    private static int statsHeaderHeight;

    private static int statsBodyHeight;

    private static int statsHeight;

    private static int statsBodyTop;

    private static int resultsHeight;

    private static int resultsTop;

    /**
     * Text that animates on first display does so only while this is false.
     */
    private static boolean introDone = false; // text animation already played

    /**
     * Set after a prompt decision and cleared by updateTrack once the rider is off the event
     * marker, so the prompt does not repeat.
     */
    static boolean decisionMade = false;

    /**
     * A touch press inside a button area that waits for its release.
     */
    private static boolean pressPending = false; // touch press waiting for release

    static int loadingTicks = 0; // frames on the loading screen

    /**
     * Top row of the ground fill and tile rows, derived each riding frame from a very distant
     * projected point.
     */
    private static int horizonY; // horizon y position

    static final int[] sprayColors = {13421772, 14540253, 15658734};

    /**
     * Script letters mapped to event types by their index.
     */
    private static char[] eventCodes = {'Q', 'C', 'H', 'S', 'L', 'F', 'V', 'I', 'P', 'Y', 'B'}; // script event codes

    /**
     * Count of numeric fields after the type and reward codes, indexed by event type.
     */
    private static int[] eventFieldCounts = {4, 4, 3, 3, 4, 3, 3, 3, 3, 3, 3, 4, 3}; // numeric fields per event code

    private static char[] rewardCodes = {'P', 'T', 'S', 'N'}; // script reward codes

    /**
     * Indexed by background; 0 means no tint is applied.
     */
    private static int[] paletteTint = {6711005, 0, 16750848}; // tint per background

    static {
        // Vertex depths are multiplied by 8 once at class load, so 1024 in the table means one
        // full ring spacing of 8192.
        for (int i = 0; i < shapeVerts.length; i++) {
            if (shapeVerts[i] != null) {
                for (int j = 0; j < shapeVerts[i].length; j++) {
                    shapeVerts[i][j][2] <<= 3;
                }
            }
        }
        // This code treats sprite info column 3 as a width and column 4 as a height. The gauge
        // markers are 1.5 times their sprite size, the trick bar two thirds of its sprite width
        // and a quarter of its height.
        digitHeight = Sprites.spriteInfo[334][4];
        balanceGaugeHeight = Sprites.spriteInfo[348][4];
        balanceMarkerWidth = Sprites.spriteInfo[348][3] + Sprites.spriteInfo[348][3] / 2;
        railGaugeWidth = Sprites.spriteInfo[349][3];
        railMarkerHeight = Sprites.spriteInfo[349][4] + Sprites.spriteInfo[349][4] / 2;
        barWidth = Sprites.spriteInfo[352][3] - Sprites.spriteInfo[352][3] / 3;
        barHeight = Sprites.spriteInfo[352][4] >> 2;
        // Same as (128 - barWidth) >> 1, which centres the bar on the 128-pixel screen.
        barX = 128 - barWidth >> 1;
        hudY = TextRenderer.lineHeights[0] + 5;
        hudXOffset = TextRenderer.measureWidth(1, ".00000", 0);
        halfLine = TextRenderer.lineHeights[1] >> 1;
        // The free ride results panel is centred vertically in the 160-pixel screen.
        panelHeight = 40 + (TextRenderer.lineHeights[0] << 1) + (TextRenderer.lineHeights[1] << 1);
        panelY = (160 - panelHeight) / 2;
        statsHeaderHeight = Math.max(TextRenderer.lineHeights[1], Sprites.spriteInfo[49][4] + 6);
        statsBodyHeight = Math.max(TextRenderer.lineHeights[1] << 2, Sprites.spriteInfo[49][4] + 6);
        statsHeight = statsHeaderHeight + statsBodyHeight;
        // Centres the four body lines inside the stats body under its header.
        statsBodyTop = statsHeaderHeight + (statsBodyHeight - (TextRenderer.lineHeights[1] << 2) >> 1);
        resultsHeight = statsHeight + TextRenderer.lineHeights[0] + 20;
        // Same as (160 - resultsHeight) >> 1, which centres the career results block.
        resultsTop = 160 - resultsHeight >> 1;
    }

    /**
     * Runs once when a state is entered, setting up the data that the matching updateState and
     * paintScene cases read. Cases ending in break fall through to the shared soft-key assignment
     * at the end; cases ending in return set their own keys or none, and unknown states return
     * untouched.
     */
    static void enterState() {
        switch (GameState.state) {
            // Loads the track binary in a fixed order: one skipped int, the segment count, segment
            // records, then obstacles, then bonus zones. Any read failure is swallowed, leaving
            // whatever arrays were already built.
            case 100: { // load track
                RecordStorage.loadGroup((byte) 2);
                DataInputStream in = null;
                InputStream is = null;
                try {
                    is = RadikalSnowboard.gameLoop.getClass().getResourceAsStream(trackPrefix + "_" + trackIndex);
                    in = new DataInputStream(is);
                    in.readInt();
                    segmentCount = in.readShort();
                    segmentStart = new int[segmentCount];
                    segmentLength = new int[segmentCount];
                    segmentCurve = new int[segmentCount];
                    segmentStep = new int[segmentCount];
                    segmentMin = new int[segmentCount];
                    segmentMax = new int[segmentCount];
                    segmentTypes = new short[segmentCount][2];
                    // Record field order is start, length, curve, step, min, max, then the two
                    // decoration shorts; changing the order would shift every later field.
                    for (int i = 0; i < segmentCount; i++) {
                        segmentStart[i] = in.readInt();
                        segmentLength[i] = in.readInt();
                        segmentCurve[i] = in.readInt();
                        segmentStep[i] = in.readInt();
                        segmentMin[i] = in.readInt();
                        segmentMax[i] = in.readInt();
                        segmentTypes[i][0] = in.readShort();
                        segmentTypes[i][1] = in.readShort();
                    }
                    // Six ints are stored per obstacle; slots 6 and 7 are runtime hop or fall
                    // state and start at 0.
                    short obCount = in.readShort();
                    obstacleData = new int[obCount][8];
                    for (int i = 0; i < obCount; i++) {
                        for (int j = 0; j < 8; j++) {
                            if (j < 6) {
                                obstacleData[i][j] = in.readInt();
                            } else {
                                obstacleData[i][j] = 0;
                            }
                        }
                    }
                    // Each zone takes nine ints in the layout that buildTrack and drawTrack read.
                    short bnCount = in.readShort();
                    bonusZones = new int[bnCount][9];
                    for (int i = 0; i < bnCount; i++) {
                        for (int j = 0; j < 9; j++) {
                            bonusZones[i][j] = in.readInt();
                        }
                    }
                } catch (Exception ex) {}
                // Closing is tried even after a failed load; if the stream never opened, in is
                // still null and the resulting exception ends in this catch.
                try {
                    in.close();
                    is.close();
                } catch (Exception ex) {}
                // Tile widths come from the loaded background images, with 128 and 50 as
                // fallbacks; the second layer first tries image 40.
                tileWidth = 128;
                if (Sprites.spriteImages[14 + bgIndexA[trackIndex]] != null) {
                    tileWidth = Sprites.spriteImages[14 + bgIndexA[trackIndex]].getWidth();
                }
                if (Sprites.spriteImages[40 + bgIndexB[trackIndex]] != null) {
                    farTileWidth = Sprites.spriteImages[40 + bgIndexB[trackIndex]].getWidth();
                } else if (Sprites.spriteImages[40] != null) {
                    farTileWidth = Sprites.spriteImages[40].getWidth();
                } else {
                    farTileWidth = 50;
                }
                scrollOffset = 1073741823;
                comboShown = false;
                activeEvent = -1;
                trackScore = 0;
                playerY = 140;
                tiltTarget = 0;
                tiltCurrent = 0;
                onEventMarker = false;
                for (int i = 0; i < 4; i++) {
                    riderLaneX[i] = 0;
                    riderLaneY[i] = 0;
                }
                segmentIndex = 0;
                trackLength = 0;
                for (int i = 0; i < segmentCount; i++) {
                    trackLength += segmentLength[i];
                }
                // Starts the camera 2000 past the ring at distance trackLength, whose reduced
                // distance 0 is the start of segment 0, since buildTrack(true) places ring 0 at
                // trackLength - 8192.
                cameraDistance = trackLength + 2000;
                scrollX = 0;
                for (int i = 0; i < obstacleIndex.length; i++) {
                    obstacleIndex[i] = 0;
                }
                for (int i = 0; i < obstacleDistance.length; i++) {
                    obstacleDistance[i] = 0;
                }
                // Slots are cleared to distance 0 so collideObstacles stops there, and the first
                // spawn moves the cursor from 19 to 18.
                obstacleCursor = 19;
                obstacleDistance[obstacleCursor] = 0;
                nextObstacle = 0;
                scoreTotal = 0;
                opponentCount = 1;
                // opponentCount has just been reset to 1, so only the player rider is initialised.
                for (int i = 0; i < opponentCount; i++) {
                    riders[i].init(0);
                }
                // Palettes depend on the track's background tint and are rebuilt per track; depth
                // levels depend only on the fixed projection and are built once.
                buildPalettes();
                if (depthLevels == null) {
                    buildDepthLevels();
                }
                // Regenerates the rings from the lap start up to the camera, spawning the
                // obstacles on the way, before the race state is requested.
                buildTrack(true);
                GameState.requestState(102);
                resetCombo(true);
                Music.play((byte) (1 + GameMenu.selectedTrack), true, 0);
                GameState.setTimer(30);
                GameCanvas.leftSoftKey = 0;
                GameCanvas.rightSoftKey = 5;
                return;
            }
            // Race running and finishing only reset the soft keys.
            case 102: // race running
                GameCanvas.leftSoftKey = 0;
                GameCanvas.rightSoftKey = 5;
                return;
            case 103: // event prompt
                // A combo still running is banked before the track score is saved as the restore
                // point for this event.
                commitScore(!comboEnded);
                // The prompt message is text 352 plus the event's type from script slot 0, wrapped
                // to 120 pixels.
                messageBuffer[0] = (short) (352 + trackScripts[trackIndex][promptedEvent][0]);
                yesSelected = true;
                TextRenderer.wrapText(messageBuffer, GameState.texts, 120, 1, -1);
                savedScore = trackScore;
                break;
            case 104: // event failed
                // failReason was set by updateTrack or collideObstacles when the event failed.
                messageBuffer[0] = (short) (339 + failReason);
                yesSelected = true;
                TextRenderer.wrapText(messageBuffer, GameState.texts, 120, 1, -1);
                break;
            case 105: // event cleared, record best score
                // Each event type keeps a different best: score for types 0, 6 and 7, banked trick
                // points for 1, collected items for 2, gates for 3 and 4, targets for 5 and caught
                // items for 8.
                switch (scriptType) {
                    case 0:
                    case 6:
                    case 7:
                        if (scoreTotal > bestEventScores[trackIndex][activeEvent]) {
                            bestEventScores[trackIndex][activeEvent] = scoreTotal;
                        }
                        break;
                    case 1:
                        if (eventTrickPoints > bestEventScores[trackIndex][activeEvent]) {
                            bestEventScores[trackIndex][activeEvent] = eventTrickPoints;
                        }
                        break;
                    case 2:
                        if (itemsCollected > bestEventScores[trackIndex][activeEvent]) {
                            bestEventScores[trackIndex][activeEvent] = itemsCollected;
                        }
                        break;
                    case 3:
                    case 4:
                        if (gatesPassed > bestEventScores[trackIndex][activeEvent]) {
                            bestEventScores[trackIndex][activeEvent] = gatesPassed;
                        }
                        break;
                    case 5:
                        if (targetsHit > bestEventScores[trackIndex][activeEvent]) {
                            bestEventScores[trackIndex][activeEvent] = targetsHit;
                        }
                        break;
                    case 8:
                        if (itemsCaught > bestEventScores[trackIndex][activeEvent]) {
                            bestEventScores[trackIndex][activeEvent] = itemsCaught;
                        }
                        break;
                    default:
                        break;
                }
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 0;
                return;
            case 106: { // pause menu
                resumeRow = -1;
                tricksRow = -1;
                quitEventRow = -1;
                soundRow = -1;
                vibrationRow = -1;
                quitRow = -1;
                // Resume, tricks and sound are always present, plus quit-event during a career
                // event, vibration when allowed, and quit. A career event with vibration gives six
                // rows: resume 0, quit event 1, tricks 2, sound 3, vibration 4, quit 5.
                int count = 3;
                if (gameMode == 0 && activeEvent != -1) {
                    count++;
                }
                if (GameCanvas.vibrationAllowed) {
                    count++;
                }
                count++;
                int row = 0;
                short[][] strings = new short[count][];
                resumeRow = 0;
                strings[0] = resumeItem;
                row++;
                if (gameMode == 0 && activeEvent != -1) {
                    quitEventRow = 1;
                    strings[1] = quitEventItem;
                    row++;
                }
                tricksRow = row;
                strings[row] = tricksItem;
                row++;
                soundRow = row;
                strings[row] = soundItem;
                row++;
                if (GameCanvas.vibrationAllowed) {
                    vibrationRow = row;
                    strings[row] = vibrationItem;
                    row++;
                }
                quitRow = row;
                strings[row] = quitItem;
                OptionList.initMenu(GameState.texts, strings, (short) -1, (short) 48, (short) 40, 0, count, 3, 0, 0, 0,
                        0, TextRenderer.lineHeights[0]);
                // Sound option 1 means on and vibration option 0 means on, matching how
                // updateState reads the selections back.
                OptionList.setSelection(soundRow, Music.enabled ? 1 : 0);
                if (GameCanvas.vibrationAllowed) {
                    OptionList.setSelection(vibrationRow, GameCanvas.vibrationEnabled ? 0 : 1);
                }
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 2;
                return;
            }
            case 107:
                GameMenu.setupConfirm(80, 371, 0, 1, true, false);
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 2;
                return;
            case 111:
                GameMenu.setupConfirm(80, 370, 0, 1, true, false);
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 2;
                return;
            case 112: // event reward
                // Reward message is text 366 plus the script's reward index; reward 1 gets one
                // extra line for the unlocked trick name.
                messageBuffer[0] = (short) (366 + currentScript[1]);
                rewardLines = TextRenderer.wrapText(messageBuffer, GameState.texts, 120, 1, -1);
                rewardHeight = TextRenderer.lineHeights[0] + halfLine + rewardLines * TextRenderer.lineHeights[1];
                if (currentScript[1] == 1) {
                    rewardHeight += TextRenderer.lineHeights[1];
                }
                switch (currentScript[1]) {
                    case 1:
                        // Reward 1 unlocks one more trick, up to 5.
                        if (tricksUnlocked < 5) {
                            tricksUnlocked++;
                        }
                        break;
                    default:
                        break;
                }
                GameCanvas.leftSoftKey = 1;
                GameCanvas.rightSoftKey = 0;
                return;
            case 113:
                GameMenu.setupList(16, 27, 96, 106, 0, 1);
                GameMenu.fillTrickRows();
                GameCanvas.leftSoftKey = 0;
                GameCanvas.rightSoftKey = 2;
                return;
            case 115: // career track finished
                // The career finish keeps the better track score and writes save slots 0 and 1
                // before the results music.
                if (trackScore > bestScore[trackIndex]) {
                    bestScore[trackIndex] = trackScore;
                }
                RecordStorage.saveState(0);
                RecordStorage.saveState(1);
                Music.stop();
                Music.play((byte) 7, false, 0);
                break;
            case 116: // free ride finished
                // The old record is kept so the results screen can compare this run against it.
                previousBest = bestFreeRideScores[trackIndex];
                if (scoreTotal > bestFreeRideScores[trackIndex]) {
                    bestFreeRideScores[trackIndex] = scoreTotal;
                }
                RecordStorage.saveState(0);
                RecordStorage.saveState(1);
                break;
            case 117: // load game data
                GameCanvas.leftSoftKey = 0;
                GameCanvas.rightSoftKey = 0;
                // Resets the four skill levels to 1 and loads sprites in two batches: first images
                // 6 and 7, then after clearing the track backgrounds, the chosen rider's three
                // images, shared images and those needed by this track's events.
                skillLevels[0] = 1;
                skillLevels[1] = 1;
                skillLevels[2] = 1;
                skillLevels[3] = 1;
                Sprites.clearSprites();
                Sprites.loadSprite(6);
                Sprites.loadSprite(7);
                Sprites.loadSprites();
                Sprites.clearSprites();
                Sprites.loadSprite(6);
                Sprites.loadSprite(7);
                Sprites.loadSprite(14 + bgIndexA[trackIndex]);
                Sprites.loadSprite(40 + bgIndexB[trackIndex]);
                Sprites.loadSprite(40);
                riders[0] = new MoverSprite();
                riders[0].spriteIndex = GameMenu.character;
                Sprites.spriteUsed[MoverSprite.riderImages[riders[0].spriteIndex]] = 1;
                Sprites.spriteUsed[MoverSprite.riderImages[riders[0].spriteIndex] + 1] = 1;
                Sprites.loadSprite(MoverSprite.riderImages[riders[0].spriteIndex]);
                Sprites.loadSprite(MoverSprite.riderImages[riders[0].spriteIndex] + 1);
                Sprites.loadSprite(MoverSprite.riderImages[riders[0].spriteIndex] + 2);
                Sprites.loadSprite(33);
                Sprites.loadSprite(34);
                Sprites.loadSprite(43);
                Sprites.loadSprite(53);
                Sprites.loadSprite(31);
                Sprites.loadSprite(19);
                Sprites.loadSprite(32);
                // Extra images follow the event types present: type 8 loads 38, type 5 loads 30,
                // type 7 loads 36 and 37, and type 2 loads 35.
                for (int i = 0; i < trackScripts[trackIndex].length; i++) {
                    if (trackScripts[trackIndex][i][0] == 8) {
                        Sprites.loadSprite(38);
                    } else if (trackScripts[trackIndex][i][0] == 5) {
                        Sprites.loadSprite(30);
                    } else if (trackScripts[trackIndex][i][0] == 7) {
                        Sprites.loadSprite(36);
                        Sprites.loadSprite(37);
                    } else if (trackScripts[trackIndex][i][0] == 2) {
                        Sprites.loadSprite(35);
                    }
                }
                Sprites.loadSprite(8);
                Sprites.loadSprite(60);
                // A tip text from 108 upward is chosen and wrapped only while introDone is false;
                // the end of a free ride clears it again.
                if (!introDone) {
                    int tip = GameCanvas.randomFive(5);
                    messageBuffer[0] = (short) (tip + 108);
                    tipLines = TextRenderer.wrapText(messageBuffer, GameState.texts, 120, 1, -1);
                    introDone = true;
                }
                GameState.loading = false;
                Sprites.loadSprites();
                return;
            case 118: // retry prompt
                OptionList.initMenu(GameState.texts, retryItems, (short) -1, (short) 64, (short) 90, 0,
                        retryItems.length, 17, 1, 0, 0, 1, TextRenderer.lineHeights[0]);
                // Panel height is the option rows, 20 pixels of padding and a title line with 10
                // more; retryY centres it and the options start below the title.
                retryHeight = OptionList.itemCount * TextRenderer.lineHeights[1] + 20 + (10 + TextRenderer.lineHeights[0]);
                retryY = 160 - retryHeight >> 1;
                OptionList.originY = (short) (retryY + 10 + TextRenderer.lineHeights[0] + 10);
                break;
            case 120:
                break;
            default:
                return;
        }
        // Shared tail for the cases that break out of the switch.
        GameCanvas.leftSoftKey = 1;
        GameCanvas.rightSoftKey = 0;
    }

    /**
     * Handles input for the current state, then projects the player at the fixed player depth
     * 5096, where the tilt term is zero, to set its screen position and shadow row. Most cases
     * call updateTrack first so the scene keeps building behind panels.
     */
    static void updateState() {
        switch (GameState.state) {
            case 103:
                updateTrack();
                // decisionMade keeps a decided prompt from acting again until updateTrack sees the
                // rider leave the event marker.
                if (!decisionMade) {
                    int confirm = 0;
                    // For a cleared event the player chooses: a press in the left half of the band
                    // y 80 to 140 selects yes, the right half no, and the bottom-left corner arms
                    // a press too. Releasing with the pointer still in the band or corner
                    // confirms.
                    if (eventCleared[trackIndex][promptedEvent]) {
                        if (GameCanvas.consumeTapInArea(0, 80, 64, 140, false, true)) {
                            yesSelected = true;
                            pressPending = true;
                        } else if (GameCanvas.consumeTapInArea(64, 80, 128, 140, false, true)) {
                            yesSelected = false;
                            pressPending = true;
                        } else if (GameCanvas.consumeTapInArea(0, 140, 21, 160, false, true)) {
                            pressPending = true;
                        }
                        if (pressPending && GameCanvas.touchState == 0) {
                            if (GameCanvas.pointerY > 80 && GameCanvas.pointerY < 140) {
                                confirm = 1;
                            } else if (GameCanvas.pointerY > 140 && GameCanvas.pointerX < 21) {
                                confirm = 1;
                            }
                            pressPending = false;
                        }
                    } else {
                        // For a new event any press below y 20 arms confirmation, and its release
                        // accepts with yes forced.
                        if (GameCanvas.consumeTapInArea(0, 20, 128, 160, false, true)) {
                            pressPending = true;
                        }
                        if (pressPending && GameCanvas.touchState == 0) {
                            confirm = 1;
                            pressPending = false;
                            yesSelected = true;
                        }
                    }
                    // Key codes 2, 14, 16 and 3 flip the yes/no choice at the end of this block;
                    // codes 4, 15 and 5 or a confirming release act on it; with neither, the frame
                    // ends here.
                    if (!GameCanvas.consumeKey((byte) 2, true) && !GameCanvas.consumeKey((byte) 14, true)
                            && !GameCanvas.consumeKey((byte) 16, true) && !GameCanvas.consumeKey((byte) 3, true)) {
                        if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 15, true)
                                && !GameCanvas.consumeKey((byte) 5, true) && confirm == 0) {
                            break;
                        }
                        // Accepting starts the event without restarting the race, because
                        // startEvent restarts only outside state 103; the rider is then reattached
                        // to the current rings and set on the ground.
                        if (yesSelected) {
                            startEvent(promptedEvent, false);
                            riders[0].endIndex = farIndex;
                            riders[0].startIndex = nearIndex;
                            riders[0].groundLevel = riders[0].prevHeight = heightSamples[riders[0].startIndex];
                            riders[0].height = riders[0].prevHeight = riders[0].groundLevel;
                        } else {
                            activeEvent = -1;
                        }
                        GameState.requestState(102);
                        decisionMade = true;
                        break;
                    }
                    yesSelected = !yesSelected;
                }
                break;
            // Fail screen: yes retries the active event and, since the state is 104, startEvent
            // restarts the race at the event's start; no drops the event and resumes riding.
            case 104: {
                try {
                    updateTrack();
                } catch (Exception ex) {}
                int confirm = 0;
                if (GameCanvas.consumeTapInArea(0, 60, 64, 100, false, true)) {
                    yesSelected = true;
                    pressPending = true;
                } else if (GameCanvas.consumeTapInArea(64, 60, 128, 100, false, true)) {
                    yesSelected = false;
                    decisionMade = true;
                }
                if (pressPending && GameCanvas.touchState == 0) {
                    if (GameCanvas.pointerY > 60 && GameCanvas.pointerY < 100) {
                        confirm = 1;
                    }
                    pressPending = false;
                }
                if (!GameCanvas.consumeKey((byte) 2, true) && !GameCanvas.consumeKey((byte) 14, true)
                        && !GameCanvas.consumeKey((byte) 16, true) && !GameCanvas.consumeKey((byte) 3, true)) {
                    if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 15, true)
                            && !GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.hitButton(0, true)
                            && confirm == 0) {
                        break;
                    }
                    if (yesSelected) {
                        startEvent(activeEvent, false);
                        riders[0].endIndex = farIndex;
                        riders[0].startIndex = nearIndex;
                        riders[0].groundLevel = riders[0].prevHeight = heightSamples[riders[0].startIndex];
                        riders[0].height = riders[0].prevHeight = riders[0].groundLevel;
                        GameState.requestState(102);
                        break;
                    }
                    activeEvent = -1;
                    GameState.requestState(102);
                    break;
                }
                yesSelected = !yesSelected;
                break;
            }
            case 105:
                try {
                    updateTrack();
                } catch (Exception ex) {}
                if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 15, true)
                        && !GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeTap(true, false)) {
                    break;
                }
                // A first clear whose reward index is not 3 goes to the reward screen, otherwise
                // riding resumes; either way the event is marked cleared and ended.
                if (!eventCleared[trackIndex][activeEvent] && currentScript[1] != 3) {
                    GameState.requestState(112);
                } else {
                    GameState.requestState(102);
                }
                eventCleared[trackIndex][activeEvent] = true;
                activeEvent = -1;
                break;
            case 106:
                updateTrack();
                // Key code 6 or button 1 leaves the pause menu: to menu state 99 with nextState 7
                // when the tricks row is highlighted, otherwise back to the race with the track
                // music restarted.
                if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.hitButton(1, true)) {
                    OptionList.update();
                    if (OptionList.chosen) {
                        // A chosen row acts: resume also writes save slot 2 and restarts the
                        // music, quit-event and quit open their confirmations, and tricks opens
                        // the trick list.
                        if (OptionList.cursor == resumeRow) {
                            GameState.requestState(102);
                            RecordStorage.saveState(2);
                            Music.stop();
                            Music.play((byte) (1 + GameMenu.selectedTrack), true, 250);
                            break;
                        }
                        if (OptionList.cursor == quitEventRow) {
                            GameState.requestState(111);
                            break;
                        }
                        if (OptionList.cursor == quitRow) {
                            GameState.requestState(107);
                            break;
                        }
                        if (OptionList.cursor == tricksRow) {
                            GameState.requestState(113);
                        }
                        break;
                    }
                    // A changed toggle applies at once: sound option 0 turns music off, vibration
                    // option 1 turns it off, and switching either on gives immediate feedback.
                    if (OptionList.changed) {
                        if (OptionList.cursor == soundRow) {
                            Music.enabled = OptionList.selectedIndices[soundRow] != 0;
                            if (Music.enabled) {
                                Music.play((byte) 10, false, 0);
                            }
                            break;
                        }
                        if (GameCanvas.vibrationAllowed && OptionList.cursor == vibrationRow) {
                            GameCanvas.vibrationEnabled = OptionList.selectedIndices[vibrationRow] != 1;
                            RecordStorage.saveState(2);
                            if (GameCanvas.vibrationEnabled) {
                                GameCanvas.vibrate();
                            }
                        }
                    }
                    break;
                }
                if (OptionList.cursor == tricksRow) {
                    GameMenu.nextState = 7;
                    GameState.requestState(99);
                    break;
                }
                GameState.requestState(102);
                Music.stop();
                Music.play((byte) (1 + GameMenu.selectedTrack), true, 250);
                break;
            case 107:
                updateTrack();
                if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.hitButton(1, true)) {
                    GameMenu.updateConfirm();
                    // Accepting the quit leaves for menu state 99 with nextState 3; declining
                    // returns to the pause menu.
                    if (GameMenu.confirmDone) {
                        if (GameMenu.confirmAccepted) {
                            GameMenu.nextState = 3;
                            GameState.requestState(99);
                            break;
                        }
                        GameState.requestState(106);
                        Music.stop();
                    }
                    break;
                }
                GameState.requestState(106);
                Music.stop();
                break;
            case 110:
                // Restart-event confirmation. For a cleared event, taps in y 100 to 140 choose yes
                // on the left or no on the right, and a release inside that band completes the
                // choice; accepting restarts the active event from its start.
                if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.hitButton(1, true)) {
                    if (eventCleared[trackIndex][promptedEvent]) {
                        if (GameCanvas.consumeTapInArea(0, 100, 64, 140, false, true)) {
                            GameMenu.confirmAccepted = true;
                            pressPending = true;
                        } else if (GameCanvas.consumeTapInArea(64, 100, 128, 140, false, true)) {
                            GameMenu.confirmAccepted = false;
                            decisionMade = true;
                        }
                    }
                    if (pressPending && GameCanvas.touchState == 0) {
                        if (GameCanvas.pointerY > 100 && GameCanvas.pointerY < 140) {
                            GameMenu.confirmDone = true;
                        }
                        pressPending = false;
                    }
                    GameMenu.updateConfirm();
                    if (GameMenu.confirmDone) {
                        if (GameMenu.confirmAccepted) {
                            startEvent(activeEvent, false);
                            riders[0].endIndex = farIndex;
                            riders[0].startIndex = nearIndex;
                            riders[0].groundLevel = riders[0].prevHeight = heightSamples[riders[0].startIndex];
                            riders[0].height = riders[0].prevHeight = riders[0].groundLevel;
                            GameState.requestState(102);
                            break;
                        }
                        GameState.requestState(106);
                        Music.stop();
                    }
                    break;
                }
                GameState.requestState(106);
                Music.stop();
                break;
            case 111:
                updateTrack();
                if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.hitButton(1, true)) {
                    GameMenu.updateConfirm();
                    if (GameMenu.confirmDone) {
                        if (GameMenu.confirmAccepted) {
                            // Quitting the event clears both the active and the prompted event.
                            activeEvent = -1;
                            promptedEvent = -1;
                            GameState.requestState(102);
                            break;
                        }
                        GameState.requestState(106);
                        Music.stop();
                    }
                    break;
                }
                GameState.requestState(102);
                break;
            case 112:
                updateTrack();
                if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 15, true)
                        && !GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeTap(true, false)) {
                    break;
                }
                activeEvent = -1;
                GameState.requestState(102);
                break;
            case 113:
                updateTrack();
                if (!GameCanvas.consumeKey((byte) 6, true) && !GameCanvas.hitButton(1, true)) {
                    GameMenu.scrollList();
                    break;
                }
                GameState.requestState(106);
                Music.stop();
                break;
            case 114: // slowing down after the finish
                updateTrack();
                // Phase 6 plays its animation while velocity and speed shrink to three quarters
                // per tick. Integer shifting lets them reach 0, for example 4, 3, 2, 1, 0, and
                // updateTrack waits for speed 0 before the results.
                if (riders[0].phase == 6) {
                    riders[0].advanceFrame();
                    for (int tick = 0; tick < GameState.frameTicks; tick++) {
                        riders[0].velocity = riders[0].velocity * 3 >> 2;
                        riders[0].speed = riders[0].speed * 3 >> 2;
                    }
                    if (riders[0].frameDone) {
                        riders[0].phase = 0;
                    }
                }
                if (riders[0].phase == 10) {
                    riders[0].phase = 0;
                }
                break;
            case 115: {
                if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 15, true)
                        && !GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeTap(true, false)) {
                    break;
                }
                GameMenu.nextState = 5;
                // The track counts as passed when the best score has reached the goal.
                int passed = 1;
                if (bestScore[trackIndex] < goalScore[trackIndex]) {
                    passed = 0;
                }
                // Passing the newest unlocked track unlocks the next: tracksWon rises, and past 5
                // it stays 5 and the menu goes to state 22 instead of 21.
                if (passed != 0 && tracksWon == GameMenu.selectedTrack) {
                    if (++tracksWon > 5) {
                        tracksWon = 5;
                        GameMenu.nextState = 22;
                    } else {
                        GameMenu.nextState = 21;
                    }
                    Music.stop();
                    GameState.requestState(99);
                    break;
                }
                // A pass on an older track returns to menu state 5; a miss opens the retry prompt.
                int passedAgain = 1;
                if (bestScore[trackIndex] < goalScore[trackIndex]) {
                    passedAgain = 0;
                }
                if (passedAgain != 0) {
                    GameMenu.nextState = 5;
                    Music.stop();
                    GameState.requestState(99);
                    break;
                }
                GameState.requestState(118);
                break;
            }
            case 116:
                updateTrack();
                if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 15, true)
                        && !GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeTap(true, false)) {
                    break;
                }
                GameMenu.nextState = 6;
                GameState.requestState(99);
                break;
            case 117:
                // Leaving the loading screen needs a key or tap and at least 10 painted frames,
                // counted by paintScene.
                if (!GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.consumeKey((byte) 4, true)
                        && !GameCanvas.consumeKey((byte) 15, true) && !GameCanvas.consumeTap(true, false)
                        || loadingTicks < 10) {
                    break;
                }
                GameState.requestState(100);
                Music.stop();
                break;
            case 118:
                OptionList.update();
                if (OptionList.chosen) {
                    // Retry restarts the track from distance 0 with the combo, events and track
                    // score cleared.
                    if (OptionList.cursor == 0) {
                        resetCombo(true);
                        activeEvent = -1;
                        promptedEvent = -1;
                        trackScore = 0;
                        startRace(0, false);
                        Music.stop();
                        GameState.requestState(102);
                        break;
                    }
                    if (OptionList.cursor == 1) {
                        if (gameMode == 0) {
                            GameMenu.nextState = 5;
                        } else if (gameMode == 1) {
                            GameMenu.nextState = 6;
                        }
                        Music.stop();
                        GameState.requestState(99);
                    }
                }
                break;
            case 120:
                updateTrack();
                if (!GameCanvas.consumeKey((byte) 4, true) && !GameCanvas.consumeKey((byte) 15, true)
                        && !GameCanvas.consumeKey((byte) 5, true) && !GameCanvas.hitButton(0, true)) {
                    break;
                }
                GameState.requestState(102);
                break;
            default:
                updateTrack();
                break;
        }
        // The player is projected at depth 5096, where the eye sits behind cameraDistance; offsetX
        // keeps the screen x from the previous call.
        projectScreen(scrollX + riders[0].posX, playerY + riders[0].height - riders[0].heightOffset, 5096);
        riders[0].offsetX = riders[0].screenX;
        riders[0].screenX = screenX;
        riders[0].screenY = screenY;
        // While airborne or in phases 7 and 8 the shadow row is projected from the ground level
        // instead of the rider height, so it stays on the track under the rider.
        if (riders[0].airborne || riders[0].phase == 7 || riders[0].phase == 8) {
            projectY(playerY + riders[0].groundLevel - riders[0].heightOffset, 5096);
        }
        riders[0].shadowY = screenY;
    }

    /**
     * Advances one riding frame. Only in states 102 and 114 does it handle pause, event timers,
     * finish detection and rider updates; the rings are rebuilt in every state so the scene behind
     * panels matches the camera.
     */
    private static void updateTrack() {
        boolean paused = GameState.state != 102 && GameState.state != 114;
        // Once the rider is off the event marker, the prompt may act again.
        if (!onEventMarker && decisionMade) {
            decisionMade = false;
        }
        if (!paused) {
            // A point at a very large depth gives the horizon row. With tiltCurrent >> 8 = -3 the
            // pitch term is -3058, the divide gives -11, halved to -6, so screenY is 74 and
            // horizonY 56.
            projectScreen(0, 0, 1048576);
            horizonY = screenY - 20 + 2;
            if (GameCanvas.consumeKey((byte) 6, true) || GameCanvas.hitButton(2, true)) {
                GameState.requestState(106);
                Music.stop();
            }
            // An active event loses GameState.frameTicks per update; at zero its type decides pass
            // or fail, and failReason picks the message for state 104. A type 3 event always fails
            // when time runs out.
            if (activeEvent != -1 && (timeLeft -= GameState.frameTicks) <= 0) {
                timeLeft = 0;
                switch (scriptType) {
                    case 0:
                    case 6:
                    case 7:
                        if (scoreTotal < pointsGoal) {
                            GameState.requestState(104);
                            failReason = 1;
                            break;
                        }
                        GameState.requestState(105);
                        break;
                    case 1:
                        if (eventTrickPoints < pointsGoal) {
                            GameState.requestState(104);
                            failReason = 4;
                            break;
                        }
                        GameState.requestState(105);
                        break;
                    case 2:
                        if (itemsCollected < itemsGoal) {
                            GameState.requestState(104);
                            failReason = 2;
                            break;
                        }
                        GameState.requestState(105);
                        break;
                    case 3:
                        failReason = 0;
                        GameState.requestState(104);
                        break;
                    case 4:
                        if (gatesPassed < gatesGoal) {
                            GameState.requestState(104);
                            failReason = 0;
                            break;
                        }
                        GameState.requestState(105);
                        break;
                    case 5:
                        if (targetsHit < targetsGoal) {
                            GameState.requestState(104);
                            failReason = 2;
                            break;
                        }
                        GameState.requestState(105);
                        break;
                    case 8:
                        if (itemsCaught < catchGoal) {
                            GameState.requestState(104);
                            failReason = 2;
                            break;
                        }
                        GameState.requestState(105);
                        break;
                    default:
                        break;
                }
            }
            if (GameState.state == 102) {
                // Reaching the last segment switches to the finishing state 114.
                if (segmentIndex >= segmentCount - 1) {
                    GameState.requestState(114);
                }
            } else if (GameState.state == 114 && riders[0].speed == 0) {
                if (gameMode == 0) {
                    GameState.requestState(115);
                } else if (gameMode == 1) {
                    introDone = false;
                    GameState.requestState(116);
                }
            }
            for (int i = 0; i < opponentCount; i++) {
                riders[i].update();
            }
        }
        // buildTrack runs even while paused so the rings and camera-derived values stay current
        // for drawing.
        buildTrack(false);
        if (!paused) {
            // playerY shifts the whole scene so the player's ground stays near screen row 140.
            playerY = 140 - riders[0].groundLevel;
            // The tilt target follows the height change between near and far rings: heightDelta 80
            // gives -(40 >> 2) << 8 = -2560. tiltCurrent moves 256 per tick toward it, so that
            // change takes 10 ticks.
            tiltTarget = -(heightDelta / 2 >> 2) << 8;
            if (tiltCurrent < tiltTarget) {
                if ((tiltCurrent += 256 * GameState.frameTicks) > tiltTarget) {
                    tiltCurrent = tiltTarget;
                }
            } else if (tiltCurrent > tiltTarget && (tiltCurrent -= 256 * GameState.frameTicks) < tiltTarget) {
                tiltCurrent = tiltTarget;
            }
            // The combo text stays up 1750 ms after the combo ends.
            if (comboEnded && System.currentTimeMillis() - messageTimeMs > 1750L) {
                comboShown = false;
            }
            for (int i = 0; i < opponentCount; i++) {
                riders[i].handleInput();
            }
            // The background scrolls by the current segment's curve scaled by the player's speed,
            // except in phases 12 and above.
            if (riders[0].phase < 12) {
                scrollOffset -= (segmentCurve[segmentIndex] << 4) * GameState.frameTicks * riders[0].speed
                        / riders[0].speedDivisor;
            }
        }
        // The camera follows the player sideways at 15/16 of its offset: posX 320 puts the camera
        // 300 right of scrollX.
        cameraX = scrollX + riders[0].posX - (riders[0].posX >> 4);
        // On snowing tracks every second frame spawns two particles at x = nextInt() % 128, which
        // lies between -127 and 127.
        if (snowing[trackIndex] && GameState.frameCounter % 2 == 0) {
            // falling snow
            Sprites.spawnParticles(GameCanvas.random.nextInt() % 128, -20 + GameCanvas.random.nextInt() % 15,
                    2, 3, 0, 0, 2, 3, 1, 2, 72,
                    16777215, 2);
            Sprites.spawnParticles(GameCanvas.random.nextInt() % 128, -20 + GameCanvas.random.nextInt() % 15,
                    1, 4, 0, 0, 1, 2, 1, 2, 72,
                    16777215, 2);
        }
    }

    /**
     * Tests the rider's movement since the last update against nearby obstacles. Slots are scanned
     * from the newest spawn, the farthest, toward older ones until a distance falls below the
     * rider's previous progress. Each slot between prevProgress and progress is tested with swept
     * x and height ranges and may bounce, launch, knock down or score the rider.
     */
    static void collideObstacles(MoverSprite rider) {
        obstacleScan = obstacleCursor;
        while (obstacleDistance[obstacleScan] >= rider.prevProgress) {
            if (obstacleDistance[obstacleScan] <= rider.progress) {
                int type;
                // Gates of types 9 and 10 count only during an event: type 9 needs phase 11, type
                // 10 needs the rider airborne, and either passes when the rider is below the
                // gate's height value; a miss vibrates. When gatesSeen reaches the gate count the
                // event ends, failing with reason 5 below gatesGoal.
                if (((type = obstacleData[obstacleIndex[obstacleScan]][0]) == 9 || type == 10) && activeEvent != -1) {
                    // jump gate
                    if ((type == 9 && rider.phase == 11 || type == 10 && rider.airborne
                            || rider.height < obstacleOffsetY[obstacleScan]) && !obstacleHit[obstacleScan]) {
                        obstacleHit[obstacleScan] = true;
                        gatesPassed++;
                    } else {
                        GameCanvas.vibrate();
                    }
                    if (++gatesSeen >= gateCount) {
                        if (gatesPassed < gatesGoal) {
                            GameState.requestState(104);
                            failReason = 5;
                        } else {
                            GameState.requestState(105);
                        }
                    }
                }
                // Half width comes from the ground table by variant for type 0, else from
                // itemWidth by type.
                short width;
                if (type == 0) {
                    width = obstacleHalfWidth[obstacleData[obstacleIndex[obstacleScan]][1]];
                } else {
                    width = itemWidth[obstacleData[obstacleIndex[obstacleScan]][0]];
                }
                int x = obstacleOffsetX[obstacleScan];
                int minX;
                int maxX;
                // The x range since the last update is swept so fast sideways motion cannot skip
                // an obstacle. With prevPosX 40 and posX 90, an item of half width 40 at x 100
                // overlaps because 140 > 40 and 60 < 90.
                if (rider.posX < rider.prevPosX) {
                    minX = rider.posX;
                    maxX = rider.prevPosX;
                } else {
                    minX = rider.prevPosX;
                    maxX = rider.posX;
                }
                if (x + width > minX && x - width < maxX) {
                    short depth;
                    if (type == 0) {
                        depth = obstacleHalfDepth[obstacleData[obstacleIndex[obstacleScan]][1]];
                    } else {
                        depth = itemHalfSize[obstacleData[obstacleIndex[obstacleScan]][0]];
                    }
                    int y = obstacleOffsetY[obstacleScan];
                    int minY;
                    int maxY;
                    // The height range is swept the same way between prevHeight and height.
                    if (rider.height < rider.prevHeight) {
                        minY = rider.height;
                        maxY = rider.prevHeight;
                    } else {
                        minY = rider.prevHeight;
                        maxY = rider.height;
                    }
                    if (y + rider.height >= minY && y - depth <= maxY) {
                        if (type == 0) { // ground obstacle
                            // Meeting variant 0 while airborne outside phase 5 bounces the rider
                            // with the largest launch speed; anything else ends the combo without
                            // banking it and knocks the rider down.
                            if (obstacleData[obstacleIndex[obstacleScan]][1] == 0 && rider.airborne && rider.phase != 5) {
                                rider.fallSpeed = -5973 * rider.speed / rider.speedDivisor;
                                rider.phase = 1;
                                rider.canAct = true;
                                rider.canGrabRail = true;
                                rider.airborne = true;
                                rider.startRow(0, 0);
                            } else {
                                endCombo(rider.isPlayer, false);
                                rider.knockDown();
                            }
                        } else if (type <= 6) { // ramp
                            // Hitting a ramp banks a running combo, except in phase 10.
                            if (!comboEnded && rider.phase != 10) {
                                endCombo(rider.isPlayer, true);
                                resetCombo(rider.isPlayer);
                            }
                            // Launch speed depends on ramp type: types 1 and 2 give -5973, 3 and 4
                            // give -4693, 5 and 6 give -3413. A crouch in phase 11 adds its stored
                            // charge and uses it up, then speed scaling applies: type 3 at half of
                            // speedDivisor gives -2346.
                            rider.fallSpeed = -4693;
                            if (type <= 6) {
                                rider.fallSpeed = -3413;
                            }
                            if (type <= 4) {
                                rider.fallSpeed = -4693;
                            }
                            if (type <= 2) {
                                rider.fallSpeed = -5973;
                            }
                            if (rider.phase == 11) {
                                rider.fallSpeed -= rider.crouchCharge;
                                rider.crouchCharge = 0;
                            }
                            rider.fallSpeed = rider.fallSpeed * rider.speed / rider.speedDivisor;
                            rider.lockKind = -1;
                            rider.phase = 1;
                            rider.airborne = true;
                            rider.canGrabRail = true;
                            rider.canAct = true;
                            rider.startRow(0, 0);
                        } else if (obstacleOwner[obstacleScan] == activeEvent && !obstacleHit[obstacleScan]
                                && activeEvent != -1) { // event item
                            // Items count only when owned by the active event and not yet hit:
                            // type 11 in type 2 events, 14 in type 8, 12 in type 5; type 13 in any
                            // event puts the rider in phase 12, saving the phase to return to.
                            if (type != 7 && type != 8) {
                                if (type == 11 && scriptType == 2) {
                                    obstacleHit[obstacleScan] = true;
                                    itemsCollected++;
                                    GameCanvas.vibrate();
                                } else if (type == 14 && scriptType == 8) {
                                    obstacleHit[obstacleScan] = true;
                                    itemsCaught++;
                                    GameCanvas.vibrate();
                                } else if (type == 12 && scriptType == 5) {
                                    obstacleHit[obstacleScan] = true;
                                    targetsHit++;
                                    GameCanvas.vibrate();
                                } else if (type == 13) {
                                    obstacleHit[obstacleScan] = true;
                                    rider.phaseAfterWait = rider.phase;
                                    rider.waitTicks = 0;
                                    rider.phase = 12;
                                    GameCanvas.vibrate();
                                }
                            } else if (x + (width + (width >> 2)) > minX && x - (width + (width >> 2)) < maxX) {
                                // Slalom gates count within 1.25 times their half width, so 75
                                // becomes 93, and add 60 ticks to the timer; type 8, the last
                                // gate, ends the event, failing below gatesGoal.
                                obstacleHit[obstacleScan] = true;
                                timeLeft += 60;
                                gatesPassed++;
                                GameCanvas.vibrate();
                                if (type == 8) {
                                    obstacleHit[obstacleScan] = true;
                                    GameState.requestState(105);
                                    if (gatesPassed < gatesGoal) {
                                        GameState.requestState(104);
                                        failReason = 5;
                                    } else {
                                        GameState.requestState(105);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // slalom gates are also passed beside them
                    int kind = obstacleData[obstacleIndex[obstacleScan]][0];
                    // Outside the half width a slalom gate of the active event still counts within
                    // the widened range; the last gate also adds scoreAccum to scoreTotal when the
                    // rider is in phase 0.
                    if (obstacleOwner[obstacleScan] == activeEvent && !obstacleHit[obstacleScan]
                            && (kind == 7 || kind == 8) && x + (width + (width >> 2)) > minX
                            && x - (width + (width >> 2)) < maxX) {
                        obstacleHit[obstacleScan] = true;
                        timeLeft += 60;
                        gatesPassed++;
                        GameCanvas.vibrate();
                        if (kind == 8) {
                            obstacleHit[obstacleScan] = true;
                            if (rider.phase == 0) {
                                scoreTotal += scoreAccum;
                            }
                            if (gatesPassed < gatesGoal) {
                                GameState.requestState(104);
                                failReason = 5;
                            } else {
                                GameState.requestState(105);
                            }
                        }
                    }
                }
            }
            // The scan index wraps from 19 to 0.
            if (++obstacleScan >= 20) {
                obstacleScan = 0;
            }
        }
    }

    /**
     * Reports whether any of the 20 obstacle slots, whatever its distance, holds a ground obstacle
     * whose half width overlaps the rider's swept x range.
     */
    static boolean hasGroundObstacle(MoverSprite rider) {
        boolean result = false;
        for (int i = 0; i < obstacleIndex.length; i++) {
            if (obstacleData[obstacleIndex[i]][0] == 0) {
                short width = obstacleHalfWidth[obstacleData[obstacleIndex[i]][1]];
                int obstacleX = obstacleOffsetX[i];
                int minX;
                int maxX;
                if (rider.posX < rider.prevPosX) {
                    minX = rider.posX;
                    maxX = rider.prevPosX;
                } else {
                    minX = rider.prevPosX;
                    maxX = rider.posX;
                }
                if (obstacleX + width > minX && obstacleX - width < maxX) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Perspective projection onto the view centred at (64, 80): x is taken relative to cameraX and
     * both coordinates are scaled by 4096 / z and halved. For x - cameraX = 640, depth 20480 gives
     * 128, halved to 64, so screenX 128, the right edge; at the player depth 5096 the same point
     * lands at 321.
     */
    static void projectScreen(int x, int y, int z) {
        // Tilt shifts y in proportion to depth beyond 5096, so points at the player's depth never
        // move. tiltCurrent -2560 at depth 20480 gives -10 * 15384 >> 10 = -151.
        int pitchOffset = (tiltCurrent >> 8) * (z - 5096) >> 10;
        screenX = 64 + ((x - cameraX << 12) / z >> 1);
        screenY = 80 + ((y + pitchOffset << 12) / z >> 1);
    }

    /**
     * The x-only and y-only variants write one output, so the other keeps the value of the
     * previous projection.
     */
    private static void projectX(int x, int z) {
        screenX = 64 + ((x - cameraX << 12) / z >> 1);
    }

    private static void projectY(int y, int z) {
        screenY = 80 + ((y + ((tiltCurrent >> 8) * (z - 5096) >> 10) << 12) / z >> 1);
    }

    /**
     * The far variants shift by 14 and divide by z + 8192, which equals projecting at depth (z +
     * 8192) / 4. drawTrack uses them for rings behind the eye: z = -2000 projects at depth 1548,
     * and any z above -8192 keeps that depth positive.
     */
    private static void projectScreenFar(int x, int y, int z) {
        int pitchOffset = (tiltCurrent >> 8) * (z - 5096) >> 10;
        screenX = 64 + ((x - cameraX << 14) / (z + 4096 + 4096) >> 1);
        screenY = 80 + ((y + pitchOffset << 14) / (z + 4096 + 4096) >> 1);
    }

    private static void projectXFar(int x, int z) {
        screenX = 64 + ((x - cameraX << 14) / (z + 4096 + 4096) >> 1);
    }

    /**
     * Keeps the ten-slot ring buffer filled ahead of the camera and derives camera-relative
     * values. Each new ring integrates the segment's slope and curve over eight substeps and
     * records height, lateral offset, side shapes, bonus lanes and event flags, spawning obstacles
     * due there. It then finds the rings around the camera and interpolates scroll, slope, ground
     * height and screen offset. Any exception ends the call silently.
     */
    private static void buildTrack(boolean reset) {
        try {
            // A reset puts ring 0 at trackLength - 8192 in the last 8192 units of the final
            // segment, so the first generated ring lands on trackLength, reduced distance 0, the
            // start of segment 0.
            if (reset) {
                ringIndex = 0;
                slopeAcc = 0;
                heightAcc = 0;
                offsetAcc = 0;
                velocityAcc = 0;
                currentSegment = segmentCount - 1;
                segmentProgress = segmentLength[currentSegment] - 8192;
                sampleDistance[0] = trackLength - 8192;
                sampleOffsetB[0] = 0;
                heightSamples[0] = 0;
                sampleFlags[0] = 0;
                sampleEvent[0] = -1;
                sampleSegment[0] = segmentCount - 1;
                for (int i = 0; i < laneStart.length; i++) {
                    for (int lane = 0; lane < 4; lane++) {
                        laneStart[i][lane] = 641;
                    }
                }
            }
            // Rings are generated until the newest reaches cameraDistance + 54904, so it lies less
            // than 63096 ahead; the oldest of ten is then more than 10632 behind the camera, which
            // keeps the backward walks here and in drawTrack from wrapping into the newest ring.
            int limit = cameraDistance - 1000 + 55904;
            while (sampleDistance[ringIndex] < limit) {
                int next = ringIndex;
                if (++next >= 10) {
                    next = 0;
                }
                // Eight substeps per ring: slope changes by segmentStep and is clamped, height
                // adds the slope, lateral velocity adds the curve and the lateral offset adds the
                // velocity.
                for (int step = 8; step > 0; step--) {
                    if ((slopeAcc += segmentStep[currentSegment]) > segmentMax[currentSegment]) {
                        slopeAcc = segmentMax[currentSegment];
                    }
                    if (slopeAcc < segmentMin[currentSegment]) {
                        slopeAcc = segmentMin[currentSegment];
                    }
                    heightAcc += slopeAcc;
                    velocityAcc += segmentCurve[currentSegment];
                    offsetAcc += velocityAcc;
                    sampleOffsetB[next] = offsetAcc;
                }
                int distance;
                // Reduces the absolute distance into one lap by repeated subtraction: trackLength
                // + 16384 becomes 16384.
                for (distance = sampleDistance[ringIndex]; distance >= trackLength; distance -= trackLength) {}
                // spawn obstacles
                while (distance + 8192 == obstacleData[nextObstacle][2]) {
                    // Spawning tests equality with the new ring's reduced distance, so obstacles
                    // must be stored in increasing distance on multiples of 8192; several at one
                    // distance spawn together, and the index wraps for the next lap. The cursor
                    // moves down, so scanning upward from it visits spawns from newest to oldest.
                    if (--obstacleCursor < 0) {
                        obstacleCursor = 19;
                    }
                    obstacleIndex[obstacleCursor] = nextObstacle;
                    obstacleHit[obstacleCursor] = false;
                    // Stored distances stay absolute so they compare directly with rider progress
                    // and sampleDistance.
                    obstacleDistance[obstacleCursor] = sampleDistance[ringIndex] + 8192;
                    // x is a percentage across the 1280-unit road: 50 gives 0 at the centre and 25
                    // gives -320.
                    obstacleOffsetX[obstacleCursor] = obstacleData[nextObstacle][3] * 1280 / 100 - 640;
                    // The height reference is the current ring's height less the obstacle's height
                    // value from slot 5.
                    obstacleOffsetY[obstacleCursor] = heightSamples[ringIndex] - obstacleData[nextObstacle][5];
                    obstacleOwner[obstacleCursor] = (byte) obstacleData[nextObstacle][4];
                    if (++nextObstacle >= obstacleData.length) {
                        nextObstacle = 0;
                    }
                }
                for (int lane = 0; lane < 4; lane++) {
                    laneStart[next][lane] = 641;
                    laneZone[next][lane] = 0;
                }
                int lane = 0;
                // Each zone covering this distance fills the next lane slot with x and height
                // interpolated along the zone: start 16384, length 32768 and x from 0 to -320 give
                // -80 at distance 24576. At most four zones may cover one ring.
                for (int zone = 0; zone < bonusZones.length; zone++) {
                    if (distance >= bonusZones[zone][0] && distance < bonusZones[zone][0] + bonusZones[zone][1]) {
                        int spanX = bonusZones[zone][3] - bonusZones[zone][2];
                        int spanY = bonusZones[zone][5] - bonusZones[zone][4];
                        laneStart[next][lane] = bonusZones[zone][2]
                                + spanX * (distance - bonusZones[zone][0]) / bonusZones[zone][1];
                        laneY[next][lane] = heightAcc + bonusZones[zone][4]
                                + spanY * (distance - bonusZones[zone][0]) / bonusZones[zone][1];
                        laneZone[next][lane] = zone;
                        lane++;
                    }
                }
                heightSamples[next] = heightAcc;
                // The current ring's slope is its lateral change to the new ring.
                sampleSlope[ringIndex] = sampleOffsetB[next] - sampleOffsetB[ringIndex];
                sampleDistance[next] = sampleDistance[ringIndex] + 8192;
                // Progress restarts at 0 instead of carrying the remainder, so a segment spans its
                // length divided by 8192, rounded up, in rings: a length of 20000 spans three.
                if ((segmentProgress += 8192) >= segmentLength[currentSegment]) {
                    if (++currentSegment >= segmentCount) {
                        currentSegment = 0;
                    }
                    segmentProgress = 0;
                }
                sampleSegment[next] = currentSegment;
                for (int side = 0; side < 2; side++) {
                    // The high byte picks shape A. Type 0 uses shape 12 on the first ring after a
                    // segment whose high byte is nonzero, else cycles 13 to 16 over a 32768
                    // period; type 3 places shape 8 every second ring; type 4 uses 9; other values
                    // draw nothing.
                    switch (segmentTypes[currentSegment][side] >> 8) {
                        case 0:
                            if (segmentProgress == 0 && segmentTypes[sampleSegment[ringIndex]][side] >> 8 != 0) {
                                sampleKindA[next][side] = 12;
                                break;
                            }
                            sampleKindA[next][side] = 13 + (segmentProgress % 32768 >> 13);
                            break;
                        case 3:
                            if (segmentProgress % 16384 == 0) {
                                sampleKindA[next][side] = 8;
                                break;
                            }
                            sampleKindA[next][side] = 255;
                            break;
                        case 4:
                            sampleKindA[next][side] = 9;
                            break;
                        default:
                            sampleKindA[next][side] = 255;
                            break;
                    }
                    // The low byte picks shape B: type 1 cycles shapes 2, 3 and 4 with a gap every
                    // fourth ring; type 2 uses 7 on its first ring unless the previous ring's
                    // segment has high byte 2, otherwise 6; types 5, 6 and 7 use 10, 11 and 17.
                    switch (segmentTypes[currentSegment][side] & 0xff) {
                        case 1: {
                            int phase;
                            if ((phase = segmentProgress % 32768 >> 13) == 3) {
                                sampleKindB[next][side] = 255;
                            } else {
                                sampleKindB[next][side] = phase + 2;
                            }
                            break;
                        }
                        case 2:
                            if (segmentProgress == 0 && segmentTypes[sampleSegment[ringIndex]][side] >> 8 != 2) {
                                sampleKindB[next][side] = 7;
                                break;
                            }
                            sampleKindB[next][side] = 6;
                            break;
                        case 5:
                            sampleKindB[next][side] = 10;
                            break;
                        case 6:
                            sampleKindB[next][side] = 11;
                            break;
                        case 7:
                            sampleKindB[next][side] = 17;
                            break;
                        default:
                            sampleKindB[next][side] = 255;
                            break;
                    }
                }
                // Event flags for the new ring come from the first script whose window of 32768
                // from its start covers the ring; later scripts are not checked once one matches.
                sampleFlags[next] = 0;
                sampleEvent[next] = -1;
                int script = 0;
                while (script < trackScripts[trackIndex].length) {
                    if (trackScripts[trackIndex][script][3] > distance + 8192
                            || trackScripts[trackIndex][script][3] + 32768 < distance + 8192) {
                        script++;
                        continue;
                    }
                    if (trackScripts[trackIndex][script][3] == distance + 8192) {
                        sampleFlags[next] |= 1;
                        sampleFlags[next] |= 4;
                        sampleEvent[next] = (byte) script;
                    } else if (trackScripts[trackIndex][script][3] + 32768 == distance + 8192) {
                        sampleFlags[next] |= 2;
                    } else {
                        sampleFlags[next] |= 4;
                        sampleEvent[next] = (byte) script;
                    }
                    break;
                }
                // The new ring becomes the newest.
                ringIndex = next;
            }
            farIndex = ringIndex;
            nearIndex = ringIndex;
            // Walks back from the newest ring to the last one at or before the camera; farIndex
            // ends as the ring after it.
            while (sampleDistance[nearIndex] > cameraDistance) {
                farIndex = nearIndex;
                if (--nearIndex < 0) {
                    nearIndex = 9;
                }
            }
            // heightOffset is reset only while riding or finishing.
            if (GameState.state == 102 || GameState.state == 114) {
                riders[0].heightOffset = 0;
            }
            // Lateral road position at the camera, interpolated from the near ring: offset 1000
            // and slope 800 with the camera 4096 past the ring give 1000 + (800 * 4096 >> 13) =
            // 1400.
            scrollX = sampleOffsetB[nearIndex] + (sampleSlope[nearIndex] * (cameraDistance - sampleDistance[nearIndex]) >> 13);
            // slopeDelta blends near and far slopes the same way and serves as the current heading
            // that drawTrack subtracts ring by ring.
            slopeDelta = sampleSlope[nearIndex] + ((sampleSlope[farIndex] - sampleSlope[nearIndex])
                    * (cameraDistance - sampleDistance[nearIndex]) >> 13);
            heightDelta = heightSamples[farIndex] - heightSamples[nearIndex];
            riders[0].endIndex = farIndex;
            riders[0].startIndex = nearIndex;
            // The player's ground height is interpolated between near and far rings by the
            // camera's share of the 8192 spacing.
            riders[0].groundLevel = heightSamples[nearIndex] + (heightDelta * (cameraDistance - sampleDistance[nearIndex]) >> 13);
            // lateralDelta is the sideways drift along the current heading from the camera out to
            // the newest ring; subtracting it makes sampleScreenX relative to that straight line,
            // and drawTrack continues it toward the camera.
            lateralDelta = slopeDelta * (sampleDistance[ringIndex] - cameraDistance) >> 13;
            sampleScreenX[ringIndex] = sampleOffsetB[ringIndex] - lateralDelta;
            // segmentIndex feeds the finish check and the background scroll.
            segmentIndex = sampleSegment[nearIndex];
        } catch (Exception ex) {}
    }

    /**
     * Paints the current state: most cases draw the track and then their panel, while the loading
     * screen draws only its bar, logo and tip. GameMenu.updateTitleColor runs after every case.
     */
    static void paintScene(Graphics g) {
        switch (GameState.state) {
            case 102:
            case 114: {
                drawTrack(g);
                paintHud(g, scoreDisplay, comboShown, true);
                paintOverlay(g);
                break;
            }
            case 103: {
                drawTrack(g);
                g.setColor(169, 19, 27);
                g.fillRoundRect(8, 20, 112, 80, 16, 16);
                g.setColor(0);
                g.fillRect(8, 40, 112, 40);
                TextRenderer.drawText(g, 0, GameState.texts[351], 16, 30, -1, 6, -1);
                TextRenderer.drawText(g, 0, GameState.texts[113 + trackScripts[trackIndex][promptedEvent][0]], 112, 30,
                        -1, 10, -1);
                if (eventCleared[trackIndex][promptedEvent]) {
                    Sprites.drawSprite(49, 120, 10, 0);
                }
                // The prompt message is wrapped again at 104 pixels every frame and centred
                // vertically on y 60.
                byte lines = TextRenderer.wrapText(messageBuffer, GameState.texts, 104, 1, -1);
                int y = 60 - (TextRenderer.lineHeights[1] * lines >> 1);
                TextRenderer.drawWrapped(g, messageBuffer, GameState.texts, 64, y, 104, 1, -1,
                        TextRenderer.lineHeights[1], 17, 0, false);
                TextRenderer.drawText(g, 1,
                        GameState.texts[335] + GameState.texts[124 + trackScripts[trackIndex][promptedEvent][1]], 16,
                        90, -1, 6, -1);
                if (eventCleared[trackIndex][promptedEvent]) {
                    TextRenderer.drawText(g, 0, GameState.texts[337], 64, 110, -1, 17, -1);
                    TextRenderer.drawText(g, 1, GameState.texts[42], 42, 120, -1, 17, -1);
                    TextRenderer.drawText(g, 1, GameState.texts[43], 85, 120, -1, 17, -1);
                    int cursorX = yesSelected ? 42 : 85;
                    // The selection arrows blink, drawn on four of every six frames.
                    if (GameState.frameCounter % 6 >= 2) {
                        Sprites.drawSprite(14, cursorX - 16, 120 + (TextRenderer.textHeights[1] >> 1), 0);
                        Sprites.drawSprite(15, cursorX + 16, 120 + (TextRenderer.textHeights[1] >> 1), 0);
                    }
                } else {
                    TextRenderer.drawText(g, 0, GameState.texts[330], 64, 140, -1, 17, -1);
                }
                Sprites.drawSprite(10, 4, 155, 0);
                break;
            }
            case 104: {
                drawTrack(g);
                g.setColor(169, 19, 27);
                g.fillRoundRect(8, 20, 112, 80, 16, 16);
                g.setColor(0);
                g.fillRect(8, 60, 112, 30);
                TextRenderer.drawText(g, 0, GameState.texts[338], 64, 40, -1, 3, -1);
                TextRenderer.drawText(g, 0, GameState.texts[345], 64, 70, -1, 3, -1);
                TextRenderer.drawText(g, 1, GameState.texts[42], 42, 80, -1, 3, -1);
                TextRenderer.drawText(g, 1, GameState.texts[43], 85, 80, -1, 3, -1);
                int cursorX = yesSelected ? 42 : 85;
                if (GameState.frameCounter % 6 >= 2) {
                    Sprites.drawSprite(14, cursorX - 16, 80, 0);
                    Sprites.drawSprite(15, cursorX + 16, 80, 0);
                }
                break;
            }
            case 105:
                drawTrack(g);
                g.setColor(169, 19, 27);
                g.fillRoundRect(8, 20, 112, 80, 16, 16);
                TextRenderer.drawText(g, 1, GameState.texts[346], 64, 40, -1, 3, -1);
                TextRenderer.drawText(g, 1, GameState.texts[347] + scoreTotal, 64, 80, -1, 3, -1);
                break;
            case 106: {
                drawTrack(g);
                paintHud(g, scoreDisplay, comboShown, true);
                paintOverlay(g);
                OptionList.draw(g);
                break;
            }
            case 107:
            case 110:
            case 111: {
                drawTrack(g);
                paintHud(g, scoreDisplay, comboShown, true);
                paintOverlay(g);
                // The confirmation panel is drawn twice under different clips, its part above y 80
                // in the panel colour and its part below in colour 0.
                g.setClip(0, 0, 128, 80);
                g.setColor(169, 19, 27);
                g.fillRoundRect(8, 50, 112, 60, 16, 16);
                g.setClip(0, 80, 128, 80);
                g.setColor(0);
                g.fillRoundRect(8, 50, 112, 60, 16, 16);
                g.setClip(0, 0, 128, 160);
                GameMenu.paintConfirm(g);
                break;
            }
            case 112:
                drawTrack(g);
                paintOverlay(g);
                g.setColor(169, 19, 27);
                g.fillRoundRect(8, 20, 112, 80, 16, 16);
                // The reward text blinks on four of every six frames, then introDone is set.
                if (GameState.frameCounter % 6 >= 2) {
                    messageBuffer[0] = (short) (363 + currentScript[1]);
                    TextRenderer.drawWrapped(g, messageBuffer, GameState.texts, 64, 40 + (TextRenderer.lineHeights[1] >> 1),
                            104, 1, -1, TextRenderer.lineHeights[1], 3, 2, true);
                }
                introDone = true;
                if (currentScript[1] == 1) {
                    TextRenderer.drawText(g, 1, GameState.texts[GameMenu.trickTexts[5 + tricksUnlocked - 1][0]], 64, 80, -1,
                            3, -1);
                }
                break;
            case 113:
                drawTrack(g);
                paintOverlay(g);
                GameMenu.paintList(g);
                g.fillRect(0, 160 - TextRenderer.lineHeights[1], 128, TextRenderer.lineHeights[1]);
                // Trick progress prints as tricksUnlocked * 100 / 5, so 3 shows 60, followed by
                // text 106.
                TextRenderer.drawText(g, 1, tricksUnlocked * 100 / 5 + GameState.texts[106], 64, 160, -1, 65, -1);
                break;
            case 115: { // career results
                drawTrack(g);
                // The result message is text 327 below the goal; otherwise texts 390, 391 or 392
                // are chosen from the medal thresholds.
                if (trackScore < goalScore[trackIndex]) {
                    messageBuffer[0] = 327;
                } else if (trackScore >= goalScore[trackIndex]) {
                    if (trackScore > medalScores[trackIndex][2]) {
                        messageBuffer[0] = 390;
                    } else if (trackScore > medalScores[trackIndex][1]
                            && trackScore < medalScores[trackIndex][2]) {
                        messageBuffer[0] = 391;
                    } else if (trackScore > medalScores[trackIndex][0]
                            && trackScore < medalScores[trackIndex][1]) {
                        messageBuffer[0] = 392;
                    }
                }
                // The message animates only while introDone is false, which is set right after the
                // first paint.
                TextRenderer.drawWrapped(g, messageBuffer, GameState.texts, 64, resultsTop + 10, 150, 1, -1,
                        TextRenderer.lineHeights[1], 17, 32, !introDone);
                introDone = true;
                int top = resultsTop + 10 + TextRenderer.lineHeights[0];
                // The stats box shows cleared events out of this track's event count, the goal,
                // this run's score and the best score, with a sprite when every event is cleared.
                int scriptCount = trackScripts[GameMenu.selectedTrack].length;
                g.setColor(169, 19, 27);
                g.fillRect(8, top, 112, statsHeight);
                TextRenderer.drawText(g, 1, GameState.texts[80], 11, top + (statsHeaderHeight >> 1), -1, 6, -1);
                TextRenderer.drawText(g, 1, GameMenu.countClearedIn(GameMenu.selectedTrack) + "/" + scriptCount, 103,
                        top + (statsHeaderHeight >> 1), -1, 10, -1);
                int rowY = statsBodyTop + (TextRenderer.textHeights[1] >> 2);
                TextRenderer.drawText(g, 1, GameState.texts[81], 11, top + rowY, -1, 20, -1);
                rowY += TextRenderer.lineHeights[1];
                TextRenderer.drawText(g, 1, GameState.texts[83], 11, top + rowY, -1, 20, -1);
                TextRenderer.drawText(g, 1, String.valueOf(goalScore[GameMenu.selectedTrack]), 103, top + rowY, -1, 24, -1);
                rowY += TextRenderer.lineHeights[1];
                TextRenderer.drawText(g, 1, GameState.texts[82], 11, top + rowY, -1, 20, -1);
                TextRenderer.drawText(g, 1, String.valueOf(trackScore), 103, top + rowY, -1, 24, -1);
                rowY += TextRenderer.lineHeights[1];
                TextRenderer.drawText(g, 1, GameState.texts[84], 11, top + rowY, -1, 20, -1);
                TextRenderer.drawText(g, 1, String.valueOf(bestScore[GameMenu.selectedTrack]), 103, top + rowY, -1, 24, -1);
                if (GameMenu.countClearedIn(GameMenu.selectedTrack) == scriptCount) {
                    Sprites.drawSprite(49, 113, top + (statsHeaderHeight >> 1), 0);
                }
                int track = GameMenu.selectedTrack;
                // The medal is recomputed from the best score on each paint and stored: gold at or
                // above medalScores[2], silver from [1], bronze from [0].
                if (bestScore[track] >= medalScores[track][2]) {
                    medals[track][0] = 2;
                    Sprites.drawSprite(374, 106, top + statsHeaderHeight + (statsBodyHeight >> 1), 0);
                } else if (bestScore[track] < medalScores[track][2] && bestScore[track] >= medalScores[track][1]) {
                    medals[track][0] = 1;
                    Sprites.drawSprite(373, 106, top + statsHeaderHeight + (statsBodyHeight >> 1), 0);
                } else if (bestScore[track] < medalScores[track][1] && bestScore[track] >= medalScores[track][0]) {
                    medals[track][0] = 0;
                    Sprites.drawSprite(372, 106, top + statsHeaderHeight + (statsBodyHeight >> 1), 0);
                }
                g.setColor(8421504);
                g.drawRect(8, top, 111, statsHeight - 1);
                g.fillRect(8, top + statsHeaderHeight, 112, 1);
                g.fillRect(106, top, 1, statsHeight);
                break;
            }
            case 116: { // free ride results
                drawTrack(g);
                int y = panelY + 10 + TextRenderer.lineHeights[1] + 10;
                TextRenderer.drawText(g, 1, GameState.texts[336] + previousBest, 64, y, -1, 17, -1);
                y += TextRenderer.lineHeights[1];
                TextRenderer.drawText(g, 1, GameState.texts[347] + scoreTotal, 64, y, -1, 17, -1);
                // A new record uses text 348 and blinks by skipping the draw on two of every six
                // frames.
                int label = scoreTotal > previousBest ? 348 : 349;
                messageBuffer[0] = (short) label;
                if (scoreTotal > previousBest && GameState.frameCounter % 6 < 2) {
                    break;
                }
                TextRenderer.drawWrapped(g, messageBuffer, GameState.texts, 64, 100, 150, 1, -1,
                        TextRenderer.lineHeights[1], 17, 0, !introDone);
                introDone = true;
                break;
            }
            case 117: { // loading screen
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                // loadingTicks counts painted loading frames; updateState needs 10 before leaving.
                loadingTicks++;
                g.setColor(32768);
                g.fillRect(10, 145, 112, 5);
                g.setColor(65280);
                // The bar fills 112 pixels in proportion to loaded over total sprites.
                g.fillRect(10, 145, 112 * Sprites.loadedCount / Sprites.totalCount, 5);
                try {
                    if (Sprites.loadedCount == Sprites.totalCount) {
                        if (loadingTicks >= 10) {
                            TextRenderer.drawText(g, 0, GameState.texts[107], 64, 145 - TextRenderer.lineHeights[0], -1,
                                    17, -1);
                        }
                    } else {
                        TextRenderer.drawText(g, 0, GameState.texts[40], 64, 145 - TextRenderer.lineHeights[0], -1, 17, -1);
                    }
                } catch (Exception ex) {}
                int logoHeight = 0;
                if (Sprites.spriteImages[7] != null) {
                    int logoWidth = Sprites.spriteImages[7].getWidth();
                    logoHeight = Sprites.spriteImages[7].getHeight();
                    Sprites.drawSprite(6, 64 - (logoWidth >> 1), 10, 0);
                }
                // The tip sits midway between the logo bottom and the bar at y 145 and animates
                // only on the first frame shown.
                TextRenderer.drawWrapped(g, messageBuffer, GameState.texts, 64,
                        logoHeight + 10 + (145 - (logoHeight + 10) >> 1), 120, 1, -1, TextRenderer.lineHeights[1], 65, 2,
                        GameState.framesShown == 0);
                break;
            }
            case 118:
                drawTrack(g);
                messageBuffer[0] = 333;
                TextRenderer.drawWrapped(g, messageBuffer, GameState.texts, 64, retryY + 10 - (TextRenderer.lineHeights[0] >> 1),
                        150, 1, -1, TextRenderer.lineHeights[1], 17, 0, !introDone);
                introDone = true;
                OptionList.draw(g);
                break;
            default:
                break;
        }
        GameMenu.updateTitleColor();
    }

    /**
     * Paints back to front: the tile layers and ground fill, then for each pair of adjacent rings
     * from the newest to just behind the camera the ground band, side shapes, event ticks,
     * obstacles on the far ring, bonus lanes and rivals, and last the player. Ring positions use
     * sampleScreenX, which this walk extends as it moves nearer.
     */
    private static void drawTrack(Graphics g) {
        g.setClip(0, 0, 128, 160);
        int scroll;
        // Near tiles start at x between -tileWidth and 0 and repeat across the view; the scroll
        // combines the curve-driven scrollOffset with four times the player's x and is divided by
        // 32.
        for (int tileX = ((scroll = scrollOffset - (riders[0].posX << 2)) >> 5) % tileWidth - tileWidth; tileX < 128;
                tileX += tileWidth) {
            Sprites.drawSprite(36 + bgIndexA[trackIndex], tileX, horizonY, 0);
        }
        // The second tile layer uses the same scroll divided by 24.
        int farX = scroll / 24 % farTileWidth - farTileWidth;
        // The fill below the horizon is five sixths of the way from the dark to the light colour:
        // red for background 0 is 115 + (181 - 115) / 6 * 5 = 170.
        g.setColor(skyColorsDark[bgIndexA[trackIndex]][0]
                        + (skyColorsLight[bgIndexA[trackIndex]][0] - skyColorsDark[bgIndexA[trackIndex]][0]) / 6 * 5,
                skyColorsDark[bgIndexA[trackIndex]][1]
                        + (skyColorsLight[bgIndexA[trackIndex]][1] - skyColorsDark[bgIndexA[trackIndex]][1]) / 6 * 5,
                skyColorsDark[bgIndexA[trackIndex]][2]
                        + (skyColorsLight[bgIndexA[trackIndex]][2] - skyColorsDark[bgIndexA[trackIndex]][2]) / 6 * 5);
        g.fillRect(0, horizonY, 128, 160 - horizonY);
        for (; farX < 128; farX += farTileWidth) {
            Sprites.drawSprite(39 + bgIndexB[trackIndex], farX, horizonY - 20 - 2, 0);
        }
        // Pairs are drawn while their far ring lies beyond cameraDistance - 2000.
        int minDistance = cameraDistance - 1000 - 1000;
        int ring = ringIndex;
        // The obstacle scan starts at the newest spawn, on the farthest rings, and advances as
        // nearer rings are drawn.
        obstacleScan = obstacleCursor;
        // draw the rings from far to near
        while (sampleDistance[ring] > minDistance) {
            int far = ring;
            if (--ring < 0) {
                ring = 9;
            }
            int near = ring;
            // Each step nearer removes one ring's worth of heading drift, keeping sampleScreenX
            // relative to the straight line through the camera.
            lateralDelta -= slopeDelta;
            sampleScreenX[near] = sampleOffsetB[near] - lateralDelta;
            // Ring depth is measured from the eye, 5096 behind cameraDistance.
            int nearZ = sampleDistance[near] - (cameraDistance - 5096);
            int farZ = sampleDistance[far] - (cameraDistance - 5096);
            int nearLeftX;
            int nearY;
            int nearRightX;
            // Visible near rings project both road edges, 640 either side of the centre.
            if (nearZ > 0) {
                projectScreen(sampleScreenX[near] - 640, playerY + heightSamples[near] - riders[0].heightOffset, nearZ);
                nearLeftX = screenX;
                nearY = screenY;
                projectX(sampleScreenX[near] + 640, nearZ);
                nearRightX = screenX;
            } else {
                // clip the ring behind the camera
                int clip = 0 - nearZ;
                // A near ring behind the eye is replaced by the point where the pair crosses depth
                // 0, interpolated by clip / 8192, and projected at depth 1, which throws its edges
                // far off screen.
                int clipX = sampleScreenX[near] + (clip * (sampleScreenX[far] - sampleScreenX[near]) >> 13);
                int clipY = heightSamples[near] + (clip * (heightSamples[far] - heightSamples[near]) >> 13);
                projectScreen(clipX - 640, playerY + clipY - riders[0].heightOffset, 1);
                nearLeftX = screenX;
                nearY = screenY;
                projectX(clipX + 640, 1);
                nearRightX = screenX;
            }
            projectScreen(sampleScreenX[far] - 640, playerY + heightSamples[far] - riders[0].heightOffset, farZ);
            int farLeftX = screenX;
            int farY = screenY;
            projectX(sampleScreenX[far] + 640, farZ);
            int farRightX = screenX;
            // The band is filled only when the far edge is above the near one. Height change
            // lowers the shade by one per 50 units, and distance adds one fog step per 4096; with
            // the near ring below the generation limit the index is at most 10 + ((54904 + 2000)
            // >> 12) = 23, the last of 24.
            if (farY < nearY) {
                int shade;
                if ((shade = 10 - Math.abs(heightSamples[far] - heightSamples[near]) / 50) < 0) {
                    shade = 0;
                }
                if (nearZ > 0) {
                    int fog;
                    if ((fog = shade + (sampleDistance[near] - (cameraDistance - 1000 - 1000) >> 12)) < 0) {
                        fog = 0;
                    }
                    g.setColor(fogPalette[0][fog]);
                } else {
                    g.setColor(fogPalette[0][shade]);
                }
                int height;
                // Bands taller than the screen are cut to 100 pixels.
                if ((height = nearY - farY) > 160) {
                    height = 100;
                }
                g.fillRect(0, farY, 128, height);
            }
            if (nearZ > 0) {
                // Shapes are drawn on both sides, the order set by the sign of the ring's slope,
                // so the side drawn second covers the first where they overlap.
                if (sampleSlope[near] > 0) {
                    if (sampleKindA[near][0] != 255) {
                        drawShape(g, sampleKindA[near][0], true, near, far, farLeftX, farY, nearLeftX, nearY);
                    }
                    if (sampleKindB[near][0] != 255) {
                        drawShape(g, sampleKindB[near][0], true, near, far, farLeftX, farY, nearLeftX, nearY);
                    }
                } else {
                    if (sampleKindA[near][1] != 255) {
                        drawShape(g, sampleKindA[near][1], false, near, far, farRightX, farY, nearRightX, nearY);
                    }
                    if (sampleKindB[near][1] != 255) {
                        drawShape(g, sampleKindB[near][1], false, near, far, farRightX, farY, nearRightX, nearY);
                    }
                }
                if (sampleSlope[near] > 0) {
                    if (sampleKindA[near][1] != 255) {
                        drawShape(g, sampleKindA[near][1], false, near, far, farRightX, farY, nearRightX, nearY);
                    }
                    if (sampleKindB[near][1] != 255) {
                        drawShape(g, sampleKindB[near][1], false, near, far, farRightX, farY, nearRightX, nearY);
                    }
                } else {
                    if (sampleKindA[near][0] != 255) {
                        drawShape(g, sampleKindA[near][0], true, near, far, farLeftX, farY, nearLeftX, nearY);
                    }
                    if (sampleKindB[near][0] != 255) {
                        drawShape(g, sampleKindB[near][0], true, near, far, farLeftX, farY, nearLeftX, nearY);
                    }
                }
            } else {
                // With the near ring behind the eye no side shapes are drawn; point 0's y takes
                // the far row.
                projectedPoints[0][1] = farY;
            }
            // The player's shadow goes with each pair reaching the bottom of the screen, before
            // the lanes unless lockKind is 1, in which case it is drawn after them.
            if (nearY >= 160 && riders[0].lockKind != 1) {
                riders[0].renderShadow(g);
            }
            // In career mode, event start rings (bit 1) and end rings (bit 2) get a row of
            // animated ticks along the far edge, scaled by depth level and animated in opposite
            // directions.
            if (gameMode == 0) {
                if ((sampleFlags[far] & 1) != 0) {
                    int level;
                    // The level index is the far ring's distance beyond cameraDistance - 2000 in
                    // steps of 1024, clamped to the table.
                    if ((level = sampleDistance[far] - cameraDistance + 1000 + 1000 >> 10) < 0) {
                        level = 0;
                    } else if (level > depthLevels.length - 1) {
                        level = depthLevels.length - 1;
                    }
                    drawTicks(farLeftX, farRightX, farY, depthLevels[level], true);
                } else if ((sampleFlags[far] & 2) != 0) {
                    int level;
                    if ((level = sampleDistance[far] - cameraDistance + 1000 + 1000 >> 10) < 0) {
                        level = 0;
                    } else if (level > depthLevels.length - 1) {
                        level = depthLevels.length - 1;
                    }
                    drawTicks(farLeftX, farRightX, farY, depthLevels[level], false);
                }
            }
            // Obstacles are stored at the distance of the ring after the one they spawned from, so
            // those on this pair's far ring are drawn here; several may share it.
            while (sampleDistance[near] + 8192 == obstacleDistance[obstacleScan]) {
                int[] data = obstacleData[obstacleIndex[obstacleScan]];
                int type = data[0];
                int variant = data[1];
                projectScreen(sampleScreenX[far] + obstacleOffsetX[obstacleScan],
                        playerY - riders[0].heightOffset + heightSamples[far] - data[5], farZ);
                int objX = screenX;
                int objY = screenY;
                if (type == 0) {
                    int level;
                    if ((level = sampleDistance[far] - cameraDistance + 1000 + 1000 >> 10) < 0) {
                        level = 0;
                    } else if (level > depthLevels.length - 1) {
                        level = depthLevels.length - 1;
                    }
                    // Ground sprites have one frame per depth level, bases 177, 189 and 201 being
                    // 12 apart; variants 1 and 2 add a copy with transform 2 one pixel to the
                    // right.
                    Sprites.drawSprite(spriteFrameBase[variant] + depthLevels[level], objX, objY, 0);
                    if (variant == 1 || variant == 2) {
                        Sprites.drawSprite(spriteFrameBase[variant] + depthLevels[level], objX + 1, objY, 2);
                    }
                } else if (itemBaseFrame[type] != -1) {
                    // Sprite items appear only while owned by the active event and not yet hit.
                    if (obstacleOwner[obstacleScan] == activeEvent && !obstacleHit[obstacleScan]) {
                        int level;
                        if ((level = sampleDistance[far] - cameraDistance + 1000 + 1000 >> 10) < 0) {
                            level = 0;
                        } else if (level > depthLevels.length - 1) {
                            level = depthLevels.length - 1;
                        }
                        if (type == 12 && scriptType == 5) {
                            int hopFrame = 0;
                            // A hopping target uses three frames per depth level: 0 at rest, 1
                            // early in a hop and 2 after step 5; its transform follows the hop
                            // state.
                            if (data[6] > 1) {
                                hopFrame++;
                                if (data[7] > hopOffsets.length >> 1) {
                                    hopFrame++;
                                }
                            }
                            Sprites.drawSprite(hopFrame + 225 + depthLevels[level] * 3, objX, objY, hopTransforms[data[6]]);
                        } else if (type == 14 && scriptType == 8) {
                            if (data[6] == 0) {
                                // falling item
                                for (int tick = GameState.frameTicks; tick > 0; tick--) {
                                    // A falling item speeds up by 2 per tick from height 1000:
                                    // after n ticks it has dropped n(n+1), so it lands on tick 32
                                    // (31 * 32 = 992, 32 * 33 = 1056), is clamped to 0 and marked
                                    // landed. This runs in the paint pass.
                                    data[7] += 2;
                                    data[5] -= data[7];
                                }
                                if (data[5] < 0) {
                                    data[5] = 0;
                                    data[6] = 1;
                                }
                            }
                            Sprites.drawSprite(itemBaseFrame[type] + depthLevels[level], objX, objY, 0);
                            short half = Sprites.spriteInfo[itemBaseFrame[type] + depthLevels[level]][4];
                            // The frame around a caught-type item blinks between two colours every
                            // five frames, sized from the sprite's height value.
                            g.setColor(GameState.frameCounter % 10 < 5 ? 16777215 : 16711680);
                            g.drawRect(objX - half, objY - half, half << 1, half << 1);
                        } else if (type != 11 || scriptType == 2) {
                            Sprites.drawSprite(itemBaseFrame[type] + depthLevels[level], objX, objY, 0);
                        }
                        if (type == 12) {
                            // hopping target
                            if (data[6] > 1) {
                                // During a hop, states 2 and 3, each paint adds the next offset to
                                // the height and 10 or -10 to x; after ten steps subtracting 2
                                // returns the target to rest, 0 or 1, keeping its facing.
                                data[5] += hopOffsets[data[7]];
                                obstacleOffsetX[obstacleScan] += hopSteps[data[6]];
                                data[7]++;
                                if (data[7] >= hopOffsets.length) {
                                    data[6] -= 2;
                                }
                            }
                            // A resting target starts a hop with chance 1 in 50 per paint, in a
                            // random direction.
                            if (GameCanvas.randomBelow(50) == 1 && data[6] < 2) {
                                data[6] = GameCanvas.randomBelow(2) == 1 ? 2 : 3;
                                data[7] = 0;
                            }
                        }
                    }
                } else if (type <= 10 && far != ringIndex
                        && (type != 7 && type != 8 && type != 9 && type != 10 || obstacleOwner[obstacleScan] == activeEvent)) {
                    // Polygon obstacles interpolate toward the ring after the far ring, so none is
                    // drawn on the newest ring, which also keeps the fog index at most 13, within
                    // the 14 gradient shades; gate types 7 to 10 appear only for their own active
                    // event.
                    int next;
                    if ((next = far + 1) >= 10) {
                        next = 0;
                    }
                    int offsetX = obstacleOffsetX[obstacleScan];
                    for (int v = 0; v < obstacleShapes[type].length; v++) {
                        // Vertex depth interpolates toward the following ring, 4096 being halfway,
                        // and is also added to the projection depth.
                        int pointX = ((sampleScreenX[next] - sampleScreenX[far]) * obstacleShapes[type][v][2] >> 13)
                                + sampleScreenX[far] + obstacleShapes[type][v][0];
                        int pointY = ((heightSamples[next] - heightSamples[far]) * obstacleShapes[type][v][2] >> 13)
                                + heightSamples[far] + obstacleShapes[type][v][1];
                        projectScreen(offsetX + pointX, playerY + pointY - riders[0].heightOffset - data[5],
                                sampleDistance[far] - (cameraDistance - 5096) + obstacleShapes[type][v][2]);
                        projectedPoints[v][0] = screenX;
                        projectedPoints[v][1] = screenY;
                    }
                    int fog;
                    if ((fog = sampleDistance[far] - (cameraDistance - 1000 - 1000) >> 12) < 0) {
                        fog = 0;
                    }
                    // pick the face list for the side that faces the camera first
                    int side;
                    // Shapes with two face lists draw both; comparing the projected x of points 0
                    // and 1 decides which goes first, so the other is painted over it.
                    if (shapeFaces[type].length == 2) {
                        if (projectedPoints[0][0] < projectedPoints[1][0]) {
                            side = 1;
                        } else {
                            side = 0;
                        }
                    } else {
                        side = 0;
                    }
                    for (int pass = shapeFaces[type].length; pass > 0; pass--) {
                        for (int face = 0; face < shapeFaces[type][side].length; face++) {
                            byte[] tri = shapeFaces[type][side][face];
                            g.setColor(gradientPalette[tri[3]][fog]);
                            Sprites.fillTriangle(g, projectedPoints[tri[0]][0], projectedPoints[tri[0]][1],
                                    projectedPoints[tri[1]][0], projectedPoints[tri[1]][1],
                                    projectedPoints[tri[2]][0], projectedPoints[tri[2]][1]);
                        }
                        side = 1 - side;
                    }
                }
                if (++obstacleScan >= 20) {
                    obstacleScan = 0;
                }
            }
            // Lanes on the near and far rings are joined when they share a zone, or when the near
            // lane's zone ends exactly where the far lane's zone begins and its end height equals
            // the other's start height.
            for (int nearLane = 0; nearLane < 4; nearLane++) {
                for (int farLane = 0; farLane < 4; farLane++) {
                    if (laneStart[near][nearLane] <= 640 && laneStart[far][farLane] <= 640
                            && (laneZone[near][nearLane] == laneZone[far][farLane]
                            || bonusZones[laneZone[near][nearLane]][5] == bonusZones[laneZone[far][farLane]][4]
                            && bonusZones[laneZone[near][nearLane]][0] + bonusZones[laneZone[near][nearLane]][1]
                            == bonusZones[laneZone[far][farLane]][0])) {
                        // Ramps use half the zone width and an outer edge 40 further out; rails
                        // use a half width of 10 and other kinds 5.
                        int kind = bonusZones[laneZone[near][nearLane]][8];
                        int halfNear;
                        int halfFar;
                        if (kind == 1) {
                            halfNear = halfFar = bonusZones[laneZone[near][nearLane]][6] >> 1;
                        } else if (kind == 0) {
                            halfNear = 10;
                            halfFar = 10;
                        } else {
                            halfNear = 5;
                            halfFar = 5;
                        }
                        int baseY = playerY - riders[0].heightOffset;
                        // Far lane corners: the top at the lane height, the ground row at the ring
                        // height.
                        projectScreen(sampleScreenX[far] + laneStart[far][farLane] - halfFar, baseY + laneY[far][farLane], farZ);
                        int farLX = screenX;
                        int farTopY = screenY;
                        projectScreen(sampleScreenX[far] + laneStart[far][farLane] + halfFar, baseY + laneY[far][farLane], farZ);
                        int farRX = screenX;
                        projectY(baseY + heightSamples[far], farZ);
                        int farGroundY = screenY;
                        int nearOuterRX = 0;
                        int nearOuterLX = 0;
                        int farOuterRX = 0;
                        int farOuterLX = 0;
                        int nearOuterY = 0;
                        int farOuterY = 0;
                        if (kind == 1) {
                            projectScreen(sampleScreenX[far] + laneStart[far][farLane] - (halfNear + 40),
                                    baseY + heightSamples[far], farZ);
                            farOuterLX = screenX;
                            farOuterY = screenY;
                            projectX(sampleScreenX[far] + laneStart[far][farLane] + (halfNear + 40), farZ);
                            farOuterRX = screenX;
                        }
                        // A lane whose far top is below the screen is not drawn.
                        if (farTopY < 160) {
                            int nearLX;
                            int nearTopY;
                            int nearRX;
                            int nearGroundY;
                            // Behind the eye the near end uses the far projections, whose
                            // effective depth (z + 8192) / 4 stays positive.
                            if (nearZ > 0) {
                                if (kind == 1) {
                                    projectScreen(sampleScreenX[near] + laneStart[near][nearLane] - (halfNear + 40),
                                            baseY + heightSamples[near], nearZ);
                                    nearOuterLX = screenX;
                                    nearOuterY = screenY;
                                    projectX(sampleScreenX[near] + laneStart[near][nearLane] + (halfNear + 40), nearZ);
                                    nearOuterRX = screenX;
                                }
                                projectScreen(sampleScreenX[near] + laneStart[near][nearLane] - halfNear,
                                        baseY + laneY[near][nearLane], nearZ);
                                nearLX = screenX;
                                nearTopY = screenY;
                                projectX(sampleScreenX[near] + laneStart[near][nearLane] + halfNear, nearZ);
                                nearRX = screenX;
                                projectY(baseY + heightSamples[near], nearZ);
                                nearGroundY = screenY;
                            } else {
                                if (kind == 1) {
                                    projectScreenFar(sampleScreenX[near] + laneStart[near][nearLane] - (halfNear + 40),
                                            baseY + heightSamples[near], nearZ);
                                    nearOuterLX = screenX;
                                    nearOuterY = screenY;
                                    projectXFar(sampleScreenX[near] + laneStart[near][nearLane] + (halfNear + 40), nearZ);
                                    nearOuterRX = screenX;
                                }
                                projectScreenFar(sampleScreenX[near] + laneStart[near][nearLane] - halfNear,
                                        baseY + laneY[near][nearLane], nearZ);
                                nearLX = screenX;
                                nearTopY = screenY;
                                projectXFar(sampleScreenX[near] + laneStart[near][nearLane] + halfNear, nearZ);
                                nearRX = screenX;
                                int groundY = baseY + heightSamples[near];
                                nearGroundY = screenY = 80 + ((groundY + ((tiltCurrent >> 8) * (nearZ + 4096 - 5096) >> 10) << 14)
                                        / (nearZ + 4096 + 4096) >> 1);
                            }
                            int fog;
                            if ((fog = sampleDistance[near] - (cameraDistance - 1000 - 1000) >> 12) < 0) {
                                fog = 0;
                            }
                            // Ramps: the sloped side faces use gradient colour 0 and the top the
                            // fog palette; with the near end behind the eye the far cap is drawn
                            // as well.
                            if (kind == 1) { // jump ramp
                                int sideFog;
                                if ((sideFog = 10 - Math.abs(heightSamples[far] - heightSamples[near]) / 50
                                        + (sampleDistance[near] - (cameraDistance - 1000 - 1000) >> 12)) < 0) {
                                    sideFog = 0;
                                }
                                if (nearZ <= 0) {
                                    g.setColor(fogPalette[0][sideFog]);
                                    Sprites.fillTriangle(g, farLX, farTopY, farRX, farTopY, farOuterLX, farOuterY);
                                    Sprites.fillTriangle(g, farRX, farTopY, farLX, farOuterY, farOuterRX, farOuterY);
                                }
                                g.setColor(gradientPalette[0][fog]);
                                Sprites.fillTriangle(g, farLX, farTopY, farOuterLX, farOuterY, nearLX, nearTopY);
                                Sprites.fillTriangle(g, farOuterLX, farOuterY, nearLX, nearTopY, nearOuterLX, nearOuterY);
                                Sprites.fillTriangle(g, farRX, farTopY, farOuterRX, farOuterY, nearRX, nearTopY);
                                Sprites.fillTriangle(g, farOuterRX, farOuterY, nearRX, nearTopY, nearOuterRX, nearOuterY);
                                g.setColor(fogPalette[0][sideFog]);
                                if (farTopY < nearTopY) {
                                    Sprites.fillTriangle(g, farLX, farTopY, farRX, farTopY, nearLX, nearTopY);
                                    Sprites.fillTriangle(g, farRX, farTopY, nearLX, nearTopY, nearRX, nearTopY);
                                }
                                g.setColor(gradientPalette[0][fog]);
                                Sprites.fillTriangle(g, nearLX, nearTopY, nearRX, nearTopY, nearOuterLX, nearOuterY);
                                Sprites.fillTriangle(g, nearRX, nearTopY, nearOuterLX, nearOuterY, nearOuterRX, nearOuterY);
                            } else if (kind == 0) { // rail
                                g.setColor(gradientPalette[5][fog]);
                                // A rail's near ground row of 0 is replaced by 160, the bottom of
                                // the screen.
                                if (nearGroundY == 0) {
                                    nearGroundY = 160;
                                }
                                if (nearZ <= 0) {
                                    Sprites.fillTriangle(g, farLX, farTopY, farRX, farTopY, farLX, farGroundY);
                                    Sprites.fillTriangle(g, farRX, farTopY, farLX, farGroundY, farRX, farGroundY);
                                }
                                Sprites.fillTriangle(g, farLX, farTopY, farLX, farGroundY, nearLX, nearTopY);
                                Sprites.fillTriangle(g, farLX, farGroundY, nearLX, nearTopY, nearLX, nearGroundY);
                                Sprites.fillTriangle(g, farRX, farTopY, farRX, farGroundY, nearRX, nearTopY);
                                Sprites.fillTriangle(g, farRX, farGroundY, nearRX, nearTopY, nearRX, nearGroundY);
                                if (farTopY < nearTopY) {
                                    g.setColor(gradientPalette[11][fog]);
                                    Sprites.fillTriangle(g, farLX, farTopY, farRX, farTopY, nearLX, nearTopY);
                                    Sprites.fillTriangle(g, farRX, farTopY, nearLX, nearTopY, nearRX, nearTopY);
                                }
                                g.setColor(gradientPalette[5][fog]);
                                Sprites.fillTriangle(g, nearLX, nearTopY, nearRX, nearTopY, nearLX, nearGroundY);
                                Sprites.fillTriangle(g, nearRX, nearTopY, nearLX, nearGroundY, nearRX, nearGroundY);
                            } else if (kind == 2) { // box
                                // Boxes draw their fronts as rectangles and the top as two
                                // triangles.
                                g.setColor(gradientPalette[13][fog]);
                                g.fillRect(farLX, farTopY, farRX - farLX, farGroundY - farTopY);
                                if (nearZ > 0) {
                                    g.fillRect(nearLX, nearTopY, nearRX - nearLX, nearGroundY - nearTopY);
                                }
                                g.setColor(gradientPalette[12][fog]);
                                Sprites.fillTriangle(g, farLX, farTopY, farRX, farTopY, nearLX, nearTopY);
                                Sprites.fillTriangle(g, farRX, farTopY, nearLX, nearTopY, nearRX, nearTopY);
                            }
                        }
                    }
                }
            }
            if (nearY >= 160 && riders[0].lockKind == 1) {
                riders[0].renderShadow(g);
            }
            // Rivals are drawn with the ring pair they lie in, so they interleave with the road by
            // depth.
            for (int r = 1; r < opponentCount; r++) {
                MoverSprite rival = riders[r];
                if (rival.progress < sampleDistance[far]) {
                    rival.endIndex = far;
                    rival.startIndex = near;
                    // A rival's ground and lateral position are interpolated along the pair like
                    // the player's; its depth is 5096 minus its distance behind the player, so
                    // 4000 ahead gives 9096.
                    rival.groundLevel = heightSamples[near]
                            + ((heightSamples[far] - heightSamples[near]) * (rival.progress - sampleDistance[near]) >> 13);
                    int rivalX = rival.posX + sampleScreenX[near]
                            + ((sampleScreenX[far] - sampleScreenX[near]) * (rival.progress - sampleDistance[near]) >> 13);
                    int rivalY = playerY - riders[0].heightOffset + rival.height;
                    projectScreen(rivalX, rivalY, 5096 - (riders[0].progress - rival.progress));
                    rival.offsetX = rival.screenX;
                    rival.screenX = screenX;
                    rival.screenY = screenY;
                    rival.shadowY = screenY;
                    short spriteHeight = Sprites.spriteInfo[58][4];
                    projectY(rivalY - spriteHeight, 5096 - (riders[0].progress - rival.progress));
                    // Draw size is 48 plus 240 times the projected height over the sprite's height
                    // value: equal heights give 288.
                    rival.drawSize = 48 + 240 * (rival.screenY - screenY) / spriteHeight;
                    projectY(playerY - riders[0].heightOffset + rival.groundLevel, 5096 - (riders[0].progress - rival.progress));
                    // shadow
                    g.setColor(132, 160, 180);
                    // The shadow is drawSize / 8 wide and drawSize / 32 tall, centred under the
                    // rival.
                    g.fillRoundRect(screenX - (rival.drawSize >> 4), screenY, rival.drawSize >> 3,
                            rival.drawSize >> 5, rival.drawSize >> 3, rival.drawSize >> 5);
                    rival.render(g);
                } else if (rival.progress < riders[0].progress - 4096 && nearY >= 160) {
                    // marker for a rival behind the camera
                    projectX(rival.posX + sampleScreenX[near], 5096);
                    // Rivals more than 4096 behind the player get a small marker at the bottom
                    // edge at their projected x.
                    rival.offsetX = rival.screenX;
                    rival.screenX = screenX;
                    g.setColor(0);
                    Sprites.fillTriangle(g, screenX - 2, 157, screenX, 159, screenX + 2, 157);
                    g.setColor(16711680);
                    Sprites.fillTriangle(g, screenX - 2, 158, screenX, 160, screenX + 2, 158);
                }
            }
        }
        // The player is drawn last, over the whole scene.
        riders[0].render(g);
    }

    /**
     * Draws one roadside shape between a ring and the next. Points 0 and 1 are the road edge on
     * the far and near rings, table vertices fill points 2 and up, and each op draws a line,
     * rectangle, triangle or one-pixel bar in a fogged gradient colour. Right-side shapes mirror x
     * and sit at +640; callers pass the left edge for left-side shapes.
     */
    private static void drawShape(Graphics g, int shapeIndex, boolean leftSide, int nearRing, int farRing, int farRightX,
            int farRightY, int nearRightX, int nearRightY) {
        projectedPoints[0][0] = farRightX;
        projectedPoints[0][1] = farRightY;
        projectedPoints[1][0] = nearRightX;
        projectedPoints[1][1] = nearRightY;
        for (int i = shapeVerts[shapeIndex].length - 1; i >= 0; i--) {
            // Depth, already multiplied by 8 so 1024 became 8192, is the share of the way from the
            // near ring to the far ring: 4096 is halfway.
            int pointX = ((sampleScreenX[farRing] - sampleScreenX[nearRing]) * shapeVerts[shapeIndex][i][2] >> 13)
                    + sampleScreenX[nearRing] + (leftSide ? (int) shapeVerts[shapeIndex][i][0] : -shapeVerts[shapeIndex][i][0]);
            int pointY = ((heightSamples[farRing] - heightSamples[nearRing]) * shapeVerts[shapeIndex][i][2] >> 13)
                    + heightSamples[nearRing] + shapeVerts[shapeIndex][i][1];
            projectScreen(pointX + (leftSide ? -640 : 640), playerY + pointY - riders[0].heightOffset,
                    sampleDistance[nearRing] - (cameraDistance - 5096) + shapeVerts[shapeIndex][i][2]);
            projectedPoints[i + 2][0] = screenX;
            projectedPoints[i + 2][1] = screenY;
        }
        int fog;
        // Fog comes from the near ring's distance beyond cameraDistance - 2000, one step per 4096.
        if ((fog = sampleDistance[nearRing] - (cameraDistance - 1000 - 1000) >> 12) < 0) {
            fog = 0;
        }
        for (int op = 0; op < shapeOps[shapeIndex].length; op++) {
            byte[] ops = shapeOps[shapeIndex][op];
            switch (ops[0]) {
                case 0:
                    g.setColor(gradientPalette[ops[3]][fog]);
                    g.drawLine(projectedPoints[ops[1]][0], projectedPoints[ops[1]][1], projectedPoints[ops[2]][0],
                            projectedPoints[ops[2]][1]);
                    break;
                case 1:
                    g.setColor(gradientPalette[ops[3]][fog]);
                    // Rectangles take point 1 as top-left on the left side; mirrored on the right,
                    // point 2 gives the left x so the width stays positive.
                    if (leftSide) {
                        g.fillRect(projectedPoints[ops[1]][0], projectedPoints[ops[1]][1],
                                projectedPoints[ops[2]][0] - projectedPoints[ops[1]][0] + 1,
                                projectedPoints[ops[2]][1] - projectedPoints[ops[1]][1] + 1);
                        break;
                    }
                    g.fillRect(projectedPoints[ops[2]][0], projectedPoints[ops[1]][1],
                            projectedPoints[ops[1]][0] - projectedPoints[ops[2]][0] + 1,
                            projectedPoints[ops[2]][1] - projectedPoints[ops[1]][1] + 1);
                    break;
                case 2:
                    g.setColor(gradientPalette[ops[4]][fog]);
                    Sprites.fillTriangle(g, projectedPoints[ops[1]][0], projectedPoints[ops[1]][1],
                            projectedPoints[ops[2]][0], projectedPoints[ops[2]][1], projectedPoints[ops[3]][0],
                            projectedPoints[ops[3]][1]);
                    break;
                case 3:
                    g.setColor(gradientPalette[ops[3]][fog]);
                    // The bar is one pixel wide, from point 1 down to point 2's row.
                    g.fillRect(projectedPoints[ops[1]][0], projectedPoints[ops[1]][1], 1,
                            projectedPoints[ops[2]][1] - projectedPoints[ops[1]][1]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps depth steps of 1024 from 4096 to sprite scale levels 0 to 11. The screen width of a
     * 1000-unit offset at each depth is compared per mille with its width at 4096, and the level
     * advances while that ratio is at or below the next threshold. Depth 8192 halves the width,
     * ratio 500, passing 900, 765, 650 and 520 but not 416: level 4.
     */
    private static void buildDepthLevels() {
        int depth = 4096;
        int step = 0;
        depthLevels = new int[56];
        int[] fogScreenX = new int[56];
        projectScreen(1000, 0, 4096);
        int baseWidth = screenX - 64;
        int level = 0;
        // Depths 4096 to 59392 fill 55 entries; the 56th copies the one before it.
        while (depth <= 60000) {
            // Once the level reaches 10 no further ratios are computed and later steps keep that
            // level.
            if (level < 10) {
                projectScreen(1000, 0, depth);
                int scale = (screenX - 64) * 1000 / baseWidth;
                while (level < 11 && scale <= levelScales[level + 1]) {
                    level++;
                }
                fogScreenX[step] = screenX - 64;
            }
            depth += 1024;
            depthLevels[step] = level;
            step++;
        }
        while (step < depthLevels.length) {
            depthLevels[step] = depthLevels[step - 1];
            step++;
        }
    }

    /**
     * Activates an event script: resets the counters its type uses, sets its goals, restores the
     * track score saved at the prompt and slides the event HUD in. Outside the prompt state it
     * also restarts the race two rings past the script's start.
     */
    private static void startEvent(int event, boolean advance) {
        activeEvent = event;
        currentScript = trackScripts[trackIndex][event];
        scriptType = currentScript[0];
        // The time is stored in seconds as shown by the clock, which divides ticks by 30: 60
        // becomes 1800 ticks.
        timeLeft = currentScript[2] * 30;
        scoreTotal = 0;
        switch (scriptType) {
            case 0:
            case 6:
            case 7:
                pointsGoal = currentScript[4];
                break;
            case 1:
                trickMask = 0;
                eventTrickPoints = 0;
                liveTrickPoints = 0;
                // Slot 5 chooses which trick kinds count, through trickKindMasks, and the caption
                // text.
                trickMask = trickKindMasks[currentScript[5]];
                trickLabel = trickKindTexts[currentScript[5]];
                pointsGoal = currentScript[4];
                break;
            case 2:
                itemsCollected = 0;
                itemsGoal = currentScript[4];
                break;
            case 3:
                gatesPassed = 0;
                gatesGoal = currentScript[4];
                break;
            case 4:
                gatesPassed = 0;
                gatesSeen = 0;
                gatesGoal = currentScript[4];
                gateCount = currentScript[5];
                break;
            case 5:
                targetsHit = 0;
                targetsGoal = currentScript[4];
                break;
            case 8:
                // Catch events reset every type 14 item to height 1000, state 0 and speed 0 so
                // they fall again.
                for (int i = 0; i < obstacleData.length; i++) {
                    if (obstacleData[i][0] == 14) {
                        obstacleData[i][6] = 0;
                        obstacleData[i][7] = 0;
                        obstacleData[i][5] = 1000;
                    }
                }
                itemsCaught = 0;
                catchGoal = currentScript[4];
                break;
            default:
                break;
        }
        resetCombo(true);
        clockSlide = 32;
        counterSlide = 256;
        spareSlide = 52;
        // The score saved at the prompt is restored, so points from a failed try do not carry
        // over.
        trackScore = savedScore;
        // From the prompt the ride continues where it is; otherwise the track restarts at the
        // script's start plus 16384, two rings in.
        if (GameState.state != 103) {
            startRace(currentScript[3] + 16384, false);
        }
    }

    /**
     * Restarts the ride at distance startAt: finds its segment, puts the camera at startAt +
     * trackLength, reinitialises riders and obstacle slots, and regenerates the rings from the lap
     * start up to the camera, spawning every obstacle passed on the way. startAt must be below the
     * track length, or the segment search runs past the arrays.
     */
    private static void startRace(int startAt, boolean start) {
        segmentIndex = 0;
        int segment = 0;
        while (segmentStart[segment] + segmentLength[segment] <= startAt) {
            segment++;
            segmentIndex++;
        }
        riders[0].crouchCharge = 0;
        onEventMarker = false;
        cameraDistance = startAt + trackLength;
        for (int i = 0; i < opponentCount; i++) {
            riders[i].init(i);
        }
        for (int i = 0; i < 4; i++) {
            riderLaneX[i] = 0;
            riderLaneY[i] = 0;
        }
        riders[0].frame = 3;
        scrollX = 0;
        riders[0].posX = 0;
        riders[0].prevPosX = riders[0].posX;
        for (int i = 0; i < obstacleIndex.length; i++) {
            obstacleIndex[i] = 0;
        }
        for (int i = 0; i < obstacleDistance.length; i++) {
            obstacleDistance[i] = 0;
        }
        obstacleCursor = 19;
        obstacleDistance[obstacleCursor] = Integer.MAX_VALUE;
        nextObstacle = 0;
        scoreTotal = 0;
        buildTrack(true);
        // With start true the tilt is cleared and the player is placed on the ground.
        if (start) {
            tiltCurrent = 0;
            playerY = 140 - riders[0].groundLevel;
            riders[0].height = riders[0].groundLevel;
            riders[0].prevHeight = riders[0].height;
        }
    }

    /**
     * With start true, clears the running combo and its displayed score; a trick event then adopts
     * its live points as the banked total. With false nothing happens.
     */
    static void resetCombo(boolean start) {
        if (!start) {
            return;
        }
        riders[0].actionType = -1;
        scoreAccum = 0;
        comboCount = 0;
        riders[0].comboTimer = -1;
        scoreDisplay = 0;
        if (scriptType == 1) {
            eventTrickPoints = liveTrickPoints;
        }
    }

    /**
     * Adds points to the combo and the displayed score; in a trick event they also count toward
     * liveTrickPoints when bit objectType is set, so object 7 counts for mask 32736, which holds
     * bits 5 to 14.
     */
    static void addScore(int objectType, int points) {
        scoreDisplay = scoreAccum += points;
        if (scriptType == 1 && (trickMask & 1 << objectType) != 0) {
            liveTrickPoints += points;
        }
    }

    /**
     * Records a trick: raises the multiplier, pushes its name into the two message lines and, when
     * scoreShown, adds its points from scoreTable. With show false nothing is recorded.
     */
    static void addTrick(boolean show, int trick, boolean scoreShown) {
        // Tricks 9 and 14 share name and score entry 9.
        if (trick == 9 || trick == 14) {
            trick = 9;
        }
        if (!show) {
            return;
        }
        riders[0].comboTimer = -1;
        // The multiplier starts at 10 and gains a tenth of the gap to 40 per trick, capped at 30:
        // 10, 13, 15, 17, 19, 21, 22 and so on.
        if (comboCount == 0) {
            comboFactor = 10;
        } else {
            comboFactor += (40 - comboFactor) / 10;
        }
        if (comboFactor > 30) {
            comboFactor = 30;
        }
        // A combo that has already ended is discarded rather than extended: its points and message
        // lines are cleared first.
        if (comboEnded) {
            scoreAccum = 0;
            for (int i = 0; i < 2; i++) {
                messages[i] = null;
            }
        }
        int i;
        // The older line moves to slot 0 and the new name goes into slot 1; names after the first
        // trick get a "+ " prefix.
        for (i = 0; i <= 0; i++) {
            messages[i] = messages[i + 1];
        }
        if (comboCount == 0) {
            messages[i] = GameState.texts[trick + 52];
        } else {
            messages[i] = "+ " + GameState.texts[trick + 52];
        }
        comboCount++;
        comboShown = true;
        comboEnded = false;
        if (scoreShown) {
            addScore(trick, scoreTable[trick]);
        }
    }

    /**
     * With start true, stamps the time used for hiding the combo text, but only while the combo is
     * still running.
     */
    static void startMessageTimer(boolean start) {
        if (!start) {
            return;
        }
        if (!comboEnded) {
            messageTimeMs = System.currentTimeMillis();
        }
    }

    /**
     * Banks the combo: its points times comboFactor / 10 go to both the event and track totals, so
     * 500 at factor 15 gives 750. It also raises the best combo records and sets achievement 1 at
     * 12 tricks and 2 at an event total of 25000.
     */
    private static void commitScore(boolean commit) {
        if (!commit) {
            return;
        }
        int points = scoreAccum * comboFactor / 10;
        scoreTotal += points;
        trackScore += points;
        if (scriptType == 1) {
            eventTrickPoints = liveTrickPoints;
        }
        if (comboCount > GameMenu.bestCombo) {
            GameMenu.bestCombo = comboCount;
        }
        if (points > GameMenu.bestComboPoints) {
            GameMenu.bestComboPoints = points;
        }
        if (comboCount >= 12) {
            GameMenu.achievements[1] = true;
        }
        if (scoreTotal >= 25000) {
            GameMenu.achievements[2] = true;
        }
    }

    /**
     * Ends the combo: with bonus its points are banked first; without, they are dropped and a
     * trick event's live points roll back to the banked total. The end time is stamped once.
     */
    static void endCombo(boolean finish, boolean bonus) {
        if (!finish) {
            return;
        }
        if (bonus) {
            commitScore(finish);
        }
        if (!comboEnded) {
            messageTimeMs = System.currentTimeMillis();
        }
        comboEnded = true;
        comboCount = 0;
        riders[0].comboTimer = -1;
        if (scriptType == 1) {
            liveTrickPoints = eventTrickPoints;
        }
    }

    /**
     * Draws the combo score centred at y 65 from digit sprites, sparks from its edges at higher
     * scores, the trick lines above it and the multiplier after it; nothing is drawn for 0 or when
     * hidden.
     */
    private static void paintHud(Graphics g, int score, boolean showScore, boolean singleRider) {
        int[] digits = new int[8];
        if (showScore && score > 0) {
            int digitCount = 0;
            int totalWidth = 0;
            int value = score;
            // Digits fill the eight-slot array from the right, so the score must have at most
            // eight digits; widths come from each digit sprite.
            while (value > 0) {
                digits[7 - digitCount] = value % 10;
                totalWidth += Sprites.spriteInfo[digits[7 - digitCount] + 334][3];
                value /= 10;
                digitCount++;
            }
            // Same as (128 - totalWidth) >> 1, which centres the number.
            int startX = 128 - totalWidth >> 1;
            int smokeRate = 0;
            // Sparks spawn every 2, 6 or 8 frames above 10000, 5000 or 2000 points, alternating
            // between the left and right edges half a period apart.
            if (score > 10000) {
                smokeRate = 2;
            } else if (score > 5000) {
                smokeRate = 6;
            } else if (score > 2000) {
                smokeRate = 8;
            }
            if (smokeRate > 0) {
                if (GameState.frameCounter % smokeRate == 0) {
                    Sprites.spawnParticles(startX, 65 + Math.abs(GameCanvas.random.nextInt() % digitHeight),
                            (byte) -(6 + Math.abs(GameCanvas.random.nextInt() % 6)),
                            (byte) (GameCanvas.random.nextInt() % 6), 0, 0, 1, 1, 1,
                            1, 12, GameCanvas.random.nextInt() % 2 == 0 ? 255 : 16776960, 1);
                } else if (GameState.frameCounter % smokeRate == smokeRate >> 1) {
                    Sprites.spawnParticles(startX + totalWidth, 65 + Math.abs(GameCanvas.random.nextInt() % digitHeight),
                            (byte) (6 + Math.abs(GameCanvas.random.nextInt() % 6)),
                            (byte) (GameCanvas.random.nextInt() % 6), 0, 0, 1, 1, 1,
                            1, 12, GameCanvas.random.nextInt() % 2 == 0 ? 255 : 16776960, 1);
                }
            }
            for (int i = 0; i < digitCount; i++) {
                Sprites.drawSprite(334 + digits[8 - digitCount + i], startX, 65, 0);
                startX += Sprites.spriteInfo[334 + digits[8 - digitCount + i]][3];
            }
            int slotY = 65 - (TextRenderer.textHeights[1] << 1) - 1;
            for (int i = 0; i < 2; i++) {
                // During an event only the newest line is shown.
                if (messages[i] != null && (activeEvent == -1 || i == 1)) {
                    TextRenderer.drawText(g, 1, messages[i], 64, slotY, 0, 17, -1);
                }
                slotY += TextRenderer.textHeights[1];
            }
            // The multiplier prints in tenths, so 13 shows as " x1.3".
            if (comboFactor > 10) {
                TextRenderer.drawText(g, 1, " x" + comboFactor / 10 + "." + comboFactor % 10, startX,
                        65 + digitHeight - 2, 0, 68, -1);
            }
        }
    }

    /**
     * Draws the riding HUD. In career mode it shows the score against the goal with a 32-pixel
     * bar, plus the active event's counter, clock and, for trick events, a points bar. The slide
     * offsets shrink on each call, and in balance or rail phases a gauge is drawn beside the
     * rider.
     */
    private static void paintOverlay(Graphics g) {
        if (GameState.state == 102 || GameState.state == 114) {
            if (gameMode == 1) {
                TextRenderer.drawText(g, 1, String.valueOf(trackScore), 5, TextRenderer.lineHeights[1], 0, 68, -1);
            } else {
                TextRenderer.drawText(g, 1, String.valueOf(trackScore), 5 + hudXOffset, TextRenderer.lineHeights[1],
                        0, 72, -1);
                TextRenderer.drawText(g, 1, "/" + goalScore[GameMenu.selectedTrack], 5 + hudXOffset,
                        TextRenderer.lineHeights[1], 0, 68, -1);
                // progress bar towards the goal score
                int barLength = 32;
                if (trackScore < goalScore[trackIndex]) {
                    // The bar length is the score's per-mille share of the goal scaled to 32
                    // pixels: goal 20000 and score 5000 give (5000 / 20 << 5) / 1000 = 8.
                    barLength = (trackScore / (goalScore[trackIndex] / 1000) << 5) / 1000;
                }
                g.setColor(GameState.frameCounter % 5 == 0 ? -2130771968 : -2130706688);
                g.fillRect(6, hudY + 1, barLength, 2);
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(5, hudY + 1, 2, 3);
                g.fillRect(6, hudY, 32, 2);
                g.fillRect(37, hudY + 1, 2, 3);
                g.fillRect(6, hudY + 3, 32, 2);
                if (activeEvent != -1) {
                    if (scriptType == 4 || scriptType == 3) {
                        paintEventCounter(g, 80, 20, 1, gatesPassed + " of " + gatesGoal, 354, 0, false);
                    }
                    if (scriptType == 0 || scriptType == 6 || scriptType == 7) {
                        paintEventCounter(g, 80, 20, 1, String.valueOf(pointsGoal), 353, 0, true);
                    }
                    if (scriptType == 2) {
                        paintEventCounter(g, 80, 20, 1, itemsCollected + " / " + itemsGoal, 356, 0, true);
                    }
                    if (scriptType == 8) {
                        paintEventCounter(g, 80, 20, 1, itemsCaught + " / " + catchGoal, 357, 0, true);
                    }
                    if (scriptType == 5) {
                        paintEventCounter(g, -counterSlide, 20, 1, targetsHit + " / " + targetsGoal, 359, 0, true);
                    }
                    // The clock shows seconds rounded up by adding 30 ticks first, with a leading
                    // zero below ten: 275 ticks gives 0:10 and 200 gives 0:07.
                    String str = (timeLeft + 30 >= 300 ? "0:" : "0:0") + (timeLeft + 30) / 30;
                    Sprites.drawSprite(355, 112 + Sprites.spriteInfo[355][3] + clockSlide,
                            10 + (TextRenderer.lineHeights[1] >> 1) + (Sprites.spriteInfo[355][6] >> 1), 0);
                    TextRenderer.drawText(g, 1, str, 112 + clockSlide, 10, 0, 8, -1);
                    if (scriptType == 1) {
                        Sprites.drawSprite(352, 64, 40, 0);
                        g.setColor(0);
                        g.fillRect(barX, 40 - (barHeight >> 1), barWidth, barHeight);
                        g.setClip(barX, 40 - (barHeight >> 1), barWidth, barHeight);
                        g.setColor(6316128);
                        // Live points are drawn first and banked points over them, both as a share
                        // of pointsGoal.
                        g.fillRect(barX, 40 - (barHeight >> 1), liveTrickPoints * barWidth / pointsGoal, barHeight);
                        g.setColor(16776960);
                        g.fillRect(barX, 40 - (barHeight >> 1), eventTrickPoints * barWidth / pointsGoal, barHeight);
                        g.setClip(0, 0, 128, 160);
                        TextRenderer.drawText(g, 1, GameState.texts[trickLabel], 64, 40 - TextRenderer.lineHeights[1], 0,
                                17, -1);
                    }
                }
            }
        }
        // The offset shrinks by half plus one per call: 32, 15, 7, 3, 1, 0.
        if (clockSlide > 0) {
            clockSlide -= (clockSlide >> 1) + 1;
        }
        if (counterSlide > 0) {
            counterSlide -= (clockSlide >> 1) + 1;
        }
        if (spareSlide > 0) {
            spareSlide -= (clockSlide >> 1) + 1;
        }
        if (riders[0].phase == 10) {
            // balance gauge
            int offset = balanceGaugeHeight * riders[0].balance / 4096;
            int markerX;
            if (riders[0].screenX < 64) {
                markerX = riders[0].screenX + 8;
            } else {
                markerX = riders[0].screenX - 16;
            }
            Sprites.drawSprite(348, markerX, riders[0].screenY - (balanceGaugeHeight >> 1), 0);
            g.setColor(0);
            g.fillRect(markerX - (balanceMarkerWidth >> 1), riders[0].screenY - balanceGaugeHeight + offset, balanceMarkerWidth, 3);
            g.setColor(16776960);
            g.fillRect(markerX - (balanceMarkerWidth >> 1) + 1, riders[0].screenY - balanceGaugeHeight + offset + 1, balanceMarkerWidth - 2, 1);
            return;
        }
        // In phases 7 and 8 a horizontal gauge under the rider shows balance the same way across
        // its width.
        if (riders[0].phase == 7 || riders[0].phase == 8) {
            int offset = railGaugeWidth * riders[0].balance / 4096;
            Sprites.drawSprite(349, riders[0].screenX, riders[0].screenY + 10, 0);
            g.setColor(0);
            g.fillRect(riders[0].screenX - (railGaugeWidth >> 1) + offset, riders[0].screenY + 10 - (railMarkerHeight >> 1), 3,
                    railMarkerHeight);
            g.setColor(16776960);
            g.fillRect(riders[0].screenX - (railGaugeWidth >> 1) + offset + 1, riders[0].screenY + 10 - (railMarkerHeight >> 1) + 1,
                    1, railMarkerHeight - 2);
        }
    }

    /**
     * Draws counter text at y 20 plus half a line, 35 right of x when reverse and 5 left of it
     * otherwise, then the icon for spriteFrame at its fixed x of 80 or 96.
     */
    private static void paintEventCounter(Graphics g, int x, int y, int layer, String text, int spriteFrame, int speedIndex,
            boolean reverse) {
        TextRenderer.drawText(g, 1, text, reverse ? x + 40 - 5 : x - 5, 20 + (TextRenderer.lineHeights[1] >> 1), 0, 10, -1);
        if (spriteFrame == 353) {
            Sprites.drawSprite(spriteFrame, 96, 20 + (TextRenderer.lineHeights[1] >> 1), 0);
            return;
        }
        if (spriteFrame == 354) {
            Sprites.drawSprite(spriteFrame, 80, 20 + (TextRenderer.lineHeights[1] >> 1), 0);
            return;
        }
        if (spriteFrame == 356) {
            Sprites.drawSprite(spriteFrame, 80, 20 + (TextRenderer.lineHeights[1] >> 1), 0);
            return;
        }
        if (spriteFrame == 357) {
            Sprites.drawSprite(spriteFrame, 80, 20 + (TextRenderer.lineHeights[1] >> 1), 0);
            return;
        }
        if (spriteFrame == 358) {
            Sprites.drawSprite(spriteFrame, 96, 20 + (TextRenderer.lineHeights[1] >> 1), 0);
            return;
        }
        if (spriteFrame == 359) {
            Sprites.drawSprite(spriteFrame, 80, 20 + (TextRenderer.lineHeights[1] >> 1), 0);
        }
    }

    /**
     * Draws ten tick sprites at 1/11 to 10/11 of the span in 8.8 fixed point: a span of 110 gives
     * steps of 2560, x offsets 10 to 100. Frames cycle through three every 5 frames, neighbouring
     * ticks one frame apart, counting up or down by reverse.
     */
    private static void drawTicks(int fromX, int toX, int y, int frameBase, boolean reverse) {
        int tickDelta;
        int tickPos = tickDelta = (toX - fromX << 8) / 11;
        int tickFrame = GameState.frameCounter / 5 % 3;
        for (int i = 0; i < 10; i++) {
            Sprites.drawSprite(frameBase + 261 + tickFrame, fromX + (tickPos >> 8), y, 0);
            tickPos += tickDelta;
            if (reverse) {
                if (++tickFrame >= 3) {
                    tickFrame = 0;
                }
            } else if (--tickFrame < 0) {
                tickFrame = 2;
            }
        }
    }

    /**
     * Parses chll.txt for six tracks: a one-digit event count, a goal score after '*', and per
     * event a type letter after '#', a reward letter after '$' and that type's numeric fields. A
     * read failure ends the parse silently; best scores and cleared flags are then sized to the
     * parsed event counts.
     */
    static void loadTrackScripts() {
        int[] digits = new int[10];
        trackScripts = new int[6][][];
        InputStream is = RadikalSnowboard.gameLoop.getClass().getResourceAsStream("chll.txt");
        DataInputStream in = new DataInputStream(is);
        try {
            for (int track = 0; track < 6; track++) {
                char c;
                for (c = (char) in.readByte(); c < '0' || c > '9'; c = (char) in.readByte()) {}
                // Only one digit is read, so a track can list at most nine events.
                int eventCount = c - 48;
                trackScripts[track] = new int[eventCount][];
                int digitCount = 0;
                int scale = 1;
                c = (char) in.readByte();
                goalScore[track] = 0;
                for (; c != '*'; c = (char) in.readByte()) {}
                for (c = (char) in.readByte(); c < '0' || c > '9'; c = (char) in.readByte()) {}
                // Digits are buffered, up to ten, and weighted afterwards from the highest place
                // value down.
                for (; c >= '0' && c <= '9'; c = (char) in.readByte()) {
                    scale *= 10;
                    digits[digitCount] = c - 48;
                    digitCount++;
                }
                int place = scale / 10;
                for (int digit = 0; digit < digitCount; digit++) {
                    goalScore[track] += digits[digit] * place;
                    // Medal thresholds follow the goal: bronze at the goal, silver 10000 above,
                    // gold 20000 above, so goal 25000 gives 25000, 35000 and 45000. Each medal
                    // starts at -1.
                    medalScores[track][0] = goalScore[track];
                    medalScores[track][1] = goalScore[track] + 10000;
                    medalScores[track][2] = goalScore[track] + 20000;
                    medals[track][0] = -1;
                    place /= 10;
                }
                for (int event = 0; event < eventCount; event++) {
                    for (c = (char) in.readByte(); c != '#'; c = (char) in.readByte()) {}
                    c = (char) in.readByte();
                    int code;
                    // The letter's index in eventCodes becomes the event type; the array holds its
                    // field count plus the type and reward slots.
                    for (code = 0; c != eventCodes[code]; code++) {}
                    trackScripts[track][event] = new int[2 + eventFieldCounts[code]];
                    trackScripts[track][event][0] = code;
                    for (c = (char) in.readByte(); c != '$'; c = (char) in.readByte()) {}
                    c = (char) in.readByte();
                    int reward;
                    // The reward letter's index in rewardCodes is stored in slot 1.
                    for (reward = 0; c != rewardCodes[reward]; reward++) {}
                    trackScripts[track][event][1] = reward;
                    for (int field = 0; field < eventFieldCounts[code]; field++) {
                        trackScripts[track][event][field + 2] = 0;
                        int count = 0;
                        int multiplier = 1;
                        for (c = (char) in.readByte(); c < '0' || c > '9'; c = (char) in.readByte()) {}
                        for (; c >= '0' && c <= '9'; c = (char) in.readByte()) {
                            multiplier *= 10;
                            digits[count] = c - 48;
                            count++;
                        }
                        int fieldPlace = multiplier / 10;
                        for (int digit = 0; digit < count; digit++) {
                            trackScripts[track][event][field + 2] += digits[digit] * fieldPlace;
                            fieldPlace /= 10;
                        }
                        // the start position is stored in segment units
                        if (field + 2 == 3) {
                            // A start of 12 becomes 12 << 13 = 98304, twelve rings of 8192.
                            trackScripts[track][event][field + 2] <<= 13;
                        }
                    }
                }
            }
        } catch (Exception ex) {}
        bestEventScores = new int[trackScripts.length][];
        eventCleared = new boolean[trackScripts.length][];
        for (int i = 0; i < trackScripts.length; i++) {
            bestEventScores[i] = new int[trackScripts[i].length];
            eventCleared[i] = new boolean[trackScripts[i].length];
        }
        try {
            is.close();
            in.close();
        } catch (Exception ex) {}
    }

    /**
     * Builds the track's colour tables: each base colour gets 14 shades blended toward 16777215
     * with weight shade * 128 / 14, from 0 to 118, and the fog seed 24 shades with weight shade *
     * 219 / 24, from 0 to 209. A nonzero tint for the track's background then blends every entry
     * toward it with weight 16.
     */
    private static void buildPalettes() {
        for (int i = 0; i < gradientPalette.length; i++) {
            for (int shade = 0; shade < 14; shade++) {
                gradientPalette[i][shade] = Sprites.lerpColor(paletteColors[i], 16777215, shade * 128 / 14);
            }
        }
        if (paletteTint[bgIndexA[trackIndex]] != 0) {
            for (int i = 0; i < gradientPalette.length; i++) {
                for (int shade = 0; shade < 14; shade++) {
                    gradientPalette[i][shade] = Sprites.lerpColor(gradientPalette[i][shade],
                            paletteTint[bgIndexA[trackIndex]], 16);
                }
            }
        }
        for (int i = 0; i < fogPalette.length; i++) {
            for (int shade = 0; shade < 24; shade++) {
                fogPalette[i][shade] = Sprites.lerpColor(paletteSeeds[i], 16777215, shade * 219 / 24);
            }
        }
        if (paletteTint[bgIndexA[trackIndex]] != 0) {
            for (int i = 0; i < fogPalette.length; i++) {
                for (int shade = 0; shade < 24; shade++) {
                    fogPalette[i][shade] = Sprites.lerpColor(fogPalette[i][shade], paletteTint[bgIndexA[trackIndex]], 16);
                }
            }
        }
    }
}
