/*
 * Runs one race of a pseudo-3D driving game: run() loads the level assets and track data on its
 * own thread, then loops every 70 ms. Each pass consumes keys queued by keyPressed/keyReleased,
 * steps the cutscene scripts in animScripts, moves the player along the track and asks the canvas
 * to repaint, which calls paint(). updateTrack() turns the slope and curve bytes ahead of
 * trackPosition into per-row screen coordinates (segmentX, segmentY) and a row-to-object table
 * (objectAtSegment), which both paint() and collideObject() read. Most state is static and shared
 * with GMIDlet, StringTable, Upgrade and Sprite, so the loading flag lets only one instance run at
 * a time. loadState, saveState and readHeader share one persistent record layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game. Contains the game `run' loop
 */
public final class SpriteManager implements Runnable
{ 

  /* track data */
  private static final byte shakeOffsets[] = { 65, 53, 38, 30, 20, 13, 10, 5 };

  /**
   * Cumulative track distance at which each of the 30 perspective rows ends; rows near the player
   * cover one unit each and far rows cover many (the last spans 116..164). The last value, 165,
   * becomes windowLength, the look-ahead distance.
   */
  private static final short[] segmentEnds = { 1,2,3,4,5,6,7,8,9,10,11,13,14,16,17,19,21,23,26,28,32,35,40,45,52,61,73,90,116,165 };
  /**
   * Per-row divisors applied to the summed slope and curve of each row in updateTrack; they grow
   * with row index, so the same track bend shifts far rows less than near ones.
   */
  private static final short[] dampingDivisors = { 128,128,128,129,129,130,130,130,131,131,132,132,133,134,134,135,136,137,138,139,140,141,143,145,148,152,156,163,174,193 };

  /**
   * Lateral steering speed indexed by throttle >> 4; a throttle of 64 gives index 4 and a speed of
   * 12.
   */
  private static final byte steerStrengths[] = { 6, 7, 8, 10, 12, 14 };
  /* track perspective data */
  public static byte[] segmentIndex=null; /* maps a track distance to its segment */
  /**
   * Track distance covered by the whole perspective window; segmentIndex has this many entries.
   */
  public static int windowLength;
  /**
   * Screen y of the ground line, set in run() from the marker image height and the ground tile
   * height; paint() derives the sky/ground boundary from it.
   */
  private static int groundY;
  /**
   * Size of the speed and fuel bar images, cached by buildBanner; paint() scales the clip width of
   * each bar against barWidth.
   */
  private static int barWidth;
  private static int barHeight;
  /* game state data */
  public static  int bonusScore;
  public static  int prizeMoney;
  public static  int nearMissScore;
  public static  int cashEarned;
  public static  int winBonus;
  public static  int stuntScore;
  public static  int sessionScore;
  private StringTable display;
  private boolean paused;
  /* true when in cutscene */ 
  private boolean busy;
  public static long runningScore;
  /** frame time (updated every frame) */
  public static  int nowMillis;
  public static  int frameCount;
  public static  int scrollX, scrollY;
  public static  int screenWidth, screenHeight;
  /**
   * Key codes arrive on the UI thread and are parked here until the game loop consumes them; a
   * second press before the loop runs overwrites the first.
   */
  private  int pendingKey;
  private  int pendingKeyUp;
  private boolean hasPendingKey;
  private boolean hasPendingKeyUp;
  public static  Thread gameThread;
  /**
   * Start of race time in ms; raceTime is nowMillis minus this, so resume() and message dismissal
   * push it forward by the pause length to leave pauses out of the race time.
   */
  public long timeOrigin;
  /**
   * nowMillis when the game was paused or a message appeared, 0 while running; a nonzero value
   * also stops the race clock being drawn.
   */
  public long pauseStart;
  /**
   * True while an instance is loading or running; run() sleeps while it is set so that a new race
   * waits for the previous one to release the shared statics.
   */
  private static  boolean loading;
  /* level data  */
  public  int skyColor;
  public  int groundColor;
  public  int roadColor;
  /**
   * tileWidth plus tileGap, the horizontal repeat length of the parallax background.
   */
  public  int tilePeriod;
  public  int trackOffset;
  public  Image tileImage;
  public  int tileWidth, tileGap;
  /**
   * Screen height of one perspective row in pixels, read from the level data.
   */
  public  int unitHeight; /* rendering height */
  public  int drag;
  /**
   * Half-width of the drivable road measured from cameraX; crossing it slows the player, and
   * isOpposingLane compares against half of it.
   */
  public  static int hitRange; /* minimum player to edge distance */
  public int markerWidth;
  public int dragDivisor;
  /**
   * Number of perspective rows drawn, visibleSegments / unitHeight; it must not exceed 30 because
   * updateTrack indexes segmentEnds and dampingDivisors by row.
   */
  public static int segmentCount; /* number of drawn track rows */
  public static int centerSegment; /* index of center tile */
  /**
   * Per object type, the frames drawn at different distances; tileTypes holds each type's
   * behaviour code (coin, fuel, obstacle, finish and so on).
   */
  public static Image[][] imageBank;
  public static  byte[] tileTypes;
  public int trackLength; /* total number entries in track */
  public int finishPos;
  public  byte[] slopeData;
  /* location in track */
  public  static int cameraX;
  public byte[] curveData; 
  /* object data */
  public byte[] objectTypes; /* index into imageBank[] */
  public short[] objectOffsets; /* x offset in lanes */ 
  public  short[] objectPositions; /* location in track */ 
  /* temporary data */
  public static  Upgrade player;
  public static  int payoutBase;
  /** Array of sprites that represent the player's computer rivals */
  public static  Upgrade[] rivals;
  /**
   * Which of three vertical strips of the road and marker images to draw, advanced by animTick so
   * the road appears to scroll.
   */
  public int animRow; /* animation of tile row */
  public int animTick;
  public int trackPosition;
  /** Height of the track area */
  public static int visibleSegments;
  /** reference to `this' */
  public static SpriteManager current;
  private int helpScroll;
  public  String[] messageLines;
  private int messageHeight=-1;
  /**
   * Grows by 12 on every drawGradientBar call; it sizes the growing message box and gates key
   * handling and auto-dismissal of messages in run().
   */
  public static int messageReveal=0; /* limits text reveal effect */
  /**
   * One bit per hint dialog (left/right for three object categories) so each hint shows once while
   * that kind of object stays in the look-ahead window.
   */
  private int hintFlags;
  /**
   * Bits of the bottom banner to redraw: 1 the banner image, 2 the credits (blinking while
   * flashTimer runs), 4 the player's place.
   */
  public int hudFlags;
  /**
   * Counts down once per painted frame while the clock runs; credits are drawn on even values and
   * blanked on odd ones, so 26 gives 13 blinks before bit 2 of hudFlags clears.
   */
  private int flashTimer;
  /**
   * Direction of the next five curve bytes (-1, 0 or 1), recomputed in paint() when trendTimer
   * reaches 0; prevTrend keeps the old value.
   */
  public int trend;
  public int prevTrend;
  
  /**
   * Row index separating rows that bend with the new trend (beyond it) from rows still using
   * prevTrend; it shrinks every other moving frame, so a new bend sweeps from the horizon toward
   * the player.
   */
  public int trendTimer;
  /**
   * Steering action held down (2, 3, 5 or 6), 0 when none; set by startAction and cleared on
   * release by stopAction.
   */
  private int heldAction; /* steering control */
  /**
   * Remaining frames of the coasting slide after steering is released; the loop decrements before
   * use, so 8 yields lateral speeds 7 down to 1 in direction steerDir.
   */
  private int steerFrames;
  private int steerDir;
  private boolean brakeHeld;
  /**
   * Throttle targets for normal driving and boost; level events may replace them with a level byte
   * times 16.
   */
  public  static int lowSpeed=64, highSpeed=80; /* normal/fast speeds */
  public int targetSpeed=lowSpeed; /* current targeted vehicle speed */
  /* graphics state data */
  public short[] segmentY; 
  public short[] segmentX; 
  /** array of segments, containing object indices + 1 */
  public short[] objectAtSegment; 
  public static Sprite statusBar;
  public static Sprite dialog;
  /**
   * Horizontal base for the hint dialog; buildBanner adds the banner side margin to it.
   */
  public static int dialogX=128;
  private boolean racing;
  private boolean showBars;
  /* state data */
  public static int credits=1200;
  /**
   * Fuel in thousandths of the bar, 100000 being full; each distance step costs 20.
   */
  public static int fuel=100;
  public static int rank=0;
  public boolean boostReady;
  public int collected; /* collectibles count */
  /* game session data */
  public int totalTargets;
  public int hitTargets;
  public  String message;
  public static int highScoreCount=8; /* number of stored scores */
  public int raceTime;
  public Image badge;
  public static int bannerHeight;

  /**
   * Splits the screen into the play area and a bottom banner of the height of image 8, composes
   * the banner into a new image that replaces image 8, and places the status bar. Must run before
   * paint(), since paint redraws the banner from image 8 and positions HUD items from
   * screenHeight.
   */
  public static final void buildBanner(int width, int height, int topborder)
  {
    screenWidth = width;
    screenHeight = height;
    
    bannerHeight = GMIDlet.getImageHeight(8);
    screenHeight -= bannerHeight;

    Image trackImg = Image.createImage(screenWidth, bannerHeight);
    try { Thread.sleep(50); } catch (InterruptedException ex) { }
    
    Graphics g = trackImg.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, bannerHeight);
    g.drawImage(GMIDlet.images[8], screenWidth >> 1, 0, (Graphics.HCENTER|Graphics.TOP));
    /* draw stripes */
    int tw = GMIDlet.getImageWidth(8);
    
    // Shift binds looser than minus, so this is the side margin (screenWidth - tw) / 2; for a
    // width of 240 and an image 176 wide, h is 32.
    int h = screenWidth - tw >> 1;
    dialogX += h;
    Image stripe = GMIDlet.images[9];
    // Tiles the stripe outward from both edges of the centred image: each left copy ends at h and
    // each right copy starts at width - h, until h passes the screen edge.
    while (h > 0)
    {
      /* left */
      g.drawImage(stripe, h, 0, Graphics.RIGHT|Graphics.TOP);
      /* right */
      g.drawImage(stripe, width - h, 0, Graphics.LEFT|Graphics.TOP);
      h -= stripe.getWidth();
    }
    
    // drawNumber and drawFrame draw through GMIDlet.graphics, so that field is pointed at the
    // banner image for these calls and restored afterward.
    Graphics old = GMIDlet.graphics;
    GMIDlet.graphics = g;
    GMIDlet.drawNumber(18, 8, 1, (screenWidth >> 1) + 14, 16, 0, false);
    
    h = 0;
    // Places the softkey frame at the right edge when the two key codes differ, otherwise at the
    // left.
    if (GMIDlet.keyCodes[0] != GMIDlet.keyCodes[11])
    {
      h = screenWidth - GMIDlet.getImageWidth(19);
    }

    GMIDlet.drawImageCell(19, h, 22, 1, 2, 0, 0);
    GMIDlet.graphics = old;

    // The stripe image is no longer needed once drawn into the composite, and image 8 now holds
    // the finished banner that paint() copies each time hudFlags bit 1 is set.
    GMIDlet.images[9] = null;
    GMIDlet.images[8] = trackImg;
    statusBar.posX = screenWidth - (screenWidth/5);
    statusBar.posY = screenHeight - 40;
    barWidth = GMIDlet.getImageWidth(10);
    barHeight = GMIDlet.getImageHeight(10);
  }

  public SpriteManager( StringTable owner)
  {
    display = owner;
  }

  private boolean dismissMessage = false;
  /**
   * Prepares a new race: stops every cutscene script, builds the distance-to-row table on first
   * use, resets HUD flags, credits and score counters, and leaves the game paused until resume().
   */
  public final void resetRace()
  {
    /* reset messages */
    int i;
    // Clearing the read position stops the script; the wait and loop counters are cleared so
    // startScript later begins from a clean state.
    for (i = 0; i < animScripts.length; i++)
    {
      short[] p = animScripts[i];
      p[0] = 0;
      p[1] = 0;
      p[2] = 0;
    }

    paused = true;
    // Each distance i gets the first row whose end exceeds it, for example 0 maps to row 0, 11 and
    // 12 to row 11, and 13 to row 12; one increment per step works because the ends rise by at
    // least one.
    if (segmentIndex == null)
    {
      windowLength = segmentEnds[segmentEnds.length-1];
      segmentIndex = new byte[windowLength];
      int pos = 0;
      for (i = 0; i < windowLength; i++)
      {
        if (i >= segmentEnds[pos])
        {
          pos++;
        }
        segmentIndex[i] = (byte)pos;
      }
    }
    // Row under the middle of the window: segmentIndex[82] is 27 because row 27 covers distances
    // 73..89; drawObject divides by it to pick a distance frame.
    centerSegment = segmentIndex[windowLength >> 1];
    hintFlags = 0; 
    hudFlags = 7;
    animTick = 0;
    flashTimer = 1;

    showBars = true;
    credits = StringTable.bonusTime;
    prizeMoney = 0;
    cashEarned = winBonus = nearMissScore = stuntScore = bonusScore =0;
    runningScore = StringTable.totalScore;
    sessionScore = collected = hitTargets = 0;

  }

  /**
   * Indices of the scripts played at race start, on a win and on a loss; the end of a win or lose
   * script sets the last two to -1 so showResults then builds the menus instead of restarting the
   * script.
   */
  private int startScript = 0, winScript = 1, loseScript = 2;
  /**
   * Ends the race. When the matching win or lose script exists it only computes rank and prize and
   * starts that script; the script's end calls back here with both scripts disabled, and that call
   * stops the game loop and builds the result menus.
   */
  public final void showResults(boolean win)
  {
    player.finishRound();
    rank = 0;
    if (win) 
    {
      if (winScript >= 0)
      {
        Upgrade.prepareResults();
        // Upgrade.prepareResults orders Upgrade.all; the player's position in it, starting at 1,
        // becomes the rank.
        for (int i = 0; i < Upgrade.all.length; i++)
        {
          if (Upgrade.all[i] == player)
          {
            rank = i+1;
          }
        }

        // Prize scales with payoutBase over the player's finishTime and is rounded down to
        // hundreds; payoutBase 5 with finishTime 700 gives 110000 / 700 = 157, stored as 100.
        int d = (payoutBase * 22000);
        d /= player.finishTime;
        if (d < 0) d *= -1;
        prizeMoney += d;
        prizeMoney /= 100;
        prizeMoney *= 100;
        this.startScript(winScript, null);
        return;
      }
    }
    else
    {
      if (loseScript >= 0)
      {
        this.startScript(loseScript, null);
        return;
      }
    }
    // Each collected item is worth 10000 stunt points, and reaching every coin-type target adds a
    // 15000 bonus; counted once, when the race is over.
    stuntScore += (collected * 10000);
    if (hitTargets == totalTargets) winBonus += 15000;
    // Clearing gameThread makes the run loop exit at its next check.
    gameThread = null;
    ScrollMenu mr = null, mh = null, ms = null;
    MenuItem item = null;
    int itemw = display.getWidth()-20, i;
    // On a win two extra menus come first: mr with a single entry and mh listing every car's
    // formatted finishTime, then ms, the summary every outcome reaches.
    if (win)
    {
      mr = new ScrollMenu(itemw, display.getHeight(), -1, -1);
      mr.flags = 260;
      mr.originX = 5;
      mr.originY = 20;
      mr.anchor = Graphics.TOP|Graphics.LEFT;
      mr.addEntry(2, StringTable.labels[8]);
      mr.listener = display;

      mh = new ScrollMenu(itemw, display.getHeight(), -1, -1);
      mh.flags = 257;
      mh.originX = 5;
      mh.originY = 20;
      mh.anchor = Graphics.TOP|Graphics.LEFT;
      mh.addEntry(1, StringTable.labels[6]);
      mh.listener = display;

      Upgrade u;
      for (i = 0; i < Upgrade.all.length; i++)
      {
        u = Upgrade.all[i];
        if (u != null)
        {
          item = new MenuItem(7, u.title, formatTime(u.finishTime), itemw);
          item.font = 2;
          if (u == player)
          {
            // The player's finishing index i adds (7 - i) * 3000, so first place earns 21000.
            bonusScore += ((7-i) * 3000);
            rank = i+1;
          }
          if (i == 0) item.offsetY = 8; 
          mh.addItem(item);
        }
      }
      /* rank bonus */
      i = 10;
      // The label chosen differs for campaign levels before the last one; the rank number is
      // appended to it.
      if (StringTable.campaignMode && StringTable.levelIndex < StringTable.levelCount-1) i = 7;
      item = new MenuItem(1, -1, StringTable.labels[i]+" "+rank);
      item.offsetY = 8;
      mh.addItem(item);

    }
    ms = new ScrollMenu(itemw, display.getHeight(), -1, -1);
    ms.flags = 258;
    ms.anchor = Graphics.TOP|Graphics.LEFT;
    ms.originX = 5;
    ms.originY = 20;
    ms.addEntry(2, StringTable.texts[32]);
    ms.refresh();
    ms.listener = display;

    // Menu chain: mr leads to mh through both backItem and parent, mh leads to ms; mr is entered
    // only in campaign mode with at least 1000 credits, otherwise mh, and ms on a loss.
    ScrollMenu m  = ms;
    if (win)
    {
      mr.backItem = new MenuItem(3, 23, mh);
      mr.parent = new MenuItem(3, 24, mh);
      mr.refresh();

      mh.backItem = new MenuItem(3, 0, ms);
      if (StringTable.campaignMode && credits >= 1000) 
        m = mr;
      else
        m = mh;
      mh.refresh();
    }
    display.finishLevel(m, ms, win);

  }



  /**
   * Unpauses the game, refreshes last frame time.
   */
  public final void resume()
  {
    // Clears the pause flag and credits the paused interval back to timeOrigin so raceTime skips
    // the pause; while a message is showing the credit is left to its dismissal, which does the
    // same shift.
    paused = false;
    if (pauseStart > 0 && messageLines == null)
    {
      timeOrigin+=nowMillis-pauseStart;
      pauseStart = 0;
    }
    hudFlags = 7;
    flashTimer = 1;
  }

  /**
   * Pauses game, records the pause moment
   */
  public final void pause()
  {
    // Drops queued input and held steering so nothing fires on return, and records the first pause
    // moment only.
    hasPendingKey = false;
    heldAction = 0;
    paused = true;
    if (pauseStart == 0) pauseStart = nowMillis;

  }

  /**
   * A '#' press starts collecting the next three key characters; if they spell the code below, the
   * player is moved ten units before the finish line position.
   */
  private StringBuffer cheatBuffer= new StringBuffer(3);
  private boolean typingCode;

  /**
   * KeyListener interface implementation
   */
  public final void keyPressed( int keyCode )
  {
    if (typingCode)
    {
      cheatBuffer.append( (char)keyCode );
      if (cheatBuffer.length() == 3)
      {
        if (cheatBuffer.toString().equals("56*"))
        {
          /* jump close to the finish line */
          trackPosition = (finishPos - 10);
          return;
        }
        cheatBuffer.setLength(0);
        typingCode = false;
      }
    }
    else if (keyCode == '#')
    {
      typingCode = true;
    }

    // Input is ignored while paused or while a script blocks it; messages still accept keys
    // because run() uses them to scroll and dismiss.
    if (paused || (busy && messageLines == null))
    {
      return;
    }
    pendingKey = keyCode;
    hasPendingKey = true;
    return;
  }

  /**
   * Handles a key release: releasing the held steering key starts an eight-frame slide in the same
   * direction, and releasing brake clears brakeHeld.
   */
  public final void stopAction(int type)
  {
    if (type == heldAction)
    {
      /* schedule the end of steering slide */
      heldAction = 0;
      switch (type)
      {
        case 2:   /* right */
        case 5:   /* right harder */
          steerFrames = 8;
          steerDir = 1;
          break;
        case 3:   /* left */
        case 6:   /* left harder */
          steerFrames = 8;
          steerDir = -1;
          break;
      }
    }
    else if (type == 4)
    {
      brakeHeld = false;
    }
  }
  /**
   * Queues a release for the game loop under the same conditions as keyPressed.
   */
  public final void keyReleased( int keyCode )
  {
    if (paused || (busy && messageLines == null))
    {
      return;
    }
    pendingKeyUp = keyCode;
    hasPendingKeyUp = true;
    return;
  }

  /**
   * Applies a key press: boost picks highSpeed once the throttle has reached lowSpeed, steering
   * registers only while moving, and brake first drops the target back to lowSpeed.
   */
  private void startAction(int type)
  {
    switch (type)
    {
      case 1:   /* boost */
        if (player.throttle >= lowSpeed) targetSpeed = highSpeed;
        else targetSpeed = lowSpeed;
        break;
      case 2:   /* right */
      case 3:   /* left */
      case 5:   /* right fast */
      case 6:   /* left fast */
        if (player.throttle > 0) heldAction = type; 
        break;
      case 4:   /* brake */
        brakeHeld = true;
        if (player.throttle > lowSpeed) 
          targetSpeed = lowSpeed;
        break;
    }
  }

  /**
   * Draws the message box growing by 12 pixels per call: m rows of every other horizontal line,
   * coloured between cs and ce in proportion to m / height, then a black outline. With height 100
   * after five calls, m is 60 and the colour sits 60% of the way to ce.
   */
  public final static void drawGradientBar(
      int left, 
      int top, 
      int width, 
      int height, int cs, int ce)
  {
    // messageReveal is shared with run(), which waits for it to reach twice the box height before
    // taking keys and auto-dismisses when it exceeds 240 per line.
    messageReveal+= 12;
    int m = messageReveal;
    if (m > height) m = height;

    int red1 = (cs & 0x00ff0000) >> 16;
    int green1 = (cs & 0x0000ff00) >> 8;
    int blue1 = cs & 0x000000ff;

    int red2 = (ce & 0x00ff0000) >> 16;
    int green2 = (ce & 0x0000ff00) >> 8;
    int blue2 = ce & 0x000000ff;

    // Each channel is interpolated separately; the mask keeps the result in 0..255 before the
    // channels are packed back into RGB.
    int red = (red1 + (((red2 - red1) * m) / height)) & 0x000000ff;
    int green = (green1 + (((green2 - green1) * m) / height)) & 0x000000ff;
    int blue = (blue1 + (((blue2 - blue1) * m) / height)) & 0x000000ff;

    GMIDlet.graphics.setColor((red << 16) | (green << 8) | (blue));
    {
      int q;
      // q counts rows relative to top; adding and removing top around the draw keeps the loop
      // bound relative.
      for (q = 0; q < m; q+=2)
      {
        q += top;
        GMIDlet.graphics.drawLine(left, q, left + width, q);
        q -= top;
      }
    }
    GMIDlet.graphics.setColor(0);
    GMIDlet.graphics.drawRect(left, top, width, m);
  }

  /**
   * Draws game track and other graphics
   */
  public final void paint()
  {
    // Draws one frame from the state left by updateTrack: sky, ground and parallax strip, road and
    // perspective markers far to near with their objects, rivals, then either the message box or
    // the speed and fuel bars, and finally the parts of the bottom banner flagged in hudFlags.
    // Exceptions are printed, not thrown, so a drawing failure does not kill the UI thread.
    if (paused) return;
    final int cx = (screenWidth >> 1);
    /* paint sky and ground */
    final int camX = cx - player.posX;

    try
    {
      // Moves the origin to the shake offset (scrollX, scrollY) whatever translation is left from
      // the previous frame.
      GMIDlet.graphics.translate(scrollX - 
          GMIDlet.graphics.getTranslateX(), 
          scrollY - GMIDlet.graphics.getTranslateY());

      // Sums the next five curve bytes, wrapping at trackLength; a sum of 3 or more bends right,
      // -3 or less bends left, otherwise straight.
      if (trendTimer == 0)
      {
        int t = trackPosition;
        prevTrend = trend;
        int sum = 0;
        for (int i = 0; i < 5; i++)
        {
          sum += (curveData[t]);
          t++;
          if (t >= trackLength) t = 0;

        }
        if (sum > 2)
        {
          trend = 1;
        }
        else
        {
          if (sum < -2)
          {
            trend = -1;
          }
          else trend = 0;
        }
        trendTimer = segmentCount;
      }

      // Moving the transition row one step every other frame spreads a new bend over about 2 *
      // segmentCount frames.
      if (player.throttle != 0 && ((frameCount & 1) == 0)) trendTimer--;
      // The farthest row's y is the horizon; the sky fills down to a line derived from it and
      // groundY.
      short topOfSky = segmentY[segmentCount-1];
      int trackTop = groundY - (topOfSky - visibleSegments);


      /* sky */
      GMIDlet.graphics.setColor(skyColor);
      GMIDlet.graphics.fillRect(0, 0, screenWidth, trackTop);
      /* ground */
      GMIDlet.graphics.setColor(groundColor);
      GMIDlet.graphics.fillRect(0, trackTop + trackOffset, screenWidth, 
          screenHeight - trackTop - trackOffset);

      /* paint the background */
      int camOffset = -(player.posX) >> 1;
      // The background scrolls at half the player's lateral speed; -(posX) is taken first, then
      // shifted.
      int off = camOffset;
      if (camOffset <= 0)
      {
        // Skips whole tile periods that are off screen: with camOffset -250 and period 100, off
        // becomes -250 + 200 = -50.
        if (camOffset < -tilePeriod)
        {
          /* optimization: shift to visible area */
          off -= (camOffset/tilePeriod) * tilePeriod;
        }
        /* draw tile before */
        if ((off + tileWidth) > 0)
        {
          GMIDlet.drawImage(tileImage, off, trackTop, (Graphics.TOP|Graphics.LEFT));
        }

        GMIDlet.drawImageById(6, (off + tileWidth), trackTop, (Graphics.TOP|Graphics.LEFT));

        /* draw tile after */
        if ((off += tilePeriod) < screenWidth)
        {
          GMIDlet.drawImage(tileImage, off, trackTop, (Graphics.TOP|Graphics.LEFT));
          /* draw gap */
          if ((off + tileWidth) < screenWidth)
          {
            GMIDlet.drawImageById(6, off + tileWidth, trackTop, (Graphics.TOP|Graphics.LEFT));
          }
        }
      }
      else if (camOffset > 0)
      {
        if (camOffset > tilePeriod)
        {
          /* optimization: shift to visible area */
          off -= (camOffset/tilePeriod) * tilePeriod;
        }
        /* draw tile before */
        if ((off - tileGap) > 0)
        {
          GMIDlet.drawImage(tileImage, (off - tilePeriod), trackTop, (Graphics.TOP|Graphics.LEFT));
        }
        /* draw gap */
        GMIDlet.drawImageById(6, off - tileGap, trackTop, (Graphics.TOP|Graphics.LEFT));

        if (off < screenWidth)
        {
          /* draw tile */
          GMIDlet.drawImage(tileImage, off, trackTop, (Graphics.TOP|Graphics.LEFT));
          if ((off += tileWidth) < screenWidth)
          {
            /* draw gap after the tile */
            GMIDlet.drawImageById(6, off, trackTop, (Graphics.TOP|Graphics.LEFT));
          }
        }
      }

      /* based on height of sky, fill in the road */
      /* altitude. Below the altitude, we fill it with the road color */
      if ((screenHeight - topOfSky) > 0)
      {
        // Below the horizon the road colour is the base; the road and marker images are drawn over
        // it.
        GMIDlet.graphics.setColor(roadColor);
        GMIDlet.graphics.fillRect(0, topOfSky, screenWidth, screenHeight - topOfSky);
      }

      /* draw track */
      Image track = GMIDlet.images[7];
      // The road image holds three strips stacked vertically, one per animRow, each a third of the
      // height.
      final int tw = track.getWidth();
      final int th = track.getHeight()/3;
      int h = th;
      // Shortens the strip so it stops at the bottom of the play area.
      if (th+topOfSky > screenHeight)
      {
        h -= ((h + topOfSky) - screenHeight);
      }
      GMIDlet.graphics.drawRegion(track, 0, animRow*th, tw, h, 
          0, 0, topOfSky, Graphics.TOP|Graphics.LEFT);

      /* paint from the bottom of the top of the screen */
      int i = segmentCount-1;
      int yz, steps, xz;
      int w;
      // Rows are drawn from the horizon down, so nearer rows and objects cover farther ones.
      while (i >= 0)
      {
        xz = segmentX[i]+camX;
        yz = segmentY[i];
        off = segmentCount-i-1;
        /* draw layer by layer */
        steps = animRow*segmentCount;
        // A row is as tall as the gap to the next nearer row; row 0 has none below it and uses
        // unitHeight.
        int height = unitHeight;
        if (i > 0) height = (segmentY[i-1] - segmentY[i]);
        if (height > 0)
          GMIDlet.drawImageRegion(5, (xz - (markerWidth >> 1)), yz, 0, 
            (unitHeight * (off+steps)), markerWidth, height, 0);

        // Objects are shifted by their lateral offset shrunk by applyDrag for distance, then drawn
        // on the row's baseline.
        if (objectAtSegment != null && objectAtSegment[i] > 0)
        {
          steps = objectAtSegment[i]-1;
          xz += applyDrag(objectOffsets[steps], i);
          drawObject(GMIDlet.graphics, objectTypes[steps], i, xz, yz);
        }
        --i;
      }

      /* render rivals */
      Upgrade.updateRivals(rivals, camX, 0);

      /* part of the status bar */
      if (!racing)
      {
        // The start or end status animation is shown while not racing.
        statusBar.draw(0, 0);
      }
      if (messageLines != null)
      {
        GMIDlet.graphics.translate(scrollX - 
            GMIDlet.graphics.getTranslateX(), 
            scrollY - GMIDlet.graphics.getTranslateY());

        // Up to six lines are shown from helpScroll on.
        int visLines = Math.min(messageLines.length - helpScroll, 6);

        // The box height is computed once per message (-1 means not yet) and reset when the bars
        // return.
        if (messageHeight < 0)
        {
          messageHeight = (4+((2+(GMIDlet.fontHeight(2)))*visLines));
          if (badge != null) messageHeight += (8+badge.getHeight());
        }
        i = 11;

        drawGradientBar(10, 5, screenWidth - 20, messageHeight, 0x0020208a, 0x00aaaaaa);

        GMIDlet.graphics.setClip(0, 5, screenWidth, messageHeight);
        // Text appears only once the growing box has reached full height.
        if (messageReveal >= messageHeight)
        {
          if (badge != null) 
          {
            GMIDlet.drawImage(badge, cx, i, (Graphics.HCENTER | Graphics.TOP));
            i += (8+badge.getHeight());
          }
          for (h = helpScroll; h < helpScroll+visLines; h++)
          {
            GMIDlet.drawText(2, messageLines[h], 20, i, (Graphics.LEFT|Graphics.TOP));
            i += (2+GMIDlet.fontHeight(2));
          }
          /* draw scrollbar indications */
          h = screenWidth-10-GMIDlet.getImageWidth(2);
          if (helpScroll > 0)
          {
            GMIDlet.drawImageCell(2, h, 7, 1, 2, 0, 0);
          }
          // The down arrow appears while more than six lines remain below helpScroll.
          if (helpScroll < messageLines.length - 6)
          {
            GMIDlet.drawImageCell(2, 
                h, (5+messageHeight-2-(GMIDlet.getImageHeight(2)>>1)), 1, 3, 0, 1);
          }

          GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), 
              -GMIDlet.graphics.getTranslateY());
          GMIDlet.graphics.setClip(0, 0, display.getWidth(), display.getHeight());
          int SOFT_LEFT = GMIDlet.keyCodes[1]; 
          int SOFT_RIGHT= GMIDlet.keyCodes[12];
          h = 0;
          // The softkey frame is placed at the right when the two softkeys share a code, otherwise
          // at the left.
          if (SOFT_LEFT == SOFT_RIGHT)
          {
            h = screenWidth - GMIDlet.getImageWidth(19);
          }
          GMIDlet.drawImageCell(19, h, screenHeight+22, 1, 2, 0, 1);
        }
      }
      else if (showBars)
      {
        // After a message closes, all banner parts are flagged for redraw because the message
        // covered them.
        if (messageHeight > 0)
        {
          hudFlags|=1;
          hudFlags|=2;
          hudFlags|=4;
        }
        messageHeight=-1;
        /* elements of the status bar */
        int w2 = (screenWidth - barWidth) >> 1;

        GMIDlet.drawImageById(11, w2, 5, Graphics.TOP|Graphics.LEFT);

        // Speed bar width is throttle / highSpeed of the full bar; at highSpeed it is full.
        w = ((player.throttle) *barWidth) / highSpeed;
        GMIDlet.graphics.setClip(w2, 5, w, barHeight);
        GMIDlet.drawImageById(10, w2, 5, Graphics.TOP|Graphics.LEFT);
        GMIDlet.graphics.setClip(w2, 18, barWidth, barHeight << 1);
        if (boostReady && ((frameCount & 1) != 0))
        {
          GMIDlet.drawImageById(14, w2+107, 23, Graphics.TOP|Graphics.LEFT);
        }
        GMIDlet.drawImageById(13, w2, 31, Graphics.TOP|Graphics.LEFT);
        // Fuel bar width is fuel / 100000 of the full bar; below 34 pixels the low-fuel image also
        // shows.
        w =  ((fuel) * barWidth)/100000;
        GMIDlet.graphics.setClip(w2, 31, w, barHeight);
        GMIDlet.drawImageById(12, w2, 31, Graphics.TOP|Graphics.LEFT);
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        if (w < 34) GMIDlet.drawImageById(15, w2+29, 23, Graphics.TOP|Graphics.LEFT);
      }

      /* reset translation */ 
      GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), 
          -GMIDlet.graphics.getTranslateY());

      GMIDlet.graphics.setClip(0, 0, display.getWidth(), display.getHeight());
      i = screenHeight+22;
      // The banner is redrawn only when flagged; subtracting 1 clears exactly bit 1 because it is
      // known to be set.
      if ((hudFlags & 1) != 0)
      {
        GMIDlet.drawImageById(8, 0, screenHeight, Graphics.TOP|Graphics.LEFT);
        hudFlags--;
      }

      // onDialogClosed sets -1; this frame redraws the banner under the dialog once and moves to
      // -2, which stops further redraws.
      if (dialog.currentAnimIndex > -2)
      {
        if (dialog.currentAnimIndex == -1) dialog.currentAnimIndex--;
        GMIDlet.drawImageRegion(8, (cx + 44), screenHeight, cx + 44, 0, 32, 19, 0);
      }

      if ((hudFlags & 4) != 0)
      {
        GMIDlet.drawNumber(18, player.place, 1, (cx - 8), i-6, 0, false);
        hudFlags -= 4;
      }
      // The race clock shows raceTime as minutes and seconds, so 125000 ms shows 2 and 5; during a
      // pause only the credits are redrawn.
      if (pauseStart == 0)
      {
        int tm = (raceTime/1000);
        int min = tm/60;
        int secs = tm-(min*60);
        GMIDlet.drawNumber(4, secs, 2, (cx - 32), i, 0, true);
        GMIDlet.drawNumber(4, min, 2, (cx - 54), i, 0, true);

        // Decremented on every frame drawn while the clock runs; resume() sets it to 1, so credits
        // are drawn once and bit 2 clears straight away.
        flashTimer--;
        if ((hudFlags & 2) != 0)
        {
          if ((flashTimer & 1) == 0) 
          {
            GMIDlet.drawNumber(4, credits, 7, (cx + 74), i, 0, false);
          }
          else
          {
            GMIDlet.drawImageRegion(8, (cx + 20), i, (cx + 20), 20, 54, 8, 0);
          }
          if (flashTimer == 0)
          {
            hudFlags -= 2;
          }
        }
      }
      else
      {
        if ((hudFlags & 2) != 0)
        {
          GMIDlet.drawNumber(4, credits, 7, (cx + 74), i, 0, false);
        }
      }

      dialog.draw(dialogX+21, screenHeight+10);
    }
    catch( Exception ex)
    {
      System.out.println( "ERROR: Game.paint " + ex );
      ex.printStackTrace();
    }

  }

  /**
   * Formats milliseconds as minutes, two-digit seconds and tenths: 83450 becomes 1:23:4.
   */
  private String formatTime(int t)
  {
    int s = t / 1000;
    StringBuffer buf = new StringBuffer();
    int m = s/60;
    s = (s % 60);
    buf.append(m);
    buf.append(":");
    if (s < 10) buf.append("0");
    buf.append(s);
    buf.append(":");
    buf.append(((t/100)%10));
    return buf.toString();
  }

  /**
   * Rebuilds per-row screen positions for the window ahead of trackPosition, then maps nearby
   * objects to rows and raises one hint dialog per kind of object newly ahead. Row i spans track
   * distances up to trackPosition + segmentEnds[i]; the slope and curve bytes in that span move
   * the row's x and y.
   */
  private void updateTrack()
  {
    /* update graphics */
    int position = trackPosition;
    int accum=cameraX;
    short i = 0, dx = 0;
    int d, next=screenHeight;

    // The player's offset from the road centre, clamped to ±60, is spread linearly over the rows
    // so the road pivots around the player.
    d = player.posX - cameraX;
    if (d < -60) d = -60;
    else if (d > 60) d = 60;

    // Example of the spread: with d = 60 and 20 rows, row 5 shifts by 60 * 5 / 20 = 15.
    for (; i < segmentCount; i++)
    {
      int posx = accum;
      int step = position;
      dx = (short) ((d*i)/segmentCount);
      position=trackPosition + segmentEnds[i];
      int elevation=0, curve=0;
      // A span crossing the end of the track sums to the end, then restarts at 0 with the
      // remainder, so the track loops; a span that starts past the end has only wrapped data.
      if (position > trackLength)
      {
        if (step >= trackPosition)
        {
          for (int j = step; j < trackLength; j++)
          {
            elevation+=(slopeData[j]);
            curve+=(curveData[j]);
          }
          step=0;
        }
        position-=trackLength;
      }
      for (int j = step; j < position; j++)
      {
        /* compute sum of all elevation + curve info in range */
        elevation+=(slopeData[j]);
        curve+=(curveData[j]);
      }

      // Slope bytes accumulate into a running x offset, so each row moves by its own span plus
      // every nearer row; the <<7 with divisors of 128 and more shrinks far rows.
      accum+=((elevation<<7)/dampingDivisors[i]);
      curve <<=7;
      curve /= (dampingDivisors[i] - 16);
      segmentX[i] = (short)(posx + dx);
      next-=unitHeight;
      int diff = 0;

      // Rows beyond trendTimer use the new trend and nearer rows the previous one; the y bend is
      // the row's curve sum minus that trend.
      if (i > 0)
      {

        if (i > trendTimer)
        {
          diff = curve-trend;
        }
        else
        {
          diff = curve-prevTrend;
        }
      }
      if (diff >= 0)
      {
        if (diff > unitHeight)
          diff = unitHeight-1;
      }
      else
      {
        if (diff < -unitHeight)
          diff = -unitHeight+1;
      }
      next+=diff;
      segmentY[i] = (short)next;
    }

    // Objects whose position lies in the near half of the window are placed on rows; the scan
    // assumes objectPositions is in ascending order.
    if (objectPositions != null)
    {
      objectAtSegment = new short[visibleSegments];
      /* find starting index */
      i = 0;
      while (i < objectPositions.length)
      {
        if (objectPositions[i] >= trackPosition) break;
        i++;
      }
      /* draw objects from current position to upper window */
      final int middle = trackPosition + (windowLength >> 1);
      // position keeps the first object at or past the player for the hint scan below.
      position = i;
      while (i < objectPositions.length)
      {
        d = objectPositions[i];
        if (d >= middle) break;
        // When two objects fall on one row the later index wins.
        objectAtSegment[ segmentIndex[d - trackPosition]] = (short)(1+i);
        i++;
      }
      // Hints look over the full window, twice as far as the objects drawn.
      final int endPos = trackPosition + windowLength;

      /* hints for upcoming objects, starting again at the first visible one */
      i = (short) position;
      // b records which hint categories are currently ahead; a category no longer ahead has its
      // hintFlags bit cleared below, so its hint can show again.
      boolean[] b = new boolean[6];
      while (i < objectPositions.length)
      {
        d = objectPositions[i];
        if (d >= endPos) break;
        dx = objectOffsets[i];
        byte tileType = tileTypes[objectTypes[i]];
        switch (tileType)
        {
          case 3:
          case 2:
            if (dx < 0)
            {
              b[0] = true;
              if ((hintFlags & 1) == 0)
              {
                hintFlags++;
                showDialog(3);
              }
            }
            else
            {
              b[1] = true;
              if ((hintFlags & 2) == 0)
              {
                hintFlags+=2;
                showDialog(4);
              }
            }
            break;
          case 1:
          case 0:
            if (dx < 0)
            {
              b[2] = true;
              if ((hintFlags & 4) == 0)
              {
                hintFlags+=4;
                showDialog(6);
              }
            }
            else
            {
              b[3] = true;
              if ((hintFlags & 8) == 0)
              {
                hintFlags+=8;
                showDialog(7);
              }
            }
            break;
          case 5:
            if (dx < 0)
            {
              b[4] = true;
              if ((hintFlags & 16) == 0)
              {
                hintFlags+=16;
                showDialog(0);
              }
            }
            else
            {
              b[5] = true;
              if ((hintFlags & 32) == 0)
              {
                hintFlags+=32;
                showDialog(1);
              }
            }
            break;
        }
        i++;
      }
      if ((hintFlags & 1) != 0 && !b[0])
      {
        hintFlags--;
      }
      if ((hintFlags & 2) != 0 && !b[1])
      {
        hintFlags-=2;
      }
      if ((hintFlags & 4) != 0 && !b[2])
      {
        hintFlags-=4;
      }
      if ((hintFlags & 8) != 0 && !b[3])
      {
        hintFlags-=8;
      }
      if ((hintFlags & 16) != 0 && !b[4])
      {
        hintFlags-=16;
      }
      if ((hintFlags & 32) != 0 && !b[5])
      {
        hintFlags-=32;
      }
    }
  }

  /**
   * Restarts the shared hint sprite with animation n, played once.
   */
  private static void showDialog(int n)
  {
    dialog.start();
    dialog.active = true;
    dialog.setAnimation(n, false);

  }

  /**
   * Shrinks a lateral offset for row sp: v - 2 * drag * sp * v / dragDivisor. With drag 16, row 4,
   * v 100 and divisor 256 this gives 50; row 0 is left unchanged.
   */
  public final int applyDrag(int v, int sp)
  {
    if (sp > 0)
    {
      /* mild lateral drag */
      v-=((drag * sp * v) << 1)/dragDivisor;
    }
    return v;
  }


  /**
   * Item 1 buys something for 500 credits with a message and a credit flash; without enough
   * credits the race ends as a loss. Item 2 adds 22000 to cashEarned.
   */
  public final void purchase(int item)
  {
    switch (item)
    {
      case 1:
        if (credits >= 500)
        {
          credits-=500;
          flashTimer = 26;
          hudFlags|=2;
          showMessage(StringTable.labels[0]);
        }
        else
        {
          message = StringTable.labels[1];
          this.showResults(false);
        }
        break;
      case 2:
        cashEarned+=22000;
        flashTimer = 26;
        hudFlags|=2;
        showMessage(StringTable.labels[2]);
        break;
    }
  }

  /**
   * Draws object type oType at row position with a frame chosen by distance; imageBank entries
   * that are null or beyond its length are skipped.
   */
  private final void drawObject(
      Graphics out,
      final int oType,
      final int position,
      final int posx, final int posy)
  {
    if ((oType < imageBank.length) && (imageBank[oType] != null))
    {
      // Frame index is frames * row - 1 divided by centerSegment (27); with 8 frames, row 10 gives
      // 79 / 27 = 2, and row 0 gives -1 / 27 = 0.
      final int rawIndex = (imageBank[oType].length*position)-1;

      /* animation cycle: we have 8 entries */
      final int index= (rawIndex/centerSegment);
      final int object = objectAtSegment[position]-1;
      // Objects whose type code is 10 are lifted by shakeOffsets for their frame.
      final int posY = ((tileTypes[objectTypes[object]] == 10)
          ? (posy-shakeOffsets[index]) : posy);
      out.drawImage(imageBank[oType][index], 
          posx, posY, (Graphics.HCENTER|Graphics.BOTTOM));
    }
  }

  /**
   * Thread body: waits for any previous race to release the statics, loads the level while
   * advancing the loading bar, resets the race, and runs the fixed 70 ms loop until stop() or
   * showResults clears gameThread; on exit it frees level data and clears loading. Load errors are
   * printed and the loop still starts.
   */
  public final void run()
  {
    try
    {
      while (loading)
      {
        Thread.sleep(200);
      }
      current = this;
      loading =true;
      /* show animated background */
      display.serviceRepaints();

      // Loading bar steps are scaled to 20 as loadCount * 20 / progress; the denominator is 17
      // when the object images must also be loaded.
      int progress = 12;
      if (imageBank == null) progress = 17;
      int ix = 0, j, d, loadCount = 0;
      int i;
      Image img;
      long timeMillis;
      try
      {
        /* level background */
        DataInputStream src = new DataInputStream(
            getClass().getResourceAsStream("/bg" + StringTable.levelIndex));

        // Image 6 is read from the level's own resource; image 7 comes from the shared sequence,
        // picked by level index.
        GMIDlet.readImage(src, 6);
        src.close();
        Thread.yield();
        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        src = new DataInputStream(
            getClass().getResourceAsStream("/bg"));

        GMIDlet.loadImageSequence(src, 7, StringTable.levelIndex, false);
        src.close();

        Thread.yield();
        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        /* tiled background */
        // Image 7 is replaced by a screen-wide image made of copies of the loaded tile side by
        // side.
        img = Image.createImage(screenWidth, GMIDlet.getImageHeight(7));
        try { Thread.sleep(50); } catch (InterruptedException ex) { }

        j = screenWidth;
        ix = 0;
        /* get tile width */
        Image tile = GMIDlet.images[7];
        int tw = GMIDlet.getImageWidth(7);
        final Graphics tc = img.getGraphics();
        while (ix < j)
        {
          tc.drawImage(tile, ix, 0, (Graphics.TOP|Graphics.LEFT));
          ix += tw;
        }
        /* the tiled image is our new image */
        GMIDlet.images[7] = img;

        // The last campaign level also loads image 21, used as the badge on a first-place win.
        if (StringTable.campaignMode && 
            StringTable.levelIndex == (StringTable.levelCount-1))
        {
          src = new DataInputStream(
              getClass().getResourceAsStream("/wi"));
          GMIDlet.readImage(src, 21);
          src.close();
          Thread.yield();
        }

        // Object images are loaded once and kept across races; loadImageBank moves the bar from 2,
        // and loadCount 5 continues it, since 6 * 20 / 17 is 7.
        if (imageBank == null)
        {
          progress = 17;
          /* objects resources */
          src = new DataInputStream( 
              getClass().getResourceAsStream("/ob")); 

          loadImageBank(src, 2);
          src.close();
          src = null;
          loadCount = 5;
        }

        // Level stream layout: three colour ints, one byte that is not kept, unitHeight, drag,
        // then a short length followed by that many slope bytes.
        src = StringTable.openLevelStream(StringTable.levelIndex);
        /* level header information */
        skyColor = src.readInt(); 
        groundColor = src.readInt(); 
        roadColor = src.readInt(); 
        d = src.readByte();
        unitHeight = src.readByte();
        drag = src.readByte();

        /* get track info */
        trackLength = src.readShort(); 
        slopeData = new byte[trackLength];

        src.readFully(slopeData, 0, trackLength);

        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        /* get curve info */
        d = src.readShort(); 
        // A curve count of 0 or less means a straight track of all-zero curve bytes, one per slope
        // byte.
        if (d <= 0)
        {
          /* no curve data: straight track */
          curveData = new byte[trackLength];
          for (i = 0; i < trackLength; i++) curveData[i] = 0;
        }
        else
        {
          curveData = new byte[d];
          src.readFully(curveData, 0, d);
        }
        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        // After the curves come a short that is not kept, an object count, and per object a
        // position short, type byte and lateral offset short.
        ix = src.readShort(); 
        d = src.readShort(); 
        if (d > 0)
        {
          /* objects */
          objectPositions = new short[d];
          objectTypes = new byte[d];
          objectOffsets = new short[d];
          i=0;
          while (i < d)
          {
            objectPositions[i] = src.readShort();
            objectTypes[i] = src.readByte(); 
            objectOffsets[i] = src.readShort();
            i++;
          }
          Thread.yield();
        }
        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        /* margin subtracted from the road half-width */
        int edgeMargin = src.readByte();

        // Fuel starts full, unless a level event below sets it; the bars scale it against 100000.
        fuel = 100000;

        byte eventType;
        // Optional level events follow: a count, then a type byte and its value; speeds are stored
        // divided by 16, so a byte of 4 gives 64.
        int n = src.readShort();
        while (--n >= 0)
        {
          eventType = src.readByte();
          switch (eventType)
          {
            case 0:
              /* low speed (multiply by 16) */
              targetSpeed = lowSpeed = 
                (src.readByte()) << 4; 
              break;
            case 1:
              /* fuel */
              fuel = src.readInt(); 
              break;
            case 2:
              /* high speed (multiply by 16) */
              highSpeed = (src.readByte()) << 4; 
              break;
          }
        }


        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        /* player's car */
        player = new Upgrade();
        // The player starts as a copy of the chosen character sprite, with its start position kept
        // in startX and startY.
        player.copyFrom(Sprite.sprites[StringTable.characterIndex]);
        player.instanceCount = 1;
        player.startX = (short)player.posX;
        player.startY = (short)player.posY;
        player.clipH = screenHeight;
        player.active = true;
        player.start();
        /* all animations are cached on image ready */
        for (ix = 0; ix < player.animations.length; ix++)
        {
          player.animations[ix][5] = 8;
        }
        player.title = StringTable.texts[9];

        /* rivals' cars */
        j = src.readShort(); 
        rivals = new Upgrade[j];
        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        // Rivals are read from the level stream and placed with their hit box bottom on the bottom
        // of the play area.
        Upgrade.spawnCount = 0;
        for (ix = 0; ix < j; ix++)
        {
          final Upgrade u = new Upgrade();
          u.loadFromStream(src);
          u.instanceCount = 1;
          u.start();
          u.clipH = screenHeight;
          u.active = true;
          u.posY = (u.startY=(short)(screenHeight-u.getHitBottom()));
          /* all animations are cached on image ready */
          for (d = 0; d < u.animations.length; d++)
          {
            u.animations[d][5] = 8;
          }
          rivals[ix] = u;
        }
        src.close();
        src = null;
        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        // Scans objects for the finish line (type code 10) and counts coin-type targets (codes 0
        // and 1) used for the all-targets bonus.
        j = objectTypes.length;
        totalTargets = 0;
        byte type;
        while (j > 0)
        {
          j--;
          if ((type = tileTypes[objectTypes[j]]) == 10) finishPos = objectPositions[j];
          if (type == 1 || type == 0) totalTargets++;

        }
        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        try { Thread.sleep(100); } catch (InterruptedException ex) { }

        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        // Background tile and gap widths define the parallax repeat period used by paint().
        tileImage = display.backgrounds[StringTable.levelIndex];
        /* compute tile widths */
        tileWidth = tileImage.getWidth();
        tileGap = GMIDlet.getImageWidth(6);
        tilePeriod = tileWidth+tileGap;

        trackOffset = GMIDlet.getImageHeight(6);

        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        // The marker image holds three strips, so one strip's height is the road area height.
        visibleSegments =  GMIDlet.getImageHeight(5)/3;
        dragDivisor = 256; /* lateral drag should be low for sideways leeway */
        groundY = screenHeight - visibleSegments - 
          ((trackOffset >> 2)) + 5;

        markerWidth = GMIDlet.getImageWidth(5);

        segmentY = new short[visibleSegments];
        segmentX = new short[visibleSegments];

        /* for proportional pointers into image bank */
        segmentCount = (visibleSegments/unitHeight);

        // Road half-width is half the marker width minus the level margin, shrunk by applyDrag as
        // for row 1: 200 wide, margin 20 and drag 16 give 80 - 10 = 70.
        hitRange = applyDrag(((markerWidth >> 1)- edgeMargin), 1); 
        // Scripts are read once: a count, then per script its byte length and that many bytes as
        // shorts after three state words. The first code word is the loop limit, so execution
        // begins at index 4.
        if (animScripts == null)
        {
          src = new DataInputStream(
              getClass().getResourceAsStream("/s"));

          d = src.readShort();
          animScripts = new short[d][];
          animPayloads = new Object[d];
          for (ix = 0; ix < animScripts.length; ix++)
          {
            d = src.readShort()/2;
            /* three state words precede the script code */
            short[] p = new short[d+3];
            for (j = 3; j < p.length; j++)
            {
              p[j] = src.readShort();
            }
            animScripts[ix] = p;
          }
          src.close();
          src = null;
        }

        StringTable.loadingBar.selectVariant(0, (++loadCount)*20/progress);
        display.repaint();

        try { Thread.sleep(100); } catch (InterruptedException ex) { }
        // Forces the bar full before the race screen replaces it.
        StringTable.loadingBar.selectVariant(0, 20);
        display.repaint();
        display.serviceRepaints();

      }
      catch ( Exception er )
      {
        System.err.println("ERROR: can't load file level:" + StringTable.levelIndex);
        er.printStackTrace();
      }
      // initialise game session 
      resetRace();
      // resetRace leaves the game paused; resume unpauses it before the first frame.
      resume();
      display.repaint();
      
      // Race timing restarts here; it restarts again when the status animation returns to index 0.
      timeOrigin = System.currentTimeMillis();
      frameCount = 0;
      boolean beginRace = false;
      Thread thread = Thread.currentThread();
      busy = true;
      cameraX = 0;
      /* game loop!! */
      while (gameThread == thread)
      {
        // On the second frame the loading screen is dismissed, rivals are positioned and the start
        // script begins.
        if (!beginRace && frameCount > 1)
        {
          beginRace = true;
          display.showScreen(null);
          Upgrade.refreshAll(rivals);
          display.serviceRepaints();
          if (startScript >= 0) this.startScript(startScript, null);
          GMIDlet.playSound(1);
        }
        /* check current time */
        timeMillis = System.currentTimeMillis();

        /* set compatible frame time offset */
        nowMillis = (int)(timeMillis & 0x7fffffffL);
        frameCount++;

        /* check if showing help */
        if (!paused && messageLines != null && !dismissMessage)
        {
          /* enable scrolling and dismissing */
          d = 0;
          // Keys only act after messageReveal reaches twice the box height, so a key pressed while
          // the box grows is not taken as a dismissal.
          if (hasPendingKey && (messageReveal >= messageHeight << 1))
          {
            hasPendingKey = false;
            if (pendingKey == GMIDlet.keyCodes[7] || 
                pendingKey == '2')
            {
              if ((helpScroll -= 6) < 0) helpScroll=0;
            }
            else if (pendingKey == GMIDlet.keyCodes[8] || 
                pendingKey == '8')
            {
              if ((helpScroll+6) < messageLines.length) helpScroll+=6;
            }
            else if ((pendingKey == GMIDlet.keyCodes[12]) ||
                (pendingKey == GMIDlet.keyCodes[3]) ||
                (pendingKey == GMIDlet.keyCodes[4]) ||
                pendingKey == '5')
            {
              d = 1;
            }
          }
          // Messages close by themselves once messageReveal passes 240 per line, about 20 frames
          // per line.
          if (messageReveal > (240*messageLines.length))
          {
            d = 1;
          }
          // Closing a message credits the pause back to timeOrigin, as resume() does.
          if (d == 1)
          {
            messageLines = null;
            helpScroll = 0;
            if (pauseStart > 0)
            {
              timeOrigin+=nowMillis-pauseStart;
              pauseStart=0;
            }
          }
          display.repaint();
          display.serviceRepaints();
          // While a message is up, the race does not advance and keys do nothing else; the frame
          // waits a fixed 70 ms.
          synchronized( this ) {  this.wait( 70 ); }


          /* don't allow other key actions */
          continue;
        }
        /* check any pending selection */
        if (hasPendingKey)
        {
          // Presses and releases are applied once per frame in that order, through the same key
          // map.
          startAction(keyToAction(pendingKey));
          hasPendingKey = false;
        }
        /* check any pending key release */
        if (hasPendingKeyUp)
        {
          stopAction(keyToAction(pendingKeyUp));
          hasPendingKeyUp = false;
        }

        if (!paused)
        {

          /* update cutscenes */
          if (messageLines == null || dismissMessage)
          {
            // Scripts only advance while no message is open, or while one is waiting to be
            // dismissed.
            for (i = 0; i < animScripts.length; i++)
            {
              this.updateScript(i);
            }
          }

          /* set while the player steers; changes the outcome of rival collisions */
          int steering = 0;
          // Rows are recomputed every unpaused frame, even before racing starts, so the road is
          // drawn at the start position.
          updateTrack();
          if (!racing)
          {
            statusBar.update();
            // While the status animation is at index 0 the race clock keeps being restarted, so
            // the countdown does not count.
            if (statusBar.currentAnimIndex == 0) timeOrigin = System.currentTimeMillis();
          }
          else
          {
            /* update time */
            raceTime = (nowMillis-(int)(timeOrigin & 0x7fffffffL));
            steerFrames--;
            int rpm = 0;
            if (player.throttle != 0 && (heldAction) != 0)
            {
              // Held steering sets lateral speed from steerStrengths by throttle; hard steering
              // adds half again, and rpm picks the matching sprite animation.
              d = steerStrengths[(player.throttle >> 4)]; 
              switch (heldAction)
              {
                case 2:
                  player.setVelocity(d, 0);
                  rpm = 1;
                  steering = 1;
                  break;
                case 3:
                  player.setVelocity(-d, 0);
                  rpm = 1;
                  steering = 1;
                  break;
                case 5:
                  player.setVelocity(d+(d>>1), 0);
                  rpm = 2;
                  steering = 1;
                  break;
                case 6:
                  player.setVelocity(-d-(d>>1), 0);
                  rpm = 2;
                  steering = 1;
                  break;
              }
            }
            else if (steerFrames > 0)
            {
              // With no key held the slide speed falls from 7 to 1, then the player stops moving
              // sideways.
              player.setVelocity((steerDir*steerFrames), 0);
            }
            else
            {
              player.setVelocity(0, 0);
            }

            /* check for brake */
            if (brakeHeld)
            {
              // Braking brings the target to 0 once at or below normal speed; on release a target
              // below normal speed is restored to lowSpeed.
              if (player.throttle <= lowSpeed) targetSpeed = 0;
            }
            else if (targetSpeed < lowSpeed)
            {
              targetSpeed = lowSpeed;
            }

            /* accelerate */
            d = (targetSpeed-player.throttle);
            // Throttle rises by 1 per frame and falls by 2; falling from 1 or less sets it to 0
            // and stops all movement.
            if (d > 0)
            {
              player.throttle++;
            }
            else if (d < 0)
            {
              if (player.throttle > 1)
              {
                player.throttle-= 2;
              }
              else 
              {
                player.throttle = 0;
                player.setVelocity(0, 0);
              }
            }
            if (player.throttle == 0)
            {
              player.animScript = null;
              player.selectVariant(0, 0);
            }
            else
            {
              // Animation index is the steering value plus 6 while braking to a lower target, or
              // plus 3 above normal speed.
              if (d < 0 && brakeHeld)
              {
                rpm += 6;
              }
              else if (player.throttle > lowSpeed) 
              {
                rpm+= 3;
              }
              if (player.currentAnimIndex != rpm)
              {
                player.setAnimation(rpm, false);
              }
            }

            /* update rivals */
            Upgrade.refreshAll(rivals);

            /* check collisions with borders */
            if (player.throttle > 0)
            {
              // Leaving the road, measured with the player's hit box against cameraX ± hitRange,
              // costs 2 throttle per frame; stopping there puts the player back on the road
              // centre.
              if ((player.posX + player.getHitRight()) > (cameraX + hitRange) ||
                  (player.posX - player.getHitLeft()) < (cameraX - hitRange))
              {
                player.throttle-=2;
                if (player.throttle <= 0)
                {
                  player.throttle=0;
                  player.posX = cameraX;
                }
              }
            }

            dialog.update(); 
          }
          // showResults, called by a script or a loss above, may clear gameThread; stopping here
          // avoids another repaint and move.
          if (gameThread != thread) break;

          // flip the buffers
          display.repaint();
          display.serviceRepaints(); 

          /* update odometer and check collisions */
          if (racing && player.throttle > 0)
          {
            // The player advances throttle >> 4 track units per frame; throttle 64 means 4 steps
            // and 80 fuel.
            for (i = 0; i < (player.throttle >> 4); i++)
            {
              if ((fuel -= 20) <= 0)
              {
                /* show popup */
                if (credits >= 600)
                {
                  credits-=600;
                  fuel+=50000;
                  flashTimer = 26;
                  hudFlags|=2;
                  showMessage(StringTable.labels[3]);
                }
                else
                {
                  this.message = StringTable.labels[1];
                  this.showResults(false);
                }
                break;
              }

              /* check for collision with object */
              this.collideObject(i+1);
              // Slope bytes also shift the road centre, which the border check and updateTrack
              // follow.
              cameraX += slopeData[trackPosition];
              if (++trackPosition == slopeData.length) 
                trackPosition = 0;

            }
            // animRow advances faster with speed: every 96 ticks, at 32 plus throttle per frame.
            animTick += 32 + player.throttle;
            animRow = (animTick/96) % 3;
            /* check for collisions with rivals
             */
            for (i = 0; i < rivals.length; i++)
            {
              final Upgrade u = rivals[i];
              j = u.distance;
              // Rivals within 8 units of track distance are tested for overlap with the player's
              // sprite.
              if (((j - 8) < player.distance)
                  &&
                  ((j + 8) > player.distance)
                  &&
                  player.collidesWith(u))
              {
                // Hitting a rival while steering costs the player 16 throttle and bounces them
                // four frames away from the rival's lane; otherwise the rival is knocked back.
                if (steering != 0)
                {
                  player.throttle-=16;
                  if (player.throttle < 0) player.throttle = 0;
                  if (player.throttle <= lowSpeed) targetSpeed = lowSpeed;
                  steerFrames = 4;
                  steerDir = 1;
                  if (player.lane < u.lane)
                  {
                    steerDir = -1;
                  }
                }
                else
                {
                  u.knockBack(player.lane - u.lane, 
                      player.distance - u.distance, 
                      3 + (player.throttle >> 4));
                }
              }
              else if (j > (player.distance - 8) && j < (player.distance) && u.cooldown < 0)
              {
                /* near miss */
                j = u.lane - player.lane;
                // A rival just behind the player and within 60 lateral units scores a near miss,
                // 500 if player.fastFrames is positive, else 200; the 25-frame cooldown, which must
                // be negative before this branch runs, prevents repeats.
                if (j > -60 && j < 60)
                {
                  nearMissScore+=(player.fastFrames > 0) ? 500 : 200;
                  u.cooldown = 25;
                }
              }
            }

          }
        }

        // wait for next cycle
        if ((timeMillis = ((timeMillis + 70L) - System.currentTimeMillis())) > 0L)
        {
          // Waits out what is left of the 70 ms frame; wait() releases the lock so notify could
          // end it early.
          synchronized (this ) 
          { 
            this.wait(timeMillis); 
          }
        }
        else
        {
          Thread.yield();
        }
      }
    }
    catch( InterruptedException ell ) 
    { 
    }
    catch (Exception er)
    {
      System.out.println("ERROR: Game.run exception");
      er.printStackTrace();
    }
    // Shared images and level arrays are released before loading is cleared, so the next race
    // starts without them.
    dialog.active = false;
    dialog.stop();

    GMIDlet.images[6] = null; 
    GMIDlet.images[7] = null; 
    GMIDlet.images[21] = null; 

    /* allow garbage collection */
    slopeData = null;
    curveData = null;
    objectPositions = null;
    player = null;
    rivals = null;
    Thread.yield();
    current = null;
    loading = false;
  }

  /**
   * Applies the effect of the object on row i, if any; run() calls this for rows 1 to throttle >>
   * 4, ahead of the trackPosition advance on each step.
   */
  private void collideObject(int i)
  {
    if (objectAtSegment != null && objectAtSegment[i] > 0)
    {
      final int indx = objectAtSegment[i]-1;
      final byte type = objectTypes[indx];
      switch (tileTypes[type])
      {
        case 0:
        case 1:  //coin
          /* check lanes */
          if (isOpposingLane(indx, type, i))
          {
            // Type code 0 pays 500 credits and code 1 pays 1500, each counted toward hitTargets
            // with its own sound.
            boolean d = (tileTypes[type] == 0);
            showDialog(8);
            credits+=d ? 500 : 1500;
            flashTimer = 26;
            hudFlags|=2;
            hitTargets++;
            GMIDlet.playSound(d ? 10 : 9);
          }
          break;
        case 2: //fuel
          // Full refuel needs 200 credits; with fewer credits the pickup is skipped.
          if (credits < 200)
          {
            break;
          }
          /* check lanes */
          if (isOpposingLane(indx, type, i))
          {
            showDialog(5);
            fuel = 100000;
            credits-=200;
            flashTimer = 26;
            hudFlags|=2;
            GMIDlet.playSound(8);
          }
          break;
        case 3: //gas can
          if (credits < 300)
          {
            break;
          }
          /* check lanes */
          if (isOpposingLane(indx, type, i))
          {
            showDialog(5);
            // A gas can adds half a tank for 300 credits, capped at 100000.
            fuel += 50000;
            if (fuel > 100000) 
              fuel = 100000;
            credits-=300;
            flashTimer = 26;
            hudFlags|=2;
            GMIDlet.playSound(7);
          }
          break;
        case 9:
        case 4: //obstacle, slows down
          /* check lanes */
          if (isLaneHit(indx, type, i))
          {
            // Slowing obstacles cost 16 throttle and lower the target so the player does not speed
            // back up at once.
            if ((player.throttle -= 16) < 0)
            {
              player.throttle = 0;
            }
            if (player.throttle <= lowSpeed) targetSpeed = lowSpeed;
            player.setVelocity(0,0);
            GMIDlet.playSound(tileTypes[type] == 4 ? 11 : 12);
          }
          break;
        case 8:  //obstacle, stops
          if (isLaneHit(indx, type, i))
          {
            /* hit = stop */
            player.throttle = 0;
            player.setVelocity(0,0);
            GMIDlet.playSound(13);
          }
          break;
        case 5: //collectible
          /* check lanes */
          if (isOpposingLane(indx, type, i))
          {
            showDialog(2);
            collected++;
            GMIDlet.playSound(14);
          }
          break;
        case 10: //finish line
          if (StringTable.campaignMode)
          {
            // Campaign finish text depends on the player's place (5 and above, 2 and above, else
            // lower), with a further 3 added on the last level.
            int m = 18;
            if (player.place >= 5) m = 20;
            else if (player.place >= 2) m = 19;
            if (StringTable.levelIndex == (StringTable.levelCount-1))
            {
              m+=3;
            }
            message = StringTable.labels[m];
          }
          showResults(true);
          break;
      }
    }
  }

  /**
   * True when the player's hit box overlaps the object's lateral extent: half the width of its
   * first frame on each side of its offset. The player must be on the same side of the road, by
   * bit 0x8000 of each value, which matches the sign for values in 16-bit range.
   */
  private boolean isLaneHit(int idx,  
      final int type, final int onRoad)
  {
    Image[] img = imageBank[type];
    int w = img[0].getWidth() >> 1;
    int mid = (objectOffsets[idx]);
    if ((player.lane & 0x8000) ==
        (mid & 0x8000))
    {
      if ((player.lane + player.getHitRight()) 
          > (mid-w) 
          &&
          (player.lane - player.getHitLeft()) 
          < (mid+w))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the player is on the same side of the road as the object, by the same bit test, and
   * more than a quarter of the road width (hitRange / 2) from the centre.
   */
  private boolean isOpposingLane(int idx,  
      final int type, final int onRoad)
  {
    if ((player.lane & 0x8000) ==
        (objectOffsets[idx] & 0x8000))
    {
      if (Math.abs(player.lane) > (hitRange>>1)) return true;
    }
    return false;
  }

  /**
   * Reads the object image bank: a count, then per type a frame count, per frame a byte length and
   * image bytes (a length of 0 leaves that frame null), then the type's behaviour byte. Advances
   * the loading bar from progress about five times over the whole load.
   */
  private static void loadImageBank(final DataInputStream src, int progress) 
    throws IOException
  {
    /* count of imageBank[] entries */
    int d = src.readShort();
    imageBank = new Image[d][];
    tileTypes = new byte[imageBank.length];
    // stepTime is twice the type count while ix is scaled by 10, so with 10 types the bar moves at
    // types 0, 2, 4, 6 and 8.
    int ix = 0, stepTime = (imageBank.length*10)/5, loadTime = 0;
    while (ix < imageBank.length)
    {
      imageBank[ix] = new Image[src.readShort()];
      for (int j = 0; j < imageBank[ix].length; j++)
      {
        if ((d = src.readShort()) > 0)
        {
          byte[] buf = new byte[d];
          src.readFully(buf, 0, d);
          imageBank[ix][j] = Image.createImage(buf, 0, d);
          try { Thread.sleep(50); } catch (InterruptedException ex) { }
        }
        Thread.yield();
        if (((ix*10)) >= loadTime)
        {
          progress++;
          loadTime += stepTime;
          StringTable.loadingBar.selectVariant(0, progress);
          StringTable.current.repaint();
        }
      }
      tileTypes[ix] = src.readByte();

      ix++;
    }
  }


  /**
   * stop.
   */
  public final void stop()
  {
    // The run loop checks gameThread against its own thread each frame and exits when they differ.
    gameThread = null;
  }

  /**
   * start.
   */
  public final void start()
  {
    // Each start creates a new thread; run() waits on loading until a previous one has released
    // the statics.
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Maps the configured direction keys and the number keys to actions: 1 boost, 2 right, 3 left, 4
   * brake, 5 hard right, 6 hard left, 0 none. Configured keys are tested first.
   */
  public static final int keyToAction(int keyCode)
  {
    if (keyCode == GMIDlet.keyCodes[9]) return 3;  /* left */
    if (keyCode == GMIDlet.keyCodes[10]) return 2; /* right */

    /* boost */
    if (keyCode ==  GMIDlet.keyCodes[7]) return 1;
    /* brake */
    if (keyCode ==  GMIDlet.keyCodes[8]) return 4;

    switch (keyCode)
    {
      case Canvas.KEY_NUM1:
        return 6;
      case Canvas.KEY_NUM2:
        return 1;
      case Canvas.KEY_NUM3:
        return 5;
      case Canvas.KEY_NUM4:
        return 3;
      case Canvas.KEY_NUM6:
        return 2;
      case Canvas.KEY_NUM8:
        return 4;
    }
    return 0;
  }

  /**
   * Reads the record written by saveState without changing game state: returns the first short,
   * formats the stored long total score into headers[1] and puts the trailing UTF string in
   * headers[0]. The skipped fields must stay in step with saveState's layout.
   */
  public final static int readHeader( DataInputStream src, String[] headers)
    throws IOException
  {
    int version = src.readShort();
    long totalScore = src.readLong();
    src.readByte();
    src.readLong();
    src.readByte();
    src.readInt();
    src.skipBytes(highScoreCount<<2);
    /* read playername */
    headers[0] = src.readUTF();
    /* read score display string */
    headers[1] = StringTable.texts[32] + ": " + totalScore;
    return version;
  }

  /**
   * Restores the saved state from src or, when src is null, sets defaults with a total score of 0,
   * 1200 bonus time and zeroed level scores; the fields are read in the order saveState writes
   * them.
   */
  public final static void loadState(DataInputStream src)
    throws IOException
  {
    if (src == null)
    {
      StringTable.totalScore = 0L;
      StringTable.lastTime = System.currentTimeMillis();
      StringTable.bonusTime = 1200;
      int i = 0;
      while (i < highScoreCount)
      {
        StringTable.levelScores[i++] = 0;
      }
    }
    else
    {
      StringTable.dataSource = src.readShort();
      StringTable.totalScore = src.readLong();
      StringTable.levelIndex = src.readByte();
      StringTable.lastTime = src.readLong();
      StringTable.characterIndex = src.readByte();
      StringTable.bonusTime = src.readInt();
      int i = 0;
      while (i < highScoreCount)
      {
        StringTable.levelScores[i++] = src.readInt();
      }
    }
  }

  /**
   * Writes state in the order loadState and readHeader read it: a short, total score long, level
   * byte, time long, character byte, bonus int, highScoreCount ints, then the level's text entry
   * at odd index 2 * level + 1.
   */
  public final static void saveState(DataOutputStream dst)
    throws IOException
  {
    dst.writeShort(StringTable.dataSource);
    dst.writeLong(StringTable.totalScore);
    dst.writeByte(StringTable.levelIndex);
    dst.writeLong(StringTable.lastTime);
    dst.writeByte(StringTable.characterIndex);
    dst.writeInt(StringTable.bonusTime);
    int i = 0;
    while (i < highScoreCount)
    {
      dst.writeInt(StringTable.levelScores[i++]);
    }
    dst.writeUTF(StringTable.levelTexts[(StringTable.levelIndex<< 1) + 1]);
  }

  /**
   * When the hint dialog closes, -1 makes paint() erase it once; if items have been collected the
   * dialog switches to a variant and stays active, otherwise it stops. Closing the status bar sets
   * -1, which lets script op 36 continue.
   */
  public final void onDialogClosed(Sprite who)
  {
    if (who == dialog)
    {
      dialog.currentAnimIndex = -1;
      if (collected > 0)
      {
        dialog.selectVariant(2, 1);
      }
      else
      {
        dialog.active = false;
        dialog.stop();
      }
    }
    else if (who == statusBar)
    {
      statusBar.currentAnimIndex = -1;
    }
  }

  /*------------------------------------------------------------
   * [cutscene handling code]
   * buf[0]: read position (0 = stopped), buf[1]: frames to wait,
   * buf[2]: loops done, buf[3]: loop limit, code follows
   *------------------------------------------------------------*/
  public static Object[] animPayloads;
  /**
   * One array per script: [0] read position (0 stopped), [1] frames left to wait, [2] loops done,
   * [3] loop limit (0 loops forever), then op/operand pairs from index 4.
   */
  public static short[][] animScripts;
  /**
   * Starts script n from its first op, storing its payload; a running script or a negative n is
   * left alone.
   */
  public static final void startScript(int n, Object payload)
  {
    if (n >= 0 && !isScriptActive(animScripts[n]))
    {
      animPayloads[n] = payload;
      animScripts[n][0] = 4;
      animScripts[n][2] = 0;
      animScripts[n][1] = 0;
    }
  }
  /**
   * A script runs while its read position is positive; a null array counts as not running.
   */
  public static final boolean isScriptActive(short[] buf)
  {
    if (buf != null && buf[0] > 0) return true;
    return false;
  }



  /** Steps script n by one frame */
  public final void updateScript(int n)
  {
    // Each call decrements the wait counter; when it passes 0 the next op and its operand are
    // read, the operand becoming frames to wait. An operand of 3 holds the next op for three
    // calls, while 0 runs it in the same call.
    short[] buf = animScripts[n];
    if (buf == null || buf[0] <= 0)
    {
      return;
    }
    while (--buf[1] == -1)
    {
      // A pending dismissal closes the message when the next op runs, with the same pause-time
      // credit as elsewhere.
      if (dismissMessage)
      {
        this.messageLines = null;
        dismissMessage = false;
        if (pauseStart > 0)
        {
          timeOrigin+=nowMillis-pauseStart;
          pauseStart = 0;
        }
      }
      // At the end of code the loop counter rises; once it reaches a positive limit the script
      // stops, otherwise it restarts at index 4.
      if (buf[0] == buf.length)
      {
        if (++buf[2] >= buf[3] && 
            buf[3] > 0)
        {
          /* all loops done */
          buf[0] = 0;
          // Both result scripts are disabled before calling showResults so that call builds the
          // menus instead of starting a script again.
          if (n == winScript || n == loseScript)
          {
            boolean d = (n == winScript);
            winScript = -1;
            loseScript = -1;
            this.showResults(d);
          }
          return;
        }
        buf[0] = 4;
        buf[1] = 0;
      }
      // The read position is bumped past op and operand before the op runs, so an op can repeat
      // itself by stepping back 2.
      short op = buf[buf[0]++];
      buf[1] = buf[buf[0]++];
      switch (op)
      {
        case 2:
          busy = true; /* block input */
          break;
        case 3:
          busy = false;
          break;
        case 35:
          racing = false;
          statusBar.start();
          statusBar.active = true;
          statusBar.setAnimation(((frameCount < 100) ? 0 : 1), false);
          break;
        case 36:
          /* wait for the status animation to end */
          if (statusBar.currentAnimIndex >= 0)
          {
            // Stepping back 2 repeats this op after its operand delay until the status animation
            // ends and onDialogClosed sets -1.
            buf[0]-=2;
          }
          break;
        case 37:
          showBars = true;
          busy = false;
          racing = true;
          break;
        case 38:
          if (StringTable.campaignMode)
          {
            showBars=false;
            // The badge appears above the message only for a first-place win on the last campaign
            // level.
            if (n == winScript && StringTable.campaignMode && StringTable.levelIndex == (StringTable.levelCount-1) && rank == 1) 
              badge = GMIDlet.images[21];

            showMessage(message);
          }
          else if (message != null)
          {
            showBars=false;
            showMessage(message);
          }
          break;
      }
    }
  }

  /**
   * Opens a scrolling message wrapped to the screen width less 40; the race clock stops until the
   * message is dismissed, and the reveal restarts from zero.
   */
  public void showMessage(String text)
  {
    if (pauseStart == 0) pauseStart = nowMillis;
    messageReveal = 0;
    messageLines = ScrollMenu.wrapText(text, screenWidth - 40, 2);
  }

}
