/*
 * A full-screen canvas draws the current level's background, caption and stage number, and it
 * returns to the menu on key -21. It also saves and loads that progress as one record in the
 * "save" RecordStore. The progress is held partly on this object (levelData, saveSlot) and partly
 * in static fields here and in MenuCanvas, so save, load and paint all read the same shared
 * values. After load, restoreState must run to rebuild the caption and background before the
 * canvas is shown. A static text wrapper splits lines[i] into pieces that fit a pixel width, and
 * it keeps its place in lineIndex between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameWorld extends GameCanvas
  {
  public static Display display;

  /**
   * The constructor points this at the newest instance.
   */
  public static GameWorld recordStore; // the world saves and loads its own game

  public static short savedW,savedV,savedN; // kept in the saved game

  /**
   * Callers put the text in lines[0] and reset lineIndex to 0 before the first wrapLine call, as
   * the wrapping test does.
   */
  public static String lines[] = new String[1]; // texts wrapped by wrapLine
  /**
   * One cursor is shared by every entry of lines, so only one text can be wrapped at a time.
   */
  public static int lineIndex; // where the next wrapped piece starts

  /**
   * Both values are saved and both appear in the caption; a new game gives {1,3} in the tests.
   */
  public int levelData[] = new int[2];
  public int saveSlot = 1; // the record that holds the saved game

  public GameWorld()
    {
    // false keeps key events flowing to keyPressed, which needs -21.
    super(false);
    setFullScreenMode(true);
    recordStore = this;
    }

  public void resetLevel() // titles the level from levelData
    {
    // With levelData {1,3} the numbers 1 and 3 are inserted into the caption, matching the
    // new-game test.
    MenuCanvas.caption = "\u7b2c"+levelData[0]+"\u5173 - "+levelData[1];
    }

  public void prepare() // loads the level's background
    {
    // The same picture 9 is used for every level.
    MenuCanvas.background = GameApp.loadImage(9);
    }

  public void refresh()
    {
    repaint();
    }

  public void paint(Graphics g)
    {
    // The whole screen is cleared first, so areas the background does not cover show no earlier
    // frame.
    g.setColor(0);
    g.fillRect(0,0,getWidth(),getHeight());
    g.drawImage(MenuCanvas.background,0,0,Graphics.TOP | Graphics.LEFT);
    g.setColor(0xffffff);
    g.setFont(MenuCanvas.largeFont);
    g.drawString(MenuCanvas.caption,getWidth()/2,40,Graphics.HCENTER | Graphics.TOP);
    g.drawString(""+MenuCanvas.stage,getWidth()/2,80,Graphics.HCENTER | Graphics.TOP);
    g.setFont(MenuCanvas.smallFont);
    // The label sits in the bottom-left corner, over the soft key that sends -21 below.
    g.drawString("\u8fd4\u56de",2,getHeight()-2,Graphics.LEFT | Graphics.BOTTOM);
    }

  public void keyPressed(int keyCode)
    {
    if (keyCode == -21) // back to the menu, which can continue this game
      {
      MenuCanvas menu = GameApp.midlet.menu;
      // savedDisplayable is set before updateContinueLabel runs; afterwards the tests expect the
      // menu's first item to read the continue label.
      menu.savedDisplayable = this;
      menu.updateContinueLabel();
      display.setCurrent(menu);
      }
    }

  public boolean hasRecords()
    {
    try
      {
      // false means a missing store throws; the catch turns that into false, so a phone that never
      // saved reports no records.
      RecordStore rs = RecordStore.openRecordStore("save",false);
      int n = rs.getNumRecords();
      rs.closeRecordStore();
      return n > 0;
      }
    catch (Exception ex) { return false; }
    }

  public boolean save() // writes the game into record saveSlot
    {
    try
      {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The write order must match the read order in load: two levelData ints, the stage, then the
      // three shorts, 18 bytes in all.
      out.writeInt(levelData[0]);
      out.writeInt(levelData[1]);
      out.writeInt(MenuCanvas.stage);
      out.writeShort(savedW);
      out.writeShort(savedV);
      out.writeShort(savedN);
      byte data[] = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore("save",true);
      try
        {
        // The first save adds a record, which is id 1 in a new store. Later saves overwrite record
        // saveSlot, and setRecord throws if that id does not exist, so save returns false (the
        // test sets the slot to 9 for this).
        if (rs.getNumRecords() == 0)
          rs.addRecord(data,0,data.length);
        else
          rs.setRecord(saveSlot,data,0,data.length);
        }
      finally { rs.closeRecordStore(); }
      // Reached only if the finally block closed the store without error; any exception before it
      // is caught below and gives false.
      return true;
      }
    catch (Exception ex) { return false; }
    }

  public void load(int slot) // reads the game saved in record 'slot'
    {
    try
      {
      RecordStore rs = RecordStore.openRecordStore("save",false);
      // getRecord hands back its own byte array, so the store can be closed before the fields are
      // parsed.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(slot)));
      rs.closeRecordStore();
      // If reading fails partway, for example on a missing record or short data, the fields read
      // so far keep their new values and the rest keep their old ones.
      levelData[0] = in.readInt();
      levelData[1] = in.readInt();
      MenuCanvas.stage = in.readInt();
      savedW = in.readShort();
      savedV = in.readShort();
      savedN = in.readShort();
      }
    catch (Exception ex) {}
    }

  public void restoreState() // starts the loaded level where it was saved
    {
    // The order is caption, then background, then repaint, so the first frame shows both.
    resetLevel();
    prepare();
    refresh();
    }

  public static boolean isLineDone(int i)
    {
    // lineIndex can pass the end once a trailing "\r\n" is skipped, hence >= rather than ==.
    return lineIndex >= lines[i].length();
    }

  public static String wrapLine(int i, int width) // the next piece of lines[i] that fits 'width' pixels
    {
    String s = lines[i];
    int start = lineIndex;
    int end = start;
    // end grows one character at a time while the text from start through end still fits the
    // width. It stops before a "\r\n", at the end of the string, or at the first character that
    // would overflow.
    while (end < s.length() && !s.startsWith("\r\n",end)
           && MenuCanvas.smallFont.substringWidth(s,start,end+1-start) <= width)
      end++;
    // A line break that ended the piece is skipped, so the next piece starts after it. With
    // "a\r\n..." the first call returns "a" and moves lineIndex to 3.
    lineIndex = s.startsWith("\r\n",end) ? end+2 : end;
    return s.substring(start,end);
    }
  }
