/*
 * Runs the front-end screens as numbered states held in GameState.state. enterState prepares a
 * screen when it is entered, update reads keys and taps once per tick and calls
 * GameState.requestState to move on, and paint draws the current screen. All data sits in static
 * fields shared by these three methods, so a state's enterState must run before its update and
 * paint read the menu rows, list rows, help layout or confirm box it builds. Plain menus hand
 * layout and selection to OptionList, while states 5 to 7 run their own step machine in panelStep
 * with easing panels and sliding cards. State 99 queues the menu sprites, loads them on its next
 * update and then requests nextState.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {

   /**
    * Set by paint while panelY or cardX is still easing toward its target, and cleared by
    * enterState on every state change.
    */
   private static boolean animating;
   /**
    * Not assigned in this class; together with profileLoaded it decides whether the state 4 row
    * that targets 5 opens character select (14) first, and it picks the text and left soft key
    * shown on state 14.
    */
   static boolean bonusUnlocked;
   /**
    * Stays -1 until a language has been chosen; paint in state 0 uses -1 to send a first run to
    * the language list (state 1) rather than straight to state 2.
    */
   static int language;
   /**
    * Millisecond time at which the current splash image appeared; update treats 0 as not yet
    * started and reads the clock again.
    */
   private static long splashTime;
   /**
    * Index into splashImages and splashColors; update advances it every 3 seconds, and paint
    * leaves the splash once it reaches splashCount.
    */
   private static int splashIndex;
   private static short[] splashImages;
   private static int[] splashColors;
   private static byte splashCount;
   /**
    * Indexed by state number; each inner array is one menu row of text ids, and rows holding
    * several ids are choices OptionList cycles through, such as {47, 46} for the music row. Null
    * marks states that are not built from this table.
    */
   private static short[][][] menuItems;
   /**
    * Indexed by state number, one entry per row giving the state to request when that row is
    * chosen; -1 means choosing the row does not navigate.
    */
   private static short[][] menuTargets;
   /**
    * Indexed by state number: the state requested by the back key or soft button 1 at the top of
    * update, with -1 turning back off for that state.
    */
   private static short[] backTargets;
   /**
    * Indexed by state number: the text id paintTitle draws as the heading, or -1 for none.
    */
   private static short[] titleIds;
   /**
    * Rows and targets actually handed to OptionList for the current menu; buildMenu may copy only
    * some rows of menuItems into them.
    */
   private static short[][] items;
   private static short[] targets;
   private static byte itemCount;
   /**
    * Only entry 0 (x = 48) is read, as the x position every menu list is given.
    */
   private static short[] menuColumns;
   /**
    * Height of one font-0 line plus one font-1 line, used to place headings and the boxes below
    * them.
    */
   private static int textPairHeight;
   /**
    * helpTop and helpHeight bound the vertical band the help text is centred in, ending 13 pixels
    * above the bottom of the 160-pixel screen.
    */
   private static int helpTop;
   private static int helpHeight;
   /**
    * Counts update calls since enterState last reset it; paint holds back titles, lists and text
    * for the first few ticks of a state.
    */
   private static int stateTicks;
   private static int entryCounter;
   /**
    * bounceBack and bounceStep form a triangle wave for state 14: bounceStep climbs to 10, then
    * falls to 0, and the direction flag flips at each end.
    */
   private static boolean bounceBack;
   private static int bounceStep;
   private static int helpPage;
   private static int helpLines;
   private static int helpY;
   private static int helpSpacing;
   /**
    * Each entry is one help page: a list of text ids wrapped together as a single block at 120
    * pixels wide.
    */
   private static short[][] helpPages;
   private static int infoPage;
   private static int infoLines;
   private static short[][] infoText;
   static final int smallLineHeight;
   /**
    * Step of the track screens (states 5 to 7): 0 picks a track, 2 shows the stats card, 3 the
    * description card and 4 the play-or-back choice. It also indexes panelTargets, which has five
    * entries.
    */
   private static int panelStep;
   /**
    * Index of the track on show, from 0 up to TrackScene.tracksWon; it indexes the per-track
    * score, medal and text tables.
    */
   static int selectedTrack;
   private static int panelTick;
   /**
    * Passed to drawText as a reveal counter for the step heading; it is reset whenever the step
    * changes and grows by 2 on each paint.
    */
   private static int fadeTick;
   /**
    * The four line sizes below are all derived from the font-1 line height in the static block.
    */
   private static short doubleLine;
   private static short lineStep;
   private static short lineAndHalf;
   static final short tripleLine;
   private static short panelBase;
   private static short panelOffset;
   /**
    * Target y of the track panel for each panelStep; paint eases panelY toward the entry for the
    * current step.
    */
   private static short[] panelTargets;
   /**
    * Horizontal slide of the track picture and names, eased from 128 down to 0 by paint so they
    * enter from the side.
    */
   private static int slideOffset;
   private static int panelY;
   /**
    * cardX eases toward cardTargetX in paint; the stats and description cards are drawn at cardX.
    */
   private static int cardX;
   private static int cardTargetX;
   /**
    * In step 4, true when the cursor sits on the right-hand option, which starts the chosen track.
    */
   private static boolean playSelected;
   /**
    * Set when a press lands inside a touch area; the action happens only on release (touchState 0)
    * and only if the pointer is still inside.
    */
   private static boolean touchPending;
   private static int cardShift;
   /**
    * Wrapped line count and pixel height of message 217, built when a track screen is entered with
    * achievement 0 not yet earned.
    */
   private static int lockedLines;
   private static int lockedHeight;
   /**
    * character is the committed choice, while characterPreview follows the cursor on state 14 and
    * is copied into character only when the last row is chosen.
    */
   static int character;
   static int characterPreview;
   static int extraIndex;
   static int auxValue;
   private static int largeLineHeight;
   private static String[] characterNames;
   static String characterName;
   /**
    * Filled in the static block with a space, the letters A to Z, then '?', '!' and '-', for 30
    * characters in all.
    */
   private static char[] nameChars;
   private static int bounceX;
   private static int bounceY;
   /**
    * State that the loading state 99 requests once its sprites are loaded.
    */
   static int nextState;
   /**
    * Not set in this class; while positive, update counts it down, turns music on when it reaches
    * 1 and restarts the menu music at 0.
    */
   private static int musicDelay;
   /**
    * Label and value strings of the scrolling list, each an array of 15 created once by setupList
    * and reused by later lists.
    */
   private static String[] rowLabels;
   private static String[] rowValues;
   private static int rowCount;
   private static int visibleRows;
   private static int listY;
   private static int listX;
   private static int listWidth;
   private static int listHeight;
   private static int scroll;
   private static int labelFont;
   private static int valueFont;
   private static int listRowHeight;
   /**
    * Four unlock flags shown by the state 18 list; slot 0 is set when state 22 is entered.
    */
   static boolean[] achievements;
   static int bestCombo;
   static int bestComboPoints;
   /**
    * Counted in ticks; enterState divides by 30 to get seconds for the stats list.
    */
   static int playTime;
   static int lastLevel;
   /**
    * Half of entry 6 of sprite 32's info, used as the smallest height a track description box may
    * have.
    */
   private static int minPageHeight;
   private static int shownTrack;
   private static int pageLines;
   private static int pageY;
   private static int pageHeight;
   private static int pagePadding;
   private static int pageTextHeight;
   private static int trackPage;
   private static int hintPage;
   /**
    * One entry per track index (seven, so index 6 also exists) holding its description pages, each
    * page a list of text ids.
    */
   private static short[][][] trackPages;
   private static short[][] newTrackTexts;
   private static short[][][] characterBios;
   /**
    * Direction codes 0 to 3 repeated three times; in state 11 sequenceIndex advances each time the
    * input matching the next code arrives.
    */
   private static int[] keySequence;
   private static int sequenceIndex;
   private static boolean sequenceActive;
   static boolean secretFlag;
   /**
    * One-element array so a single text id can be passed to wrapText and drawWrapped, which take
    * arrays of ids.
    */
   private static short[] messageId;
   static boolean profileLoaded;
   static boolean gameStarted;
   private static boolean promptShown;
   /**
    * Entries 1 and 2 are the sprites drawn at the bottom-left and bottom-right corners on the
    * track screens.
    */
   private static byte[] softkeySprites;
   /**
    * fadeStep runs 0 to 80 while the title colour blends from the from* colour to the to* colour;
    * starting at 80 makes the first call pick the first pair.
    */
   private static int fadeStep;
   private static int colorIndex;
   private static short[][] titleColors;
   private static short titleRed;
   private static short titleGreen;
   private static short titleBlue;
   private static short fromRed;
   private static short fromGreen;
   private static short fromBlue;
   private static short toRed;
   private static short toGreen;
   private static short toBlue;
   private static byte[] stateGroups;
   /**
    * skyTick counts paints from 0 to 2549; each 255-tick band of that cycle sets or drifts skyRed,
    * skyGreen and skyBlue, with skyPhase1 and skyPhase2 splitting the cycle into three parts.
    */
   private static int skyTick;
   private static int skyPhase1;
   private static int skyPhase2;
   private static int skyCycle;
   private static int skyRed;
   private static int skyGreen;
   private static int skyBlue;
   /**
    * Layout of the confirm box computed by setupConfirm and read by paintConfirm.
    */
   private static int confirmTop;
   private static int confirmButtonsY;
   private static int confirmFont;
   private static int buttonFont;
   private static int confirmHeight;
   /**
    * confirmDone turns true once the player commits; confirmAccepted then tells which side was
    * chosen.
    */
   static boolean confirmDone;
   /**
    * setupConfirm sets this to true, so text 42 appears on the left and goes with confirmAccepted
    * being true.
    */
   private static boolean yesFirst;
   static boolean confirmAccepted;
   /**
    * Pairs of text ids, name then description; fillTrickRows lists the first five always and
    * entries 5 to 8 according to TrackScene.tricksUnlocked.
    */
   static final int[][] trickTexts;
   /**
    * Stats card layout: the header row is at least one font-1 line or sprite 49's height plus 6,
    * and the body fits three font-1 lines centred in at least that height.
    */
   private static int statsHeaderHeight;
   private static int statsBodyHeight;
   private static int statsHeight;
   private static int statsBodyTop;
   private static int statsTop;

   static {
      language = -1;
      splashIndex = 0;
      splashImages = new short[]{0, 3};
      // splashColors is created inline and splashCount takes its length, 2, so each splash pairs
      // one image id from splashImages with one background colour.
      splashCount = (byte)(splashColors = new int[]{16777215, 5273773}).length;
      menuItems = new short[][][]{null, {{1}, {2}, {3}, {4}, {5}}, {{47}, {46}},
            {{169}, {134}, {135}, {136}, {137}, {138}, {139}, {140}}, {{132}, {133}}, null, null, null,
            {{180}, {128}, {181}, {182}}, {{47, 46}, {44, 45}, {143}}, null, null, null, null, {{147, 148, 149}, {148}},
            {{1}, {2}, {3}, {4}, {5}}, null, null, null, null, null, null, null, {{210}, {211}}, null};
      menuTargets = new short[][]{null, {2, 2, 2, 2, 2}, {3, 3, 3, 3}, {4, 8, 14, 9, 10, 11, 12}, {5, 6, 7}, null, null, null,
            {16, 19, 17, 18}, {-1, -1, -1, -1}, null, null, null, null, {-1, 3}, {2, 2, 2, 2, 2}, null, null, null,
            null, null, null, null};
      backTargets = new short[]{-1, -1, -1, -1, 3, -1, -1, -1, 3, 3, 3, 3, 3, 3, -1, 9, 8, 8, 8, 8, 3, -1, -1};
      titleIds = new short[]{-1, -1, 177, -1, 169, 132, 133, 168, 180, 136, 137, 138, 139, 140, 188, 166, 180, 165, 182,
            128, 132, 226, 225};
      menuColumns = new short[]{48, 80};
      textPairHeight = TextRenderer.lineHeights[0] + TextRenderer.lineHeights[1];
      // With font heights of 12 and 10 (textPairHeight 22), helpTop = 80 - 22 + 10 = 68 and
      // helpHeight = 160 - 68 - 13 = 79.
      helpTop = 80 - textPairHeight + 10;
      helpHeight = 160 - helpTop - 13;
      bounceBack = false;
      bounceStep = 5;
      helpPages = new short[][]{{278, 277, 279}, {278, 277, 280}, {278, 277, 281}, {278, 277, 282}, {278, 277, 283},
            {278, 277, 284}, {278, 277, 285}, {278, 277, 303}, {278, 277, 302}, {286, 277, 287}, {286, 277, 288},
            {304, 277, 305}, {304, 277, 306}, {304, 277, 307}, {291, 277, 292}, {291, 277, 293},
            {294, 277, 295, 296}, {297, 277, 298, 299, 300, 301}};
      infoText = new short[][]{{309, 310, 311, 312}};
      smallLineHeight = TextRenderer.lineHeights[1];
      // doubleLine is twice the font-1 line height and lineStep is half of that, which is one
      // font-1 line again.
      lineStep = (short)((doubleLine = (short)(TextRenderer.lineHeights[1] << 1)) >> 1);
      lineAndHalf = (short)(TextRenderer.lineHeights[1] * 3 >> 1);
      tripleLine = (short)(TextRenderer.lineHeights[1] * 3);
      // Addition binds tighter than the shift, so panelBase is (80 + textPairHeight + lineStep)
      // doubled, and panelOffset adds one more lineStep.
      panelOffset = (short)((panelBase = (short)(80 + textPairHeight + lineStep << 1)) + lineStep);
      panelTargets = new short[]{120, 40, 40, 40, 40};
      slideOffset = 128;
      playSelected = true;
      touchPending = false;
      cardShift = lineStep - lineAndHalf;
      character = 0;
      characterPreview = 0;
      extraIndex = 0;
      largeLineHeight = TextRenderer.lineHeights[0];
      characterName = (characterNames = new String[]{"STEVE", "LISA", "ROBERTO"})[0];
      (nameChars = new char[30])[0] = ' ';
      int index;
      // Slots 1 to 26 get 'A' to 'Z' (65 is 'A'); the loop leaves index at 27 for the three
      // punctuation marks that follow.
      for(index = 1; index < 27; ++index) {
         nameChars[index] = (char)(65 + (index - 1));
      }
      nameChars[index++] = '?';
      nameChars[index++] = '!';
      nameChars[index] = '-';
      bounceX = 0;
      bounceY = 0;
      achievements = new boolean[4];
      minPageHeight = Sprites.spriteInfo[32][6] / 2;
      trackPages = new short[][][]{{{248}, {249}}, {{250}, {251}}, {{252}, {253}}, {{254}, {255}}, {{256}, {257}},
            {{258}, {259}}, {{260}, {261}}};
      newTrackTexts = new short[][]{{263}, {264}, {265}, {266}, {267}, {268}};
      characterBios = new short[][][]{{{313}, {314}}, {{315}, {316}, {317}}, {{318}, {319}}};
      keySequence = new int[]{0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
      sequenceActive = true;
      secretFlag = false;
      messageId = new short[1];
      promptShown = false;
      softkeySprites = new byte[]{0, 10, 11};
      fadeStep = 80;
      colorIndex = 0;
      titleColors = new short[][]{{0, 80, 150}, {40, 40, 150}, {80, 0, 150}, {150, 0, 80}, {150, 40, 40}, {150, 80, 0},
            {80, 150, 0}, {40, 150, 40}, {0, 150, 80}};
      stateGroups = new byte[]{0, 1, 2, 3, 4, 2, 3, 4, 7, 4, 5, 5, 6, 6, 7, 1, 6, 6, 6, 6, 0, 0, 0, 4, 0, 0, 9, 0, 0, 9, 0,
            0, 0};
      skyTick = 0;
      // The cycle is 2550 ticks, ten bands of 255: bands 0 to 3 come before 1020, bands 4 to 6
      // before 1785, and bands 7 to 9 finish the cycle.
      skyPhase1 = 1020;
      skyPhase2 = 1785;
      skyCycle = 2550;
      skyRed = 255;
      skyGreen = 185;
      skyBlue = 100;
      trickTexts = new int[][]{{85, 86}, {87, 88}, {89, 90}, {99, 100}, {103, 104}, {91, 92}, {93, 94}, {95, 96}, {97, 98},
            {101, 102}};
      statsHeaderHeight = Math.max(TextRenderer.lineHeights[1], Sprites.spriteInfo[49][4] + 6);
      statsBodyHeight = Math.max(TextRenderer.lineHeights[1] * 3, Sprites.spriteInfo[49][4] + 6);
      statsHeight = statsHeaderHeight + statsBodyHeight;
      statsBodyTop = statsHeaderHeight + (statsBodyHeight - TextRenderer.lineHeights[1] * 3) / 2;
      // This reduces to 25 + statsHeight - statsHeight / 4, so a 40-pixel card starts at y = 25 +
      // 40 - 10 = 55.
      statsTop = 90 - (65 - (statsHeight - (statsHeight >> 2)));
   }

   /**
    * Resets soft keys to 1 and 2, clears the entry counter and animation flag and starts menu
    * music before the per-state setup below. Only states under 99 reset stateTicks, so 99 and
    * higher keep counting.
    */
   static void enterState(int newState) {
      GameCanvas.leftSoftKey = 1;
      GameCanvas.rightSoftKey = 2;
      entryCounter = 0;
      animating = false;
      playMenuMusic(newState);
      if(newState < 99) {
         stateTicks = 0;
      }

      // Coming back from a state numbered above 99, such as 117 which the track screens request,
      // reloads record group 1 before the new screen is built.
      if(GameState.previousState > 99) {
         RecordStorage.loadGroup((byte)1);
      }

      switch(newState) {
      case 0: {
         GameCanvas.leftSoftKey = 0;
         GameCanvas.rightSoftKey = 0;
         // Sprite 6 is queued and loaded alone first, then the splash images with sprites 8 and
         // 34; each batch follows the queue, clear, load order.
         Sprites.queue(new short[]{6});
         Sprites.clearSprites();
         Sprites.loadSprites();
         Sprites.queue(new short[]{splashImages[0], splashImages[1], 8, 34});
         Sprites.clearSprites();
         Sprites.loadSprites();
         // Calling vibrate(0) probes whether the device supports vibration; the result decides
         // whether the vibration row appears in state 9.
         GameCanvas.vibrationAllowed = RadikalSnowboard.display.vibrate(0);
         TrackScene.loadTrackScripts();
         // Only the result of loading record 0 is kept, as profileLoaded, which later decides
         // whether the character screen comes before track selection.
         profileLoaded = RecordStorage.loadState(0);
         RecordStorage.loadState(1);
         RecordStorage.loadState(2);
         // Restarting the timer here gives the first splash its full 3 seconds after the loading
         // above.
         splashTime = System.currentTimeMillis();
         return;
      }
      case 1:
         // Reloads record group 0 and flags a sprite reset before the language list is built.
         RecordStorage.loadGroup((byte)0);
         Sprites.resetRequested = true;
         buildMenu(newState);
         GameCanvas.rightSoftKey = 0;
         return;
      case 2:
         buildMenu(newState);
         GameCanvas.leftSoftKey = 1;
         GameCanvas.rightSoftKey = 0;
         return;
      case 3:
         TrackScene.loadingTicks = 0;
         buildMenu(newState);
         // Record 2 is saved every time state 3 is entered.
         RecordStorage.saveState(2);
         GameCanvas.leftSoftKey = 1;
         GameCanvas.rightSoftKey = 0;
         return;
      case 4:
      case 9:
         buildMenu(newState);
         GameCanvas.leftSoftKey = 1;
         GameCanvas.rightSoftKey = 2;
         return;
      case 5:
      case 6:
      case 7: {
         // A step above 1 goes back to 0, so a track screen always reopens on the track choice
         // unless it was at step 0 or 1.
         if(panelStep > 1) {
            panelStep = 0;
         }

         panelY = panelTargets[panelStep];
         fadeTick = 0;
         cardTargetX = 128;
         cardX = 128;
         panelTick = 0;
         if(newState == 5) {
            // State 5 starts on the newest won track, capped at 5; states 6 and 7 derive it from
            // trackIndex, so trackIndex 5 gives (5 + 1) / 6 = 1 and 0 to 4 give 0.
            selectedTrack = Math.min(TrackScene.tracksWon, 5);
         } else {
            selectedTrack = (TrackScene.trackIndex + 1) / 6;
         }

         // Tests GameState.state rather than newState. When achievement 0 is not earned, message
         // 217 is assembled from text 215, the count of uncleared events and text 216, then
         // wrapped at 120 pixels in font 1 to size it.
         if(GameState.state == 5) {
            if(!achievements[0]) {
               GameState.texts[217] = GameState.texts[215] + countUncleared() + GameState.texts[216];
               messageId[0] = 217;
               lockedHeight = (lockedLines = TextRenderer.wrapText(messageId, GameState.texts, 120, 1, -1)) * TextRenderer.lineHeights[1];
            }

            TrackScene.gameMode = 0;
         } else if(GameState.state == 6) {
            TrackScene.gameMode = 1;
         }

         // Loads whatever sprites are currently queued; nothing new is queued in this branch.
         Sprites.loadSprites();
         return;
      }
      case 8:
      case 15:
         buildMenu(newState);
         return;
      case 10:
         sequenceIndex = 0;
         helpPage = 0;
         helpLines = TextRenderer.wrapText(helpPages[helpPage], GameState.texts, 120, 1, -1);
         helpSpacing = TextRenderer.lineHeights[1] + 1;
         // Centres the page in the help band; the loop below shrinks the line spacing until the
         // last line ends above the bottom line. With lines of 12 and 10 and an 8-line page,
         // spacing 11 gives helpY = 68 + (79 - 88) / 2 = 64 and a bottom of 152 > 150, so spacing
         // drops to 10, helpY = 68 and the bottom is 148.
         helpY = helpTop + (helpHeight - helpLines * helpSpacing) / 2;

         while(helpY + helpLines * helpSpacing > 160 - TextRenderer.lineHeights[1]) {
            --helpSpacing;
            helpY = helpTop + (helpHeight - helpLines * helpSpacing) / 2;
         }

         GameCanvas.leftSoftKey = 0;
         GameCanvas.rightSoftKey = 2;
         return;
      case 11: {
         infoPage = 0;
         infoLines = TextRenderer.wrapText(infoText[0], GameState.texts, 120, 1, -1);
         GameCanvas.leftSoftKey = 0;
         GameCanvas.rightSoftKey = 2;
         return;
      }
      case 12:
         // Centres the confirm box for text 144 on y = 80 + textPairHeight.
         setupConfirm(80 + textPairHeight, 144, 0, 1, true, false);
         return;
      case 14:
         queueMenuSprites();
         // Queues the menu sprites plus the portrait for the previewed character (11 +
         // characterPreview) before loading.
         Sprites.loadSprite(11 + characterPreview);
         Sprites.clearSprites();
         Sprites.loadSprites();
         buildMenu(newState);
         GameCanvas.leftSoftKey = 0;
         GameCanvas.rightSoftKey = 2;
         return;
      case 16: {
         // playTime is in ticks; 113430 ticks are 3781 seconds, which split into 1 h, 3 min and 1
         // s and print as "01:03:01" with the pads below.
         int seconds = playTime / 30;
         setupList(8, 70, 64, 80, 0, 1);
         int hours = seconds / 3600;
         int minutes = seconds % 3600 / 60;
         int secs = seconds % 60;
         String hourPad = "";
         String minutePad = "";
         String secondPad = "";
         if(hours < 10) {
            hourPad = "0";
         }

         if(minutes < 10) {
            minutePad = "0";
         }

         if(secs < 10) {
            secondPad = "0";
         }

         addListRow(GameState.texts[183], hourPad + hours + ":" + minutePad + minutes + ":" + secondPad + secs);
         addListRow(GameState.texts[184], String.valueOf(sumScores()));
         addListRow(GameState.texts[185], String.valueOf(countCleared()));
         addListRow(GameState.texts[186], String.valueOf(bestCombo));
         GameCanvas.leftSoftKey = 0;
         return;
      }
      case 17: {
         setupList(8, 70, 64, 80, 0, 1);
         int medal = 0;

         for(int track = 0; track < 6; ++track) {
            // Medal tier 0, 1 or 2 maps to text 211, 212 or 213; any other value leaves medal at
            // 0, which shows text 210. medal is reset after each row so tiers do not carry over.
            if(TrackScene.medals[track][0] == 0) {
               medal = 1;
            } else if(TrackScene.medals[track][0] == 1) {
               medal = 2;
            } else if(TrackScene.medals[track][0] == 2) {
               medal = 3;
            }

            addListRow(GameState.texts[track + 230], GameState.texts[medal + 210]);
            medal = 0;
         }

         GameCanvas.leftSoftKey = 0;
         return;
      }
      case 18:
         setupList(8, 70, 64, 80, 0, 1);

         for(int slot = 0; slot < 4; ++slot) {
            if(achievements[slot]) {
               // An earned slot s shows texts 190 + 2s and 191 + 2s (slot 1 gives 192 and 193); an
               // unearned one shows text 164 with an empty value.
               addListRow(GameState.texts[59 + (slot << 1) + 131], GameState.texts[60 + (slot << 1) + 131]);
            } else {
               addListRow(GameState.texts[164], "");
            }
         }

         GameCanvas.leftSoftKey = 0;
         return;
      case 19:
         setupList(8, 70, 64, 80, 0, 1);
         fillTrickRows();
         GameCanvas.leftSoftKey = 0;
         return;
      case 20:
         GameCanvas.leftSoftKey = 4;
         GameCanvas.rightSoftKey = 2;
         // Shows description pages for track index 0, marks the profile as loaded and saves record
         // 0, so the next track entry from state 4 skips the character screen.
         showTrackInfo(0);
         profileLoaded = true;
         RecordStorage.saveState(0);
         return;
      case 21:
         GameCanvas.leftSoftKey = 4;
         GameCanvas.rightSoftKey = 0;
         RecordStorage.saveState(0);
         break;
      case 22:
         GameCanvas.leftSoftKey = 4;
         GameCanvas.rightSoftKey = 0;
         // Marks achievement 0, saves record 1 and shows description index 6, the seventh entry of
         // trackPages.
         achievements[0] = true;
         RecordStorage.saveState(1);
         showTrackInfo(6);
         return;
      case 99:
         // Queues the menu sprites now; the update for state 99 loads them and requests nextState.
         queueMenuSprites();
         GameState.setTimer(30);
         GameCanvas.leftSoftKey = 0;
         GameCanvas.rightSoftKey = 0;
         return;
      default:
         break;
      }

   }

   /**
    * Picks which rows of menuItems[menu] to show based on GameState.state rather than on the menu
    * argument, fills items and targets, then lays the rows out vertically and hands them to
    * OptionList.
    */
   private static void buildMenu(int menu) {
      if(GameState.state == 3) {
         // State 3 copies only the first seven of the eight rows in menuItems[3], matching the
         // seven targets in menuTargets[3].
         items = new short[itemCount = (byte)(menuItems[menu].length - 1)][];
         targets = new short[itemCount];
         items[0] = menuItems[menu][0];
         targets[0] = menuTargets[menu][0];
         items[1] = menuItems[menu][1];
         targets[1] = menuTargets[menu][1];
         items[2] = menuItems[menu][2];
         targets[2] = menuTargets[menu][2];
         items[3] = menuItems[menu][3];
         targets[3] = menuTargets[menu][3];
         items[4] = menuItems[menu][4];
         targets[4] = menuTargets[menu][4];
         items[5] = menuItems[menu][5];
         targets[5] = menuTargets[menu][5];
         items[6] = menuItems[menu][6];
         targets[6] = menuTargets[menu][6];
      } else if(GameState.state == 8) {
         items = new short[itemCount = (byte)menuItems[menu].length][];
         targets = new short[itemCount];

         for(int item = 0; item < itemCount; ++item) {
            items[item] = menuItems[menu][item];
            targets[item] = menuTargets[menu][item];
         }
      } else {
         // State 14 uses a fixed y of 80 and 16-pixel spacing and returns before the shared layout
         // below.
         if(GameState.state == 14) {
            items = new short[itemCount = (byte)menuItems[menu].length][];
            targets = new short[itemCount];

            for(int item = 0; item < itemCount; ++item) {
               items[item] = menuItems[menu][item];
               targets[item] = menuTargets[menu][item];
            }

            OptionList.initMenu(GameState.texts, items, (short)-1, menuColumns[0], (short)80, 0, items.length, 3, 1, 0, 0, -1, 16);
            return;
         }

         if(GameState.state == 9) {
            // The music row and the last row are always present and the vibration row only when
            // vibration is allowed, giving 3 rows or 2. Without vibration, rows 0 and 2 of
            // menuItems fill slots 0 and 1.
            itemCount = 1;
            if(GameCanvas.vibrationAllowed) {
               ++itemCount;
            }

            items = new short[++itemCount][];
            targets = new short[itemCount];
            int slot = 0;
            items[0] = menuItems[menu][0];
            targets[0] = menuTargets[menu][0];
            if(GameCanvas.vibrationAllowed) {
               ++slot;
               items[1] = menuItems[menu][1];
               targets[1] = menuTargets[menu][1];
            }

            ++slot;
            items[slot] = menuItems[menu][2];
            targets[slot] = menuTargets[menu][2];
         } else {
            items = menuItems[menu];
            targets = menuTargets[menu];
            itemCount = (byte)items.length;
         }
      }

      int titleHeight = Sprites.spriteImages[7].getHeight();
      // If the title, an 8-pixel gap, the rows and half a line overflow the 160-pixel screen,
      // spacing is cut by an eighth of a line. With a 40-pixel title, five rows and 16-pixel lines
      // the total is 136, so spacing stays 16.
      int totalHeight = titleHeight + 8 + itemCount * TextRenderer.lineHeights[0] + (TextRenderer.lineHeights[0] >> 1);
      int spacing = TextRenderer.lineHeights[0];
      if(totalHeight > 160) {
         spacing = TextRenderer.lineHeights[0] - (TextRenderer.lineHeights[0] >> 3);
      }

      int center;
      // Centres the rows in the space under the title: for the example above, center = 48 + (112
      // >> 1) = 104 and top = 104 - 40 = 64.
      int top = (center = titleHeight + 8 + (160 - (titleHeight + 8) >> 1)) - (itemCount * spacing >> 1);
      OptionList.initMenu(GameState.texts, items, (short)-1, menuColumns[0], (short)top, 0, items.length, 3, 1, 0, 0, -1, spacing);
      if(GameState.state == 9) {
         // The music row shows choice 1 when music is on, while the vibration row shows choice 0
         // when vibration is on; update reads the choices back with the same mapping.
         OptionList.setSelection(0, Music.enabled?1:0);
         if(GameCanvas.vibrationAllowed) {
            OptionList.setSelection(1, GameCanvas.vibrationEnabled?0:1);
         }
      }

   }

   static void update() {
      // Back is checked before any per-state input and ends the tick, so a screen never sees a
      // back press after it has left; state 99 is excluded because backTargets has no entry that
      // large.
      if(GameState.state != 99 && backTargets[GameState.state] != -1 && (GameCanvas.consumeKey((byte)6, true) || GameCanvas.hitButton(1, true))) {
         GameState.requestState(backTargets[GameState.state]);
         return;
      }

      switch(GameState.state) {
      case 0:
         // Past the last image update does nothing; paint has already requested the move on once
         // splashIndex equals splashCount.
         if(splashIndex > splashCount) {
            return;
         }

         if(splashTime == 0L) {
            splashTime = System.currentTimeMillis();
         }

         if(System.currentTimeMillis() - splashTime > 3000L) {
            ++splashIndex;
            splashTime = System.currentTimeMillis();
         }
         break;
      case 1:
         OptionList.update();
         if(OptionList.chosen) {
            // The cursor position becomes the language; the text group is reloaded for it and
            // record 2 is saved after the move to state 2 is requested.
            language = OptionList.cursor;
            RecordStorage.loadGroup((byte)1);
            GameState.requestState(2);
            RecordStorage.saveState(2);
         }
         break;
      case 2:
         OptionList.update();
         if(OptionList.chosen) {
            // Row 0 turns music off and any other row turns it on, and either way the row's target
            // state follows.
            Music.enabled = OptionList.cursor != 0;
            if(targets[OptionList.cursor] != -1) {
               GameState.requestState(targets[OptionList.cursor]);
            }
         }
         break;
      case 3:
         OptionList.update();
         if(OptionList.chosen && targets[OptionList.cursor] != -1) {
            GameState.requestState(targets[OptionList.cursor]);
         }
         break;
      case 4:
         OptionList.update();
         if(OptionList.chosen && targets[OptionList.cursor] != -1) {
            // The row targeting state 5 detours to character select (14) until a profile is loaded
            // or bonusUnlocked is set.
            if(targets[OptionList.cursor] == 5) {
               if(!profileLoaded && !bonusUnlocked) {
                  GameState.requestState(14);
               } else {
                  GameState.requestState(5);
               }
            } else {
               GameState.requestState(targets[OptionList.cursor]);
            }
         }
         break;
      case 5:
      case 6:
      case 7:
         if(GameCanvas.consumeKey((byte)6, true) || GameCanvas.hitButton(1, true)) {
            // Back walks the steps in reverse: 0 leaves for state 3, 2 returns to 0, 3 to 2, 4 to
            // 3, and step 1 falls to 0 through the default.
            switch(panelStep) {
            case 0:
               slideOffset = 128;
               GameState.requestState(3);
               break;
            case 2: {
               fadeTick = 0;
               panelStep = 0;
               cardX = 128;
               break;
            }
            case 3:
               panelStep = 2;
               fadeTick = 0;
               cardX = 128;
               break;
            case 4:
               panelStep = 3;
               cardX = 128;
               fadeTick = 0;
               playSelected = true;
               break;
            default:
               --panelStep;
               fadeTick = 0;
               break;
            }
         }

         if(panelStep == 0) {
            boolean tapped = false;
            // A press in the box x 32 to 96, y 40 to 140 arms touchPending; the release counts as
            // a tap only if the pointer is still inside.
            if(GameCanvas.consumeTapInArea(32, 40, 96, 140, false, true)) {
               touchPending = true;
            }

            if(touchPending && GameCanvas.touchState == 0) {
               if(GameCanvas.pointerX > 32 && GameCanvas.pointerX < 96 && GameCanvas.pointerY > 40 && GameCanvas.pointerY < 140) {
                  tapped = true;
               }

               touchPending = false;
            }

            if(GameCanvas.consumeKey((byte)5, true) || GameCanvas.consumeKey((byte)15, true) || GameCanvas.consumeKey((byte)4, true) || GameCanvas.hitButton(0, true) || tapped) {
               // State 5 moves to the stats card (step 2); states 6 and 7 skip straight to the
               // play-or-back choice (step 4).
               if(GameState.state != 6 && GameState.state != 7) {
                  panelStep = 2;
                  fadeTick = 0;
                  cardX = 128;
                  cardTargetX = 0;
               } else {
                  panelStep = 4;
                  cardX = 0;
                  cardTargetX = -128;
                  playSelected = true;
               }
            }

            // Left input consumed falls through to the decrement, right input to the increment,
            // and no input ends the step. Both wrap over tracksWon + 1 choices: with tracksWon 2
            // and track 0, left gives (0 - 1 + 3) % 3 = 2.
            if(!GameCanvas.consumeTapInArea(24, 110, 60, 130, true, false) && !GameCanvas.consumeKey((byte)2, true) && !GameCanvas.consumeKey((byte)14, true)) {
               if(!GameCanvas.consumeTapInArea(96, 110, 128, 130, true, false) && !GameCanvas.consumeKey((byte)3, true) && !GameCanvas.consumeKey((byte)16, true)) {
                  break;
               }

               selectedTrack = (selectedTrack + 1 + (TrackScene.tracksWon + 1)) % (TrackScene.tracksWon + 1);
               break;
            }

            selectedTrack = (selectedTrack - 1 + (TrackScene.tracksWon + 1)) % (TrackScene.tracksWon + 1);
            break;
         }

         if(panelStep == 2) {
            boolean tapped = false;
            // Same press-and-release tap as step 0, though the press box reaches y 180 while the
            // release test stops at 140.
            if(GameCanvas.consumeTapInArea(32, 40, 96, 180, false, true)) {
               touchPending = true;
            }

            if(touchPending && GameCanvas.touchState == 0) {
               if(GameCanvas.pointerX > 32 && GameCanvas.pointerX < 96 && GameCanvas.pointerY > 40 && GameCanvas.pointerY < 140) {
                  tapped = true;
               }

               touchPending = false;
            }

            if(!GameCanvas.consumeKey((byte)5, true) && !GameCanvas.consumeKey((byte)4, true) && !GameCanvas.consumeKey((byte)15, true) && !GameCanvas.hitButton(0, true) && !tapped) {
               break;
            }

            if(GameState.state != 6 && GameState.state != 7) {
               panelStep = 3;
               fadeTick = 0;
               cardX = 128;
               cardTargetX = 0;
               break;
            }

            panelStep = 4;
            cardX = 0;
            cardTargetX = 128;
            playSelected = true;
            break;
         }

         if(panelStep == 3) {
            boolean tapped = false;
            if(GameCanvas.consumeTapInArea(32, 40, 96, 180, false, true)) {
               touchPending = true;
            }

            if(touchPending && GameCanvas.touchState == 0) {
               if(GameCanvas.pointerX > 32 && GameCanvas.pointerX < 96 && GameCanvas.pointerY > 40 && GameCanvas.pointerY < 140) {
                  tapped = true;
               }

               touchPending = false;
            }

            if(!GameCanvas.consumeKey((byte)5, true) && !GameCanvas.consumeKey((byte)4, true) && !GameCanvas.consumeKey((byte)15, true) && !GameCanvas.hitButton(0, true) && !tapped) {
               break;
            }

            // Confirming always moves on to step 4; if the shown track has another description
            // page, trackPage advances and that page is re-measured.
            panelStep = 4;
            cardX = 128;
            if(trackPage + 1 < trackPages[shownTrack].length) {
               ++trackPage;
               layoutTrackInfo(shownTrack, false);
            }

            if(pageHeight <= 0) {
               if(GameState.state == 22) {
                  GameState.requestState(3);
               } else {
                  GameState.requestState(5);
               }
            }
            break;
         }

         if(panelStep == 4) {
            // A press anywhere in y 80 to 140 moves the cursor to the side touched (x above 64 is
            // the right side); the release then acts on the side it lands in.
            if(GameCanvas.consumeTapInArea(0, 80, 128, 140, false, true)) {
               playSelected = GameCanvas.pointerX > 64;
               touchPending = true;
            }

            if(touchPending && GameCanvas.touchState == 0) {
               if(GameCanvas.pointerY > 80 && GameCanvas.pointerY < 140) {
                  if(GameCanvas.pointerX < 64) {
                     panelStep = 0;
                     fadeTick = 0;
                  } else {
                     // Starting a track stores its index, sets scoreMultiplier to -1 and requests
                     // state 117.
                     TrackScene.trackIndex = selectedTrack;
                     TrackScene.scoreMultiplier = -1;
                     GameState.requestState(117);
                  }
               }

               touchPending = false;
            }

            // Confirm keys act on the cursor side: right starts the track and left returns to step
            // 0; any left or right key toggles the cursor.
            if(!GameCanvas.consumeKey((byte)5, true) && !GameCanvas.consumeKey((byte)4, true) && !GameCanvas.consumeKey((byte)15, true) && !GameCanvas.hitButton(0, true)) {
               if(GameCanvas.consumeKey((byte)2, true) || GameCanvas.consumeKey((byte)3, true) || GameCanvas.consumeKey((byte)14, true) || GameCanvas.consumeKey((byte)16, true)) {
                  playSelected = !playSelected;
               }
            } else if(playSelected) {
               TrackScene.trackIndex = selectedTrack;
               TrackScene.scoreMultiplier = -1;
               GameState.requestState(117);
            } else {
               panelStep = 0;
               fadeTick = 0;
            }
         }
         break;
      case 8:
         OptionList.update();
         if(OptionList.chosen) {
            // A row with target -1 has its choice cleared so the list stays open instead of
            // navigating.
            if(menuTargets[GameState.state][OptionList.cursor] == -1) {
               OptionList.chosen = false;
            } else {
               GameState.requestState(menuTargets[GameState.state][OptionList.cursor]);
            }
         }
         break;
      case 9:
         OptionList.update();
         if(OptionList.chosen) {
            // Only the last row navigates (to the language list, state 15); the other rows apply
            // their setting as soon as the choice changes.
            if(OptionList.cursor == itemCount - 1) {
               GameState.requestState(15);
            }
            break;
         }

         if(OptionList.changed) {
            if(OptionList.cursor == 0) {
               // Choice 0 of the music row turns music off and stops it; any other choice turns it
               // on and starts track 0 looping.
               if(!(Music.enabled = OptionList.selectedIndices[0] != 0)) {
                  Music.stop();
               } else {
                  Music.play((byte)0, true, 200);
               }
            } else if(GameCanvas.vibrationAllowed && OptionList.cursor == 1 && (GameCanvas.vibrationEnabled = OptionList.selectedIndices[1] == 0)) {
               GameCanvas.vibrate();
            }
         }
         break;
      case 10:
         // Right keys, or a tap on x 64 to 96 at the bottom while the canvas is not idle, go to
         // the next page; left keys or a tap on x 32 to 64 go back, never below page 0. Each page
         // change repeats the layout from enterState.
         if(!GameCanvas.consumeKey((byte)3, true) && !GameCanvas.consumeKey((byte)16, true) && (GameCanvas.isIdle() || !GameCanvas.consumeTapInArea(64, 120, 96, 160, true, false))) {
            if((GameCanvas.consumeKey((byte)2, true) || GameCanvas.consumeKey((byte)14, true) || !GameCanvas.isIdle() && GameCanvas.consumeTapInArea(32, 120, 64, 160, true, false)) && helpPage > 0) {
               helpLines = TextRenderer.wrapText(helpPages[--helpPage], GameState.texts, 120, 1, -1);
               helpSpacing = TextRenderer.lineHeights[1] + 1;
               helpY = helpTop + (helpHeight - helpLines * helpSpacing) / 2;

               while(helpY + helpLines * helpSpacing > 160 - TextRenderer.lineHeights[1]) {
                  --helpSpacing;
                  helpY = helpTop + (helpHeight - helpLines * helpSpacing) / 2;
               }
            }
         } else if(helpPage + 1 < helpPages.length) {
            helpLines = TextRenderer.wrapText(helpPages[++helpPage], GameState.texts, 120, 1, -1);
            helpSpacing = TextRenderer.lineHeights[1] + 1;
            helpY = helpTop + (helpHeight - helpLines * helpSpacing) / 2;

            while(helpY + helpLines * helpSpacing > 160 - TextRenderer.lineHeights[1]) {
               --helpSpacing;
               helpY = helpTop + (helpHeight - helpLines * helpSpacing) / 2;
            }

            if(helpPage + 1 == helpPages.length) {
               GameCanvas.leftSoftKey = 0;
            }
         }

         GameCanvas.leftSoftKey = 0;
         break;
      case 11:
         // Each key code 0 to 3, or a tap in the top, bottom, left or right band, advances
         // sequenceIndex only when it matches the next entry of keySequence; wrong input leaves
         // the index where it is.
         if(sequenceActive && sequenceIndex < keySequence.length && ((GameCanvas.consumeKey((byte)0, true) || GameCanvas.consumeTapInArea(32, 0, 96, 40, true, false)) && keySequence[sequenceIndex] == 0 || (GameCanvas.consumeKey((byte)1, true) || GameCanvas.consumeTapInArea(32, 120, 96, 160, true, false)) && keySequence[sequenceIndex] == 1 || (GameCanvas.consumeKey((byte)2, true) || GameCanvas.consumeTapInArea(0, 40, 32, 120, true, false)) && keySequence[sequenceIndex] == 2 || (GameCanvas.consumeKey((byte)3, true) || GameCanvas.consumeTapInArea(96, 40, 128, 120, true, false)) && keySequence[sequenceIndex] == 3)) {
            ++sequenceIndex;
         }

         GameCanvas.leftSoftKey = 0;
         GameCanvas.rightSoftKey = 2;
         break;
      case 12:
         updateConfirm();
         if(confirmDone) {
            // Declining returns to state 3; accepting sets GameState.paused and leaves the state
            // unchanged.
            if(!confirmAccepted) {
               GameState.requestState(3);
               break;
            }

            GameState.paused = true;
         }
         break;
      case 14: {
         if(GameCanvas.consumeKey((byte)6, true) || GameCanvas.hitButton(1, true)) {
            // Back throws away the preview and restores the committed character before saving
            // record 1.
            characterPreview = character;
            characterName = characterNames[characterPreview];
            GameState.requestState(3);
            RecordStorage.saveState(1);
         }

         boolean previewChanged = false;
         OptionList.update();
         if(OptionList.chosen) {
            // Choosing the last row commits the preview, saves it to record 1 and returns to state
            // 3.
            if(OptionList.cursor == itemCount - 1) {
               character = characterPreview;
               characterName = characterNames[character];
               RecordStorage.saveState(1);
               GameState.requestState(3);
            }
         } else if(OptionList.changed && OptionList.cursor == 0) {
            characterPreview = OptionList.selectedIndices[0];
            characterName = characterNames[characterPreview];
            previewChanged = true;
         }

         if(previewChanged) {
            // The loading flag is set while the new portrait and the menu sprites are reloaded.
            GameState.loading = true;
            queueMenuSprites();
            Sprites.loadSprite(11 + characterPreview);
            Sprites.clearSprites();
            Sprites.loadSprites();
            GameState.loading = false;
         }
         break;
      }
      case 15:
         OptionList.update();
         if(OptionList.chosen) {
            language = OptionList.cursor;
            RecordStorage.loadGroup((byte)1);
            GameState.requestState(9);
         }
         break;
      case 16:
      case 17:
      case 18:
      case 19:
         // The four list states share one scroller over the rows enterState added.
         scrollList();
         break;
      case 20:
      case 21:
      case 22:
         if(!GameCanvas.consumeKey((byte)5, true) && !GameCanvas.consumeKey((byte)4, true) && !GameCanvas.consumeKey((byte)15, true) && !GameCanvas.hitButton(0, true)) {
            break;
         }

         // Confirm from state 22 returns to state 3; from 20 and 21 it goes to track selection
         // (state 5).
         if(GameState.state != 22) {
            GameState.requestState(5);
            break;
         }

         GameState.requestState(3);
         break;
      case 99:
         // Loads the sprites enterState queued for state 99, then moves on to nextState.
         Sprites.clearSprites();
         Sprites.loadSprites();
         GameState.requestState(nextState);
         break;
      default:
         break;
      }

      ++stateTicks;
      // stateTicks grows after the state's own handling, so it is 0 during the first update of a
      // fresh state.
      if(musicDelay > 0) {
         if(--musicDelay == 1) {
            Music.enabled = true;
         }

         if(musicDelay == 0) {
            playMenuMusic(GameState.state);
         }
      }

   }

   /**
    * Draws the current state; several states also change state from here, such as state 0 when the
    * splash ends and the track screens, which ease their panels and record medal tiers as they
    * draw.
    */
   static void paint(Graphics graphics) {
      switch(GameState.state) {
      case 0:
         if(splashIndex < splashCount) {
            // Each splash fills the 128 by 160 screen with its colour and centres its image at
            // (64, 80).
            graphics.setColor(splashColors[splashIndex]);
            graphics.fillRect(0, 0, 128, 160);
            int halfWidth = Sprites.spriteImages[splashImages[splashIndex]].getWidth() >> 1;
            int halfHeight = Sprites.spriteImages[splashImages[splashIndex]].getHeight() >> 1;
            Sprites.drawSprite(splashImages[splashIndex], 64 - halfWidth, 80 - halfHeight, 0);
            return;
         }

         // A first run, with no language yet, defaults to language 0 and goes to the language
         // list; otherwise both text groups load and state 2 follows. Both paths pass through the
         // loading state 99.
         if(language == -1) {
            language = 0;
            nextState = 1;
         } else {
            RecordStorage.loadGroup((byte)0);
            RecordStorage.loadGroup((byte)1);
            nextState = 2;
         }

         GameState.requestState(99);
         return;
      case 1:
      case 2:
      case 3:
      case 4:
      case 8:
      case 9:
      case 15:
         paintSky(graphics);
         OptionList.draw(graphics);
         return;
      case 5:
      case 6:
      case 7: {
         paintSky(graphics);
         // Moves half the remaining gap plus one pixel, so it always arrives: from 120 toward 40
         // panelY goes 79, 58, 48, 43, 40.
         if(panelY < panelTargets[panelStep]) {
            panelY += (panelTargets[panelStep] - panelY >> 1) + 1;
            animating = true;
         } else if(panelY > panelTargets[panelStep]) {
            panelY += (panelTargets[panelStep] - panelY >> 1) - 1;
            animating = true;
         } else {
            animating = false;
         }

         if(panelStep >= 2 || animating) {
            Sprites.drawSprite(softkeySprites[1], 4, 155, 0);
            Sprites.drawSprite(softkeySprites[2], 124, 155, 0);
         }

         // State 7 counts a track as completed when its star is earned; other states compare the
         // best score with the goal.
         boolean completed = false;
         if(GameState.state == 7) {
            if(TrackScene.starsEarned[selectedTrack] == 1) {
               completed = true;
            }
         } else if(TrackScene.bestScore[selectedTrack] >= TrackScene.goalScore[selectedTrack]) {
            completed = true;
         }

         if(GameState.state != 6) {
            int medalX = -28 + (128 - slideOffset);
            Sprites.drawSprite(370, medalX, panelY, 0);
            if(completed) {
               // Besides drawing, this writes the medal tier into TrackScene.medals: 2 at or above
               // medalScores[track][2], 1 at or above [1], 0 at or above [0]. Sprite 371 is drawn
               // when the track is not completed.
               if(TrackScene.bestScore[selectedTrack] >= TrackScene.medalScores[selectedTrack][2]) {
                  TrackScene.medals[selectedTrack][0] = 2;
                  Sprites.drawSprite(374, medalX, panelY, 0);
               } else if(TrackScene.bestScore[selectedTrack] < TrackScene.medalScores[selectedTrack][2] && TrackScene.bestScore[selectedTrack] >= TrackScene.medalScores[selectedTrack][1]) {
                  TrackScene.medals[selectedTrack][0] = 1;
                  Sprites.drawSprite(373, medalX, panelY, 0);
               } else if(TrackScene.bestScore[selectedTrack] < TrackScene.medalScores[selectedTrack][1] && TrackScene.bestScore[selectedTrack] >= TrackScene.medalScores[selectedTrack][0]) {
                  TrackScene.medals[selectedTrack][0] = 0;
                  Sprites.drawSprite(372, medalX, panelY, 0);
               }
            } else {
               Sprites.drawSprite(371, medalX, panelY, 0);
            }
         }

         if(stateTicks > 3) {
            if(slideOffset > 0) {
               // Subtracts half plus one each frame: 128, 63, 31, 15, 7, 3, 1, 0.
               slideOffset -= (slideOffset >> 1) + 1;
            }

            Sprites.drawSprite(22 + selectedTrack, slideOffset + 32, panelY, 0);
            TextRenderer.drawText(graphics, 0, GameState.texts[6 + selectedTrack], -52 + (128 - slideOffset), panelY, -1, 17, stateTicks);
            TextRenderer.drawText(graphics, 1, GameState.texts[214] + " " + (selectedTrack + 1), -56 + (128 - slideOffset), panelY - lineStep, -1, 17, stateTicks);
         }

         if(panelStep == 0) {
            // Blinking arrows appear only when more than one track is available; frameCounter % 6
            // >= 2 shows them on four frames out of six.
            if(TrackScene.tracksWon > 0 && GameState.frameCounter % 6 >= 2) {
               Sprites.drawSprite(14, 16, panelY + 2, 0);
               Sprites.drawSprite(15, 112, panelY + 2, 0);
            }

            Sprites.drawSprite(softkeySprites[1], 4, 155, 0);
            Sprites.drawSprite(softkeySprites[2], 124, 155, 0);
         }

         if(panelStep > 0) {
            if(Math.abs(cardX - cardTargetX) > 2) {
               // Halves the distance each frame and snaps once within 2 pixels, so the card
               // settles exactly on cardTargetX.
               cardX = cardTargetX + cardX >> 1;
               animating = true;
            } else {
               cardX = cardTargetX;
               animating = false;
            }
         }

         if(stateTicks >= 3 && panelStep != 3) {
            // The step heading is text 172 + panelStep, revealed with fadeTick; step 3 shows no
            // heading.
            TextRenderer.drawText(graphics, 0, GameState.texts[172 + panelStep], 60, 76, -1, 17, fadeTick);
         }

         if(panelStep == 2) {
            int top = statsTop;
            int left = cardX;
            // The card is 112 pixels wide at cardX + 8, with a 14-pixel right column for values
            // and ticks; its first row reads cleared events over the track's event count.
            int total = TrackScene.trackScripts[selectedTrack].length;
            graphics.setColor(169, 19, 27);
            graphics.fillRect(left + 8, top, 112, statsHeight);
            TextRenderer.drawText(graphics, 1, GameState.texts[80], left + 11, top + statsHeaderHeight / 3, -1, 20, -1);
            TextRenderer.drawText(graphics, 1, countClearedIn(selectedTrack) + "/" + total, left + 8 + 112 - 14 - 3, top + statsHeaderHeight / 3, -1, 24, -1);
            int firstRow = statsBodyTop + (TextRenderer.textHeights[1] >> 2);
            TextRenderer.drawText(graphics, 1, GameState.texts[81], left + 11, top + firstRow, -1, 20, -1);
            int secondRow = firstRow + TextRenderer.lineHeights[1];
            TextRenderer.drawText(graphics, 1, GameState.texts[83], left + 11, top + secondRow, -1, 20, -1);
            TextRenderer.drawText(graphics, 1, String.valueOf(TrackScene.goalScore[selectedTrack]), left + 8 + 112 - 14 - 3, top + secondRow, -1, 24, -1);
            int thirdRow = secondRow + TextRenderer.lineHeights[1];
            TextRenderer.drawText(graphics, 1, GameState.texts[84], left + 11, top + thirdRow, -1, 20, -1);
            TextRenderer.drawText(graphics, 1, String.valueOf(TrackScene.bestScore[selectedTrack]), left + 8 + 112 - 14 - 3, top + thirdRow, -1, 24, -1);
            // Sprite 49 marks the header when every event of the track is cleared and the body
            // when the best score reaches the goal.
            if(countClearedIn(selectedTrack) == total) {
               Sprites.drawSprite(49, left + 113, top + statsHeaderHeight / 2, 0);
            }

            if(TrackScene.bestScore[selectedTrack] >= TrackScene.goalScore[selectedTrack]) {
               Sprites.drawSprite(49, left + 113, top + statsHeaderHeight + statsBodyHeight / 2, 0);
            }

            graphics.setColor(8421504);
            graphics.drawRect(left + 8, top, 111, statsHeight - 1);
            graphics.fillRect(left + 8, top + statsHeaderHeight, 112, 1);
            graphics.fillRect(left + 8 + 112 - 14, top, 1, statsHeight);
         }

         if(panelStep == 3) {
            // Runs showTrackInfo on every paint, which re-measures the description and sets
            // trackPage back to 0 before the page is drawn.
            showTrackInfo(selectedTrack);
            int offset = cardX;
            graphics.setColor(169, 19, 27);
            int imageHeight = Sprites.spriteImages[55].getHeight();
            int imageWidth = Sprites.spriteImages[55].getWidth();
            int boxTop = 110 - (imageHeight >> 1);
            int boxHeight = imageHeight - (imageHeight >> 4);
            int textWidth = 128 - imageWidth - 4;
            int textX = 4 + (textWidth >> 1);
            graphics.fillRect(0, boxTop, 128, boxHeight);
            if(Sprites.spriteImages[55] != null) {
               // Tracks 0 and 1 use image 55, 2 and 3 use 58, 4 uses 56 and 5 uses 57, all placed
               // with image 55's size. Without image 55 the text spans nearly the whole width.
               if(selectedTrack != 0 && selectedTrack != 1) {
                  if(selectedTrack != 2 && selectedTrack != 3) {
                     if(selectedTrack == 4) {
                        graphics.drawImage(Sprites.spriteImages[56], 128 - imageWidth - offset, boxTop + boxHeight - imageHeight, 0);
                     } else if(selectedTrack == 5) {
                        graphics.drawImage(Sprites.spriteImages[57], 128 - imageWidth - offset, boxTop + boxHeight - imageHeight, 0);
                     }
                  } else {
                     graphics.drawImage(Sprites.spriteImages[58], 128 - imageWidth - offset, boxTop + boxHeight - imageHeight, 0);
                  }
               } else {
                  graphics.drawImage(Sprites.spriteImages[55], 128 - imageWidth - offset, boxTop + boxHeight - imageHeight, 0);
               }
            } else {
               textWidth = 120;
               textX = 64;
            }

            TextRenderer.drawWrapped(graphics, trackPages[selectedTrack][trackPage], GameState.texts, textX, boxTop + (boxHeight >> 1), textWidth, 1, -1, (TextRenderer.lineHeights[1] >> 1) + (TextRenderer.lineHeights[1] >> 2), 17, 2, true);
         }

         if(panelStep == 4) {
            graphics.setColor(169, 19, 27);
            // Draws a coloured bar behind the question (text 227) and a black bar behind the two
            // options, text 43 at x 42 and text 42 at x 85.
            graphics.fillRect(0, 98 - TextRenderer.textHeights[1] - (TextRenderer.lineHeights[0] >> 1), 128, TextRenderer.lineHeights[0]);
            graphics.setColor(0);
            graphics.fillRect(0, 98 + TextRenderer.textHeights[1] - (TextRenderer.lineHeights[0] >> 1), 128, TextRenderer.lineHeights[0]);
            TextRenderer.drawText(graphics, 0, GameState.texts[227], 64, 98 - TextRenderer.textHeights[1], -1, 3, -1);
            TextRenderer.drawText(graphics, 0, GameState.texts[43], 42, 98 + TextRenderer.textHeights[1], -1, 3, -1);
            TextRenderer.drawText(graphics, 0, GameState.texts[42], 85, 98 + TextRenderer.textHeights[1], -1, 3, -1);
            // The blinking arrows frame whichever option the cursor is on, using the same 4-in-6
            // frame blink as the other cursors.
            int cursorX = playSelected?85:42;
            if(GameState.frameCounter % 6 >= 2) {
               Sprites.drawSprite(14, cursorX - 16, 98 + TextRenderer.textHeights[1], 0);
               Sprites.drawSprite(15, cursorX + 16, 98 + TextRenderer.textHeights[1], 0);
            }
         }

         // Advances the heading reveal by two per frame, whatever the step.
         fadeTick += 2;
         return;
      }
      case 10:
         paintSky(graphics);
         paintTitle(graphics);
         if(stateTicks >= 6) {
            // Help text appears after 6 ticks, with a page counter such as "2/18" near the bottom.
            TextRenderer.drawWrapped(graphics, helpPages[helpPage], GameState.texts, 64, helpY, 120, 1, -1, helpSpacing, 17, 0, false);
            TextRenderer.drawText(graphics, 0, helpPage + 1 + "/" + helpPages.length, 64, 160 - TextRenderer.lineHeights[0], -1, 17, -1);
            Sprites.drawSprite(14, 48, 150, 0);
            Sprites.drawSprite(15, 80, 150, 0);
            return;
         }
         break;
      case 11:
         paintSky(graphics);
         paintTitle(graphics);
         if(stateTicks >= 6) {
            TextRenderer.drawWrapped(graphics, infoText[0], GameState.texts, 64, 70, 120, 1, -1, TextRenderer.lineHeights[1] + 1, 17, 0, false);
            return;
         }
         break;
      case 12:
         paintSky(graphics);
         paintTitle(graphics);
         paintConfirm(graphics);
         return;
      case 14:
         paintSky(graphics);
         paintTitle(graphics);
         if(stateTicks > 0) {
            // bounceY moves one pixel per frame with the triangle wave, while bounceX moves only
            // on ticks that are multiples of 30, so the highlight and portrait bob mostly
            // vertically.
            if(!bounceBack) {
               if(++bounceStep > 10) {
                  bounceBack = true;
               } else {
                  ++bounceY;
                  if(stateTicks % 30 == 0) {
                     ++bounceX;
                  }
               }
            } else if(--bounceStep <= 0) {
               bounceBack = false;
            } else {
               --bounceY;
               if(stateTicks % 30 == 0) {
                  --bounceX;
               }
            }
         }

         if(stateTicks > 0) {
            // Sprite 369 highlights the row under the cursor; on row 0 blinking arrows sit either
            // side of the name, spaced by half the name's length.
            if(OptionList.cursor == 0) {
               short arrowOffset = Sprites.spriteInfo[369][6];
               Sprites.drawSprite(369, 48 - bounceX, 80 - bounceY, 0);
               if((GameState.frameCounter & 7) <= 2) {
                  Sprites.drawSprite(14, 48 - (characterName.length() >> 1) * TextRenderer.textHeights[1], arrowOffset + 80, 0);
                  Sprites.drawSprite(15, 48 + (characterName.length() >> 1) * TextRenderer.textHeights[1], arrowOffset + 80, 0);
               }
            } else if(OptionList.cursor == 1) {
               Sprites.drawSprite(369, 64 - bounceX, 96 - bounceY, 0);
            }

            TextRenderer.drawText(graphics, 1, characterNames[characterPreview], 48, 80, 0, 17, -1);
            TextRenderer.drawText(graphics, 1, !bonusUnlocked?GameState.texts[149]:GameState.texts[148], 64, 96, 0, 17, -1);
            Sprites.drawSprite(28 + characterPreview, 96 - bounceX, 80 + bounceY, 17);
            graphics.setColor(169, 19, 27);
            graphics.fillRect(0, 110, 128, 70);

            // Bio paragraphs are stacked below y 110; TextRenderer.lineCount after each
            // drawWrapped gives how far to move down for the next one.
            for(int line = 0, bioY = 110, bioSpacing = (TextRenderer.lineHeights[1] >> 1) + (TextRenderer.lineHeights[1] >> 2); line < characterBios[characterPreview].length; ++line) {
               TextRenderer.drawWrapped(graphics, characterBios[characterPreview][line], GameState.texts, 64, bioY, 128, 1, -1, bioSpacing, 17, 0, true);
               bioY += TextRenderer.lineCount * bioSpacing;
            }
         }

         if(OptionList.cursor == 1) {
            // On row 1 the left soft key is 4 until bonusUnlocked is set, then 1; otherwise it is
            // hidden.
            GameCanvas.leftSoftKey = !bonusUnlocked?(byte)4:(byte)1;
            return;
         }

         GameCanvas.leftSoftKey = 0;
         return;
      case 16:
      case 17:
      case 18:
      case 19:
         paintSky(graphics);
         paintTitle(graphics);
         if(stateTicks >= 6) {
            paintList(graphics);
         }

         if(GameState.state == 19) {
            graphics.setColor(0);
            // Shows tricksUnlocked as a percentage of five: 3 unlocked prints 60 followed by text
            // 106.
            TextRenderer.drawText(graphics, 1, TrackScene.tricksUnlocked * 100 / 5 + GameState.texts[106], 64, 160, -1, 65, -1);
            return;
         }
         break;
      case 20:
      case 21:
      case 22: {
         paintSky(graphics);
         int frame = 0;
         // Picks frame 32 + frame from the character and the track's parity: character 0 gets 0 or
         // 2, character 1 gets 1 or 2 and character 2 gets 0 or 1, alternating with even and odd
         // tracks.
         if(character == 0) {
            frame = selectedTrack % 2 == 0?0:2;
         } else if(character == 1) {
            frame = 1 + selectedTrack % 2;
         } else if(character == 2) {
            frame = selectedTrack % 2;
         }

         // Falls back to a 50-pixel box and a full-width text area when sprite 29 is not loaded;
         // otherwise its height and a third of its width size the box.
         int imageHeight = 50;
         int imageWidth = 0;
         if(Sprites.spriteImages[29] != null) {
            imageHeight = Sprites.spriteImages[29].getHeight();
            imageWidth = Sprites.spriteImages[29].getWidth() / 3;
         }

         int boxHeight = imageHeight - (imageHeight >> 4);
         int boxTop = 147 - boxHeight;
         int textWidth = 128 - imageWidth - 4;
         int textX = 4 + (textWidth >> 1);
         graphics.setColor(169, 19, 27);
         graphics.fillRect(0, boxTop, 128, boxHeight);
         Sprites.drawSprite(frame + 32, 128, boxTop + boxHeight, 0);
         TextRenderer.drawWrapped(graphics, newTrackTexts[selectedTrack], GameState.texts, textX, boxTop + (boxHeight >> 1), textWidth, 1, -1, (TextRenderer.lineHeights[1] >> 1) + (TextRenderer.lineHeights[1] >> 2), 17, 2, true);
         paintTitle(graphics);
         break;
      }
      case 99:
         paintSky(graphics);
         OptionList.draw(graphics);
         return;
      default:
         break;
      }

   }

   /**
    * Each call steps the title colour one eightieth of the way between two neighbouring entries of
    * titleColors; after step 80 it takes the next pair, wrapping over all nine entries.
    */
   static void updateTitleColor() {
      if(++fadeStep > 80) {
         fromRed = titleColors[colorIndex][0];
         fromGreen = titleColors[colorIndex][1];
         fromBlue = titleColors[colorIndex][2];
         if(++colorIndex >= titleColors.length) {
            colorIndex = 0;
         }

         toRed = titleColors[colorIndex][0];
         toGreen = titleColors[colorIndex][1];
         toBlue = titleColors[colorIndex][2];
         fadeStep = 0;
         return;
      }

      if(fadeStep < 80) {
         // Straight linear blend: from {0, 80, 150} to {40, 40, 150} at step 40 gives red 0 + 40 *
         // 40 / 80 = 20 and green 80 - 40 * 40 / 80 = 60.
         titleRed = (short)(fromRed + (toRed - fromRed) * fadeStep / 80);
         titleGreen = (short)(fromGreen + (toGreen - fromGreen) * fadeStep / 80);
         titleBlue = (short)(fromBlue + (toBlue - fromBlue) * fadeStep / 80);
      }

   }

   /**
    * Fills the screen with a background colour that drifts through a 2550-tick cycle, then draws
    * the title sprite and the bottom image; paint calls it first so everything else lands on top.
    */
   private static void paintSky(Graphics graphics) {
      updateTitleColor();
      // (skyTick + 1) / 2550 equals 1 only when skyTick is 2549, so the cycle restarts at 0 with
      // the starting colour 255, 185, 100.
      if((skyTick + 1) / skyCycle == 1) {
         skyTick = 0;
         skyRed = 255;
         skyGreen = 185;
         skyBlue = 100;
      } else {
         ++skyTick;
      }

      if(skyTick < skyPhase1) {
         if(skyTick / 255 != 0 && skyTick / 255 != 1) {
            if(skyTick / 255 == 2 || skyTick / 255 >= 3) {
               // (skyTick - 1) / 255 < 2 holds only on tick 510, the first tick of band 2, so the
               // colour is set once there and then drifts down in band 2 and up in band 3.
               if((skyTick - 1) / 255 < 2) {
                  skyRed = 128;
                  skyGreen = 167;
                  skyBlue = 227;
               }

               if(skyTick / 255 == 2 && skyTick % 4 == 0) {
                  --skyRed;
                  --skyGreen;
               } else if(skyTick / 255 == 3 && skyTick % 4 == 0) {
                  ++skyRed;
                  ++skyGreen;
               }

               graphics.setColor(skyRed, skyGreen, skyBlue);
               graphics.fillRect(0, 0, 128, 160);
            }
         } else {
            // In bands 0 and 1 every fourth tick lowers red and raises blue, and ticks that are
            // also multiples of 7 lower green.
            if((skyTick / 255 == 0 || skyTick / 255 == 1) && skyTick % 4 == 0) {
               --skyRed;
               ++skyBlue;
               if(skyTick % 7 == 0) {
                  --skyGreen;
               }
            }

            graphics.setColor(skyRed, skyGreen, skyBlue);
            graphics.fillRect(0, 0, 128, 160);
         }
      } else if(skyTick >= skyPhase1 && skyTick < skyPhase2) {
         if(skyTick / 255 != 4 && skyTick / 255 != 5) {
            if(skyTick / 255 == 6) {
               // Tick 1530 is the only one in band 6 where (skyTick - 1) / 255 < 6, so the colour
               // is set once there before dimming every third tick.
               if((skyTick - 1) / 255 < 6) {
                  skyRed = 127;
                  skyGreen = 166;
                  skyBlue = 227;
               }

               if((skyTick / 255 == 6 || skyTick / 255 == 7) && skyTick % 3 == 0) {
                  --skyRed;
                  --skyGreen;
                  if(skyTick % 4 == 0) {
                     --skyBlue;
                  }
               }

               graphics.setColor(skyRed, skyGreen, skyBlue);
               graphics.fillRect(0, 0, 128, 160);
            }
         } else {
            if(skyTick / 255 == 4 && skyTick % 4 == 0) {
               --skyRed;
               --skyGreen;
            } else if(skyTick / 255 == 5 && skyTick % 4 == 0) {
               ++skyRed;
               ++skyGreen;
            }

            graphics.setColor(skyRed, skyGreen, skyBlue);
            graphics.fillRect(0, 0, 128, 160);
         }
      } else if(skyTick >= skyPhase2 && skyTick < skyCycle) {
         // Tick 1785 is the only one in this part where (skyTick - 1) / 255 < 7, so the colour is
         // set once before band 7 dims it and bands 8 and 9 brighten it back.
         if((skyTick - 1) / 255 < 7) {
            skyRed = 42;
            skyGreen = 81;
            skyBlue = 206;
         }

         if(skyTick / 255 == 7) {
            if(skyTick % 6 == 0) {
               --skyRed;
               --skyGreen;
               if(skyTick % 7 == 0) {
                  --skyBlue;
               }
            }

            graphics.setColor(skyRed, skyGreen, skyBlue);
            graphics.fillRect(0, 0, 128, 160);
         } else if(skyTick / 255 == 8 || skyTick / 255 == 9) {
            if(skyTick % 5 == 0) {
               --skyBlue;
            }

            if(skyTick % 4 == 0) {
               ++skyGreen;
            }

            if(skyTick % 2 == 0) {
               ++skyRed;
            }

            graphics.setColor(skyRed, skyGreen, skyBlue);
            graphics.fillRect(0, 0, 128, 160);
         }
      }

      int titleY = 8;
      if(GameState.state == 5 || GameState.state == 6 || GameState.state == 7) {
         // On the track screens the title moves with the panel, offset by how far panelY is from
         // panelTargets[0] (120).
         titleY = 8 + panelY - panelTargets[0];
      }

      // Sprite 6 is centred using the width of sprite 7.
      Sprites.drawSprite(6, 64 - (Sprites.spriteImages[7].getWidth() >> 1), titleY, 0);
      if(Sprites.spriteImages[52] != null) {
         graphics.drawImage(Sprites.spriteImages[52], 0, 160 - Sprites.spriteImages[52].getHeight(), 0);
      }

   }

   private static void paintTitle(Graphics graphics) {
      // The heading colour is the fading title colour subtracted from 205, so {0, 80, 150} gives
      // 205, 125, 55.
      graphics.setColor(205 - titleRed, 205 - titleGreen, 205 - titleBlue);
      // Headings appear from the third tick of a state, upper-cased and placed by state: track
      // screens at (64, 80), states 1 and 12 at (64, 40), most list and option states at (48, 50),
      // and the rest at (64, 80).
      if(titleIds[GameState.state] != -1 && stateTicks >= 2) {
         if(GameState.state == 5 || GameState.state == 7 || GameState.state == 6) {
            TextRenderer.drawText(graphics, 0, GameState.texts[titleIds[GameState.state]].toUpperCase(), 64, 80, -1, 17, -1);
            return;
         }

         if(GameState.state == 1) {
            TextRenderer.drawText(graphics, 0, GameState.texts[titleIds[GameState.state]].toUpperCase(), 64, 40, -1, 17, -1);
            return;
         }

         if(GameState.state != 2 && GameState.state != 3) {
            if(GameState.state == 8 || GameState.state == 16 || GameState.state == 17 || GameState.state == 18 || GameState.state == 19 || GameState.state == 14 || GameState.state == 9 || GameState.state == 15 || GameState.state == 10 || GameState.state == 11) {
               TextRenderer.drawText(graphics, 0, GameState.texts[titleIds[GameState.state]].toUpperCase(), 48, 50, -1, 17, -1);
               return;
            }

            if(GameState.state == 12) {
               TextRenderer.drawText(graphics, 0, GameState.texts[titleIds[GameState.state]].toUpperCase(), 64, 40, -1, 17, -1);
               return;
            }
         }

         TextRenderer.drawText(graphics, 0, GameState.texts[titleIds[GameState.state]].toUpperCase(), 64, 80, -1, 17, -1);
      }
   }

   /**
    * Sets up an empty list box; the two font arguments are ignored and labels always use font 0
    * with values in font 1. With an 80-pixel box and a 22-pixel row, 3 rows are visible.
    */
   static void setupList(int x, int y, int width, int height, int labelFontId, int valueFontId) {
      listY = y;
      listX = x;
      listWidth = width;
      listHeight = height;
      labelFont = 0;
      valueFont = 1;
      rowCount = 0;
      scroll = 0;
      listRowHeight = TextRenderer.lineHeights[0] + TextRenderer.lineHeights[1];
      visibleRows = height / listRowHeight;
      if(rowLabels == null) {
         rowLabels = new String[15];
      }

      if(rowValues == null) {
         rowValues = new String[15];
      }

   }

   /**
    * Appends a row with no bounds check against the 15-slot arrays; the callers here add at most
    * 10 rows, in the trick list.
    */
   private static void addListRow(String label, String value) {
      rowLabels[rowCount] = label;
      rowValues[rowCount] = value;
      ++rowCount;
   }

   /**
    * Moves scroll one row per input and clamps it between 0 and rowCount - visibleRows: 10 rows
    * with 3 visible stop at 7. States above 100 react to any tap in the top or bottom area, while
    * menu states need touchState 1 for a tap to count.
    */
   static void scrollList() {
      if(GameState.state > 100) {
         if(!GameCanvas.consumeKey((byte)0, true) && !GameCanvas.consumeKey((byte)12, true) && !GameCanvas.consumeTapInArea(0, 0, 128, 75, false, true)) {
            if((GameCanvas.consumeKey((byte)1, true) || GameCanvas.consumeKey((byte)18, true) || GameCanvas.consumeTapInArea(0, 90, 128, 160, false, true)) && ++scroll >= rowCount - visibleRows) {
               scroll = rowCount - visibleRows;
               return;
            }
         } else if(--scroll < 0) {
            scroll = 0;
            return;
         }
      } else if(!GameCanvas.consumeKey((byte)0, true) && !GameCanvas.consumeKey((byte)12, true) && (!GameCanvas.consumeTapInArea(0, 0, 128, 75, false, true) || GameCanvas.touchState != 1)) {
         if((GameCanvas.consumeKey((byte)1, true) || GameCanvas.consumeKey((byte)18, true) || GameCanvas.consumeTapInArea(0, 90, 128, 160, false, true) && GameCanvas.touchState == 1) && ++scroll >= rowCount - visibleRows) {
            scroll = rowCount - visibleRows;
         }
      } else if(--scroll < 0) {
         scroll = 0;
         return;
      }

   }

   static void paintList(Graphics graphics) {
      int row = scroll;
      // Centres the visible rows in the box; each row is drawn 6 pixels further right than the one
      // above it, with its value 8 pixels below its label.
      int margin = (listHeight - visibleRows * listRowHeight) / 2;
      int rowY = listY + margin;

      for(int line = 0; line < visibleRows; ++line) {
         TextRenderer.drawText(graphics, labelFont, rowLabels[row], listX + (line + 1) * 6, rowY, -1, 20, -1);
         TextRenderer.drawText(graphics, valueFont, rowValues[row], listX + (line + 1) * 6, rowY + 8, -1, 20, -1);
         rowY += listRowHeight;
         ++row;
      }

      // Blinking arrows show above the list when rows are scrolled off the top and below it when
      // rows remain past the bottom.
      if(GameState.frameCounter % 6 >= 2) {
         if(scroll > 0) {
            Sprites.drawSprite(16, listX + listWidth / 2, listY - 10, 0);
         }

         if(scroll + visibleRows < rowCount) {
            Sprites.drawSprite(17, listX + listWidth / 2, listY + listHeight - 3, 0);
         }
      }

   }

   /**
    * The font arguments and cancelable and defaultYes are ignored: the message uses font 0,
    * buttons font 1, and the box opens on decline. Height is 20 + message lines + one button line
    * + 20; with two lines of 12 and buttons of 10 it is 74, so confirmTop = centerY - 37 and the
    * buttons sit at confirmTop + 54.
    */
   static void setupConfirm(int centerY, int textId, int messageFont, int choiceFont, boolean cancelable, boolean defaultYes) {
      confirmFont = 0;
      buttonFont = 1;
      confirmDone = false;
      confirmAccepted = false;
      yesFirst = true;
      messageId[0] = (short)textId;
      byte lines = TextRenderer.wrapText(messageId, GameState.texts, 120, 0, -1);
      confirmHeight = 20 + TextRenderer.lineHeights[0] * lines + TextRenderer.lineHeights[1] + 20;
      confirmButtonsY = (confirmTop = centerY - confirmHeight / 2) + confirmHeight - 10 - TextRenderer.lineHeights[buttonFont];
   }

   /**
    * A tap in the left half selects accept and in the right half decline, without committing; left
    * or right keys toggle, confirm keys commit the current choice and back commits a decline.
    */
   static void updateConfirm() {
      if(GameCanvas.consumeTapInArea(0, 40, 64, 140, false, true)) {
         confirmAccepted = true;
      } else if(GameCanvas.consumeTapInArea(64, 40, 128, 140, false, true)) {
         confirmAccepted = false;
      }

      if(!GameCanvas.consumeKey((byte)2, true) && !GameCanvas.consumeKey((byte)14, true) && !GameCanvas.consumeKey((byte)16, true) && !GameCanvas.consumeKey((byte)3, true)) {
         if(!GameCanvas.consumeKey((byte)4, true) && !GameCanvas.consumeKey((byte)15, true) && !GameCanvas.consumeKey((byte)5, true) && !GameCanvas.hitButton(0, true)) {
            if(GameCanvas.consumeKey((byte)6, true) || GameCanvas.hitButton(1, true)) {
               confirmAccepted = false;
               confirmDone = true;
            }
            return;
         }

         confirmDone = true;
         return;
      }

      confirmAccepted = !confirmAccepted;
   }

   static void paintConfirm(Graphics graphics) {
      TextRenderer.drawWrapped(graphics, messageId, GameState.texts, 64, confirmTop + 10 + (TextRenderer.textHeights[1] >> 2), 120, confirmFont, -1, TextRenderer.lineHeights[confirmFont], 17, 0, false);
      // With yesFirst set, the left option (text 42) is highlighted when confirmAccepted is true,
      // matching the left-half tap in updateConfirm.
      boolean firstSelected = yesFirst && confirmAccepted || !yesFirst && !confirmAccepted;
      TextRenderer.drawText(graphics, buttonFont, GameState.texts[yesFirst?42:43].toUpperCase(), 32, confirmButtonsY, -1, 17, -1);
      boolean secondSelected = !firstSelected;
      TextRenderer.drawText(graphics, buttonFont, GameState.texts[!yesFirst?42:43].toUpperCase(), 96, confirmButtonsY, -1, 17, -1);
      if(GameState.frameCounter % 6 >= 2) {
         Sprites.drawSprite(14, 32 + (secondSelected?64:0) - 16, confirmButtonsY + (TextRenderer.textHeights[1] >> 1), 0);
         Sprites.drawSprite(15, 32 + (secondSelected?64:0) + 16, confirmButtonsY + (TextRenderer.textHeights[1] >> 1), 0);
      }

   }

   /**
    * The first five tricks always show their description. Tricks 6 to 9 show it only once
    * tricksUnlocked exceeds their position and text 105 otherwise, and the tenth row needs
    * tricksUnlocked above 4; with 2 unlocked, rows 6 and 7 are described and rows 8 to 10 show
    * 105.
    */
   static void fillTrickRows() {
      for(int i = 0; i < 5; ++i) {
         addListRow(GameState.texts[trickTexts[i][0]], GameState.texts[trickTexts[i][1]]);
      }

      for(int i = 0; i < 4; ++i) {
         if(TrackScene.tricksUnlocked > i) {
            addListRow(GameState.texts[trickTexts[i + 5][0]], GameState.texts[trickTexts[i + 5][1]]);
         } else {
            addListRow(GameState.texts[trickTexts[i + 5][0]], GameState.texts[105]);
         }
      }

      if(TrackScene.tricksUnlocked > 4) {
         addListRow(GameState.texts[101], GameState.texts[102]);
         return;
      }

      addListRow(GameState.texts[101], GameState.texts[105]);
   }

   private static void queueMenuSprites() {
      // Only queues the ids; a later Sprites.loadSprites call, in state 99's update or the
      // character screen, actually loads them.
      Sprites.queue(new short[]{7, 51, 50, 52, 53, 6, 8, 34, 59, 54, 59, 55, 56, 57, 58, 9, 29});
   }

   /**
    * Starts a description at its first page and sizes the box for the longest page, so the box
    * keeps one size while paging.
    */
   private static void showTrackInfo(int track) {
      shownTrack = track;
      trackPage = 0;
      layoutTrackInfo(track, true);
   }

   private static void layoutTrackInfo(int track, boolean measureAll) {
      int maxLines = -1;
      if(measureAll) {
         // the box is sized for the longest page of the track
         for(int page = trackPages[track].length - 1; page >= 0; --page) {
            // Scans pages from last to first, wrapping each at 128 pixels in font 1 and keeping
            // the largest line count.
            if((pageLines = TextRenderer.wrapText(trackPages[track][page], GameState.texts, 128, 1, -1)) > maxLines) {
               maxLines = pageLines;
            }
         }

         // Lines are packed two pixels tighter than the font's line height. With 3 lines of 10 the
         // text is 3 * 8 + 2 = 26; with a 30-pixel minimum the box becomes 30 with 2 pixels of
         // padding, then 46 after the 16-pixel margin.
         if((pageTextHeight = maxLines * (TextRenderer.lineHeights[1] - 2) + 2) < minPageHeight) {
            pageHeight = minPageHeight;
            pagePadding = (minPageHeight - pageTextHeight) / 2;
         } else {
            pageHeight = pageTextHeight;
            pagePadding = 0;
         }

         pageHeight += 16;
         // Centres the box below the heading area: with textPairHeight 22 and a 46-pixel box,
         // pageY = 102 + (58 - 46) / 2 = 108.
         pageY = 80 + textPairHeight + (160 - (80 + textPairHeight) - pageHeight) / 2;
      } else {
         // Paging only re-wraps the current page so pageLines matches it; the box size from the
         // full measure is kept.
         pageLines = TextRenderer.wrapText(trackPages[track][trackPage], GameState.texts, 128, 1, -1);
      }
   }

   private static int sumScores() {
      int score = 0;

      // Adds the best scores of the first six tracks.
      for(int i = 0; i < 6; ++i) {
         score += TrackScene.bestScore[i];
      }

      return score;
   }

   private static int countCleared() {
      int count = 0;

      for(int i = 0; i < 6; ++i) {
         // The bound comes from bestEventScores while the flags come from eventCleared, so both
         // tables must be at least as long per track; countClearedIn uses the same pairing for a
         // single track.
         for(int j = 0; j < TrackScene.bestEventScores[i].length; ++j) {
            if(TrackScene.eventCleared[i][j]) {
               ++count;
            }
         }
      }

      return count;
   }

   static int countClearedIn(int slot) {
      int count = 0;

      for(int i = 0; i < TrackScene.bestEventScores[slot].length; ++i) {
         if(TrackScene.eventCleared[slot][i]) {
            ++count;
         }
      }

      return count;
   }

   private static int countUncleared() {
      int count = 0;

      // Unlike countCleared, walks every row of eventCleared with its own lengths.
      for(int i = 0; i < TrackScene.eventCleared.length; ++i) {
         for(int j = 0; j < TrackScene.eventCleared[i].length; ++j) {
            if(!TrackScene.eventCleared[i][j]) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Both state groups do the same thing: if music is on and a track other than 0 is playing,
    * restart track 0 looping. Track 0 is therefore not restarted when it is already playing, and
    * states not listed leave the music alone.
    */
   private static void playMenuMusic(int s) {
      switch(s) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 39:
      case 99:
         if(Music.enabled && Music.currentTrack != 0) {
            Music.stop();
            Music.play((byte)0, true, 200);
            return;
         }
         break;
      case 5:
      case 6:
      case 7:
      case 21:
      case 22:
         if(Music.enabled && Music.currentTrack != 0) {
            Music.stop();
            Music.play((byte)0, true, 200);
         }
         break;
      default:
         break;
      }

   }
}
