/*
 * Full-screen canvas that drives the whole application. A startup sequence in run plays a tile
 * intro, shows a splash, loads resources and builds the menus; key presses and menu selections
 * then move between ScrollMenu screens and the running SpriteManager game. screenState decides
 * what paint draws: -2 draws the intro tiles, 1 draws the game, and other values draw the current
 * menu plus per-screen extras such as stat bars, the level preview and the time-bonus countdown.
 * Menus report selections through onMenuAction, which builds the next screen and passes it to
 * showScreen, the only place that sets currentScreen; passing null hands control back to the game.
 * Settings, five encoded save slots and five high scores share one record in the "op" store,
 * written by saveProgress and read by run in the same field order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class StringTable extends FullCanvas implements Runnable
{

  /**
   * The constructor sets this to the newest instance.
   */
  public static StringTable current = null;
  private static MenuItem scoreItem, bonusItem;
  public static String texts[];
  public static GMIDlet midlet;
  public static SpriteManager game;
  public final Display display;
  public MenuItem startButton, newGameButton, titleLabel, retryButton, exitButton, resumeButton;
  public MenuItem helpButton, aboutButton, scoresButton, menuButton, menuLink, quitButton;
  public MenuItem optionsButton, levelSelectButton, pauseButton;
  private MenuItem loadSlotButton, saveSlotButton, resetScoresButton, confirmResetButton, soundToggle, backLink, languageSelector;
  /**
   * Number of usable languages once run has dropped codes whose text file is missing, and -1
   * before that. languageIndex also stays -1 until a saved or detected language is chosen, and a
   * negative value makes run pick one from the device locale.
   */
  public static int languageCount = -1;
  public static int languageIndex = -1;
  public static String languageCodes[];
  /**
   * Five save slots holding bytes from SpriteManager.saveState. A null entry is an empty slot and
   * is stored as length 0.
   */
  private byte savedSlots[][] = new byte[5][];
  public ScrollMenu mainMenu, pauseMenu, currentScreen;
  private ScrollMenu languageScreen;
  /**
   * Screen mode read by paint and the key handlers: -2 while the intro tiles animate, -1 before
   * the first menu, 1 while the game runs and takes keys, and 2 while a menu is shown.
   */
  private int screenState = -1;
  private ScrollMenu loadMenu, saveMenu;
  public static int levelIndex;
  private Image splashImage;
  /**
   * run performs its startup sequence only while this is 0.
   */
  private int runState = 0;
  private String playerName, playerTag;
  public static String labels[];
  public static String levelTexts[];
  public static String hintTexts[];
  public static String savedTitle;
  public static int dataSource;
  public static Random random;
  private boolean tutorialDone;
  public String playerNote = "";
  public static long lastTime;
  public static int levelCount = 1;
  /**
   * Five high scores in descending order, each with a matching name. A 0 entry ends the list, and
   * buildHighScoreScreen stops at the first zero.
   */
  private long highScores[];
  private String highScoreNames[];
  private long scoreTotal;
  private ScrollMenu pendingScreen;
  private static int expectedVersion;
  /**
   * Maps slot index to that slot's button on the slot screen now shown. Entries stay null for
   * slots that cannot be chosen, and showScreen drops the array on leaving the load or save
   * screen.
   */
  private MenuItem slotButtons[];
  public static Sprite loadingBar;
  public static int characterIndex = 0;
  public static int characterCount = 2;
  public ScrollMenu characterScreen;
  /**
   * Two bytes per character, read from /l. paint draws them as two bars of up to 100 pixels: entry
   * 2i feeds the first bar and entry 2i+1 the second.
   */
  public byte statTable[];
  public boolean hidden;
  // highest level unlocked in campaign mode
  public int unlockedLevel = -1;
  public ScrollMenu difficultyScreen;
  public Image backgrounds[];
  private String hintText;
  public static boolean campaignMode;
  // car points by slot
  public static int levelScores[] = new int[SpriteManager.highScoreCount];
  // score plus stats total at the end of the last level
  public static long totalScore;
  // leftover bonus time at the end of a level
  public static int bonusTime;
  public boolean levelCleared;
  public ScrollMenu rootScreen;
  // colors of the intro logo tiles
  public int paletteA[] = {
    0x545454, 0x545454, 0x545454, 0xFFFFFF, 0x282896, 0xFF9900
  };
  public static int mapWidth, mapHeight;
  /**
   * The intro tile maps hold palette indices. drawTiles can set a drawn cell to -1 so it is not
   * painted again.
   */
  public byte mapTiles[][];
  // colors of the intro border tiles
  public int paletteB[] = {
    0xFFFFFF, 0xFF9900
  };
  public byte borderTiles[][];
  // colors of the intro address tiles
  public int paletteC[] = {
    0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFF9900
  };
  public static int addressWidth, addressHeight;
  public byte addressTiles[][];
  /**
   * Counts paint calls for playIntroAnimation. It only rises, so the intro plays once.
   */
  private int introStep = 0;

  public StringTable(GMIDlet gmidlet)
  {
    // midlet and current are static, so each new instance overwrites them. The clock-seeded
    // generator supplies the save keys and the random reveal of the intro tiles.
    midlet = gmidlet;
    display = Display.getDisplay(gmidlet);
    playerName = playerTag = "";
    random = new Random(System.currentTimeMillis());
    current = this;
  }

  public final void paint(Graphics g)
  {
    // Stores the Graphics in GMIDlet.graphics, which the GMIDlet drawing helpers draw through. The
    // translate and clip reset clear any offset left from an earlier frame.
    GMIDlet.graphics = g;
    GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
    GMIDlet.graphics.setClip(0, 0, getWidth(), getHeight());
    // During the intro, currentScreen and splashImage are still null, so only the tiles are drawn.
    if(screenState == -2)
      playIntroAnimation();
    if(screenState == 1)
      game.paint();
    else
    if(currentScreen != null)
    {
      if(screenState != -1)
      {
        GMIDlet.graphics.setColor(0xffffff);
        GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
      } else
      {
        GMIDlet.graphics.setColor(0xffffff);
        GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
      }
      // draw background
      if(GMIDlet.images[1] != null)
        GMIDlet.drawImageById(1, getWidth() >> 1, getHeight() >> 1, 3);
      // draw menu
      GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);
      // Everything drawn after the menu is offset 5 pixels from the left edge by the translate
      // above.
      currentScreen.paint(GMIDlet.graphics);
      // count down the time bonus on the final stats screen
      if((currentScreen.flags & 0x20) != 0 && SpriteManager.credits > 0)
      {
        // Each credit is worth 10 points, and at most 100 credits move per paint. With 250 credits
        // the paints go: 150 left and +1000, then 50 left and +1000, then +500 and 0. That gives
        // 2500 points, which equals the credits * 10 that buildStatsMenu already added to
        // scoreTotal.
        if(SpriteManager.credits > 100)
        {
          // transfer the time bonus to the score in steps
          SpriteManager.credits -= 100;
          SpriteManager.runningScore += 1000L;
        } else
        {
          // The last step moves the remaining credits, 100 or fewer, at 10 points each. The score
          // and bonus rows created by buildStatsMenu are then rewritten in place, so the menu
          // shows the new numbers.
          SpriteManager.runningScore += SpriteManager.credits * 10;
          SpriteManager.credits = 0;
        }
        ((String[])scoreItem.content)[1] = Integer.toString((int)SpriteManager.runningScore);
        ((String[])bonusItem.content)[1] = Integer.toString(SpriteManager.credits);
      }
      // draw custom components for some screens
      if(currentScreen == characterScreen)
      {
        // show selected character
        int arrowGap = GMIDlet.getImageWidth(2) >> 2, imageId = 20;
        // The character name comes from hintTexts[2 + characterIndex], followed by its sprite and
        // four arrow cells around it. arrowGap is a quarter of the width of image 2.
        GMIDlet.drawText(2, hintTexts[2 + characterIndex], -19, -16, 17);
        Sprite.sprites[characterIndex].draw(-24, 48);
        GMIDlet.drawImageCell(2, -24 - arrowGap - 1, 56, 1, 2, 0, 1);
        GMIDlet.drawImageCell(2, (-24 - arrowGap), -2, 1, 2, 0, 0);
        GMIDlet.drawImageCell(2, -24 - arrowGap - 38, 23, 2, 1, 0, 0);
        GMIDlet.drawImageCell(2, (-24 - arrowGap) + 48, 22, 2, 1, 1, 0);
        // show stats
        GMIDlet.drawText(2, hintTexts[1], -19, 70, 17);
        int x = 0;
        int s;
        // Draws a filled cell every 2 pixels up to the stat value, then empty cells up to 100. A
        // value of 37 gives 19 filled cells (x 0 to 36) and 31 empty ones (38 to 98). Values above
        // 100 draw only filled cells.
        for(s = 0; s < statTable[characterIndex * 2]; s += 2)
          GMIDlet.drawImageCell(imageId, -70 + x + s, 82, 3, 1, 0, 0);

        for(; s < 100; s += 2)
          GMIDlet.drawImageCell(imageId, -70 + x + s, 82, 3, 1, 1, 0);

        // Adds end caps at both ends of the 100-pixel bar.
        GMIDlet.drawImageCell(imageId, -70 + x, 82, 6, 1, 4, 0);
        GMIDlet.drawImageCell(imageId, -70 + x + 100, 82, 6, 1, 4, 0);
        GMIDlet.drawText(2, hintTexts[0], -19, 94, 17);
        // The second stat of the pair uses the same layout, 24 pixels lower.
        for(s = 0; s < statTable[characterIndex * 2 + 1]; s += 2)
          GMIDlet.drawImageCell(imageId, -70 + x + s, 106, 3, 1, 0, 0);

        for(; s < 100; s += 2)
          GMIDlet.drawImageCell(imageId, -70 + x + s, 106, 3, 1, 1, 0);

        GMIDlet.drawImageCell(imageId, -70 + x, 106, 6, 1, 4, 0);
        GMIDlet.drawImageCell(imageId, -70 + x + 100, 106, 6, 1, 4, 0);
      } else
      if(currentScreen == difficultyScreen)
      {
        int arrowGap = GMIDlet.getImageWidth(2) >> 2;
        // Draws arrow cells on both sides of the level preview; keyPressed changes levelIndex with
        // the matching keys. The frame rectangle takes its size from backgrounds[0].
        GMIDlet.drawImageCell(2, (-arrowGap - 61), -62, 2, 1, 0, 0);
        GMIDlet.drawImageCell(2, (-arrowGap + 61), -63, 2, 1, 1, 0);
        GMIDlet.graphics.setColor(0);
        int w = backgrounds[0].getWidth(), h = backgrounds[0].getHeight();
        int bx = (-arrowGap - (w >> 1)) + 5, by = (-48 - (h >> 1)) - 7;
        GMIDlet.graphics.drawRect(bx, by, w, h);
      } else
      if((currentScreen.flags & 0x40) != 0)
      {
        // Level loading screen, marked by flag 0x40, which buildLevelScreen sets. The preview goes
        // 78 pixels above the first item of type 1, the level title; ptrY stays 0 if there is no
        // such item.
        int ptrY = 0, ptrCount = currentScreen.items.size();
        for(int ptr = 0; ptr < ptrCount; ptr++)
        {
          MenuItem mi;
          if((mi = (MenuItem)currentScreen.items.elementAt(ptr)).type != 1)
            continue;
          ptrY = mi.offsetY - 78;
          break;
        }

        int arrowGap = GMIDlet.getImageWidth(2) >> 2;
        GMIDlet.graphics.setColor(0);
        int w = backgrounds[0].getWidth(), h = backgrounds[0].getHeight();
        int bx = (-arrowGap - (w >> 1)) + 5, by = (ptrY - (h >> 1)) - 7;
        GMIDlet.drawImage(backgrounds[levelIndex], bx, by, 20);
        GMIDlet.graphics.drawRect(bx, by, w, h);
      }
    } else
    if(splashImage != null)
    {
      // Splash image set by run, shown centred on white for two seconds.
      GMIDlet.graphics.setColor(0xffffff);
      GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
      GMIDlet.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, 3);
    }
    // Resets the translation so the next paint starts from the origin.
    GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
  }

  public final void showNotify()
  {
    // hideNotify shows pauseMenu, which moves state 1 to 2. So after a hide this branch does not
    // run, and the game stays paused until the pause menu resumes it.
    if(screenState == 1 && game != null)
      game.resume();
  }

  public final void hideNotify()
  {
    // Losing the screen during play pauses the game and switches to the pause menu.
    if(screenState == 1 && game != null)
    {
      game.pause();
      showScreen(pauseMenu);
      repaint();
    }
    // playingSound is read before stopSound and written back after it, so the stored value
    // survives the hide.
    int removeSound = GMIDlet.playingSound;
    GMIDlet.stopSound();
    GMIDlet.playingSound = removeSound;
    // run checks this flag before playing the first sound at the end of startup.
    hidden = true;
  }

  private final void showInfoScreen(int section, ScrollMenu previousMenu)
  {
    try
    {
      // The text file is a series of sections. Each starts with a short count, followed by that
      // many strings in readUTF form (a short length, then the bytes). Skipping `section` sections
      // lands on the one wanted: help is 4 and about is 5. Any read failure leaves the current
      // screen unchanged.
      DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
      ScrollMenu sm = new ScrollMenu(getWidth() - 10, getHeight(), -1, 7 + (section != 5 ? 0 : 1));
      sm.flags = 384;
      sm.anchor = 20;
      sm.originX = 1;
      sm.originY = 20;
      for(int count = 0; count < section; count++)
      {
        int skip = d.readShort();
        for(int j = 0; j < skip; j++)
          d.skipBytes(d.readShort());

      }

      int noInfo = d.readShort();
      for(int i = 0; i < noInfo; i++)
        sm.addEntry(2, d.readUTF());

      d.close();
      // The about section gets one extra row showing the MIDlet-Version application property.
      if(section == 5)
        sm.addEntry(1, texts[25] + ": " + midlet.getAppProperty("MIDlet-Version"));
      // This link item leads back to previousMenu, the screen the info was opened from.
      sm.parent = new MenuItem(3, 0, previousMenu);
      sm.refresh();
      showScreen(sm);
    }
    catch(Exception ex) { }
  }

  public final void saveProgress()
  {
    try
    {
      // Record layout, which run reads back in the same order: flags byte, name, tag, tutorial
      // flag, note, language byte, unlocked-level byte, two key bytes, then five slots from last
      // to first (each a short length followed by encoded bytes), then five pairs of long score
      // and name.
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream(150);
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      dataOut.writeByte(GMIDlet.flags);
      dataOut.writeUTF(playerName);
      dataOut.writeUTF(playerTag);
      dataOut.writeBoolean(tutorialDone);
      dataOut.writeUTF(playerNote);
      dataOut.writeByte(languageIndex);
      dataOut.writeByte(unlockedLevel);
      // k1 falls in 1..253 and k2 in 1..7 before the byte cast. Values of k1 above 127 become
      // negative as a byte, but encodeByte keeps only the low 8 bits of the xor.
      byte k1 = (byte)(1 + Math.abs(random.nextInt() % 253));
      byte k2 = (byte)(1 + Math.abs(random.nextInt() % 7));
      dataOut.writeByte(k1);
      dataOut.writeByte(k2);
      // slots are written backwards, each byte obfuscated with a rolling key
      for(int s = savedSlots.length - 1; s >= 0; s--)
      {
        if(savedSlots[s] != null)
        {
          byte data[];
          dataOut.writeShort((data = savedSlots[s]).length);
          for(int d = data.length - 1; d >= 0; d--)
          {
            dataOut.writeByte((byte)encodeByte(k1, k2, data[d]));
            // Both keys roll after every byte: k1 rises by one with byte wrap, and k2 cycles
            // through 0..7. A k2 of 0 rotates by nothing, and the reader must decode bytes in
            // exactly this order.
            k1++;
            k2 = (byte)((k2 + 1) % 8);
          }

        } else
        {
          // An empty slot is stored as length 0, and run reads 0 back as null.
          dataOut.writeShort(0);
        }
      }

      for(int s = 0; s < 5; s++)
      {
        dataOut.writeLong(highScores[s]);
        // A missing name is written as an empty string, because writeUTF throws on null.
        if(highScoreNames[s] != null)
          dataOut.writeUTF(highScoreNames[s]);
        else
          dataOut.writeUTF("");
      }

      byteOut.close();
      dataOut.close();
      byte data[] = byteOut.toByteArray();
      RecordStore rs = null;
      try
      {
        // The store is created if absent. The first save adds record 1, the first record ID in a
        // new store, and later saves overwrite it. Store errors are ignored and closing is still
        // attempted.
        rs = RecordStore.openRecordStore("op", true);
        if(rs.getNumRecords() == 0)
          rs.addRecord(data, 0, data.length);
        else
          rs.setRecord(1, data, 0, data.length);
      }
      catch(Exception e) { }
      finally
      {
        try
        {
          if(rs != null)
            rs.closeRecordStore();
        }
        catch(RecordStoreException rse) { }
      }
    }
    catch(IOException e) { }
  }

  /**
   * Ends a level: records the car points, fills the stats screen, sets where the result screen
   * leads, and releases the game.
   */
  public final void finishLevel(ScrollMenu previousMenu, ScrollMenu levelScreen, boolean levelCompleted)
  {
    GMIDlet.stopSound();
    // Each car writes its points into the levelScores entry named by its slot. Two cars
    // sharing a slot leave the later one's points.
    for(int i = 0; i < Upgrade.all.length; i++)
    {
      Upgrade up;
      levelScores[(up = Upgrade.all[i]).slot] = up.points;
    }

    // buildStatsMenu reads levelCleared to decide whether to enter a high score.
    levelCleared = levelCompleted;
    // Here stats rows are added only for a failed level on a screen with flag 2. Other cases reach
    // buildStatsMenu through onMenuAction for screens with flag 1.
    if(!levelCompleted && (previousMenu.flags & 2) != 0)
      buildStatsMenu(previousMenu);
    if(campaignMode && levelCompleted)
    {
      // On campaign success the game moves to the next level. If levels remain, the result
      // screen's forward item is retryButton, which starts the new levelIndex, and its back item
      // opens the save-slot screen.
      levelIndex++;
      if(levelIndex < levelCount)
      {
        levelScreen.parent = retryButton;
        levelScreen.backItem = saveSlotButton;
        levelScreen.listener = this;
      } else
      {
        // After the last level the back item returns to the main menu. A one-level set instead
        // gets resumeButton as the forward item.
        levelScreen.backItem = menuLink;
        if(levelCount == 1)
        {
          levelScreen.parent = resumeButton;
          levelScreen.listener = this;
        }
      }
      // A newly reached level is saved at once. A notice screen with labels[9] is shown first, and
      // its link item leads on to the result screen.
      if(levelIndex > unlockedLevel)
      {
        unlockedLevel = levelIndex;
        saveProgress();
        ScrollMenu sm;
        (sm = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1)).flags = 256;
        sm.anchor = 20;
        sm.originX = 1;
        sm.originY = 20;
        sm.addEntry(2, labels[9]);
        sm.parent = new MenuItem(3, 0, previousMenu);
        sm.refresh();
        sm.listener = this;
        previousMenu = sm;
      }
    } else
    {
      // Non-campaign play and failed levels get resumeButton, which makes onMenuAction build a
      // fresh SpriteManager.
      levelScreen.parent = resumeButton;
      levelScreen.backItem = menuLink;
      levelScreen.listener = this;
    }
    // The game is stopped and released after the screen switch, and later menu actions create a
    // new one.
    showScreen(previousMenu);
    game.stop();
    game = null;
    GMIDlet.playSound(levelCompleted ? 2 : 3);
  }

  public final void run()
  {
    // endTime is set 3 seconds after resource loading starts. The wait near the end sleeps off any
    // time left, so the loading screen stays up at least that long.
    long endTime = 0L;
    if(runState == 0)
    {
      try
      {
        if(display.getCurrent() != this)
          display.setCurrent(this);
        else
          repaint();
        // Intro sequence: load the tile maps, paint 20 frames 100 ms apart through
        // playIntroAnimation, hold for 500 ms, then free the tile data.
        loadMapData();
        screenState = -2;
        for(int i = 0; i < 20; i++)
        {
          repaint();
          // serviceRepaints waits for each pending paint before the sleep, so introStep advances
          // with each loop.
          serviceRepaints();
          try
          {
            Thread.sleep(100L);
          }
          catch(Exception ex) { }
        }

        try
        {
          Thread.sleep(500L);
        }
        catch(InterruptedException e) { }
        screenState = -1;
        releaseMapData();
        try
        {
          // The splash image from /br is shown for 2 seconds. Any error skips it.
          DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/br"));
          splashImage = GMIDlet.readImage(d, -1);
          d.close();
          repaint();
          Thread.sleep(2000L);
          splashImage = null;
        }
        catch(Exception ex) { }
        // load resources
        endTime = System.currentTimeMillis() + 3000L;
        ScrollMenu.display = this;
        // /l is read strictly in order: a header short, the key codes, two image counts, the
        // loading-bar frames, images 0 and 1, the remaining images up to GMIDlet.mirrorStart, five
        // count and sprite-id bytes, the stat table, then the sounds.
        DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/l"));
        // The first short is skipped. GMIDlet.keyCodes receives the key-code table used by
        // keyPressed (entries 7 to 11).
        d.readShort();
        d.readFully(GMIDlet.keyCodes);
        byte mirrorImageCount = d.readByte();
        byte regularImageCount = d.readByte();
        GMIDlet.allocImages(regularImageCount, mirrorImageCount);
        loadingBar = new Sprite();
        loadingBar.loadFrames(d);
        loadingBar.instanceCount = 1;
        loadingBar.loadResource();
        int imageIndex = 0;
        // Images 0 and 1 come first; paint uses image 1 as the menu background.
        GMIDlet.readImage(d, imageIndex++);
        GMIDlet.readImage(d, imageIndex++);
        splashImage = null;
        // create and show loading screen
        ScrollMenu loadingScreen;
        (loadingScreen = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1)).originX = (getWidth() - 10) / 2;
        loadingScreen.originY = 0;
        MenuItem loadItem;
        (loadItem = new MenuItem(6, null, loadingBar)).offsetY = getHeight() - 70;
        loadingScreen.addItem(loadItem);
        loadingScreen.refresh();
        if(display.getCurrent() != this)
          display.setCurrent(this);
        // The loading screen holds only the loading bar, 70 pixels above the bottom.
        showScreen(loadingScreen);
        try
        {
          Thread.sleep(200L);
        }
        catch(InterruptedException e) { }
        // load images
        for(; imageIndex < GMIDlet.mirrorStart; imageIndex++)
        {
          GMIDlet.readImage(d, imageIndex);
          // The bar variant climbs from 0 toward 13 across these images. With mirrorStart 26,
          // image 12 gives (13 * 13) / 26 = 6.
          loadingBar.selectVariant(0, ((imageIndex + 1) * 13) / GMIDlet.mirrorStart);
          repaint();
          try
          {
            Thread.sleep(200L);
          }
          catch(InterruptedException e) { }
        }
        levelCount = d.readByte();
        characterCount = d.readByte();
        byte indicatorSprite = d.readByte();
        byte statusBarSprite = d.readByte();
        byte dialogSprite = d.readByte();
        statTable = new byte[d.readShort()];
        d.readFully(statTable);
        loadingBar.selectVariant(0, 14);
        repaint();
        GMIDlet.loadSounds(d);
        d.close();
        GMIDlet.loadFont(new DataInputStream(getClass().getResourceAsStream("/font")));
        loadingBar.selectVariant(0, 15);
        repaint();
        DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/spr"));
        short spriteCount = spriteStream.readShort();
        Sprite.allocate(spriteCount);
        for(int s = 0; s < spriteCount; s++)
        {
          Sprite sprite;
          (sprite = new Sprite()).loadFrames(spriteStream);
          sprite.spriteIndex = s;
          Sprite.sprites[s] = sprite;
          // s * 6 / spriteCount is at most 5, so the sprites move the bar through variants 15 to
          // 20.
          loadingBar.selectVariant(0, 15 + ((s * 6) / spriteCount));
          repaint();
        }

        spriteStream.close();
        // Each background is read into image slot 16, and its reference is kept before the next
        // read replaces that slot. The difficulty screen later puts the chosen background back
        // into slot 16.
        backgrounds = new Image[levelCount];
        for(int i = 0; i < backgrounds.length; i++)
        {
          DataInputStream bgStream = new DataInputStream(getClass().getResourceAsStream("/bgs" + i));
          try
          {
            GMIDlet.readImage(bgStream, 16);
          }
          catch(IOException e) { }
          bgStream.close();
          backgrounds[i] = GMIDlet.images[16];
          Thread.yield();
        }
        for(int s = 0; s < spriteCount; s++)
        {
          Sprite sprite;
          (sprite = Sprite.sprites[s]).instanceCount = 1;
          sprite.loadResource();
          sprite.instanceCount = 0;
        }

        // The menu indicator, status bar and dialog are new sprites built from the sprites whose
        // ids were read from /l.
        ScrollMenu.indicator = new Sprite(Sprite.sprites[indicatorSprite]);
        ScrollMenu.indicator.loadResource();
        ScrollMenu.indicator.start();
        ScrollMenu.indicator.setAnimation(0, false);
        SpriteManager.statusBar = new Sprite(Sprite.sprites[statusBarSprite]);
        SpriteManager.statusBar.loadResource();
        SpriteManager.dialog = new Sprite(Sprite.sprites[dialogSprite]);
        SpriteManager.dialog.loadResource();
        SpriteManager.buildBanner(getWidth(), getHeight(), levelCount);
        ScrollMenu.display = this;
      }
      catch(IOException ioe) { }
      // The settings record is opened without create. If reading fails, the store is deleted and
      // d2 stays null, so the parse below fails at once and falls into the defaults.
      DataInputStream d2 = null;
      RecordStore rs = null;
      boolean error = false;
      try
      {
        rs = RecordStore.openRecordStore("op", false);
        d2 = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      }
      catch(Exception e)
      {
        error = true;
      }
      finally
      {
        if(rs != null)
          try
          {
            rs.closeRecordStore();
          }
          catch(RecordStoreException rse) { }
        if(error)
          try
          {
            RecordStore.deleteRecordStore("op");
          }
          catch(RecordStoreException rse) { }
      }
      highScores = new long[5];
      highScoreNames = new String[5];
      try
      {
        // Fields are read in the order saveProgress writes them. Values read before a failure are
        // kept; the catch resets only the scores and unlockedLevel.
        GMIDlet.flags = d2.readByte();
        playerName = d2.readUTF();
        playerTag = d2.readUTF();
        tutorialDone = d2.readBoolean();
        playerNote = d2.readUTF();
        languageIndex = d2.readByte();
        unlockedLevel = d2.readByte();
        byte k1 = d2.readByte();
        byte k2 = d2.readByte();
        // Slots and bytes are walked from the end with the same rolling keys, so decodeByte gets
        // each byte with the key pair it was encoded with.
        for(int s = savedSlots.length - 1; s >= 0; s--)
        {
          int data_len = d2.readShort();
          byte slot[] = null;
          // A zero length leaves the slot null (empty).
          if(data_len > 0)
          {
            slot = new byte[data_len];
            for(int data_idx = slot.length - 1; data_idx >= 0; data_idx--)
            {
              slot[data_idx] = (byte)decodeByte(k1, k2, d2.readByte());
              k1++;
              k2 = (byte)((k2 + 1) % 8);
            }

          }
          savedSlots[s] = slot;
        }

        for(int s = 0; s < 5; s++)
        {
          highScores[s] = d2.readLong();
          highScoreNames[s] = d2.readUTF();
        }

      }
      catch(Exception e)
      {
        for(int s = 0; s < 5; s++)
        {
          highScores[s] = 0L;
          highScoreNames[s] = null;
        }

        unlockedLevel = 0;
      }
      finally
      {
        if(d2 != null)
          try
          {
            d2.close();
          }
          catch(IOException e) { }
      }
      d2 = new DataInputStream(getClass().getResourceAsStream("/lang"));
      try
      {
        // The language list from /lang is compacted in place. Each code whose text file opens is
        // copied down to index languageCount, so the first languageCount entries are the usable
        // ones. A missing file makes getResourceAsStream return null and close throw, which drops
        // that code.
        languageCodes = GMIDlet.readStringArray(d2);
        languageCount = 0;
        // keep only the languages whose text file is present
        for(int i = 0; i < languageCodes.length; i++)
        {
          try
          {
            new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[i] + ".txt")).close();
            System.gc();
          }
          catch(Exception e)
          {
            languageCodes[i] = null;
            continue;
          }
          languageCodes[languageCount++] = languageCodes[i];
        }
        d2.close();
      }
      catch(Exception e) { }
      boolean searchLanguage = false;
      // With no saved language, the device locale picks the first code that is a prefix of it; for
      // example, locale de-DE matches code de. No match, or no locale property, gives index 0.
      if(languageIndex < 0)
      {
        String localCode;
        if((localCode = System.getProperty("microedition.locale")) == null)
          languageIndex = 0;
        else
        {
          languageIndex = 0;
          do
          {
            if(languageIndex >= languageCount || localCode.startsWith(languageCodes[languageIndex]))
              break;
            languageIndex++;
          } while(true);
          if(languageIndex >= languageCount)
            languageIndex = 0;
        }
        searchLanguage = true;
      }
      loadTextResources();
      loadingBar.selectVariant(0, 17);
      repaint();
      Sprite.clipW = getWidth();
      // create menus
      mainMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
      mainMenu.animating = true;
      titleLabel = new MenuItem(0, 38);
      startButton = new MenuItem(0, 10);
      newGameButton = new MenuItem(0, 6);
      levelSelectButton = new MenuItem(0, 6);
      loadSlotButton = new MenuItem(0, 26);
      saveSlotButton = new MenuItem(0, 27);
      optionsButton = new MenuItem(0, 3);
      helpButton = new MenuItem(0, 7);
      aboutButton = new MenuItem(0, 8);
      exitButton = new MenuItem(0, 1);
      scoresButton = new MenuItem(0, 28);
      resetScoresButton = new MenuItem(0, 29);
      pauseButton = new MenuItem(0, 4);
      mainMenu.addItem(pauseButton);
      mainMenu.addItem(optionsButton);
      mainMenu.addItem(helpButton);
      mainMenu.addItem(aboutButton);
      mainMenu.addItem(exitButton);
      mainMenu.refresh();
      mainMenu.listener = this;
      quitButton = new MenuItem(0, 17);
      retryButton = new MenuItem(0, 6);
      menuLink = new MenuItem(3, 2, mainMenu);
      resumeButton = new MenuItem(0, 5);
      menuButton = new MenuItem(0, 13);
      // Items such as optionsButton and helpButton are the same objects in both menus, so
      // onMenuAction uses itemScreen where the calling screen matters.
      pauseMenu = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
      pauseMenu.animating = true;
      pauseMenu.addItem(quitButton);
      pauseMenu.addItem(resumeButton);
      pauseMenu.addItem(optionsButton);
      pauseMenu.addItem(helpButton);
      pauseMenu.addItem(menuButton);
      pauseMenu.animating = true;
      pauseMenu.refresh();
      pauseMenu.listener = this;
      loadingBar.selectVariant(0, 18);
      repaint();
      // The sound toggle has two choices; index 0 matches GMIDlet flag 1 being set.
      int soundTexts[] = {
        0x15, 0x16
      };
      soundToggle = new MenuItem(0, soundTexts, null);
      soundToggle.captionId = 18;
      // The selector exists only with more than one usable language. Otherwise it stays null,
      // which is why onMenuAction checks languageCount before comparing against it.
      if(languageCount > 1)
      {
        int languageTexts[] = new int[languageCount];
        for(int l = 0; l < languageCount; l++)
          languageTexts[l] = 12;

        languageSelector = new MenuItem(0, languageTexts, null);
        languageSelector.captionId = 11;
      }
      loadingBar.selectVariant(0, 19);
      repaint();
      long waitTime;
      // Sleeps any time left before endTime.
      if((waitTime = endTime - System.currentTimeMillis()) > 0L)
        try
        {
          Thread.sleep(waitTime);
        }
        catch(InterruptedException e) { }
      // On a first start without a saved language, the language screen is shown first. Its back
      // link leads to mainMenu, and the choice is saved when that link is selected.
      if(!searchLanguage || languageCount <= 1)
        showScreen(mainMenu);
      else
      {
        languageScreen = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1);
        languageScreen.animating = true;
        languageSelector.selectedIndex = languageIndex;
        languageSelector.offsetY = languageScreen.height >> 2;
        languageScreen.addItem(languageSelector);
        backLink = new MenuItem(3, 0, mainMenu);
        languageScreen.backItem = backLink;
        languageScreen.refresh();
        languageScreen.listener = this;
        showScreen(languageScreen);
      }
      // Plays sound 0 if it loaded, otherwise sound 6. Neither plays if the canvas was hidden
      // during startup.
      if(GMIDlet.sounds[0] != null)
      {
        if(!hidden)
          GMIDlet.playSound(0);
      } else
      if(!hidden)
        GMIDlet.playSound(6);
    }
  }

  public static final String formatScore(long l)
  {
    return Long.toString(l);
  }

  public final void keyPressed(int code)
  {
    if(screenState == 1)
    {
      // Key codes are compared with the table read into GMIDlet.keyCodes from /l. keyCodes[11]
      // pauses the game, and every other key goes to the game.
      if(code == GMIDlet.keyCodes[11])
      {
        game.pause();
        pauseMenu.refresh();
        showScreen(pauseMenu);
        Thread.yield();
        GMIDlet.stopSound();
      } else
      {
        game.keyPressed(code);
      }
      return;
    }
    // Character screen: keyCodes 7 and 8 step the current character's frame, and 9 and 10 switch
    // character with wrap-around and restart its animation. Other keys go to the menu.
    if(currentScreen != null)
      if(currentScreen == characterScreen)
      {
        if(code == GMIDlet.keyCodes[7])
        {
          Sprite sprite;
          // Frame selection wraps within 0..imageFrameCount-1 in both directions.
          if(++(sprite = Sprite.sprites[characterIndex]).frameIndex >= sprite.imageFrameCount)
            sprite.frameIndex = 0;
          repaint();
        } else
        if(code == GMIDlet.keyCodes[8])
        {
          Sprite sprite;
          if(--(sprite = Sprite.sprites[characterIndex]).frameIndex < 0)
            sprite.frameIndex = sprite.imageFrameCount - 1;
          repaint();
        } else
        if(code == GMIDlet.keyCodes[9] || code == GMIDlet.keyCodes[10])
        {
          if(code == GMIDlet.keyCodes[9])
          {
            if(--characterIndex < 0)
              characterIndex = characterCount - 1;
          } else
          if(++characterIndex >= characterCount)
            characterIndex = 0;
          Sprite sprite;
          (sprite = Sprite.sprites[characterIndex]).start();
          sprite.active = true;
          sprite.selectVariant(2, 0);
          repaint();
        } else
        {
          currentScreen.handleKey(code);
        }
      } else
      if(currentScreen == difficultyScreen)
      {
        // Difficulty screen: keys 9 and 10 cycle levelIndex with wrap-around and refresh the
        // preview, the level name in texts[36] and the lock hint in texts[37]. For example, with
        // unlockedLevel 1, index 3 shows hintText and loses retryButton as its forward item.
        // Pressing 10 there wraps to index 0, which is unlocked again.
        if(code == GMIDlet.keyCodes[9] || code == GMIDlet.keyCodes[10])
        {
          if(code == GMIDlet.keyCodes[9])
          {
            if(--levelIndex < 0)
              levelIndex = levelCount - 1;
          } else
          if(++levelIndex >= levelCount)
            levelIndex = 0;
          GMIDlet.images[16] = backgrounds[levelIndex];
          texts[36] = levelTexts[(levelIndex << 1) + 1];
          if(levelIndex <= unlockedLevel)
          {
            texts[37] = "";
            difficultyScreen.parent = retryButton;
          } else
          {
            texts[37] = hintText;
            difficultyScreen.parent = null;
          }
          difficultyScreen.refresh();
          repaint();
        } else
        {
          currentScreen.handleKey(code);
        }
      } else
      {
        currentScreen.handleKey(code);
      }
  }

  public final void keyReleased(int code)
  {
    if(screenState == 1)
      game.keyReleased(code);
  }

  public final void onMenuAction(MenuItem selectedItem, ScrollMenu itemScreen)
  {
    if(selectedItem == null)
      return;
    // Screens with flag 0x4 react only to the item whose textIds[0] is 23, which adds 20000 to
    // sessionScore and takes 1000 credits.
    if((itemScreen.flags & 0x4) != 0)
    {
      if(selectedItem.textIds[0] == 23)
      {
        SpriteManager.sessionScore += 20000;
        SpriteManager.credits -= 1000;
      }
      return;
    }
    // Screens with flag 1 pass the selected item's content screen to buildStatsMenu when that
    // screen has flag 2.
    if((itemScreen.flags & 1) != 0)
    {
      ScrollMenu levelMenu;
      if((levelMenu = (ScrollMenu)selectedItem.content) != null && (levelMenu.flags & 2) == 2)
        buildStatsMenu(levelMenu);
      return;
    }
    if(selectedItem == pauseButton)
    {
      rootScreen = new ScrollMenu(getWidth() - 10, getHeight(), -1, 4);
      rootScreen.addItem(titleLabel);
      rootScreen.addItem(startButton);
      rootScreen.addItem(loadSlotButton);
      rootScreen.addItem(scoresButton);
      rootScreen.backItem = new MenuItem(3, 14, mainMenu);
      rootScreen.refresh();
      rootScreen.animating = true;
      rootScreen.listener = this;
      showScreen(rootScreen);
    } else
    if(selectedItem == titleLabel || selectedItem == startButton)
    {
      // Both items start at level 0 with data from resources (dataSource 1). startButton turns on
      // campaign mode and continues through newGameButton; titleLabel continues to level
      // selection.
      levelIndex = 0;
      int prevSource = dataSource;
      campaignMode = selectedItem == startButton;
      dataSource = 1;
      loadLevelStrings(prevSource);
      characterScreen = new ScrollMenu(getWidth() - 10, getHeight(), -1, campaignMode ? 10 : 38);
      characterScreen.flags = 264;
      characterScreen.anchor = 17;
      characterScreen.originX = (characterScreen.width >> 1) + 20;
      characterScreen.originY = 20;
      Sprite sprite;
      (sprite = Sprite.sprites[characterIndex]).start();
      sprite.active = true;
      sprite.selectVariant(2, 0);
      if(campaignMode)
        characterScreen.parent = newGameButton;
      else
        characterScreen.parent = levelSelectButton;
      characterScreen.backItem = new MenuItem(3, 14, rootScreen);
      characterScreen.refresh();
      characterScreen.listener = this;
      showScreen(characterScreen);
    } else
    if(selectedItem == levelSelectButton)
    {
      characterScreen = null;
      // texts[36] and texts[37] are rewritten in place for the items built on ids 36 and 37. The
      // forward item depends on whether levelIndex is unlocked.
      difficultyScreen = new ScrollMenu(getWidth() - 10, getHeight(), -1, 38);
      difficultyScreen.flags = 784;
      difficultyScreen.originY = 2;
      difficultyScreen.originX = difficultyScreen.width >> 1;
      difficultyScreen.anchor = 17;
      MenuItem mi1 = new MenuItem(1, 35, null);
      difficultyScreen.addItem(mi1);
      mi1 = new MenuItem(1, 36, null);
      difficultyScreen.addItem(mi1);
      MenuItem mi2 = new MenuItem(4, null, new byte[] {
        16, 17
      });
      difficultyScreen.addItem(mi2);
      mi1 = new MenuItem(1, 37, null);
      difficultyScreen.addItem(mi1);
      GMIDlet.images[16] = backgrounds[levelIndex];
      texts[36] = levelTexts[(levelIndex << 1) + 1];
      difficultyScreen.backItem = new MenuItem(3, 14, rootScreen);
      if(levelIndex <= unlockedLevel)
      {
        texts[37] = "";
        difficultyScreen.parent = retryButton;
      } else
      {
        texts[37] = hintText;
        difficultyScreen.parent = null;
      }
      difficultyScreen.refresh();
      difficultyScreen.listener = this;
      showScreen(difficultyScreen);
    } else
    if(selectedItem == newGameButton || selectedItem == retryButton || selectedItem == resumeButton)
    {
      // Any running game is stopped first. A new game, a one-level set, or resume at level 0
      // resets levelIndex and loads the default state. Otherwise a campaign keeps its loaded
      // state, and other modes reload the defaults.
      difficultyScreen = null;
      if(game != null)
      {
        game.stop();
        game = null;
      }
      if(selectedItem != newGameButton && levelCount != 1 && (selectedItem != resumeButton || levelIndex != 0))
      {
        if(!campaignMode)
          try
          {
            SpriteManager.loadState(null);
          }
          catch(IOException ioe) { }
      } else
      {
        levelIndex = 0;
        try
        {
          SpriteManager.loadState(null);
        }
        catch(IOException ioe) { }
      }
      game = new SpriteManager(this);
      showScreen(buildLevelScreen(false));
      // Puts resumeButton back at index 1 of the pause menu if it is missing.
      if(!pauseMenu.items.contains(resumeButton))
      {
        pauseMenu.items.insertElementAt(resumeButton, 1);
        resumeButton.screen = pauseMenu;
        pauseMenu.firstVisible = 0;
        pauseMenu.refresh();
      }
      // The game starts only after the level screen is shown.
      game.start();
    }
    // This chain is separate from the one above, so after a game starts the remaining checks still
    // run but find no match.
    if(selectedItem == quitButton)
    {
      // showScreen(null) hands control back to the running game.
      showScreen(null);
      GMIDlet.playSound(1);
    } else
    if(selectedItem == aboutButton)
      showInfoScreen(5, itemScreen);
    else
    if(selectedItem == helpButton)
      showInfoScreen(4, itemScreen);
    else
    if(selectedItem == resetScoresButton)
    {
      // Confirmation screen for clearing scores; confirmResetButton is created once and reused.
      ScrollMenu sm = new ScrollMenu(getWidth() - 10, getHeight(), -1, 28);
      sm.originX = sm.width / 2;
      sm.anchor = 17;
      sm.addEntryWithText(2, 30, null);
      if(confirmResetButton == null)
        confirmResetButton = new MenuItem(0, 23);
      sm.parent = confirmResetButton;
      sm.backItem = new MenuItem(3, 24, itemScreen);
      sm.listener = this;
      sm.refresh();
      showScreen(sm);
    } else
    if(selectedItem == confirmResetButton)
    {
      // Clears all scores, saves, and shows the now-empty score screen without a reset option.
      highScores = new long[5];
      highScoreNames = new String[5];
      scoreTotal = 0L;
      saveProgress();
      ScrollMenu scoresScreen = buildHighScoreScreen(-1, -1);
      scoresScreen.parent = new MenuItem(3, 0, rootScreen);
      scoresScreen.backItem = null;
      showScreen(scoresScreen);
    }
    if(selectedItem == scoresButton)
    {
      ScrollMenu scoresScreen = buildHighScoreScreen(-1, -1);
      scoresScreen.parent = new MenuItem(3, 0, rootScreen);
      // Reset is offered only when at least one score exists.
      if(highScores[0] == 0L)
        scoresScreen.backItem = null;
      else
        scoresScreen.backItem = resetScoresButton;
      showScreen(scoresScreen);
    }
    if(selectedItem == exitButton)
      midlet.shutdown();
    else
    if(selectedItem == menuButton)
    {
      // Returning to the main menu ends the current game.
      showScreen(mainMenu);
      game.stop();
      game = null;
      GMIDlet.playSound(0);
    } else
    if(selectedItem == optionsButton)
    {
      ScrollMenu sm = new ScrollMenu(getWidth() - 10, getHeight(), -1, 3);
      sm.animating = true;
      soundToggle.selectedIndex = GMIDlet.isFlagSet(1) ? 0 : 1;
      sm.addItem(soundToggle);
      // The language can be changed only while no game exists.
      if(game == null)
      {
        if(languageCount > 1)
        {
          languageSelector.selectedIndex = languageIndex;
          sm.addItem(languageSelector);
        }
      }
      backLink = new MenuItem(3, 14, itemScreen);
      sm.backItem = backLink;
      sm.listener = this;
      sm.refresh();
      showScreen(sm);
    } else
    if(selectedItem == soundToggle)
    {
      GMIDlet.setFlag(1, soundToggle.selectedIndex == 0);
    } else
    {
      // A language change reloads all texts at once and refreshes the soft keys. It is saved
      // later, when backLink is selected.
      if(languageCount > 1 && selectedItem == languageSelector)
      {
        languageIndex = (byte)languageSelector.selectedIndex;
        loadTextResources();
        currentScreen.updateSoftKeys();
        return;
      }
      // Leaving options or the language screen saves the settings and clears the selector offset
      // the language screen set.
      if(selectedItem == backLink)
      {
        backLink = null;
        if(languageSelector != null)
          languageSelector.offsetY = 0;
        saveProgress();
      } else
      if(selectedItem == loadSlotButton)
      {
        loadMenu = buildSlotScreen(true, itemScreen);
        showScreen(loadMenu);
      } else
      if(selectedItem == saveSlotButton)
      {
        saveMenu = buildSlotScreen(false, itemScreen);
        showScreen(saveMenu);
      } else
      if(loadMenu != null && itemScreen == loadMenu && selectedItem.type != 3)
      {
        int slot;
        // Finds the slot by identity in slotButtons; only selectable slots have an entry there.
        for(slot = 0; selectedItem != slotButtons[slot]; slot++)
          ;
        if(selectedItem != null)
        {
          int prevSource = dataSource;
          DataInputStream slotStream = new DataInputStream(new ByteArrayInputStream(savedSlots[slot]));
          try
          {
            SpriteManager.loadState(slotStream);
            slotStream.close();
          }
          catch(Exception e) { }
          // A loaded save always continues in campaign mode and starts through the retryButton
          // path. With more than one level, that path keeps the state just loaded.
          campaignMode = true;
          loadLevelStrings(prevSource);
          onMenuAction(retryButton, itemScreen);
        }
      } else
      if(saveMenu != null && itemScreen == saveMenu && selectedItem.type != 3)
      {
        int slot;
        for(slot = 0; selectedItem != slotButtons[slot]; slot++)
          ;
        if(selectedItem != null)
        {
          // Slot bytes come from SpriteManager.saveState and are written to the store at once. The
          // screen behind the back item then gets menuLink as its back item and is shown.
          ByteArrayOutputStream slotBuffer = new ByteArrayOutputStream();
          DataOutputStream slotStream = new DataOutputStream(slotBuffer);
          try
          {
            SpriteManager.saveState(slotStream);
            savedSlots[slot] = slotBuffer.toByteArray();
          }
          catch(IOException e) { }
          saveProgress();
          ScrollMenu backMenu;
          (backMenu = (ScrollMenu)itemScreen.backItem.content).backItem = menuLink;
          showScreen(backMenu);
        }
      }
    }
  }

  private void loadLevelStrings(int prevSource)
  {
    // For a source other than resources, the first level text is replaced by savedTitle.
    if(dataSource != 1)
      levelTexts[0] = savedTitle;
    if(dataSource != prevSource)
    {
      labels = levelTexts = null;
      DataInputStream levelStream;
      try
      {
        // Arrays are reread only when the source changed. levelTexts and labels are cleared first,
        // so a failed read leaves them null.
        levelTexts = GMIDlet.readStringArray(levelStream = openLevelStream(-1));
        hintTexts = GMIDlet.readStringArray(levelStream);
        labels = GMIDlet.readStringArray(levelStream);
        levelStream.close();
      }
      catch(Exception e) { }
    }
  }

  private final ScrollMenu buildLevelScreen(boolean animated)
  {
    ScrollMenu levelScreen;
    (levelScreen = new ScrollMenu(getWidth() - 10, getHeight(), -1, -1)).flags = 64;
    levelScreen.anchor = 17;
    levelScreen.originX = (getWidth() - 10) / 2;
    levelScreen.originY = 20;
    MenuItem titleItem;
    (titleItem = levelScreen.addEntry(1, levelTexts[(levelIndex << 1) + 1])).captionId = 31;
    titleItem.offsetY = 2;
    // An animated screen starts the bar's animation; otherwise the bar is fixed on variant 0.
    if(animated)
      loadingBar.setAnimation(0, false);
    else
      loadingBar.selectVariant(0, 0);
    MenuItem loadBar = new MenuItem(6, null, loadingBar);
    levelScreen.animating = animated;
    // Places the bar 60 pixels above the bottom, after subtracting 2 pixels, the 20-pixel origin
    // and the title height.
    loadBar.offsetY = levelScreen.height - 2 - levelScreen.originY - titleItem.getHeight() - loadBar.offsetY - 60;
    levelScreen.addItem(loadBar);
    levelScreen.listener = this;
    levelScreen.refresh();
    return levelScreen;
  }

  public final void showScreen(ScrollMenu nextScreen)
  {
    if(pendingScreen == nextScreen)
      pendingScreen = null;
    if(nextScreen != loadMenu && nextScreen != saveMenu)
      slotButtons = null;
    if(nextScreen != null)
    {
      currentScreen = nextScreen;
      // The first menu after startup, and every menu shown from the game, switch to state 2.
      if(screenState == -1 && (nextScreen == mainMenu || nextScreen == languageScreen))
        screenState = 2;
      if(screenState == 1)
        screenState = 2;
      currentScreen.updateSoftKeys();
      // Menus widen the sprite clip to a very large range; returning to the game restores 0 to
      // SpriteManager.screenWidth.
      Sprite.clipX = -1073741823;
      Sprite.clipW = 0x7fffffff;
      // Showing loadMenu drops saveMenu, and showing any other screen drops loadMenu.
      if(nextScreen != loadMenu)
        loadMenu = null;
      else
      if(nextScreen != saveMenu)
        saveMenu = null;
      repaint();
    } else
    {
      // no screen: return to the running game
      ScrollMenu.repaintThread = null;
      // A null screen is valid only while game is set, since game.resume is called on it.
      screenState = 1;
      Sprite.clipX = 0;
      Sprite.clipW = SpriteManager.screenWidth;
      game.resume();
    }
  }

  public final int insertHighScore(long lHighscore)
  {
    // The new score bubbles down the list, swapping with each smaller entry, and names move with
    // their scores. For scores 500, 300, 200, 0, 0, inserting 250 gives 500, 300, 250, 200, 0 and
    // returns 2. A score that does not place returns -1.
    int insertPos = 0x7fffffff;
    if(lHighscore > 0L && (lHighscore > highScores[4] || highScores[4] == 0L))
    {
      String name;
      name = playerName;
      for(int i = 0; i < 5; i++)
      {
        if(lHighscore <= highScores[i])
          continue;
        long tmpScore = highScores[i];
        highScores[i] = lHighscore;
        lHighscore = tmpScore;
        String tmpName = highScoreNames[i];
        highScoreNames[i] = name;
        name = tmpName;
        insertPos = Math.min(i, insertPos);
      }

    }
    if(insertPos == 0x7fffffff)
      insertPos = -1;
    return insertPos;
  }

  public final ScrollMenu buildHighScoreScreen(int insPos, int imageId)
  {
    // With insPos -1, a renamed flag is worked out for rows matching playerName, but the rows are
    // built the same way either way.
    boolean recentScore = insPos == -1;
    ScrollMenu sm = new ScrollMenu(getWidth() - 10, getHeight(), imageId, 28);
    if(highScores[0] == 0L)
    {
      sm.originX = getWidth() >> 1;
      sm.anchor = 17;
      sm.addEntryWithText(1, 33, null);
    } else
    {
      // originX leaves room for a 96-pixel score column at the right.
      int maxScoreWidth = 96;
      sm.originX = getWidth() - 20 - maxScoreWidth;
      for(int i = 0; i < 5; i++)
      {
        if(highScores[i] == 0L)
          break;
        String scoreName = highScoreNames[i];
        boolean renamed = false;
        if(i != insPos && recentScore && playerName.length() > 0)
          renamed = playerName.equals(highScoreNames[i]);
        // create menu item
        MenuItem mi;
        (mi = new MenuItem(7, (i + 1) + ": ", (scoreName != null ? scoreName : "") + " " + formatScore(highScores[i]), 72)).font = 2;
        sm.addItem(mi);
      }

    }
    sm.refresh();
    sm.listener = this;
    return sm;
  }

  public final ScrollMenu buildSlotScreen(boolean isLoad, ScrollMenu previousMenu)
  {
    ScrollMenu sm;
    (sm = new ScrollMenu(getWidth() - 10, getHeight(), -1, isLoad ? 26 : 27)).animating = true;
    try
    {
      slotButtons = new MenuItem[5];
      int used_count = 0;
      for(int s = 0; s < 5; s++)
        if(savedSlots[s] != null)
        {
          String headers[];
          DataInputStream slotStream = new DataInputStream(new ByteArrayInputStream(savedSlots[s]));
          int version = SpriteManager.readHeader(slotStream, headers = new String[2]);
          slotStream.close();
          used_count++;
          boolean enable = true;
          // When loading, slots whose header version matches neither expectedVersion nor 1 are
          // listed but cannot be chosen, and they get no slotButtons entry.
          if(isLoad && version != expectedVersion && version != 1)
            enable = false;
          if(enable)
            slotButtons[s] = sm.addEntry(8, headers);
          else
            sm.addEntry(2, headers);
        } else
        if(!isLoad)
          slotButtons[s] = sm.addEntryWithText(0, 20, null);

      // With no saved slots there is a single entry and no back item, so the parent link to
      // previousMenu is set below.
      if(isLoad && used_count == 0)
      {
        sm.addEntryWithText(1, 20, null);
      } else
      {
        MenuItem mi = new MenuItem(3, 14, previousMenu);
        sm.backItem = mi;
      }
      ((MenuItem)sm.items.elementAt(0)).offsetY = 1;
    }
    catch(IOException e) { }
    if(sm.backItem == null)
    {
      MenuItem mi = new MenuItem(3, 0, previousMenu);
      sm.parent = mi;
    }
    sm.refresh();
    sm.listener = this;
    return sm;
  }

  // xors with key1, then rotates the low byte right by key2 bits
  public static final int encodeByte(int key1, int key2, int data)
  {
    // Example with key1 1 and key2 1: 0x03 xor 1 gives 0x02, and rotating right by 1 gives 0x01.
    int code = data ^ key1;
    code = 0xff & (code << 8 - key2 | (code & 0xff) >> key2);
    return 0xff & code;
  }

  // rotates the low byte left by key2 bits, then xors with key1
  public static final int decodeByte(int key1, int key2, int data)
  {
    // Reverses encodeByte: for 0x01 with keys 1 and 1, rotating left gives 0x02, and xor 1 gives
    // back 0x03. Only the low 8 bits match the original, so callers cast to byte.
    int code = 0xff & (data << key2 | (data & 0xff) >> 8 - key2);
    code ^= key1;
    return code;
  }

  public static final DataInputStream openLevelStream(int levelIndex) throws IOException
  {
    if(dataSource == 1)
    {
      // Resource levels: an index of 0 or more opens /l plus the index. Index -1 opens the
      // language text file after its first section, where the level text arrays begin.
      if(levelIndex >= 0)
        return new DataInputStream(midlet.getClass().getResourceAsStream("/l" + levelIndex));
      DataInputStream ret = new DataInputStream(midlet.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
      for(int i = 0; i < 1; i++)
      {
        int skip = ret.readShort();
        for(int j = 0; j < skip; j++)
          ret.skipBytes(ret.readShort());

      }

      return ret;
    }
    // find the selected level in record store
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore("le", false);
      // Record 2 holds the texts and record 3 + levelIndex holds each level. getRecord returns a
      // copy, so closing the store in finally does not affect the stream. Any failure returns
      // null.
      return new DataInputStream(new ByteArrayInputStream(rs.getRecord(levelIndex >= 0 ? 3 + levelIndex : 2)));
    }
    catch(Exception e)
    {
      return null;
    }
    finally
    {
      if(rs != null)
        try
        {
          rs.closeRecordStore();
        }
        catch(RecordStoreException rse) { }
    }
  }

  private final synchronized void loadTextResources()
  {
    try
    {
      // Reads the four arrays in file order. texts[37] is kept in hintText because the difficulty
      // screen overwrites texts[37].
      DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
      texts = null;
      texts = GMIDlet.readStringArray(d);
      levelTexts = null;
      levelTexts = GMIDlet.readStringArray(d);
      hintTexts = null;
      hintTexts = GMIDlet.readStringArray(d);
      labels = null;
      labels = GMIDlet.readStringArray(d);
      hintText = texts[37];
      d.close();
    }
    catch(Exception e)
    {
      // A failed load retries once with language 0. If that also fails, the recursion stops
      // because the index is already 0.
      if(languageIndex != 0)
      {
        languageIndex = 0;
        loadTextResources();
      }
    }
  }

  public final void loadMapData()
  {
    try
    {
      // Each map starts with its width and height as single unsigned bytes, followed by height
      // rows of width tile bytes. borderTiles starts all zero, so every border cell begins in
      // colour 0.
      DataInputStream d = new DataInputStream(getClass().getResourceAsStream("/lm.bin"));
      mapWidth = d.read();
      mapHeight = d.read();
      mapTiles = new byte[mapHeight][mapWidth];
      for(int y = 0; y < mapHeight; y++)
        d.readFully(mapTiles[y]);

      d.close();
      borderTiles = new byte[5][88];
      d = new DataInputStream(getClass().getResourceAsStream("/url.bin"));
      addressWidth = d.read();
      addressHeight = d.read();
      addressTiles = new byte[addressHeight][addressWidth];
      for(int y = 0; y < addressHeight; y++)
        d.readFully(addressTiles[y]);

      d.close();
    }
    catch(Exception e) { }
  }

  public final void playIntroAnimation()
  {
    // Runs once per paint. Drawing stops after 20 calls, and from step 13 on only even steps draw.
    // At step 10, n is 50, so each cell not yet revealed changes with a threshold below 50.
    if(introStep++ >= 20 || introStep >= 13 && introStep % 2 != 0)
      return;
    int dy = getHeight() / 60;
    if(introStep == 1)
    {
      GMIDlet.graphics.setColor(255, 255, 255);
      GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
    }
    int n = (introStep * 100) / 20;
    replaceTiles(mapTiles, (byte)0, (byte)3, n);
    replaceTiles(mapTiles, (byte)1, (byte)4, n);
    replaceTiles(mapTiles, (byte)2, (byte)5, n);
    replaceTiles(borderTiles, (byte)0, (byte)1, n);
    replaceTiles(addressTiles, (byte)0, (byte)2, n);
    replaceTiles(addressTiles, (byte)1, (byte)3, n);
    // draw map cells
    drawTiles(mapTiles, (getWidth() - 160) / 2, (getHeight() - 20 - 10) / 2 - dy, 1, 1, paletteA, introStep == 0, true);
    // The border map is drawn at the top and the bottom. Only the bottom pass marks cells as
    // drawn, so each revealed border cell appears in both places.
    drawTiles(borderTiles, 0, 0, 1, 1, paletteB, false, false);
    drawTiles(borderTiles, 0, getHeight() - 10, 1, 1, paletteB, false, true);
    // The address map uses a gap of 0, so its cells touch.
    drawTiles(addressTiles, (getWidth() - addressWidth) / 2, (getHeight() + 30 - 10) / 2 + dy, 1, 0, paletteC, false, true);
  }

  public final void replaceTiles(byte mapTiles[][], byte oldTile, byte newTile, int n)
  {
    try
    {
      // Twenty random thresholds are drawn per call. Cell (r, c) uses rnd[c * r % 20]: r 3 and c 7
      // use rnd[1], and every cell in row 0 or column 0 shares rnd[0]. A matching cell changes
      // when its threshold is below n.
      int rnd[] = new int[20];
      for(int i = 0; i < rnd.length; i++)
        rnd[i] = Math.abs(random.nextInt() % 100);

      int width = mapTiles[0].length;
      int height = mapTiles.length;
      for(int r = 0; r < height; r++)
      {
        for(int c = 0; c < width; c++)
          if(mapTiles[r][c] == oldTile)
            if(rnd[c * r % rnd.length] < n)
              mapTiles[r][c] = newTile;
      }
    }
    catch(Exception e) { }
  }

  /**
   * Draws each cell as a width-sized square spaced width + gap apart; cells below 0 are skipped.
   * Cells in the upper half of the palette are drawn, while lower-half cells are drawn only with
   * keepAlive; for paletteA of length 6, that means indices 3 to 5. With currentPalette, drawn
   * upper-half cells become -1, so later calls leave their pixels alone.
   */
  public final void drawTiles(byte tileMap[][], int startX, int startY, int width, int gap, int palette[], boolean keepAlive, boolean currentPalette)
  {
    for(int y = 0; y < tileMap.length; y++)
      for(int x = 0; x < tileMap[0].length; x++)
      {
        if(tileMap[y][x] < 0)
          continue;
        if(keepAlive || tileMap[y][x] >= palette.length / 2)
        {
          GMIDlet.graphics.setColor(palette[tileMap[y][x]]);
          GMIDlet.graphics.fillRect(startX + x * (width + gap), startY + y * (width + gap), width, width);
          if(currentPalette && tileMap[y][x] >= palette.length / 2)
            tileMap[y][x] = -1;
        }
      }

  }

  public final void releaseMapData()
  {
    // Frees the intro data once the intro has finished.
    paletteA = null;
    mapTiles = null;
    paletteB = null;
    borderTiles = null;
    paletteC = null;
    addressTiles = null;
  }

  private void buildStatsMenu(ScrollMenu previousMenu)
  {
    // After the last campaign level the screen gets flag 32, which makes paint run the credits
    // countdown.
    if(campaignMode && levelIndex >= levelCount)
    {
      previousMenu.flags |= 32;
      previousMenu.animating = true;
    }
    int menuWidth = getWidth() - 20;
    MenuItem item;
    (item = new MenuItem(7, labels[13], Integer.toString(SpriteManager.bonusScore), menuWidth)).font = 2;
    item.offsetY = 8;
    previousMenu.addItem(item);
    (item = new MenuItem(7, labels[14], Integer.toString(SpriteManager.prizeMoney), menuWidth)).font = 2;
    previousMenu.addItem(item);
    (item = new MenuItem(7, labels[12], Integer.toString(SpriteManager.nearMissScore), menuWidth)).font = 2;
    previousMenu.addItem(item);
    (item = new MenuItem(7, labels[15], Integer.toString(SpriteManager.cashEarned), menuWidth)).font = 2;
    previousMenu.addItem(item);
    (item = new MenuItem(7, labels[17], Integer.toString(SpriteManager.winBonus), menuWidth)).font = 2;
    previousMenu.addItem(item);
    (item = new MenuItem(7, labels[16], Integer.toString(SpriteManager.stuntScore), menuWidth)).font = 2;
    previousMenu.addItem(item);
    (item = new MenuItem(7, labels[11], Integer.toString(SpriteManager.sessionScore), menuWidth)).font = 2;
    previousMenu.addItem(item);
    // statsTotal is the sum of the seven values listed above. The score row shows it plus
    // runningScore.
    int statsTotal = SpriteManager.prizeMoney + SpriteManager.cashEarned + SpriteManager.stuntScore + SpriteManager.sessionScore + SpriteManager.winBonus + SpriteManager.bonusScore + SpriteManager.nearMissScore;
    (item = new MenuItem(7, "", "", previousMenu.width)).font = 2;
    previousMenu.addItem(item);
    bonusItem = new MenuItem(7, labels[24], Integer.toString(SpriteManager.credits), menuWidth);
    bonusItem.font = 2;
    previousMenu.addItem(bonusItem);
    scoreItem = new MenuItem(7, labels[5], Integer.toString(statsTotal + (int)SpriteManager.runningScore), menuWidth);
    scoreItem.font = 2;
    previousMenu.addItem(scoreItem);
    previousMenu.refresh();
    if(campaignMode)
    {
      // The stats join the running score, which the final countdown in paint() shows.
      totalScore = SpriteManager.runningScore += statsTotal;
      // bonusTime keeps the credits before the countdown uses them up.
      bonusTime = SpriteManager.credits;
      scoreTotal = totalScore;
      // On the countdown screen, scoreTotal already counts the credits at 10 points each, the
      // amount paint will add. For example, runningScore 5000 after the stats plus 250 credits
      // gives 7500.
      if((previousMenu.flags & 0x20) != 0)
        scoreTotal += SpriteManager.credits * 10;
      if(campaignMode)
      {
        // High scores are entered only for resource levels and only when the run ends, on a failed
        // level or after the last campaign level. Progress is saved only if the score places.
        if((dataSource == 1) && (!levelCleared || (levelCleared && levelIndex >= levelCount)) && insertHighScore(scoreTotal) >= 0)
          saveProgress();
      }
    }
  }
}
