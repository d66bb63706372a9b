/*
 * Runs every front-end screen of the game (splashes, menus, options, profile, challenge select,
 * name entry, leaderboard and the high-score wait screen) as one window class whose behaviour
 * branches on screenId. The constructor drops all windows except a running Rocky.scene, then sets
 * up timers, images, sound and widgets for the chosen screen and registers itself as a root
 * window. To change screen, handleEvent usually closes this instance and builds a new
 * FrontEndScreen into Rocky.currentScreen; otherwise it starts a Scene, resumes a paused one,
 * writes settings or quits. scroll reacts to the values this class registers with
 * bhCanvas.addCallback, which drive splash timing, menu animation and the blocking network request
 * on screen 11. That request fills a static buffer that the leaderboard screen later parses, and
 * paintScreen draws each screen's background, header, bars and buttons before paintChildren paints
 * the child widgets.
 */
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Child widgets come from the layout chosen in the constructor and are reached by numeric id
 * through getChildById, so ids such as 105, 106, 110 to 113, 400, 525 and 530 to 537 must exist in
 * that layout for their text to be set; a missing id is skipped.
 */
public final class FrontEndScreen extends win
{
  /**
   * Each row is {x, y, width, height} of one 20x19 cell in icons.png, and drawButton picks a row
   * by index: 0 to 3 are profile buttons, 6 to 9 game-menu buttons, 10 the locked slot and 11 to
   * 22 the challenge slots.
   */
  private static final int[][] spriteRects =
  {
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {0, 19, 20, 19},
    {0, 0, 20, 19},
    {20, 19, 20, 19},
    {20, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19},
    {40, 19, 20, 19},
    {40, 0, 20, 19}
  };
  /**
   * Static, so the value survives into the next screen, but each constructor sets it back to 0; a
   * non-zero value overrides screen 20's next screen when action 101 is handled.
   */
  public static int pendingLevel;
  private int elapsedTime;
  /**
   * Counts splash steps on screen 0 up to 2, after which the 2500 callback is registered instead
   * of another step.
   */
  private int splashStep;
  /**
   * Reused per screen: the splash countdown starting at 130, the progress value on screen 4, and
   * on screen 6 a flag where 1 shows the detail text and 0 shows the caption.
   */
  private int animValue;
  public int screenId;
  /**
   * The highlighted option on menus, but on the wait screen 11 it accumulates callback deltas and
   * sets the width of the wait bar.
   */
  private int selection;
  /**
   * Highest selectable slot on the challenge select screen, 0 to 4, derived from
   * Rocky.highestWorld in the constructor.
   */
  private int unlockLevel;

  private Image selectionImage;
  private Image headerImage;
  private Image iconsImage;
  /**
   * These three strings keep the last stat texts built by drawStats or updateStats.
   */
  private String infoText;
  private String timeText;
  private String ratioText;

  private TextEditor nameEntry = null;

  /**
   * Indexed by screenId; each name selects the layout passed to win in the constructor.
   */
  private static final String[] screenNames =
  {
    "FESplashSK",
    "FESplashBH",
    "FESplashLE",
    "FESplashPT",
    "FERockyMain",
    "FERockyError",
    "FEGameMenu",
    "FERockyOptions",
    "FERockyHelp",
    "FERockyAbout",
    "FECharSelect",
    "FEHTTPWait",
    "FENetError",
    "FELeader",
    "FESubmitOK",
    "FEHighScore",
    "FENameTaken",
    "FECreatePrf",
    "FEViewPrf",
    "FERockyPause",
    "FERockyReset",
    "FEExitConfirm",
    "FEStoryConfirm",
    "FEProfConfirm",
    "FEQuitConfirm",
    "FELoadConfirm",
    "FEChalUnlock"
  };
  /**
   * Indexed by screenId; column 2 is the screen that action 101 opens, where -1 quits the game and
   * -2 closes the menu and resumes the paused scene.
   */
  private static final int[][] screenTable =
  {
    {605, 605, -1},
    {605, 605, -1},
    {605, 605, -1},
    {605, 605, -1},
    {602, 600, 21},
    {605, 600, -1},
    {605, 605, 4},
    {605, 605, 4},
    {605, 605, 4},
    {605, 605, 4},
    {605, 605, 4},
    {605, 605, 4},
    {605, 605, 4},
    {605, 605, 4},
    {605, 605, 18},
    {605, 605, 4},
    {605, 605, 4},
    {605, 605, 10},
    {605, 605, 10},
    {605, 605, -2},
    {605, 605, 7},
    {605, 605, 4},
    {605, 605, 7},
    {605, 605, 18},
    {605, 605, 19},
    {605, 605, -2},
    {605, 605, 6}
  };

  /**
   * Static because screen 11 closes itself before the leaderboard screen 15 is built, and
   * parseScores in that new instance reads the reply collected here.
   */
  private static StringBuffer responseBuffer = new StringBuffer();

  /**
   * Speed, stamina and power in percent for each challenge slot, indexed by selection; rows 0 to 4
   * match unlockLevel's maximum of 4.
   */
  private static final int[][] barLevels =
  {
    {40, 80, 70},
    {60, 80, 50},
    {30, 60, 80},
    {20, 100, 90},
    {100, 100, 100},
    {100, 100, 100}
  };

  public FrontEndScreen(int screen)
  {
    // screen indexes screenNames here and screenTable later, so it must lie between 0 and 26.
    super(null, "/Rocky.rsg", screenNames[screen], false);
    // The scene window is taken out before disposeAll and put back after, so a running game survives
    // opening a menu over it while every other window is dropped.
    if (null != Rocky.scene)
      win.rootWindows.removeElement(Rocky.scene);
    win.disposeAll();
    if (null != Rocky.scene)
      win.rootWindows.addElement(Rocky.scene);

    // Through 158, the menu state starts fresh on every screen change, including the shared static
    // pendingLevel.
    selectedIndex = 0;

    screenId = screen;
    selection = 0;
    FrontEndScreen.pendingLevel = 0;
    initTimers();
    // highestWorld 0 to 3 or above 14 gives 0, 4 to 7 gives 1, 8 and 9 give 2, 10 to 13 give 3 and
    // 14 gives 4; for example highestWorld 9 allows challenge slots 0, 1 and 2.
    switch (Rocky.highestWorld)
    {
      default:
        unlockLevel = 0;
        break;
      case 4:
      case 5:
      case 6:
      case 7:
        unlockLevel = 1;
        break;
      case 8:
      case 9:
        unlockLevel = 2;
        break;
      case 10:
      case 11:
      case 12:
      case 13:
        unlockLevel = 3;
        break;
      case 14:
        unlockLevel = 4;
    }
    switch (screenId)
    {
      case 4:
        if (Rocky.soundFx)
          startSound();
        loadMenuImages();
        selection = 0;
        break;
      case 18:
        loadProfileImages();
        updateStats();
        break;
      case 10:
        loadCharSelectImages();
        selection = 0;
        break;
      case 11:
        selection = 0;
        // The wait screen does no work until the 25 callback arrives, when performAction sends the
        // request.
        bhCanvas.addCallback(this, 25);
        break;
      case 16:
      case 17:
        // The later getChildById(400) lookups in handleEvent expect this editor; screen 16 starts
        // it with the current user name and screen 17 starts it empty.
        nameEntry = new TextEditor(this, 400, 20, 74, 90, 12, 16, 16776960, 5662341, 12);
        if (((16 == screenId) && (null != nameEntry)) && (null != Rocky.userName))
          nameEntry.setText(Rocky.userName);
        break;
      case 15:
        parseScores();
        break;
      case 6:
      {
        // Caps rise by 15 for each pair of worlds: worldIndex 0 or 1 keeps 10, 2 or 3 gives 25,
        // and so on up to 12 or 13 giving 100; for example worldIndex 5 gives 40.
        int statCap = 10;
        switch (Rocky.worldIndex)
        {
          default:
            break;
          case 2:
          case 3:
          {
            statCap = 25;
            break;
          }
          case 4:
          case 5:
          {
            statCap = 40;
            break;
          }
          case 6:
          case 7:
          {
            statCap = 55;
            break;
          }
          case 8:
          case 9:
          {
            statCap = 70;
            break;
          }
          case 10:
          case 11:
          {
            statCap = 85;
            break;
          }
          case 12:
          case 13:
          {
            statCap = 100;
            break;
          }
        }

        // The casts to byte are exact because statCap never exceeds 100.
        Rocky.staminaCap = (byte)statCap;
        Rocky.powerCap = (byte)statCap;
        Rocky.speedCap = (byte)statCap;
        loadHeaderImages();
        selection = 0;
      }
      // Case 6 has no break and falls into default, which only breaks.
      default:
        break;
    }

    // Music starts on every screen except 0 to 2, 19, 24 and 25; startSound returns at once if
    // music is already playing, so screen 4's earlier call does not restart it.
    if ((screenId != 19) && (screenId != 25) && Rocky.soundFx)
      if ((!(screenId < 3)) && (24 != screenId))
        startSound();

    // Registration comes last so the screen is only painted once its images, texts and timers are
    // set.
    win.rootWindows.addElement(this);
    activate();
  }

  public final int handleEvent(int cmd, int p1, int p2)
  {
    // Before the main dispatch, event 517 is turned into action 101, and 518 on the challenge
    // screen opens profile creation (17) when no user name is set or the profile view (18)
    // otherwise.
    switch (cmd)
    {
      case 517:
        return handleEvent(265, 101, 0);
      case 518:
        if (screenId == 10)
        {
          if (Rocky.userName == null)
            return handleEvent(265, 17, 0);
          return handleEvent(265, 18, 0);
        }
        break;
      default:
        break;
    }
    commands:
    switch (cmd)
    {
      // Event 265 is a command whose p1 is either one of the action ids below or, by default, a
      // screen index to open.
      case 265:
      {
        FrontEndScreen target;
        switch (p1)
        {
          // Action 101 moves to the next screen: for name entry the editor is asked first, and
          // only when it does not consume the event does the code go on to screenTable.
          case 101:
            switch (screenId)
            {
              case 16:
              case 17:
              {
                TextEditor editor;
                if (((editor = (TextEditor)getChildById(400)) != null) && (editor.handleEvent(517, p1, p2) != 0))
                  return 1;
              }
              // falls through
              case 11:
                // A pending name check (bit 0x80) is dropped together with the name typed for it.
                if (128 == (0x80 & Rocky.requestFlags))
                  Rocky.userName = null;
                break;
              case 20:
              {
                int nextScreen = screenTable[screenId][2];
                if (FrontEndScreen.pendingLevel != 0)
                  nextScreen = FrontEndScreen.pendingLevel;
                close();
                Rocky.currentScreen = new FrontEndScreen(nextScreen);
                return 1;
              }
              case 26:
              {
                int nextScreen = screenTable[screenId][2];
                // With highestWorld 14 the unlock screen chains into screen 20, and
                // pendingLevel 4 is set after the constructor because the constructor resets it to
                // 0.
                if (Rocky.highestWorld == 14)
                  nextScreen = 20;
                close();
                Rocky.currentScreen = new FrontEndScreen(nextScreen);
                if (nextScreen == 20)
                  FrontEndScreen.pendingLevel = 4;
                return 1;
              }
              default:
                break;
            }
            // For example screenTable[19][2] is -2, so leaving the pause screen resumes the game,
            // while screens 0 to 3 have -1 and quit.
            switch (screenTable[screenId][2])
            {
              case -2:
                close();
                Rocky.currentScreen = null;
                System.gc();
                Rocky.scene.setPaused(false);
                return 1;
              case -1:
                Rocky.myCanvas.quitGame();
                return 1;
              default:
              {
                int nextScreen = screenTable[screenId][2];
                close();
                target = new FrontEndScreen(nextScreen);
                Rocky.currentScreen = target;
                return 1;
              }
            }
          case 104:
          {
            // Music follows the sound-effects setting, and the new preference is saved before the
            // repaint shows the changed label.
            Rocky.soundFx = !Rocky.soundFx;
            Rocky.musicOn = Rocky.soundFx;
            Rocky.SetSoundON(Rocky.soundFx);

            Rocky.SaveUserPrefs();
            ((Canvas)Rocky.myCanvas).repaint();
            // Sound is only stopped here when no game scene exists; otherwise, unless on screen
            // 19, music is started again.
            if ((!Rocky.soundFx) && (Rocky.scene == null))
            {
              FrontEndScreen.stopSound();
              return 1;
            }
            if (screenId != 19)
              startSound();
            return 1;
          }
          case 107:
          {
            // The challenge check is read before the scene is released and set to null, since
            // afterwards it can no longer be asked.
            boolean toGameMenu = Rocky.scene.isNotChallenge();

            Rocky.scene.releaseAllImages();
            Rocky.scene.close();
            Rocky.scene = null;
            close();
            System.gc();
            Rocky.currentScreen = toGameMenu ? new FrontEndScreen(6) : new FrontEndScreen(10);
            return 1;
          }
          case 108:
          {
            // Screen 22 resets world progress and stats, saves them and opens screen 20; target is
            // then stored in Rocky.currentScreen after the switch.
            if (screenId == 22)
            {
              Rocky.worldIndex = 0;
              Rocky.speed = 0;
              Rocky.stamina = 0;
              Rocky.power = 0;
              Rocky.SaveUserPrefs();
              Rocky.SaveGame();
              close();
              target = new FrontEndScreen(20);
              break;
            }
            // Any other screen clears the profile's name and best scores, saves, and reopens the
            // challenge select screen.
            Rocky.userName = null;
            Rocky.bestKnockouts = 0;
            Rocky.bestTime = 0;
            Rocky.SaveUserPrefs();
            Rocky.SaveGame();
            return handleEvent(265, 10, 0);
          }
          case 109:
            Rocky.myCanvas.quitGame();
            return 1;
          case 400:
          {
            TextEditor editor;

            // A null text from the editor leaves the screen as it is; otherwise the name check
            // request is set up and the wait screen opens.
            if ((editor = (TextEditor)getChildById(400)) != null)
            {
              Rocky.userName = editor.getText();
              System.out.println("profile + " + Rocky.userName);
              if (Rocky.userName == null)
                return 1;
              String str = Rocky.userName;
              // Rocky.requestFlags bits 0x20, 0x40 and 0x80 select the pending request: submit score,
              // fetch leaderboard, check name. Exactly one is set before entering the wait screen
              // (11).
              Rocky.requestFlags &= ~0x60;
              Rocky.requestFlags |= 0x80;
              Rocky.requestUrl = new StringBuffer()
                      .append("http://highscores.example/servlet/J2MEHSServlet?cmd=cu&gamename=rockylegacy&version=1.0&playername=")
                      .append(str).toString();
              // returnScreen holds the screen to return to when a network error is dismissed: 17
              // here, 4 for the leaderboard, 18 for score submission.
              Rocky.returnScreen = 17;
              return handleEvent(265, 11, 0);
            }

            return 1;
          }
          // Ids 2008 to 2014 map menu items to screens 6, 10, the leaderboard request, 7, 8, 9 and
          // action 101.
          case 2008:
            return handleEvent(265, 6, 0);
          case 2009:
            return handleEvent(265, 10, 0);
          case 2010:
          {
            // Only the leaderboard bit 0x40 stays set, and a network error will return to the main
            // menu, screen 4.
            Rocky.requestFlags &= ~0xa0;
            Rocky.requestFlags |= 0x40;
            Rocky.requestUrl = "http://highscores.example/servlet/J2MEHSServlet?cmd=s&gamename=rockylegacy&version=1.0";
            Rocky.returnScreen = 4;
            return handleEvent(265, 11, 0);
          }
          case 2011:
            return handleEvent(265, 7, 0);
          case 2012:
            return handleEvent(265, 8, 0);
          case 2013:
            return handleEvent(265, 9, 0);
          case 2014:
            return handleEvent(265, 101, 0);
          // Any other p1 is taken as a screen index, so it must be between 0 and 26.
          default:
            close();
            target = new FrontEndScreen(p1);
            break;
        }
        Rocky.currentScreen = target;
        return 1;
      }
      // Event 273 acts like action 101 on most screens; on 11, 12 and 16 it returns to
      // Rocky.returnScreen, and on 17 it goes through action 101 to screen 10.
      case 273:
        switch (screenId)
        {
          case 16:
          case 17:
          {
            TextEditor editor;
            // The name editor gets the event first and, when it consumes it, the screen stays
            // open.
            if (((editor = (TextEditor)getChildById(400)) != null) && (editor.handleEvent(cmd, p1, p2) != 0))
              return 1;
          }
          // falls through
          case 11:
            if (128 == (0x80 & Rocky.requestFlags))
              Rocky.userName = null;
            if (screenId == 17)
              return handleEvent(265, 101, 0);
            break;
          case 12:
            break;
          default:
            return handleEvent(265, 101, 0);
        }
        // Back from the wait, error or entry screens returns to the screen stored in returnScreen.
        return handleEvent(265, Rocky.returnScreen, 0);
      // Event 275 clears musicPlaying so that startSound really plays the menu music again on the
      // screens that allow it.
      case 275:
        Rocky.musicPlaying = false;
        if ((screenId != 19) && (screenId != 25) && Rocky.soundFx)
          if ((!(screenId < 3)) && (24 != screenId))
            startSound();
        break;
      case 513:
        // Any 513 event on a splash screen skips ahead; keyCode 1000 matches none of the splash
        // values in scroll, so screen 0 goes to 1 and screen 1 goes to 4.
        if ((screenId == 0) || (screenId == 1) || (screenId == 2) || (screenId == 3))
        {
          scroll(0, 1000);
          return 1;
        }
        // p2 of 49 matches Canvas.KEY_NUM1 and opens the profile screen from the challenge select
        // screen.
        if ((49 == p2) && (10 == screenId))
        {
          if (Rocky.userName == null)
            return handleEvent(265, 17, 0);
          else
            return handleEvent(265, 18, 0);
        }
        switch (p1)
        {
          default:
            break;
          // These values match Canvas.LEFT and KEY_NUM4; 5 and 54 below match Canvas.RIGHT and
          // KEY_NUM6, and 8 and 53 match Canvas.FIRE and KEY_NUM5.
          case 2:
          case 52:
            switch (screenId)
            {
              default:
                break;
              case 10:
                // Adding unlockLevel modulo unlockLevel + 1 steps back one slot with wrap-around:
                // with unlockLevel 2 and selection 0, (0 + 2) % 3 gives 2.
                selection = (selection + unlockLevel) % (unlockLevel + 1);
                ((Canvas)Rocky.myCanvas).repaint();
                break;
              case 6:
              case 18:
                // Two-option screens toggle between 0 and 1 in either direction and restart screen
                // 6's caption cycle.
                animValue = 0;
                elapsedTime = 0;
                selection = (selection + 1) % 2;
                ((Canvas)Rocky.myCanvas).repaint();
                break;
            }
            break;
          case 5:
          case 54:
            switch (screenId)
            {
              default:
                break;
              case 10:
                selection = (selection + 1) % (unlockLevel + 1);
                ((Canvas)Rocky.myCanvas).repaint();
                break;
              case 6:
              case 18:
                animValue = 0;
                elapsedTime = 0;
                selection = (selection + 1) % 2;
                ((Canvas)Rocky.myCanvas).repaint();
                break;
            }
            break;
          case 8:
          case 53:
            if ((p1 == 22) && (screenId != 10))
              return 1;
            switch (screenId)
            {
              default:
                break;
              case 6:
                // Option 0 starts a Scene of type 1 at Rocky.difficulty after stopping music,
                // dropping images and shortening the update interval to 20.
                switch (selection)
                {
                  default:
                    break commands;
                  case 0:
                    FrontEndScreen.stopSound();
                    close();
                    Rocky.currentScreen = null;
                    headerImage = null;
                    selectionImage = null;
                    iconsImage = null;
                    System.gc();
                    Rocky.myCanvas.setUpdateInterval(20);
                    Rocky.scene = new Scene(1);
                    Rocky.scene.startRound(Rocky.difficulty);
                    Rocky.scene.resetRound();
                    Rocky.scene.activate();
                    return 1;
                  case 1:
                    // Option 1 only starts a type 0 Scene when worldIndex is odd; for even worlds
                    // the key is passed on to win, matching the texts 505 and 507 that drawStats
                    // shows for that case.
                    switch (Rocky.worldIndex)
                    {
                      default:
                        break commands;
                      case 1:
                      case 3:
                      case 5:
                      case 7:
                      case 9:
                      case 11:
                      case 13:
                        FrontEndScreen.stopSound();
                        close();
                        Rocky.currentScreen = null;
                        headerImage = null;
                        selectionImage = null;
                        iconsImage = null;
                        System.gc();
                        Rocky.myCanvas.setUpdateInterval(20);
                        Rocky.scene = new Scene(0);
                        Rocky.scene.startRound(Rocky.difficulty);
                        Rocky.scene.resetRound();
                        Rocky.scene.activate();
                        return 1;
                    }
                }
              case 10:
                if (p1 == 22)
                  return handleEvent(265, 18, 0);
                // The challenge stats come from drawStats, which copies barLevels for the painted
                // selection into Rocky; for example selection 3 gives stamina 100 and so energy
                // 200.
                Rocky.challengeFighter = selection + 6;
                Rocky.knockouts = 0;
                Rocky.challengeTime = 0;
                Rocky.energy = 100 + Rocky.challengeStamina;
                FrontEndScreen.stopSound();
                close();
                Rocky.currentScreen = null;
                headerImage = null;
                selectionImage = null;
                iconsImage = null;
                System.gc();
                Rocky.myCanvas.setUpdateInterval(20);
                Rocky.scene = new Scene(2);
                Rocky.scene.startRound(3);
                Rocky.scene.resetRound();
                Rocky.scene.activate();
                break;
              case 12:
                return handleEvent(265, Rocky.returnScreen, 0);
              case 14:
              case 20:
              case 26:
                return handleEvent(265, 101, 0);
              case 18:
                switch (selection)
                {
                  default:
                    break commands;
                  case 0:
                    // Without a name the score cannot be sent, so the profile creation screen
                    // opens instead.
                    if (Rocky.userName == null)
                      return handleEvent(265, 17, 0);
                    Rocky.requestFlags &= ~0xc0;
                    Rocky.requestFlags |= 0x20;
                    String str = Rocky.userName;
                    int time = Rocky.bestTime;
                    // The cap keeps time within the low 24 bits; for example bestTime 125 and 3
                    // knockouts pack to 125 | 3 << 24 = 50331773.
                    if (time > 16777215)
                      time = 16777215;
                    // time in the low 24 bits, knockouts in the top byte
                    int packedScore = time | Rocky.bestKnockouts << 24;
                    Rocky.requestUrl = new StringBuffer()
                      .append("http://highscores.example/servlet/J2MEHSServlet?cmd=ss&gamename=rockylegacy&version=1.0&score=")
                      .append(packedScore).append("&playername=").append(str).toString();
                    Rocky.returnScreen = 18;
                    return handleEvent(265, 11, 0);
                  case 1:
                    return handleEvent(265, 23, 0);
                }
            }
            break;
        }
        break;
      default:
        break;
    }
    return super.handleEvent(cmd, p1, p2);
  }

  /**
   * Handles the wait screen's callbacks: 125 grows the wait bar by delta, 25 sends the request in
   * Rocky.requestUrl and routes by the reply, and any other value, such as the 60000 registered
   * here, closes this screen and opens the network error screen 12.
   */
  private int performAction(int delta, int action)
  {
    if (125 == action)
    {
      selection += delta;
      ((Canvas)Rocky.myCanvas).repaint();
      return 1;
    }
    if (25 == action)
    {
      // Old callbacks are removed so only the bar tick and the 60000 limit stay in force from now
      // on.
      bhCanvas.removeCallbacks(this);
      bhCanvas.addCallback(this, 125);
      bhCanvas.addCallback(this, 60000);
      win statusLabel = getChildById(525);
      StreamConnection connection = null;
      InputStream stream = null;
      if (statusLabel != null)
      {
        statusLabel.setText(Rocky.resourceWidget.getString(350));
        ((Canvas)Rocky.myCanvas).repaint();
        ((Canvas)Rocky.myCanvas).serviceRepaints();
      }
      try
      {
        connection = (StreamConnection)Connector.open(Rocky.requestUrl);

        if (statusLabel != null)
        {
          statusLabel.setText(Rocky.resourceWidget.getString(355));
          ((Canvas)Rocky.myCanvas).repaint();
          ((Canvas)Rocky.myCanvas).serviceRepaints();
        }
        stream = connection.openInputStream();
        // The reply is read byte by byte, each taken as one char, until the stream ends.
        responseBuffer.setLength(0);
        int read;
        while ((read = stream.read()) != -1)
          responseBuffer.append((char)read);
      }
      catch (Exception e)
      {
        if (statusLabel != null)
        {
          statusLabel.setText(Rocky.resourceWidget.getString(351));
          ((Canvas)Rocky.myCanvas).repaint();
          ((Canvas)Rocky.myCanvas).serviceRepaints();
        }
        // Any failure leaves the buffer empty, and the routing below treats an empty reply as a
        // network error.
        responseBuffer.setLength(0);
      }
      // Closing is done after both the success and the failure path, and close errors do not
      // change the outcome.
      try
      {
        if (stream != null)
          stream.close();
        if (connection != null)
          connection.close();
      } catch (Exception e) { 
    	  // Ignore exceptions when closing
      }
      // Score submission: a reply that completes a name check saves preferences and shows the
      // profile, a plain submission shows screen 14, and an empty reply goes to screen 12,
      // clearing a checked name.
      if (32 == (0x20 & Rocky.requestFlags))
      {
        if (responseBuffer.length() > 0)
        {
          if (128 == (0x80 & Rocky.requestFlags))
          {
            Rocky.SaveUserPrefs();
            return handleEvent(265, 18, 0);
          }
          return handleEvent(265, 14, 0);
        }
        if (128 == (0x80 & Rocky.requestFlags))
        {
          Rocky.userName = null;
        }
        return handleEvent(265, 12, 0);
      }
      // Leaderboard fetch: any reply opens screen 15, whose constructor parses responseBuffer.
      if (64 == (0x40 & Rocky.requestFlags))
      {
        if (responseBuffer.length() > 0)
        {
          return handleEvent(265, 15, 0);
        }
        return handleEvent(265, 12, 0);
      }
      if (128 == (0x80 & Rocky.requestFlags))
      {
        if (responseBuffer.length() > 0)
        {
          String response = responseBuffer.toString();
          // Only the first line is read: "3\n" gives lineEnd 1 and count 3, a reply starting with
          // a line break counts as 0, and a reply with no line break is used whole.
          int lineEnd = response.indexOf('\n');
          if (0 > lineEnd)
            lineEnd = response.indexOf('\r');
          if (0 == lineEnd)
            response = "0";
          else if (1 <= lineEnd)
            response = response.substring(0, lineEnd);
          int count;
          try {
            count = Integer.parseInt(response.trim());
          } catch (Exception ignored) {
            count = 0; // Default value if parsing fails
          }
          // A positive count sends a second request for the same name with bit 0x20 added, so its
          // reply is handled by the submission branch above; a count of 0 or unreadable text opens
          // screen 16.
          if (0 < count)
          {
            selection = 0;
            Rocky.requestUrl = new StringBuffer()
                    .append("http://highscores.example/servlet/J2MEHSServlet?cmd=cu&gamename=rockylegacy&version=1.0&playername=")
                    .append(Rocky.userName).toString();
            Rocky.requestFlags |= 0x20;
            bhCanvas.addCallback(this, 25);
            return 1;
          }
          return handleEvent(265, 16, 0);
        }
        Rocky.userName = null;
        return handleEvent(265, 12, 0);
      }
      // With no request bit set, the bits are cleared and the screen stays as it is.
      Rocky.requestFlags &= ~0xe0;
      return 1;
    }
    close();
    Rocky.currentScreen = new FrontEndScreen(12);
    return 1;
  }

  /**
   * keyCode is compared against the values this class registers with bhCanvas.addCallback, and
   * delta is added to screen 6's timer and to the wait bar.
   */
  public final void scroll(int delta, int keyCode)
  {
    if ((80 == keyCode) && (screenId == 0))
    {
      // Starting at 130, the countdown runs 90, 50, 10 and is then clamped to 0, so a splash step
      // takes four 80 values.
      animValue -= 40;
      if (animValue <= 0)
      {
        animValue = 0;
        if (2 > splashStep)
          splashStep += 1;
        else
          bhCanvas.addCallback(this, 2500);
      }
      ((Canvas)Rocky.myCanvas).repaint();
      return;
    }
    // The 2500 value moves splash 0 on to 1 and 1 on to the main menu.
    switch (screenId)
    {
      default:
        return;
    case 0:
      close();
      Rocky.currentScreen = new FrontEndScreen(1);
      return;
    case 1:
      close();
      Rocky.currentScreen = new FrontEndScreen(4);
      return;
    case 4:
      fillProgress();
      return;
    case 6:
      // A 4000-unit cycle: the first 2000 shows the caption, then animValue turns to 1 once to
      // show the detail, and at 4000 both reset.
      elapsedTime += delta;
      if (elapsedTime >= 4000)
      {
        elapsedTime = 0;
        animValue = 0;
      }
      else
      {
        if (elapsedTime < 2000)
        {
          return;
        }
        if (animValue != 0)
        {
          return;
        }
        animValue = 1;
      }
      ((Canvas)Rocky.myCanvas).repaint();
      return;
    case 11:
        performAction(delta, keyCode);
    }
  }

  /**
   * Every screen draws into a fixed 130x130 area; screens with their own drawing return early,
   * while the rest fall to a plain fill in the colour chosen here.
   */
  public final void paintScreen(Graphics graphics)
  {
    int color;
    switch (screenId)
    {
      default:
        graphics.setClip(0, 0, 130, 130);
        color = 0;
        break;
      case 0:
      case 1:
      case 2:
        graphics.setClip(0, 0, 130, 130);
        color = 16777215;
        break;
      case 3:
        graphics.setClip(0, 0, 130, 130);
        color = 0;
        break;
      case 4:
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        drawHeader(graphics);
        return;
      case 6:
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        drawStats(graphics, true);
        return;
      case 10:
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        drawStats(graphics, false);
        return;
      case 11:
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        // With the colour set to red, the bar at selection 30000 is 110 * 30000 / 60000 = 55
        // pixels wide.
        graphics.setColor(16711680);
        // waiting bar grows with the time spent on the request
        graphics.fillRect(10, 90, 110 * selection / 60000, 10);
        return;
      case 18:
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        drawProfile(graphics);
        return;
      case 7:
      case 19:
      case 20:
      {
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        // A blue panel with a white one-pixel frame sits behind the option widgets, and the sound
        // label shows text 520 or 521 to match the current setting.
        graphics.setColor(255);
        graphics.fillRect(15, 36, 100, 58);
        drawFrame(graphics, 15, 36, 100, 58, 16777215);
        win soundLabel;
        if ((soundLabel = getChildById(104)) != null)
          soundLabel.setText(Rocky.resourceWidget.getString(Rocky.soundFx ? 520 : 521));
        // wasPaused is handled once: the flag is cleared and music is started or stopped to match
        // the sound setting.
        if (Rocky.wasPaused)
        {
          Rocky.wasPaused = false;
          if (Rocky.soundFx)
          {
            startSound();
            return;
          }
          FrontEndScreen.stopSound();
          return;
        }
        return;
      }
    case 8:
    case 9:
        graphics.setClip(0, 0, 130, 130);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 130, 130);
        drawFrame(graphics, 0, 0, 130, 130, 16777215);
        return;
    case 26:
      drawUnlock(graphics);
      return;
    }
    graphics.setColor(color);
    graphics.fillRect(0, 0, 130, 130);
  }

  /**
   * Bit 0x1000 of flags suppresses all painting; otherwise the background is drawn clipped to this
   * window's bounds and the children with the full-screen clip, and a child that throws does not
   * stop the rest.
   */
  public final void paintChildren(Graphics graphics)
  {
    if ((0 == (flags & 0x1000)) && (graphics != null))
    {
      graphics.setClip(left, top, width, height);
      paintScreen(graphics);
      graphics.setClip(0, 0, 130, 130);
      Enumeration enumeration = children.elements();
      while (enumeration.hasMoreElements())
      {
        try
        {
          win child = (win)enumeration.nextElement();
          child.paintChildren(graphics);
        }
        catch (Exception ignored)
        {
          // a failing child does not stop the others from painting
        }
      }
      return;
    }
  }

  /**
   * Centres headerImage at the top; a missing image or a drawing failure just leaves the header
   * unpainted.
   */
  private void drawHeader(Graphics graphics) {
    graphics.setClip(0, 0, 130, 130);
    try
    {
      graphics.setClip(0, 0, 130, 130);
      int left = (130 - headerImage.getWidth()) / 2;
      graphics.drawImage(headerImage, left, 0, 0);
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }

  /**
   * Outlines one 40x6 stat bar at (x, y) through win's drawFrame; drawStats fills its inside from
   * x + 2.
   */
  private static void drawBar(Graphics graphics, int x, int y) {
    win.drawFrame(graphics, x, y, 40, 6, 255, 16777215);
  }

  /**
   * Used for the game menu (inGame true) with the player's stats and caps, and for challenge
   * select with barLevels for the selected slot; headerImage must be loaded, as it is by the
   * screens that call this.
   */
  private void drawStats(Graphics graphics, boolean inGame)
  {
    win caption = getChildById(105);
    if (inGame)
    {
      if (caption != null)
      {
        String text;
        // While animValue is 1 the caption is blank and the detail shows; an even worldIndex with
        // option 1 picks texts 505 and 507, and odd worlds pick detail 540 + worldIndex / 2.
        if (animValue == 1)
          text = "";
        else if ((Rocky.worldIndex % 2 == 0) && (selection == 1))
          text = Rocky.resourceWidget.getString(505);
        else
          text = Rocky.resourceWidget.getString(500 + selection);
        caption.setText(text);
      }
      win detail;
      if ((detail = getChildById(106)) != null)
      {
        String text;
        if (animValue == 0)
          text = "";
        else if (selection == 1)
        {
          if (Rocky.worldIndex % 2 == 0)
            text = Rocky.resourceWidget.getString(507);
          else
            text = Rocky.resourceWidget.getString(540 + Rocky.worldIndex / 2);
        }
        else
          text = Rocky.resourceWidget.getString(506 + selection);
        detail.setText(text);
      }
    }
    else
    {
      win detail;
      if ((detail = getChildById(106)) != null)
        detail.setText(Rocky.resourceWidget.getString(580 + selection));
      win hint;
      if ((hint = getChildById(113)) != null)
        hint.setText(Rocky.resourceWidget.getString(570 + selection));
    }
    graphics.setClip(0, 0, 130, 130);
    int left = (130 - headerImage.getWidth()) / 2;
    graphics.drawImage(headerImage, left, 0, 0);
    drawFrame(graphics, 2, 52, 126, 50, 8093051);

    // Buttons sit one pixel under the header image.
    int top = headerImage.getHeight() + 8 - 7;
    if (inGame)
    {
      // With 20-pixel buttons the three-slot row starts at (130 - 60) / 2 = 35, so the two buttons
      // sit at x 35 and 75 with a gap between them.
      int buttonWidth = spriteRects[9][2];
      int start = (130 - buttonWidth * 3) / 2;
      drawButton(graphics, start + buttonWidth * 0, top, selection == 0 ? 7 : 6, "");
      drawButton(graphics, start + buttonWidth * 2, top, selection == 1 ? 9 : 8, "");
    }
    else
    {
      int buttonWidth = spriteRects[12][2];
      // Five 20-pixel slots start at (130 - 100) / 2 = 15, giving x 15, 35, 55, 75 and 95; slots
      // above unlockLevel show sprite 10 with a question mark.
      int start = (130 - buttonWidth * 5) / 2;
      drawButton(graphics, 0 + start + buttonWidth * 0, top, selection == 0 ? 12 : 11, " I ");

      // locked entries show a question mark
      if (unlockLevel >= 1)
        drawButton(graphics, 0 + start + buttonWidth * 1, top, selection == 1 ? 14 : 13, "II");
      else
        drawButton(graphics, 0 + start + buttonWidth * 1, top, 10, " ? ");

      if (unlockLevel >= 2)
        drawButton(graphics, 0 + start + buttonWidth * 2, top, selection == 2 ? 16 : 15, "III");
      else
        drawButton(graphics, 0 + start + buttonWidth * 2, top, 10, " ? ");

      if (unlockLevel >= 3)
        drawButton(graphics, 0 + start + buttonWidth * 3, top, selection == 3 ? 18 : 17, "IV");
      else
        drawButton(graphics, 0 + start + buttonWidth * 3, top, 10, " ? ");

      if (unlockLevel >= 4)
        drawButton(graphics, 0 + start + buttonWidth * 4, top, selection == 4 ? 22 : 21, "S");
      else
        drawButton(graphics, 0 + start + buttonWidth * 4, top, 10, " ? ");
    }

    graphics.setClip(0, 0, 130, 130);
    drawBar(graphics, 85, 67);
    drawBar(graphics, 85, 79);
    drawBar(graphics, 85, 91);

    int first;
    int second;
    int third;
    byte firstMax;
    byte secondMax;
    byte thirdMax;
    if (inGame)
    {
      first = Rocky.speed;
      second = Rocky.stamina;
      third = Rocky.power;
      firstMax = Rocky.speedCap;
      secondMax = Rocky.staminaCap;
      thirdMax = Rocky.powerCap;
    }
    else
    {
      first = barLevels[selection][0];
      second = barLevels[selection][1];
      third = barLevels[selection][2];
      // Painting writes the selected slot's stats into Rocky, which handleEvent reads when the
      // challenge starts, so painting must run after a selection change before the choice is
      // confirmed.
      Rocky.challengeSpeed = (byte)first;
      Rocky.challengeStamina = (byte)second;
      Rocky.challengePower = (byte)third;
      firstMax = 100;
      secondMax = 100;
      thirdMax = 100;
    }

    graphics.setClip(0, 0, 130, 130);
    graphics.setColor(65280);
    // Fill width is 36 * value / 100 pixels; for example a value of 70 gives 25.
    graphics.fillRect(87, 69, 36 * first / 100, 3);
    graphics.fillRect(87, 81, 36 * second / 100, 3);
    graphics.fillRect(87, 93, 36 * third / 100, 3);

    // black out the part above the current maximum
    graphics.setColor(0);
    // With a cap of 40 the first 14 pixels stay and black covers x 101 to 122, hiding any fill
    // above the cap.
    int filled = 36 * firstMax / 100;
    graphics.fillRect(87 + filled, 69, 36 - filled, 3);
    filled = 36 * secondMax / 100;
    graphics.fillRect(87 + filled, 81, 36 - filled, 3);
    filled = 36 * thirdMax / 100;
    graphics.fillRect(87 + filled, 93, 36 - filled, 3);

    // The labels show value and cap, such as "25/40".
    infoText = "" + first + "/" + firstMax;
    timeText = "" + second + "/" + secondMax;
    ratioText = "" + third + "/" + thirdMax;
    win label;
    if ((label = getChildById(110)) != null)
      label.setText(infoText);
    if ((label = getChildById(111)) != null)
      label.setText(timeText);
    if ((label = getChildById(112)) != null)
      label.setText(ratioText);
  }

  /**
   * Draws the profile view: caption 503 + selection, three row frames, a rule near the bottom and
   * the two buttons using sprites 0 to 3.
   */
  private void drawProfile(Graphics graphics)
  {
    win caption;
    if ((caption = getChildById(105)) != null)
      caption.setText(Rocky.resourceWidget.getString(503 + selection));
    graphics.setClip(0, 0, 130, 130);
    int left = (130 - headerImage.getWidth()) / 2;
    graphics.drawImage(headerImage, left, 0, 0);

    drawFrame(graphics, 0, 64, 130, 12, 8093051);

    drawFrame(graphics, 0, 78, 130, 12, 8093051);

    drawFrame(graphics, 0, 92, 130, 12, 8093051);

    // With height 0, drawFrame paints only its top and bottom edges, at y 119 and 118, so this
    // becomes a two-pixel rule.
    drawFrame(graphics, 0, 119, 130, 0, 7040371);

    int top = headerImage.getHeight();

    int buttonWidth = spriteRects[5][2];

    int start = (130 - buttonWidth * 3) / 2;

    drawButton(graphics, start + buttonWidth * 0, top, selection == 0 ? 1 : 0, "up");

    drawButton(graphics, start + buttonWidth * 2, top, selection == 1 ? 3 : 2, "del");
  }

  private void drawUnlock(Graphics graphics)
  {
    win caption = getChildById(525);

    int chapter;

    // Only highestWorld values 8, 10, 13 and 14 pick texts 551 to 554; every other value shows
    // text 550.
    switch (Rocky.highestWorld)
    {
      default:
        chapter = 0;
        break;
      case 8:
        chapter = 1;
        break;
      case 10:
        chapter = 2;
        break;
      case 13:
        chapter = 3;
        break;
      case 14:
        chapter = 4;
    }
    if (caption != null)
      caption.setText(Rocky.resourceWidget.getString(550 + chapter));

    graphics.setClip(0, 0, 130, 130);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 130, 130);
  }

  /**
   * Only items with flag bit 0x2000 get the selection image, centred horizontally at the item's
   * top; it returns false in both cases, and selectionImage is loaded only by loadMenuImages.
   */
  public final boolean drawHighlight(Graphics graphics, win item)
  {
    if (8192 != (item.flags & 0x2000))
      return false;

    int left = (130 - selectionImage.getWidth()) / 2;

    int top = item.top;
    graphics.drawImage(selectionImage, left, top, 0);
    return false;
  }

  /**
   * Draws a one-pixel outline whose edges lie inside the given box: (2, 52, 126, 50) puts the
   * right edge at x 127 and the bottom at y 101.
   */
  public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color) {
    graphics.setColor(color);

    // Top edge
    graphics.fillRect(x, y, width, 1);

    // Left edge
    graphics.fillRect(x, y, 1, height);

    // Bottom edge
    graphics.fillRect(x, y + height - 1, width, 1);

    // Right edge
    graphics.fillRect(x + width - 1, y, 1, height);
  }

  /**
   * Clipping to a 20x19 box at (x, y) and drawing the whole sheet shifted by the cell's origin
   * shows only that cell; for sprite 7, cell (0, 0), the sheet is drawn at (x, y) itself.
   */
  private void drawButton(Graphics graphics, int x, int y, int sprite, String label) {
    int spriteX = spriteRects[sprite][0];
    int spriteY = spriteRects[sprite][1];
    int spriteWidth = spriteRects[sprite][2];
    int spriteHeight = spriteRects[sprite][3];
    GlyphFont font = win.findFont(16777215, false);

    graphics.setClip(0, 0, 130, 130);
    graphics.clipRect(x, y, spriteWidth, spriteHeight);
    graphics.drawImage(iconsImage, x - spriteX, y - spriteY, 0);

    // Reset the clip to full screen
    graphics.setClip(0, 0, 130, 130);
    graphics.setColor(16777215);
    // The label is drawn with the button's horizontal centre and five pixels below its top.
    font.drawString(graphics, x + spriteWidth / 2, y + 5, label, -1, 2);
  }

  /**
   * Each call adds 30 and stops at 100, so successive calls give 30, 60, 90 and 100.
   */
  private void fillProgress()
  {
    animValue += 30;
    if (animValue >= 100)
      animValue = 100;
    ((Canvas)Rocky.myCanvas).repaint();
  }

  /**
   * Splash screens start the countdown at 130; screen 0 gets the 80 value, screens 1 and 2 get
   * 2500, and screen 3, like screens 4 and 6, gets the 125 tick.
   */
  private void initTimers()
  {
    switch (this.screenId)
    {
      case 0:
      case 1:
      case 2:
      case 3:
        this.animValue = 130;
        this.splashStep = 0;
        if (this.screenId == 3)
          break;
        bhCanvas.addCallback(this, this.screenId == 0 ? 80 : 2500);
        return;
      case 4:
        this.elapsedTime = 0;
        this.animValue = 0;
        break;
      case 6:
        this.elapsedTime = 0;
        this.animValue = 0;
        break;
      default:
        return;
    }
    bhCanvas.addCallback(this, 125);
  }

  /**
   * Fills the profile labels with the name, best knockouts and best time as m:ss.
   */
  private void updateStats()
  {
    win label;
    String str = Rocky.userName;
    if ((label = getChildById(535)) != null)
      label.setText(str);
    if ((label = getChildById(536)) != null)
    {
      infoText = "KNOCKOUTS: " + Rocky.bestKnockouts;
      label.setText(infoText);
    }
    if ((label = getChildById(537)) != null)
    {
      // bestTime 125 gives minutes 2, tens 0 and ones 5, shown as "TIME: 2:05".
      int minutes = Rocky.bestTime / 60;
      int tens = Rocky.bestTime % 60 / 10;
      int ones = Rocky.bestTime % 60 % 10;
      timeText = "TIME: " + minutes + ":" + tens + ones;
      label.setText(timeText);
    }
  }

  /**
   * Builds Rocky.leaderboardText from responseBuffer, two lines per entry, and shows it in label
   * 530; for example "Ann|50331773|" becomes "Ann" and "3 / 2:05".
   */
  private void parseScores()
  {
    int lineEnd = 0;
    String str = responseBuffer.toString();
    int count = 0;
    int length = responseBuffer.length();
    int start = 0;

    Rocky.leaderboardText = "";
    // each line holds "name|packedScore|"
    while (start < length)
    {
      if (-1 == (lineEnd = str.indexOf('\n', start)))
        lineEnd = length;
      int separator;
      // A line without a separator before its end stops parsing, so entries after it are not
      // shown.
      if ((-1 == (separator = str.indexOf('|', start))) || (separator > lineEnd))
        break;
      Rocky.leaderboardText = Rocky.leaderboardText.concat(new StringBuffer().append(str.substring(start, separator)).append("\n").toString());
      int valueStart = separator + 1;
      if (-1 == (separator = str.indexOf('|', valueStart)))
        break;
      int packed = Integer.parseInt(str.substring(valueStart, separator));
      // The low 24 bits hold seconds and bits 24 to 30 the knockouts, shown at most as 99.
      int seconds = packed & 0xFFFFFF;
      int knockouts = (0x7F000000 & packed) >> 24;
      if (knockouts > 99)
        knockouts = 99;
      int minutes = seconds / 60;
      int rest = seconds % 60;
      int tens = rest / 10;
      int ones = rest % 10;
      Rocky.leaderboardText = Rocky.leaderboardText.concat(new StringBuffer().append("").append(knockouts).append(" / ").append(minutes).append(":").append(tens).append("").append(ones).append("\n").toString());
      start = lineEnd + 1;

      // At most ten entries are read.
      if (++count >= 10)
        break;
    }
    win label;
    if ((label = getChildById(530)) != null)
      label.setText(Rocky.leaderboardText);
  }

  /**
   * Only the main menu loads menusel.png, which drawHighlight needs; the other loaders share the
   * header and icon sheet.
   */
  private void loadMenuImages() {
    headerImage = Rocky.getImage("menuHeader.png");
    selectionImage = Rocky.getImage("menusel.png");
    iconsImage = Rocky.getImage("icons.png");
  }

  private void loadHeaderImages() {
    headerImage = Rocky.getImage("menuHeader.png");
    iconsImage = Rocky.getImage("icons.png");
  }

  private void loadProfileImages() {
    headerImage = Rocky.getImage("menuHeader.png");
    iconsImage = Rocky.getImage("icons.png");
  }

  private void loadCharSelectImages() {
    headerImage = Rocky.getImage("menuHeader.png");
    iconsImage = Rocky.getImage("icons.png");
  }

  /**
   * Always returns true; Rocky.Play(0, 0) starts the menu track.
   */
  private static boolean startSound()
  {
    // musicPlaying marks menu music as playing, so repeated calls do not restart it.
    if (Rocky.musicPlaying)
      return true;
    Rocky.Play(0, 0);
    Rocky.musicPlaying = true;
    return true;
  }

  /**
   * Clears musicPlaying so the next startSound call plays again.
   */
  public static void stopSound()
  {
    Rocky.StopAllSounds();
    Rocky.musicPlaying = false;
  }
}
