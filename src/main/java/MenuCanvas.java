import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MenuCanvas extends GameCanvas implements Runnable
  {
  public Displayable savedDisplayable; // is not null if a game is active

  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  public static Font largeFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);

  public static Image background,splashImage;
  public Image tileImage; 

  public static int stage; // reset to 0 whenever a level is started

  public static byte mode;

  public static int fontHeight = smallFont.getHeight();

  public String menuItems[] = { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u4fdd\u5b58\u8fdb\u5ea6",
                         "\u5e2e\u52a9\u4fe1\u606f", "\u516c\u53f8\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f"};

  public static String caption;

  public int menuIndex;
  public int hiddenIndex = -1; // hides the menu item with this index
   
  public boolean messageShown = false;
  public String messageTitle,messageDetail;

  public String dialogText;
  public Displayable dialogReturn;
  public int scrollOffset; // the first 'scrollOffset' lines in the dialog window (only for informational messages) are not shown
  public boolean dialogScrollable; // true when the whole dialog text fits on the screen
   
  public boolean inputMode = false;
  public String inputText = "";

  public static Image menuBackdrop,splashOverlay,splashBottom;

  public static boolean active;

  public int forwardStep,backStep;

  public MenuCanvas()
    {
    super(false);
    setFullScreenMode(true);
    }

  public void run() // Thread for displaying the splash screen animation or scrolling the menu
    {
    try
      {
      // First stage: splashImage alone on white. Second stage: the images loaded here, drawn until
      // both splash fields are cleared.
      if (splashImage != null) // displaying the animated splash screen
        {
        repaint();
        Thread.sleep(2000);
        splashImage = GameApp.loadImage(10);
        splashOverlay = GameApp.loadImage(1);
        splashBottom = GameApp.loadImage(8);
        repaint();
        Thread.sleep(2000);
        splashImage = null;
        splashOverlay = null;
        // Keys are ignored while busy is set, so this releases the input only after both splash
        // stages.
        GameApp.busy = false;
        }
      // Only the steps drive this loop; paint advances them, so each repaint is one animation
      // frame.
      while ( forwardStep >= 1 || backStep >= 1 ) // repaint the menu while scrolling it
        {
        repaint();
        Thread.sleep(300);
        }
      // Repaints once after the loop, so a step left at -1 is reset to 0 and the resting menu is
      // drawn.
      repaint(); // in case stopping occurred between picture frames
      }
    catch (Exception ex) {}
    }

  public void updateContinueLabel()
    {
    active = true;
    hiddenIndex = -1; // a running game can be saved
    if (savedDisplayable != null)
      menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
    else
      {
      menuItems[0] = "\u5f00\u59cb\u6e38\u620f";
      hiddenIndex = 2; // hide the "Save progress" item
      }
    }

  public void showMessage(String title, Displayable ret)
    {
    dialogText = title+"\r\n";
    dialogReturn = ret;
    scrollOffset = 0;
    repaint();
    }

  public synchronized void keyReleased (int keyCode) {}
   
  public synchronized void keyPressed (int keyCode)
    {
    if ( forwardStep == 0 && backStep == 0 ) // while scrolling the menu, key presses are ignored
      {
      if (GameApp.busy)
        return;
      if (inputMode)
        {
        if ( keyCode == -22 || keyCode == -20 || keyCode == -5 ) // confirm the entered password
          {
          inputMode = false;
          if (!inputText.trim().equals(""))
            {
            int invalid = 0; // marks a malformed password, which starts no level
            int value = 0; // stays 0, a malformed password, when the digits don't fit in a long
            try
              {
              value = (int)Long.parseLong(inputText);
              }
            catch (NumberFormatException ex) {}
            // Subtracts the top byte copied into all four bytes. The shift is arithmetic, so a
            // negative top byte gives a negative multiplier.
            value = value-((value&~0xffffff)>>24)*0x01010101;
            if (value<=0) invalid = 1;
            value ^= 0xf0f0;
            // Digits above the lowest five must equal the last two digits, or be one more. When
            // they are larger, the removed 100000 is added back, which keeps a carry.
            int checkDigits = value/100000;
            if (checkDigits!=value%100 && checkDigits-1!=value%100) invalid = 1;
            value %= 100000;
            if (checkDigits>value%100) value += 100000;
            // The rest is split in mixed radix: high = value/4000, then a part of 200 (at most
            // 14), mid = part of 60 (at most 2), a part of 20 (at most 2), and the remaining
            // 0..19.
            int high = value/4000;
            value %= 4000;
            if (value/200>14) invalid = 1;
            value %= 200;
            int mid = value/60;
            value %= 60;
            if (value/20>2) invalid = 1;
            if (mid>2) invalid = 1;
            value %= 20;
            if (invalid == 1)
              {
              repaint();
              return;
              }
            // Example: remainder 12 and high 26 give levelData[0] = 1 + 16/8 + 26/13 = 5 and
            // levelData[1] = 3 + 12/8 = 4.
            GameApp.midlet.world.levelData[0] = 1 + (value+4)/8 + high/13;
            GameApp.midlet.world.levelData[1] = 3 + value/8;
            stage = 0; // reset the level
            GameApp.midlet.world.resetLevel();
            GameApp.midlet.world.prepare();
            GameApp.midlet.world.refresh();
            showMessage(GameApp.saveMessage,GameApp.midlet.world);
            }
          }
        if (keyCode == -21) // delete the last digit, or leave when nothing is entered
          if (inputText.length() == 0)
            inputMode = false;
          else
            inputText = inputText.substring(0,inputText.length()-1);
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
          inputText += (keyCode-Canvas.KEY_NUM0);
        repaint();
        return;
        }
      if (messageShown)
        {
        messageShown = false;
        repaint();
        return;
        }
      if (keyCode != Canvas.KEY_NUM5 && keyCode != -22 && keyCode != -20)
        {
        // -21 leaves the dialog or returns to the saved game. The same key code then still goes
        // through the game-action checks below.
        if (keyCode == -21)
          if (dialogText != null)
            {
            dialogText = null;
            if (dialogReturn != null) // return to a screen from which the dialog was executed
              {
              GameWorld.display.setCurrent(dialogReturn);
              // Clearing tileImage makes paint reload the background and tile image when this
              // canvas is shown again.
              tileImage = null; // when Canvas is loaded, it loads images itself
              }
            else repaint();
            }
          else
            if (null != savedDisplayable)
              {
              GameWorld.display.setCurrent(savedDisplayable);
              tileImage = null;
              }
        int gameKey = getGameAction(keyCode);
        // RIGHT and DOWN step the menu back, while UP and LEFT step it forward.
        if ( Canvas.LEFT != gameKey && Canvas.UP != gameKey )
          {
          if ((Canvas.RIGHT == gameKey || Canvas.DOWN == gameKey) && backStep == 0) // menu scrolling keys are only interpreted when not scrolling the menu currently
            {
            if (dialogText == null)
              {
              menuIndex--;
              backStep = 1;
              startAnimationThread();
              if ( menuIndex == hiddenIndex ) menuIndex--;
              if ( menuIndex < 0 ) menuIndex = menuItems.length-1;
              if ( menuIndex == hiddenIndex ) menuIndex--;
              return;
              }
            if (!dialogScrollable)
              scrollOffset++;
            repaint();
            return;
            }
          }
        else if (forwardStep == 0)
          {
          if (dialogText == null)
            {
            menuIndex++;
            forwardStep = 1;
            startAnimationThread();
            if (menuIndex == hiddenIndex)
              menuIndex++;
            if (menuIndex > menuItems.length-1) menuIndex = 0;
            if (menuIndex == hiddenIndex)
              menuIndex++;
            return;
            }
          if (scrollOffset > 0) scrollOffset--;
          repaint();
          return;
          }
        repaint();
        return;
        }
      // activate the selected menu item or scroll the informational message
      if (dialogText == null) activateMenuItem(menuIndex);
        else if (!dialogScrollable) scrollOffset++;
      repaint();
      }
    }

  public void activateMenuItem (int m) // for internal use in keyPressed
    {
    if (menuIndex == 0) // the "New game" / "Continue game" menu item
       {
       if (null == savedDisplayable)
         {
         stage = 0; // new game
         GameApp.midlet.world.levelData[0] = 1;
         GameApp.midlet.world.levelData[1] = 3;
         GameApp.midlet.world.resetLevel();
         GameApp.midlet.world.prepare();
         GameApp.midlet.world.refresh();
         GameWorld.display.setCurrent(GameApp.midlet.world);
         }
       else
         GameWorld.display.setCurrent(savedDisplayable); // a currently active game resumed
       tileImage = null;
       active = false;
       }
    if (menuIndex == 1) // the "Load progress" menu item
       {
       if (GameWorld.recordStore.hasRecords())
         {
         GameWorld restored;
         if (null == savedDisplayable)
           restored = GameApp.midlet.world;
         else
           restored = (GameWorld)savedDisplayable;
         // These statics are copied before load and restoreState run, so they can be put back
         // afterwards.
         short w = GameWorld.savedW;
         short v = GameWorld.savedV;
         short n = GameWorld.savedN;
         restored.load(restored.saveSlot);
         restored.restoreState();
         GameWorld.savedW = w; // keep the values from before loading
         GameWorld.savedV = v;
         GameWorld.savedN = n;
         GameWorld.display.setCurrent(restored);
         tileImage = null;
         }
       else // if no saved game records are found
         {
         messageShown = true;
         messageTitle = "\u65e0\u53ef\u7528\u7684\u8bb0\u5f55\uff01";
         messageDetail = "";
         }

       active = false;
       }
    if (menuIndex == 2) // the "Save progress" menu item; without a running game it asks for a password
       {
       if (null != savedDisplayable)
         {
         messageShown = true;
         if (GameWorld.recordStore.save())
           {
           messageTitle = "\u4fdd\u5b58\u6210\u529f\uff01";
           messageDetail = "";
           }
         else
           {
           messageTitle = "\u4fdd\u5b58\u5931\u8d25\uff01";
           messageDetail = "\u8bf7\u91ca\u653e\u5b58\u50a8\u7a7a\u95f4";
           }
         }
       else
         {
         inputMode = true;
         inputText = "";
         repaint();
         }
       }
    if (menuIndex == 3) // the "Help" menu item
       showMessage(GameApp.helpText,null);
    if (menuIndex == 4) // the "About" menu item
       showMessage(GameApp.aboutText,null);
    if (menuIndex == 5) // "Quit" - the last menu item
       {
       GameApp.midlet.destroyApp(false); // destroy the game application
       GameApp.midlet.notifyDestroyed();
       }
    }

  public final void showNotify()
    {
    System.gc();
    messageShown = false;
    active = true;
    // A thread starts on every show; it plays the splash while splashImage is set, otherwise it
    // repaints once.
    startAnimationThread();
    }
  public final void hideNotify()
    {
    // paint reloads the backdrop when it is null, so dropping it here is recoverable.
    menuBackdrop = null; // free memory needed for a running game
    active = false; 
    }

    
  public void paint (Graphics g)
    {
    g.setFont(smallFont);
    g.setColor(0);
    g.fillRect(0,0,getWidth(),getHeight());
    if (splashImage != null)
      {
      if (splashOverlay != null) // in the second stage of the splash screen
        {
        g.drawImage(splashImage,getWidth()/2,0,Graphics.HCENTER | Graphics.TOP);
        g.drawImage(splashBottom,getWidth()/2,getHeight(),Graphics.HCENTER |Graphics.BOTTOM);
        g.drawImage(splashOverlay,getWidth()/2,140,Graphics.HCENTER | Graphics.TOP);
        }
      else // in the first stage of the splash screen
        {
        g.setColor(0xffffff); // white background
        g.fillRect(0,0,getWidth(),getHeight());
        g.drawImage(splashImage,getWidth()/2,getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
        }
      return;
      }

    int i,j;
    g.setColor(0xffffff); // white markers
       
    if (tileImage == null)
      {
      background = GameApp.loadImage(9); // the background picture
      tileImage = GameApp.loadImage(3);
      }
    if (dialogText != null || messageShown) // draw the framed window from pieces of the tile image
      {
      // The tile image is read as a 3x3 grid of 16-pixel pieces. Drawing it at offset -16 inside a
      // 16x16 clip shows the centre piece, offset 0 shows the top or left edge, and offset -32
      // shows the bottom or right edge.
      for (i=0;i<=getWidth()/16;i++)
        for (j=0;j<=getHeight()/16;j++)
          {
      	  g.setClip(i*16,j*16,16,16);
      	  g.drawImage(tileImage,i*16-16,j*16-16,Graphics.TOP | Graphics.LEFT);
          }
      for (i=0;i<=getWidth()/16;i++)
        {
      	g.setClip(i*16,0,16,16);
        g.drawImage(tileImage,i*16-16,0,Graphics.TOP | Graphics.LEFT);
      	g.setClip(i*16,getHeight()-16,16,16);
        g.drawImage(tileImage,i*16-16,getHeight()-16-32,Graphics.TOP | Graphics.LEFT);
        }
      for (i=0;i<=getHeight()/16;i++)
        {
      	g.setClip(0,i*16,16,16);
      	g.drawImage(tileImage,0,i*16-16,Graphics.TOP | Graphics.LEFT);
      	g.setClip(getWidth()-16,i*16,16,16);
        g.drawImage(tileImage,getWidth()-16-32,i*16-16,Graphics.TOP | Graphics.LEFT);
        }
    	g.setClip(0,0,16,16);
    	g.drawImage(tileImage,0,0,Graphics.TOP | Graphics.LEFT);
    	g.setClip(getWidth()-16,0,16,16);
        g.drawImage(tileImage,getWidth()-16-32,0,Graphics.TOP | Graphics.LEFT);
    	g.setClip(0,getHeight()-16,16,16);
        g.drawImage(tileImage,0,getHeight()-16-32,Graphics.TOP | Graphics.LEFT);
    	g.setClip(getWidth()-16,getHeight()-16,16,16);
        g.drawImage(tileImage,getWidth()-16-32,getHeight()-16-32,Graphics.TOP | Graphics.LEFT);

      // Text is clipped to the inside of the frame. The clip stays in place for the input and
      // dialog text drawn below.
      g.setClip(12,10,getWidth()-24,getHeight()-20);
      }  

      
    if (inputMode)
      {
      g.drawString("\u8bf7\u8f93\u5165\u7b2c\u56db\u90e8",getWidth()/2,10,Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u901a\u5173\u8bb0\u5f55\u5bc6\u7801",getWidth()/2,10+15,Graphics.HCENTER | Graphics.TOP);
      g.drawString(inputText,12+14,45,Graphics.TOP | Graphics.LEFT);
      g.drawString("\u786e\u5b9a",getWidth()-12,getHeight()-28,Graphics.RIGHT | Graphics.TOP);
      if (inputText.length()>0)
        g.drawString("\u5220\u9664",12,getHeight()-28,Graphics.TOP | Graphics.LEFT);
      else
        g.drawString("\u8fd4\u56de",12,getHeight()-28,Graphics.TOP | Graphics.LEFT);
      }
    else if (dialogText != null) // if a dialog is requested
      {
      int count=0;
      int line=0;
      GameWorld.lines[0] = dialogText;
      GameWorld.lineIndex = 0;
      // Every wrapped line is counted, but the first scrollOffset lines are skipped. Example: with
      // 10 lines and offset 0, all 10 are drawn, so scrolling is allowed. With offset 3, 7 are
      // drawn and scrolling stops.
      while (!GameWorld.isLineDone(0))
        {
        String s = GameWorld.wrapLine(0,getWidth()-24+3);
        if ( count++ >= scrollOffset )
          g.drawString(s,12,10 + line++*(smallFont.getHeight()+6),Graphics.TOP | Graphics.LEFT);
        }
      // More than 7 visible lines is taken as the text not fitting, so scrolling stays allowed.
      if (line>7)
        dialogScrollable = false;
      else
        dialogScrollable = true;
      }
    else
    if (messageShown)
      {
      g.setColor(0xffffff); // white color
      g.drawString(messageTitle,getWidth()/2,35,Graphics.HCENTER | Graphics.TOP);
      g.drawString(messageDetail,getWidth()/2,55,Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de",getWidth()/2,getHeight()-50,Graphics.HCENTER | Graphics.TOP);
      }
    else
      { // show the menu
      g.setColor(0);
      g.fillRect(0,0,getWidth(),getHeight()); // fill the screen with a solid color in case images do not overlap
      if (menuBackdrop == null) menuBackdrop = GameApp.loadImage(10); // loads the menu backdrop image
      g.drawImage(menuBackdrop,getWidth()/2,0,Graphics.HCENTER | Graphics.TOP);

      g.setColor(0xffffff); // white markers
      // Scroll animation: step 1 draws one frame and moves to 2. Step 2 draws the other frame and
      // sets -1, which ends the loop in run(). The final repaint there draws the resting menu and
      // resets both steps to 0. Keys stay ignored until both steps are 0.
      if (forwardStep >= 1)
        {
        if (forwardStep == 1)
          g.drawImage(GameApp.loadImage(11),getWidth()/2,getHeight(),Graphics.HCENTER | Graphics.BOTTOM);
        else if (forwardStep == 2)
          { 
          g.drawImage(GameApp.loadImage(12),getWidth()/2,getHeight(),Graphics.HCENTER | Graphics.BOTTOM);
          forwardStep = -1;
          return;
          }
        forwardStep++;
        return;
        }
      if (backStep >= 1)
        {
        if (backStep == 1)
          g.drawImage(GameApp.loadImage(12),getWidth()/2,getHeight(),Graphics.HCENTER | Graphics.BOTTOM);
        else if (backStep == 2)
          {
          g.drawImage(GameApp.loadImage(11),getWidth()/2,getHeight(),Graphics.HCENTER | Graphics.BOTTOM);
          backStep = -1; 
          return;
          }
        backStep++;
        return;
        }

      g.drawImage(GameApp.loadImage(8),getWidth()/2,getHeight(),Graphics.HCENTER | Graphics.BOTTOM); // draws the menu bottom
      forwardStep = backStep = 0;
          
      if ( menuIndex != hiddenIndex )
        {
        g.setColor(231,222,172);
        g.drawString(menuItems[menuIndex],getWidth()/2,175-smallFont.getHeight(),Graphics.HCENTER | Graphics.BASELINE);// draws the currently selected menu item
        }
      g.setColor(151,128,66); // for other menu items that are drawn on the sides
      i = menuIndex-1;
      // The neighbours skip the hidden item the same way the selection does. Example: with item 2
      // hidden and item 3 selected, item 1 is drawn on the left.
      if (i<0) i = menuItems.length-1; // if this is the first menu item, draw the last menu item at the left
      if (i == hiddenIndex) i--;
      g.drawString(menuItems[i],5,172,Graphics.TOP | Graphics.LEFT); 
      i = menuIndex+1;
      if (i>=menuItems.length) i=0; // if this is the last menu item, draw the first menu item at the right
      if (i == hiddenIndex) i++;
      g.drawString(menuItems[i],110,172,Graphics.TOP | Graphics.LEFT);
      }
    }

  private void startAnimationThread()
    {
    new Thread(this).start();
    }
  }
