/*
 * The game is run end to end: each test launches the MIDlet, waits for the menu to appear and the
 * splash to end, then presses keys on the menu and game canvases and checks the fields they
 * change. State is kept in static fields such as midlet, busy, stage and savedW, so each start
 * waits for a new GameApp instance rather than any instance. Menu keys go through press, which
 * waits until the scroll counters return to zero and pending paints are done, so every assertion
 * sees a settled menu. waitFor polls every 20 ms and fails after ten seconds.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Each test starts the MIDlet in MicroEmulator's Headless host with the stand-in phone profile
// and presses the phone's keys on the screens the game shows.
public class GameAppTest
  {
  GameApp app;
  MenuCanvas menu;

  /**
   * The label the first menu item should read when a left game can be continued.
   */
  static final String CONTINUE = "\u7ee7\u7eed\u6e38\u620f";

  void start()
    {
    // The static midlet still points at an earlier test's app, so the wait compares against it.
    GameApp old = GameApp.midlet;
    org.microemu.app.Headless.main(new String[] {"--rms","memory","--device","phone/device.xml","--appclassloader","system","GameApp"});
    // This waits until the new menu is actually on screen, not merely built.
    waitFor(() -> GameApp.midlet != old && GameApp.midlet.menu != null && GameApp.midlet.menu.isShown());
    app = GameApp.midlet;
    menu = app.menu;
    }

  @Before
  public void startToMenu()
    {
    start();
    // Keys are ignored while busy, so every test begins only after the splash ends.
    waitFor(() -> !GameApp.busy);
    }

  void waitFor(java.util.function.BooleanSupplier done)
    {
    long end = System.currentTimeMillis()+10000;
    while (!done.getAsBoolean())
      {
      // The message reads "timed out" once the ten-second deadline passes.
      assertTrue("timed out",System.currentTimeMillis() < end);
      try { Thread.sleep(20); } catch (InterruptedException ex) {}
      }
    }

  // presses a key on the menu and waits until its animation and painting are done
  void press(int keyCode)
    {
    menu.keyPressed(keyCode);
    // forwardStep and backStep stay nonzero while the menu scrolls; serviceRepaints then flushes
    // the paint.
    waitFor(() -> menu.forwardStep == 0 && menu.backStep == 0);
    menu.serviceRepaints();
    }

  void shows(Object screen)
    {
    waitFor(() -> GameWorld.display.getCurrent() == screen);
    }

  void choose(int item)
    {
    // The index is set directly and -20 selects it, so no scroll animation is needed to reach the
    // item.
    menu.menuIndex = item;
    press(-20);
    }

  void newGameAndLeave()
    {
    choose(0);
    shows(app.world);
    // -21 on the game canvas returns to the menu and keeps the game for continuing.
    app.world.keyPressed(-21);
    shows(menu);
    }

  @Test
  public void splashThenMenu()
    {
    // A second MIDlet is started because the @Before instance has already finished its splash, so
    // busy is true again here.
    start();
    assertTrue(GameApp.busy);
    assertNotNull(MenuCanvas.splashImage);
    menu.keyPressed(menu.getKeyCode(Canvas.UP)); // ignored during the splash
    assertEquals(0,menu.menuIndex);
    waitFor(() -> MenuCanvas.splashOverlay != null); // the second stage
    waitFor(() -> !GameApp.busy);
    assertNull(MenuCanvas.splashImage);
    // world is already set, so startApp returns without building anything.
    app.startApp(); // a resume creates nothing new
    assertSame(menu,app.menu);
    }

  @Test
  public void menuStepsAndSkipsHiddenItem()
    {
    menu.keyPressed(menu.getKeyCode(Canvas.UP));
    // This press arrives while forwardStep is still nonzero, so the index moves only once, from 0
    // to 1.
    menu.keyPressed(menu.getKeyCode(Canvas.UP)); // ignored while the menu scrolls
    assertEquals(1,menu.menuIndex);
    waitFor(() -> menu.forwardStep == 0);
    press(menu.getKeyCode(Canvas.RIGHT));
    press(menu.getKeyCode(Canvas.DOWN));
    // Two backward steps from 1 go to 0 and then wrap to the last item, 5.
    assertEquals(5,menu.menuIndex);
    menu.updateContinueLabel(); // no game: hides the save item
    menu.menuIndex = 1;
    press(menu.getKeyCode(Canvas.LEFT));
    // With no game, forward from 1 skips the hidden item 2 and lands on 3; backward from 3
    // likewise lands on 1.
    assertEquals(3,menu.menuIndex);
    press(menu.getKeyCode(Canvas.DOWN));
    assertEquals(1,menu.menuIndex);
    newGameAndLeave(); // with a game, the save item is shown again
    menu.menuIndex = 1;
    press(menu.getKeyCode(Canvas.LEFT));
    assertEquals(2,menu.menuIndex);
    }

  @Test
  public void newGameStartsFirstLevel()
    {
    // The stage is set nonzero to prove that a new game resets it to 0.
    MenuCanvas.stage = 4;
    press(Canvas.KEY_NUM5);
    shows(app.world);
    assertArrayEquals(new int[] {1,3},app.world.levelData);
    assertEquals(0,MenuCanvas.stage);
    assertEquals("\u7b2c1\u5173 - 3",MenuCanvas.caption);
    }

  @Test
  public void leaveAndContinueSameGame()
    {
    newGameAndLeave();
    assertEquals(CONTINUE,menu.menuItems[0]);
    // The changed level survives both ways back (-21 on the menu and item 0), so the same
    // GameWorld is reused rather than reset.
    app.world.levelData[0] = 7;
    press(-21);
    shows(app.world);
    app.world.keyPressed(-21);
    shows(menu);
    choose(0);
    shows(app.world);
    assertEquals(7,app.world.levelData[0]);
    }

  @Test
  public void saveShowsSuccessOrFailure()
    {
    newGameAndLeave();
    choose(2);
    assertTrue(menu.messageShown);
    assertEquals("\u4fdd\u5b58\u6210\u529f\uff01",menu.messageTitle);
    press(Canvas.KEY_NUM1);
    assertFalse(menu.messageShown);
    assertTrue(GameWorld.recordStore.hasRecords());
    // The store holds only record 1, so setRecord fails and save reports failure with the second
    // title and the detail text.
    app.world.saveSlot = 9; // no such record
    choose(2);
    assertEquals("\u4fdd\u5b58\u5931\u8d25\uff01",menu.messageTitle);
    assertEquals("\u8bf7\u91ca\u653e\u5b58\u50a8\u7a7a\u95f4",menu.messageDetail);
    }

  @Test
  public void loadRestoresSavedGame()
    {
    choose(1);
    // With no records, loading shows a message, which -22 then closes.
    assertEquals("\u65e0\u53ef\u7528\u7684\u8bb0\u5f55\uff01",menu.messageTitle);
    press(-22);
    newGameAndLeave();
    app.world.levelData[0] = 4;
    MenuCanvas.stage = 2;
    GameWorld.savedW = 8;
    choose(2);
    press(-22);
    // These values change after the save; the load below must bring back level 4 and stage 2.
    app.world.levelData[0] = 1;
    MenuCanvas.stage = 0;
    GameWorld.savedW = 5;
    choose(1);
    shows(app.world);
    assertArrayEquals(new int[] {4,3},app.world.levelData);
    assertEquals(2,MenuCanvas.stage);
    assertEquals(5,GameWorld.savedW);
    }

  @Test
  public void passwordStartsItsLevel()
    {
    choose(2);
    assertTrue(menu.inputMode);
    // With nothing typed, -21 leaves input mode instead of deleting.
    press(-21); // leaves when nothing is typed
    assertFalse(menu.inputMode);
    choose(2);
    press(Canvas.KEY_NUM1); // a malformed password starts no level
    // A one-digit password is rejected: no dialog opens and levelData stays at its initial {0,0}.
    press(-20);
    assertFalse(menu.inputMode);
    assertNull(menu.dialogText);
    assertArrayEquals(new int[] {0,0},app.world.levelData);
    choose(2);
    for (char c : "12452609".toCharArray())
      press(Canvas.KEY_NUM0+c-'0');
    // Seven digits remain, and they lead to level {5,4} together with the save message.
    press(-21); // deletes the 9
    press(-20);
    assertFalse(menu.inputMode);
    assertArrayEquals(new int[] {5,4},app.world.levelData);
    // The dialog text gets a trailing line break, which wrapLine consumes.
    assertEquals(GameApp.saveMessage+"\r\n",menu.dialogText);
    press(-21);
    shows(app.world);
    }

  @Test
  public void helpScrollsWhenItDoesNotFit()
    {
    choose(3);
    assertEquals(GameApp.helpText+"\r\n",menu.dialogText);
    // The help text starts out not scrollable in the tests; after DOWN and 5 the offset is 2, and
    // UP takes it back to 1.
    assertFalse(menu.dialogScrollable);
    press(menu.getKeyCode(Canvas.DOWN));
    press(Canvas.KEY_NUM5);
    assertEquals(2,menu.scrollOffset);
    press(menu.getKeyCode(Canvas.UP));
    assertEquals(1,menu.scrollOffset);
    press(-21);
    assertNull(menu.dialogText);
    }

  @Test
  public void aboutFitsAndDoesNotScroll()
    {
    choose(4);
    assertEquals(GameApp.aboutText+"\r\n",menu.dialogText);
    press(menu.getKeyCode(Canvas.RIGHT));
    // The about text fits, so RIGHT leaves the offset at 0, and closing keeps the menu at item 4.
    assertEquals(0,menu.scrollOffset);
    press(-21);
    assertNull(menu.dialogText);
    assertEquals(4,menu.menuIndex);
    }

  @Test
  public void quitEndsMidlet()
    {
    menu.menuIndex = 5;
    menu.keyPressed(-20);
    // Selecting item 5 ends the MIDlet, so the emulator no longer holds a context for it.
    assertNull(MIDletBridge.getMIDletContext(app));
    }

  @Test
  public void wrapLineBreaksAtLineEndsAndWidth()
    {
    GameWorld.lines[0] = "a\r\n\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\r\n";
    GameWorld.lineIndex = 0;
    // The width lets two ideographs fit and not three, so the six wrap into three pieces of two.
    // The final "\r\n" is skipped, which ends the loop.
    int width = MenuCanvas.smallFont.stringWidth("\u4e00\u4e00")+1;
    StringBuffer pieces = new StringBuffer();
    while (!GameWorld.isLineDone(0))
      pieces.append(GameWorld.wrapLine(0,width)).append('|');
    assertEquals("a|\u4e00\u4e00|\u4e00\u4e00|\u4e00\u4e00|",pieces.toString());
    }
  }
