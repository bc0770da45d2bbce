/*
 * Starts the game once: the first startApp records the MIDlet in the static midlet field, gives
 * GameWorld the Display, builds one GameWorld and one MenuCanvas, loads the splash picture and
 * shows the menu with keys blocked. Any later startApp, such as a resume after a pause, returns at
 * once, so the screens and their state survive. The other classes share this state through midlet,
 * busy and the static texts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameApp extends MIDlet
  {
  /**
   * Set before either screen is built; GameWorld.keyPressed reaches the menu through it.
   */
  public static GameApp midlet;
  public GameWorld world;
  public MenuCanvas menu;

  public static boolean busy; // keys are ignored while it is set

  public static String saveMessage = "\u901a\u5173\u8bb0\u5f55\u5df2\u8bfb\u53d6\uff01\r\n\u6309\u5de6\u8f6f\u952e\u8fdb\u5165\u6e38\u620f\u3002";
  public static String helpText = "\u3010\u64cd\u4f5c\u8bf4\u660e\u3011\r\n\u4e0a\u952e\u6216\u5de6\u952e\uff1a\u83dc\u5355\u5411\u524d\r\n"
    + "\u4e0b\u952e\u6216\u53f3\u952e\uff1a\u83dc\u5355\u5411\u540e\r\n5\u952e\u6216\u786e\u5b9a\u952e\uff1a\u9009\u62e9\r\n\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de\r\n"
    + "\u6e38\u620f\u4e2d\u6309\u5de6\u8f6f\u952e\u56de\u5230\u83dc\u5355\uff0c\u53ef\u7ee7\u7eed\u6e38\u620f\u6216\u4fdd\u5b58\u8fdb\u5ea6\u3002\r\n"
    + "\u6ca1\u6709\u8fdb\u884c\u4e2d\u7684\u6e38\u620f\u65f6\uff0c\u53ef\u5728\u4fdd\u5b58\u8fdb\u5ea6\u4e2d\u8f93\u5165\u7b2c\u56db\u90e8\u7684\u901a\u5173\u8bb0\u5f55\u5bc6\u7801\uff0c\u4ece\u8bb0\u5f55\u7684\u5173\u5361\u5f00\u59cb\u3002\r\n"
    + "\u4fe1\u606f\u8f83\u957f\u65f6\uff0c\u6309\u4e0b\u952e\u6216\u53f3\u952e\u7ffb\u9875\uff0c\u6309\u4e0a\u952e\u6216\u5de6\u952e\u8fd4\u56de\u3002";
  public static String aboutText = "\u672c\u6e38\u620f\u7531\u5f00\u53d1\u7ec4\u5236\u4f5c\u3002\r\n\u7248\u672c\uff1a1.0\r\n\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01";

  public static Image loadImage(int n) // the picture /n.png, or null when it can't be read
    {
    try
      {
      // The number becomes the resource path, so 0 gives "/0.png" for the splash and 9 gives
      // "/9.png" for GameWorld.prepare.
      return Image.createImage("/"+n+".png");
      }
    catch (Exception ex) { return null; }
    }

  public void startApp()
    {
    // world is assigned only below, so a non-null value means this method already ran.
    if (world != null) // resumed: the screens are kept
      return;
    midlet = this;
    // Needed before setCurrent below, and GameWorld.keyPressed switches screens with it too.
    GameWorld.display = Display.getDisplay(this);
    world = new GameWorld();
    menu = new MenuCanvas();
    MenuCanvas.splashImage = loadImage(0);
    busy = true; // released by MenuCanvas.run after the splash
    GameWorld.display.setCurrent(menu);
    }

  /**
   * Releases nothing, so the early return in startApp finds every screen as it was left.
   */
  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}
  }
