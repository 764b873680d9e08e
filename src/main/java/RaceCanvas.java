/*
 * Drives the game's front end on one canvas: a loading bar, a sound on/off choice, an attract
 * slideshow of the logo and result images, and the in-game and main menus. The constructor starts
 * a worker thread whose run method moves through numeric states (0 loading, 321/320 sound choice,
 * 2 slideshow, 3 playing) that paint and keyPressed read to decide what to draw and how keys act.
 * The worker waits on keyLock, so key presses and menu picks notify it and set the flags startGame
 * and restartSlides to steer the slideshow. Sound and vibration settings persist as two booleans
 * in the "Options" record, and askText blocks its caller on textLock until a command arrives.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class RaceCanvas
  extends Canvas
  implements Runnable, CommandListener, PlayerListener
{
  private Thread thread;

  public Image logoImage;

  public Image splashImage;

  public Image anyKeyImage;

  private Image soundImage;

  private boolean soundChoice;
  
  public static Player player;

  /**
   * Screen state read by paint, keyPressed and commandAction; run sets 0, 1, 321, 2 and 3, and
   * keyPressed turns 321 into 320.
   */
  private int state = 0;

  private boolean restartSlides = false;

  private boolean startGame = false;

  private Start midlet;

  private RacerGameCanvas game;

  private Displayable previous;

  private String aboutText;

  private final String helpText =
    "Fahren Sie auf Zeit, oder fordern Sie Autos heraus, um zu zeigen, dass die Autobahn Ihnen und Ihrem Motorrad gehört.\n\n"
      + "Im Wettkampfmodus gelangen Sie nur zum nächsten Kurs, wenn es Ihnen gelingt, die Wagen aller vier Herausforderer zu überwinden. "
      + "Insgesamt gibt es sechs Kurse. Im Zeitfahrmodus können Sie Ihre Fähigkeiten auf den ersten drei Kursen verbessern, ohne, "
      + "dass Ihnen dabei irgendwelche Sonntagsfahrer in die Quere kommen.\n\n"
      + "Auf der linken Seite des Bildschirm befindet sich ein Radar, das Ihre Position auf dem Kurs anzeigt. "
      + "Darunter ist Ihr aktueller Platz im Rennen zu sehen. Zeit und Geschwindigkeit werden auf der rechten Seite des Bildschirm angezeigt.\n\n"
      + "Steuerung:\n"
      + "Drücken Sie zum Beschleunigen 2, zum Bremsen 8. Drücken Sie 4, um nach links zu lenken, "
      + "und 6, um nach rechts zu lenken. Möchten Sie nach links lenken und beschleunigen, drücken Sie 1, "
      + "möchten Sie nach rechts lenken und beschleunigen, drücken Sie 3. "
      + "Möchten Sie nach links lenken und bremsen, drücken Sie 7, "
      + "möchten Sie nach rechts lenken und bremsen, drücken Sie 9.";

  /**
   * commandAction finds entries by their text, not their position, so labels must differ; the
   * sound and vibration entries are matched by prefix because their shown text carries an on/off
   * suffix.
   */
  private static final String[] MENU_LABELS = { "Spiel starten", "Top 10", "Ton",
      "Vibration", "Anleitung", "Info", "Spiel beenden", "", "Neues Spiel",
      "Top 10 rücksetzen", "Neu starten" };

  private static final String ON_SUFFIX = " (an)";

  private static final String OFF_SUFFIX = " (aus)";

  private static final String OK_LABEL = "Ok";

  private static final String BACK_LABEL = "Zurück";

  final Command okCommand = new Command(OK_LABEL, Command.OK, 0);

  final Command backCommand = new Command(BACK_LABEL, Command.CANCEL, 0);

  public static boolean soundOn = true;

  public static boolean vibrationOn = true;

  private List mainMenu;

  private List gameMenu;

  private List currentMenu;

  private boolean restartItemShown = false;

  private Image overlayImage;

  private int overlayY;

  private boolean showAnyKey;

  private int barHeight;

  private int barX;

  private int barY;

  private int barWidth;

  private int progress = 0;

  /**
   * Starts at 1 so the progress bar's division in paint is defined before setMaxProgress is
   * called.
   */
  private int maxProgress = 1;

  /**
   * Waited on by waitForKey and notified by key presses and menu picks, so the worker thread wakes
   * as soon as input arrives.
   */
  private Object keyLock = new Object();

  private int lastKey;

  private boolean hidden;

  /**
   * askText waits on this lock and any non-select command releases it.
   */
  private Object textLock = new Object();

  public RaceCanvas(Start start)
    throws IOException
  {
    midlet = start;
    aboutText =
      start.getAppProperty("MIDlet-Name") + " "
        + start.getAppProperty("MIDlet-Version")
        + "\nCopyright 2002-2003\n" + "Example Games Ltd."
        + ", Copyright 2003, Sample Music" + "\nMusic licensed by Teosto/NCB"
        + "\nwww.examplegames.example";
    logoImage = DeviceUtil.loadImage("logo");

    game = new RacerGameCanvas(this);

    thread = new Thread(this);
    thread.start();
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if (command == List.SELECT_COMMAND)
    {
      int selectedIndex = currentMenu.getSelectedIndex();
      String label = currentMenu.getString(selectedIndex);
      // Entries are compared by label because the two menus order them differently and the restart
      // entry shifts gameMenu's indexes.
      if (label.equals(MENU_LABELS[7]))
      {
        Start.display.setCurrent(previous);
      }
      else if (label.equals(MENU_LABELS[0]))
      {
        game.reloadMenuImages();
        startGame = true;
        // Wakes the worker from waitForKey at once so scrollImage sees startGame without waiting
        // out its timeout.
        synchronized (keyLock)
        {
          keyLock.notifyAll();
        }
        Start.display.setCurrent(previous);
      }
      else if (label.equals(MENU_LABELS[8]))
      {
        game.stopGame();
        Start.display.setCurrent(previous);
      }
      else if (label.equals(MENU_LABELS[1]))
      {
        if (state == 3)
          game.stopGame();
        // run skips the logo while this flag is set and starts the result images from the first
        // one, so picking Top 10 jumps straight to the score screens.
        restartSlides = true;
        synchronized (keyLock)
        {
          keyLock.notifyAll();
        }
        Start.display.setCurrent(previous);
      }
      else if (label.startsWith(MENU_LABELS[2]))
      {
        soundOn = !soundOn;
        updateToggleLabel(mainMenu, MENU_LABELS[2], soundOn ? ON_SUFFIX : OFF_SUFFIX);
        updateToggleLabel(gameMenu, MENU_LABELS[2], soundOn ? ON_SUFFIX : OFF_SUFFIX);
        saveOptions();
        if (!soundOn)
        {
          ResourceLoader.skip();
        }
        try
        {
          player.stop();
        }
        catch (Exception ignored)
        {
        }
      }
      else if (label.startsWith(MENU_LABELS[3]))
      {
        vibrationOn = !vibrationOn;
        updateToggleLabel(mainMenu, MENU_LABELS[3], vibrationOn ? ON_SUFFIX : OFF_SUFFIX);
        updateToggleLabel(gameMenu, MENU_LABELS[3], vibrationOn ? ON_SUFFIX : OFF_SUFFIX);
        saveOptions();
      }
      else if (label.equals(MENU_LABELS[4]))
      {
        showHelp(previous);
      }
      else if (label.equals(MENU_LABELS[5]))
      {
        Form form = new Form(MENU_LABELS[5]);
        form.append(aboutText);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Start.display.setCurrent(form);
      }
      else if (label.equals(MENU_LABELS[6]))
      {
        // Clearing the thread reference ends run's outer and slideshow loops, which both test
        // thread != null.
        thread = null;
        game.resetToLoad();
        saveOptions();
        midlet.exit();
        return;
      }
      else if (label.equals(MENU_LABELS[9]))
      {
        game.initScores();
        if (state == 3)
          game.stopGame();
        restartSlides = true;
        synchronized (keyLock)
        {
          keyLock.notifyAll();
        }
        Start.display.setCurrent(previous);
      }
      else if (label.equals(MENU_LABELS[10]))
      {
        game.requestTrackIntro();
        Start.display.setCurrent(previous);
      }
      // Puts the cursor back on the picked entry so the menu reads the same the next time it is
      // shown.
      currentMenu.setSelectedIndex(selectedIndex, true);
    }
    else
    {
      // Back on a menu or form, or Ok on the text box, lands here; notifying textLock releases a
      // waiting askText, then the previous screen returns.
      synchronized (textLock)
      {
        textLock.notifyAll();
      }
      Start.display.setCurrent(previous);
    }
  }

  private void updateToggleLabel(List list, String prefix,
      String suffix)
  {
    // Replaces only the first entry whose text starts with prefix and does nothing when none
    // match.
    for (int index = 0; index < list.size(); index++)
      if (list.getString(index).startsWith(prefix))
      {
        list.set(index, prefix + suffix, null);
        return;
      }
  }

  private void buildMenus()
  {
    // An IMPLICIT list delivers SELECT_COMMAND when an item is picked.
    mainMenu = new List("Menü", List.IMPLICIT);
    mainMenu.append(MENU_LABELS[0], null);
    mainMenu.append(MENU_LABELS[2] + (soundOn ? ON_SUFFIX : OFF_SUFFIX), null);
    mainMenu.append(MENU_LABELS[3] + (vibrationOn ? ON_SUFFIX : OFF_SUFFIX), null);
    mainMenu.append(MENU_LABELS[1], null);
    mainMenu.append(MENU_LABELS[4], null);
    mainMenu.append(MENU_LABELS[5], null);
    mainMenu.append(MENU_LABELS[9], null);
    mainMenu.append(MENU_LABELS[6], null);
    mainMenu.addCommand(backCommand);
    mainMenu.setCommandListener(this);
    gameMenu = new List("Menü", List.IMPLICIT);
    gameMenu.append(MENU_LABELS[8], null);
    gameMenu.append(MENU_LABELS[2] + (soundOn ? ON_SUFFIX : OFF_SUFFIX), null);
    gameMenu.append(MENU_LABELS[3] + (vibrationOn ? ON_SUFFIX : OFF_SUFFIX), null);
    gameMenu.append(MENU_LABELS[4], null);
    gameMenu.append(MENU_LABELS[5], null);
    gameMenu.append(MENU_LABELS[6], null);
    gameMenu.addCommand(backCommand);
    gameMenu.setCommandListener(this);
    currentMenu = mainMenu;
  }

  /**
   * Inserts at index 1, just after the new-game entry; the flag stops a second copy, and
   * removeRestartItem relies on that same position.
   */
  public void addRestartItem()
  {
    if (!restartItemShown)
    {
      gameMenu.insert(1, MENU_LABELS[10], null);
      restartItemShown = true;
    }
  }

  public void removeRestartItem()
  {
    if (restartItemShown)
    {
      gameMenu.delete(1);
      restartItemShown = false;
    }
  }

  public void useGameMenu()
  {
    currentMenu = gameMenu;
  }

  public void showMenu(Displayable displayable)
  {
    // Remembered so a selection or Back returns to the screen that opened the menu.
    previous = displayable;
    Start.display.setCurrent(currentMenu);
    currentMenu.setSelectedIndex(0, true);
    ResourceLoader.skip();
  }

  /**
   * Writes sound then vibration as two booleans; loadOptions must read them in that order, and any
   * failure is ignored, so the settings then stay unsaved.
   */
  private void saveOptions()
  {
    try
    {
      ByteArrayOutputStream byteStream =
        new ByteArrayOutputStream();
      DataOutputStream dataStream =
        new DataOutputStream(byteStream);

      dataStream.writeBoolean(soundOn);
      dataStream.writeBoolean(vibrationOn);

      DeviceUtil.saveRecord("Options", byteStream.toByteArray());
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * If the record is missing or short, the exception leaves any value not yet read at its current
   * setting, which is true by default.
   */
  private void loadOptions()
  {
    try
    {
      byte[] data = DeviceUtil.readRecord("Options");
      ByteArrayInputStream byteStream =
        new ByteArrayInputStream(data);
      DataInputStream dataStream =
        new DataInputStream(byteStream);

      soundOn = dataStream.readBoolean();
      vibrationOn = dataStream.readBoolean();
    }
    catch (Exception ignored)
    {
    }
  }

  public void run()
  {
    try
    {
      // Polls every 100 ms until the canvas is on screen, so getWidth and getHeight return the
      // real canvas size.
      while (!isShown())
      {
        Thread.sleep(100L);
      }
      DeviceUtil.setLight(true);

      // Centres the 44-pixel bar: with a width of 101, barX = 50 - 27 + 5 = 28, so the bar spans
      // 28 to 72 around x 50.
      barX = ((getWidth() >> 1) - 27 + 5);
      barY = ((getHeight() >> 1) + 30);
      barWidth = 44;
      barHeight = 8;
      // Keeps the bar on screen: with a height of 64, barY = 32 + 30 = 62 and 62 + 8 = 70 exceeds
      // 64, so barY becomes 56.
      if (barY + barHeight > getHeight())
        barY = (getHeight() - barHeight);
      game.initialize();
      splashImage = DeviceUtil.loadImage("mrg");
      anyKeyImage = DeviceUtil.loadImage("any");

      state = 1;
      loadOptions();
      buildMenus();
      scrollImage(splashImage, 2000);
      splashImage = null;
      System.gc();
      try
      {
        player = Manager.createPlayer("music.mid");
        player.addPlayerListener(this);
        player.realize();
        player.prefetch();
        player.setLoopCount(-1);
      }
      catch (Exception playerException)
      {
        playerException.printStackTrace();
      }
      soundImage = DeviceUtil.loadImage("music");
      // 321: sound choice screen, left when a key confirms the choice
      state = 321;
      soundChoice = true;

      refresh();
      // Polls until keyPressed confirms the choice and turns state 321 into 320; soundOn has then
      // been set from soundChoice.
      while (true)
      {
        if (state != 321)
          break;
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception ignored)
        {
        }
      }
      if (soundOn && player != null)
        player.start();
      state = 2;
      Image[] resultImages = game.getResultImages();

      startGame = false;
      stubThird();
      while (thread != null)
      {
        // attract mode: logo, then the result images, until a game is started
        slideShow: while (!startGame && (thread != null))
        {
          showAnyKey = true;
          // Returns true on a key press or startGame, which breaks out of the slideshow so a game
          // starts.
          if (!restartSlides && scrollImage(logoImage, 3000))
            break;

          if (restartSlides)
            restartSlides = false;
          showAnyKey = false;

          int index = 0;
          while ((index < resultImages.length) && !startGame)
          {
            game.buildResultImage(index);
            if (scrollImage(resultImages[index], 3000))
              break slideShow;
            if (restartSlides)
            {
              // Set to -1 so the increment below restarts the loop at the first result image.
              index = -1;
              restartSlides = false;
            }
            index++;
          }
        }

        stubFirst();
        showAnyKey = false;
        System.gc();

        Start.display.setCurrent(game);
        state = 3;
        // Blocks while the game plays; its result picks which result image is shown afterwards.
        int result = game.runGameLoop();
        ResourceLoader.skip();
        state = 2;
        currentMenu = mainMenu;

        setOverlay(resultImages[result], 0);
        Start.display.setCurrent(this);
        startGame = false;
        if (result >= 0)
        {
          game.buildResultImage(result);
          // A key pressed while this result scrolls sets startGame, so the slideshow is skipped
          // and the next game begins at once.
          startGame = scrollImage(resultImages[result], 3000);
        }
      }
    }
    catch (Exception runException)
    {
      runException.printStackTrace();
    }
  }

  public void paint(Graphics graphics)
  {
    // State 320 is drawn like 321, so the sound screen stays visible after the choice is confirmed
    // and until run moves to state 2.
    if ((state == 321) || (state == 320))
    {
      graphics.drawImage(soundImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
      if (soundChoice)
      {
        // When soundChoice is true, the two 45-by-16 areas at x 5 and x 51 are drawn in each
        // other's place, so the two buttons trade looks.
        DeviceUtil.drawClipped(soundImage, 5, 61, 45, 16, graphics, 51, 61);
        DeviceUtil.drawClipped(soundImage, 51, 61, 45, 16, graphics, 5, 61);
      }
      graphics.setColor(0);
      graphics.drawString("Mute", 22, 64, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("Play", 68, 64, Graphics.TOP | Graphics.LEFT);
    }
    else if ((state == 0))
    {
      // Centres the logo vertically, since the shift binds after the sum: a height of 80 and a
      // logo 40 high give y = 41 >> 1 = 20.
      graphics.drawImage(logoImage, getWidth() >> 1, getHeight() - logoImage.getHeight() + 1 >> 1, Graphics.TOP | Graphics.HCENTER);

      graphics.setColor(0);
      graphics.fillRect(barX, barY, barWidth, barHeight);
      graphics.setColor(0xffffff);
      graphics.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
      graphics.setColor(0);
      // The fill grows with progress: with maxProgress 10 and progress 5 it is 5 * 40 / 10 = 20 of
      // the 40 inner pixels.
      graphics.fillRect(barX + 2, barY + 2, progress * (barWidth - 4) / maxProgress, barHeight - 4);
    }
    else
    {
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      if (overlayImage != null)
      {
        graphics.drawImage(overlayImage, getWidth() >> 1, overlayY, Graphics.TOP | Graphics.HCENTER);
      }
      if (showAnyKey)
      {
        graphics.drawImage(anyKeyImage, getWidth() >> 1, getHeight() - 6, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
  }

  /**
   * Returns true when a key is pressed or startGame is set, and false when the time runs out or
   * restartSlides is set.
   */
  private boolean scrollImage(Image image, int duration)
  {
    // Positive when the image is taller than the canvas: a 120-pixel image on an 80-pixel canvas
    // gives 40, so the top shows for half the duration, the image then scrolls up one pixel per
    // wait of up to 50 ms, and the bottom shows for the other half.
    int overflow = image.getHeight() - getHeight();
    if (overflow > 0)
    {
      setOverlay(image, 0);

      if ((waitForKey(duration >> 1)) || 
        (startGame)) {
        return true;
      }

      if (restartSlides)
        return false;
      for (int offset = 0; offset <= overflow; offset++)
      {
        setOverlay(image, -offset);
        if ((waitForKey(50)) || 
          (startGame)) {
          return true;
        }

        if (restartSlides) {
          return false;
        }

      }

      if ((waitForKey(duration >> 1)) || 
        (startGame)) {
        return true;
      }

      if (restartSlides) {
        return false;
      }
      return false;
    }
    boolean savedShowAnyKey = showAnyKey;
    showAnyKey = false;
    // Centres a shorter image with its hint hidden during this draw: a 60-pixel image on an
    // 80-pixel canvas gives (20 + 1) >> 1 = 10.
    setOverlay(image, -overflow + 1 >> 1);
    showAnyKey = savedShowAnyKey;
    if (showAnyKey)
    {
      // blink the "any key" hint every half second
      int elapsed = 0;
      // The loop ends with true on a key or startGame, and returns false once the blinking has run
      // for the full duration.
      while (!waitForKey(500) && !startGame)
      {
        refresh();
        showAnyKey = (!showAnyKey);
        elapsed += 500;
        if ((elapsed >= duration) || startGame)
          return false;
        if (restartSlides)
          return false;
      }
      return true;
    }
    // Checks for input every 10 ms so key presses and menu flags take effect quickly.
    for (int elapsed = 0; elapsed < duration; elapsed += 10)
    {
      if (waitForKey(10))
        return true;
      if (startGame) {
        return true;
      }

      if (restartSlides) {
        return false;
      }

    }

    return false;
  }

  private void setOverlay(Image image, int y)
  {
    overlayY = y;
    overlayImage = image;
    refresh();
  }

  public void refresh()
  {
    // serviceRepaints makes paint finish before returning, so the frame matches the state set just
    // before the call.
    repaint();
    serviceRepaints();
    Thread.yield();
  }

  public void setMaxProgress(int max)
  {
    maxProgress = max;
    if (progress > max)
      progress = max;
    refresh();
  }

  public void incrementProgress()
  {
    // Stops at maxProgress so the fill never grows wider than the bar.
    if (progress < maxProgress)
    {
      progress += 1;
      refresh();
    }
  }

  public void keyPressed(int keyCode)
  {
    // Keys are ignored while loading.
    if (state == 0)
    {
      return;
    }
    if (state == 321)
    {
      // softkey or fire confirms the sound choice, other keys toggle it
      if ((keyCode == -4) || 
        (getGameAction(keyCode) == FIRE))
      {
        // Turns 321 into 320, which ends run's wait and keeps paint on the sound screen.
        state -= 1;
        soundOn = soundChoice;
      }
      else
      {
        soundChoice = (!soundChoice);
      }
      refresh();
      return;
    }

    if (DeviceUtil.isLeftSoftKey(keyCode))
    {
      // Opens the menu except in state 1, when run has not yet reached the sound choice.
      if (state != 1)
        showMenu(this);
    }
    else
    {
      synchronized (keyLock)
      {
        lastKey = keyCode;
        keyLock.notifyAll();
      }
    }
  }

  private boolean waitForKey(int timeout)
  {
    // Cleared before waiting, so only a key stored during this wait counts; a wake-up from a menu
    // pick returns false and the caller then checks startGame and restartSlides.
    lastKey = 0;
    try
    {
      synchronized (keyLock)
      {
        keyLock.wait(timeout);
      }
    }
    catch (InterruptedException ignored)
    {
    }
    Thread.yield();
    return lastKey != 0;
  }

  private synchronized void waitUntilShown()
  {
    try
    {
      wait();
    }
    catch (InterruptedException ignored)
    {
    }
  }

  public void hideNotify()
  {
    hidden = true;
  }

  public void showNotify()
  {
    hidden = false;
    synchronized (this)
    {
      notifyAll();
    }
  }

  public void playerUpdate(Player eventPlayer, String event,
      Object eventData)
  {
  }

  public String askText(String title, String defaultText)
  {
    // Allows up to 10 characters with no input constraint.
    TextBox textBox = new TextBox(title, defaultText, 10, 0);
    textBox.addCommand(okCommand);
    textBox.setCommandListener(this);
    previous = Start.display.getCurrent();
    Start.display.setCurrent(textBox);
    try
    {
      synchronized (textLock)
      {
        // The caller must not be the thread that delivers commandAction, because only that
        // method's notify ends this wait.
        textLock.wait();
      }
    }
    catch (InterruptedException interrupted)
    {
      // An interrupted wait yields an empty string instead of the box's text.
      return "";
    }
    return textBox.getString();
  }

  public static void stubFirst()
  {
  }

  public static void stubSecond()
  {
  }

  public static void stubThird()
  {
  }

  public void showHelp(Displayable displayable)
  {
    // Back on the help form returns to this screen through commandAction's non-select branch.
    previous = displayable;
    Form form = new Form(MENU_LABELS[4]);
    form.append(helpText);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    Start.display.setCurrent(form);
  }
}
