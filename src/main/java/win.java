/*
 * Implements a tree of on-screen windows for a MIDP Canvas: windows hold a position, flag bits and
 * a child list, are built in code or from named sections of a packed resource file, and are
 * painted recursively from the root list. Input goes through dispatchEvent to the focused window;
 * container windows turn directional keys into moveFocus calls and pass other events to their
 * focused child, and buttons report activation to their parent with event 265. Static state shared
 * by all windows includes the root list, the focused window and its stack, per-colour font caches
 * filled after setFontData, and resource bytes cached by findSection. The same class also serves
 * as a string table when built with the two-argument constructor, answered by getString. wrapText
 * lays text out as start/end offset pairs that paintSelf draws line by line, with optional
 * scrolling.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class win {
   /**
    * Windows with no parent, painted by paintAll in insertion order; dispose removes entries, so
    * disposeAll drains it.
    */
   public static Vector rootWindows = new Vector();
   /**
    * Window that dispatchEvent targets when given no target; it changes only through focus and
    * unfocus.
    */
   private static win focusedWindow = null;
   /**
    * Windows that lost focus to a newer one; focus removes any earlier entry before pushing, so a
    * window is on the stack at most once, and unfocus pops from it to restore focus.
    */
   private static Stack focusStack = new Stack();
   /**
    * Font caches searched by findFont; a new GlyphFont is added for each colour not yet matched.
    */
   private static Vector regularFonts = new Vector();
   private static Vector alternateFonts = new Vector();
   /**
    * A null name here makes findFont return null for that font variant.
    */
   private static String regularFontName = null;
   private static String alternateFontName = null;
   private static int regularCellWidth;
   private static int alternateCellWidth;
   private static int regularCellHeight;
   private static int alternateCellHeight;
   private static int regularFontSpacing;
   private static int alternateFontSpacing;
   private static byte[] regularCharWidths;
   private static byte[] alternateCharWidths;
   /**
    * Colour argument given to buttons built from type 0 resource records.
    */
   public static int defaultTextColor = 16777215;
   public win parent;
   public int windowId;
   public int left;
   public int top;
   public int width;
   public int height;
   /**
    * Bit meanings depend on the kind of window, e.g. 4 marks scrolling text, 8 a scrollbar, 256 a
    * button, 512 a container and 2048 taller lines of 20 pixels instead of 14.
    */
   public int flags;
   public Vector children = new Vector();
   private Image background = null;
   public String text = null;
   /**
    * selectedFont replaces font only when both the button bit 256 and the focus bit 8192 are set.
    */
   public GlyphFont font = null;
   public GlyphFont selectedFont = null;
   /**
    * Also the colour passed to findFont for the text and the colour of the scrollbar.
    */
   public int scrollbarColor;
   /**
    * The value 16711935 means no fill: paintSelf skips the background rectangle and container
    * windows then draw nothing of their own.
    */
   public int transparentColor = 16711935;
   /**
    * Pairs of [start, end) character offsets, one pair per wrapped line, followed by one entry
    * holding the widest line width.
    */
   public int[] textLineOffsets;
   /**
    * Serves two roles: the horizontal offset into the background for image windows, and the line
    * capacity of textLineOffsets for text windows.
    */
   public int imageOffsetX;
   /**
    * Serves two roles: the vertical offset into the background for image windows, and the number
    * of wrapped lines for text windows.
    */
   public int lineCount = 0;
   public win focusedChild = null;
   /**
    * The last child with bit 4 set; activate chooses it, and it gets the first chance at key
    * events 513 and 514.
    */
   private win defaultChild = null;
   /**
    * When not -1, event 517 is re-sent to this window as activation event 265 carrying this index.
    */
   public int selectedIndex = -1;
   /**
    * Armed by a select key press on a button; the matching release then triggers activation.
    */
   private boolean pressHeld;
   public boolean visible = false;
   /**
    * Height of the wrapped text, never less than the window height; being larger is what enables
    * scrolling.
    */
   private int contentHeight;
   /**
    * Pixels scrolled from the top; setText starts it negative so text begins partway down the
    * window.
    */
   private int scrollOffset;
   /**
    * Pixels moved per scroll step; the value 2 comes from setText's automatic scrolling and
    * survives key release.
    */
   private int scrollSpeed;
   /**
    * Whole resource file loaded once by findSection; later calls reuse it whatever path they pass.
    */
   private static byte[] resourceData = null;
   private int keyCount;
   private int[] keys;
   /**
    * String table filled by loadStrings; getString needs keys in ascending order.
    */
   private String[] values;

   /**
    * Sets geometry and resets scroll state so no scrolling happens until setText measures content,
    * then links the window into its parent's children or the root list; every drawing constructor
    * reaches here, which is what makes a window paintable.
    */
   public final void attachToParent(win parent, int windowId, int left, int top, int width, int height, int flags) {
      System.out.println(new StringBuffer().append(windowId).append(" ").append(left).append(" ").append(top).append(
         " ").append(width).append(" ").append(height).append(" ").append(flags).toString());
      this.parent = parent;
      this.windowId = windowId;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.flags = flags;
      this.scrollOffset = 0;
      this.contentHeight = this.height;
      this.scrollSpeed = 0;
      if (null == this.parent) {
         rootWindows.addElement(this);
      } else {
         this.parent.addChild(this);
      }
   }

   public win() {
   }

   /**
    * Image window: the background is drawn shifted by offsetX and offsetY, so a part of a larger
    * image can be shown.
    */
   private win(win parent, int windowId, int left, int top, int width, int height, int flags, Image background, int offsetX, int offsetY) {
      this.background = background;
      this.imageOffsetX = offsetX;
      this.lineCount = offsetY;
      if (this.background != null) {
         // shrink to the image and center it inside the requested area
         if (this.background.getWidth() < width) {
            // For example, a 40-pixel-wide image in a 100-pixel area at left 10 moves to left 40
            // with width 40.
            left += (width - this.background.getWidth()) / 2;
            width = this.background.getWidth();
         }

         if (this.background.getHeight() < height) {
            top += (height - this.background.getHeight()) / 2;
            height = this.background.getHeight();
         }
      }

      // Bit 0x8000 is inside the 0xd000 mask that moveFocus and activate skip, so image windows
      // never take focus.
      this.attachToParent(parent, windowId, left, top, width, height, flags | 0x8000);
      this.visible = true;
   }

   /**
    * Text window; for fixed text the line capacity comes from the height, e.g. height 30 with
    * 14-pixel lines gives 2 lines and an offsets array of 6 (two pairs plus the width entry).
    */
   public win(win parent, int windowId, int left, int top, int width, int height, int flags, int scrollbarColor, int transparentColor, String text) {
      this.scrollbarColor = scrollbarColor;
      this.transparentColor = transparentColor;
      this.font = findFont(this.scrollbarColor, 2048 == (2048 & flags));
      if (0 == (4 & flags)) {
         this.imageOffsetX = height / (2048 == (2048 & flags) ? 20 : 14);
         if (this.imageOffsetX <= 0) {
            this.imageOffsetX = 1;
         }

         // Scrolling text (bit 4) instead sizes this array in setText once the line count is
         // known.
         this.textLineOffsets = new int[2 + 2 * this.imageOffsetX];
      } else {
         this.textLineOffsets = null;
      }

      this.width = width;
      this.flags = flags;
      // Also adds 0x8000, so text windows are skipped by focus navigation; setText must follow
      // attachment because it reads the final width and flags.
      this.attachToParent(parent, windowId, left, top, width, height, flags | 0x8000);
      this.setText(text);
      this.visible = true;
   }

   /**
    * Button window: bit 256 is added, which setText excludes from wrapping, so lineCount stays 0
    * and paintSelf draws the whole text centred.
    */
   private win(win parent, int windowId, int left, int top, int width, int height, int flags, int scrollbarColor, int transparentColor, int textColor, String text) {
      this.text = text;
      this.scrollbarColor = scrollbarColor;
      this.transparentColor = transparentColor;
      this.pressHeld = false;
      this.font = findFont(this.scrollbarColor, 2048 == (2048 & flags));
      this.selectedFont = findFont(this.scrollbarColor, 2048 == (2048 & flags));
      this.attachToParent(parent, windowId, left, top, width, height, flags | 256);
      this.visible = true;
   }

   public static void disposeAll() {
      if (null == rootWindows) {
         return;
      }

      // Loops on the first element because each dispose call removes that window from rootWindows.
      while(!rootWindows.isEmpty()) {
         ((win)rootWindows.firstElement()).dispose();
      }

   }

   /**
    * Tears down the window and its subtree; children are disposed first and each removes itself
    * from this list through removeChild, which is what lets the loop end.
    */
   public final void dispose() {
      this.background = null;
      this.text = null;
      this.textLineOffsets = null;
      focusStack.removeElement(this);

      while(null != this.children && !this.children.isEmpty()) {
         ((win)this.children.firstElement()).dispose();
      }

      // A null child list marks the window as disposed; paintChildren and activate check for it.
      this.children = null;
      if (null == this.parent) {
         rootWindows.removeElement(this);
      } else if (this.parent != null) {
         this.parent.removeChild(this);
      }

      this.parent = null;
      this.selectedFont = null;
      this.font = null;
      // Drops any canvas callbacks registered for this window, such as the one setText adds for
      // scrolling.
      bhCanvas.removeCallbacks(this);
   }

   public final void addChild(win child) {
      this.children.addElement(child);
   }

   public final boolean removeChild(win child) {
      return this.children.removeElement(child);
   }

   /**
    * Wraps text into textLineOffsets, leaving 7 pixels for a scrollbar when bit 8 is set.
    */
   public void setText(String text) {
      int wrapWidth = this.width;
      if (8 == (8 & this.flags)) {
         wrapWidth -= 7;
      }

      this.text = text;
      if (null != this.text && 256 != (256 & this.flags)) {
         if (4 == (4 & this.flags)) {
            // scrolling text: count the lines first, then wrap into a buffer of that size
            this.imageOffsetX = wrapText(this.font, this.text, null, wrapWidth, 32767, false);
            if (this.imageOffsetX <= 0) {
               this.imageOffsetX = 1;
            }

            this.textLineOffsets = new int[2 + 2 * this.imageOffsetX];
            this.lineCount = wrapText(this.font, this.text, this.textLineOffsets, wrapWidth, this.imageOffsetX, false);
            // For example 5 lines of 14 pixels give 72; in a 50-pixel window that exceeds the
            // height, so automatic scrolling at 2 pixels per step starts.
            this.contentHeight = 2 + this.lineCount * (2048 == (2048 & this.flags) ? 20 : 14);
            if (this.contentHeight < this.height) {
               this.contentHeight = this.height;
            } else {
               this.scrollSpeed = 2;
            }

            // Clears callbacks already registered for this window before registering a new one
            // with the value 125.
            bhCanvas.removeCallbacks(this);
            bhCanvas.addCallback(this, 125);
            // A 50-pixel window starts at offset -25, so the first line is drawn 25 pixels below
            // the top.
            this.scrollOffset = this.height / -2;
            return;
         }

         // Fixed text wraps into the existing array, limited to imageOffsetX lines; text beyond
         // that is not shown.
         this.lineCount = wrapText(this.font, this.text, this.textLineOffsets, wrapWidth, this.imageOffsetX, false);
      } else {
         // Buttons and null text keep lineCount 0, which makes paintSelf draw the text unwrapped.
         this.lineCount = 0;
      }
   }

   /**
    * A RuntimeException ends the pass silently, leaving later roots unpainted for that frame.
    */
   public static void paintAll(Graphics graphics) {
      try {
         int count = rootWindows.size();

         for(int index = 0; index < count; ++index) {
            ((win)rootWindows.elementAt(index)).paintChildren(graphics);
         }
      } catch (RuntimeException e) {
      }

   }

   /**
    * Skipped for hidden windows, flag 4096 and disposed windows; the window paints inside its own
    * clip first, then its children draw over it, each setting its own clip.
    */
   public void paintChildren(Graphics graphics) {
      if (0 == (this.flags & 4096) && null != this.children && this.visible) {
         graphics.setClip(this.left, this.top, this.width, this.height);
         this.paintSelf(graphics);
         // Checked again because children may have become null by the time paintSelf returns.
         if (null == this.children) {
            return;
         }

         try {
            int count = this.children.size();

            for(int index = 0; index < count; ++index) {
               ((win)this.children.elementAt(index)).paintChildren(graphics);
            }
         } catch (RuntimeException e) {
         }

      }
   }

   public void paintSelf(Graphics graphics) {
      if (this.visible) {
         // Buttons are first offered to Rocky.userButtonWinPaint; the built-in drawing runs only
         // when that returns false.
         if (256 != (this.flags & 256) || !Rocky.userButtonWinPaint(graphics, this)) {
            int color;
            if (null != this.background) {
               // Anchor 20 is Graphics TOP | LEFT; the image is shifted so the stored offsets land
               // on the window's corner.
               graphics.drawImage(this.background, this.left - this.imageOffsetX, this.top - this.lineCount, 20);
            } else {
               color = this.transparentColor;
               // 8448 is 8192 | 256, so only a focused button uses selectedFont.
               GlyphFont textFont = 8448 == (this.flags & 8448) ? this.selectedFont : this.font;
               if (16711935 != color) {
                  if (0 != (this.flags & 16384)) {
                     // The mask clears the low bit of each 8-bit channel so the shift halves every
                     // channel without bits spilling into the next, e.g. a channel of 200 becomes
                     // 100.
                     color = (color & 16711422) >> 1;
                  }

                  graphics.setColor(color);
                  graphics.fillRect(this.left, this.top, this.width, this.height);
                  // Container windows draw only their fill; their children draw the content.
                  if (512 == (this.flags & 512)) {
                     return;
                  }
               }

               if (8 == (8 & this.flags)) {
                  // Width is shrunk temporarily so alignment ignores the scrollbar column, then
                  // restored after the scrollbar is drawn.
                  this.width -= 7;
               }

               if (null != this.text && null != textFont) {
                  if (0 != this.lineCount) {
                     int textX;
                     int anchor;
                     // Bit 1 aligns text to the right edge, bit 2 to the left with a 2-pixel
                     // margin, otherwise centred; the anchor codes are passed to
                     // GlyphFont.drawString.
                     if (0 != (this.flags & 1)) {
                        textX = this.left + this.width;
                        anchor = 4;
                     } else if (0 != (this.flags & 2)) {
                        textX = this.left + 2;
                        anchor = 0;
                     } else {
                        textX = this.left + this.width / 2;
                        anchor = 2;
                     }

                     int textY;
                     // Text that fits is top-aligned with bit 16 or centred, e.g. height 50 with 2
                     // lines of 14 gives top + 11; longer text is placed by the scroll offset.
                     if (this.contentHeight <= this.height) {
                        if (0 != (this.flags & 16)) {
                           textY = this.top + 1;
                        } else {
                           textY = this.top + (this.height - this.lineCount * (2048 == (2048 & this.flags) ? 20 : 14)) / 2;
                        }
                     } else {
                        textY = this.top - this.scrollOffset;
                     }

                     for(int line = 0; line < this.lineCount; ++line) {
                        // Empty lines and lines wholly outside the window are skipped, but textY
                        // still advances by a full line.
                        if (this.textLineOffsets[line * 2 + 1] > 0 && textY + textFont.cellHeight >= this.top && textY < this.top + this.height) {
                           textFont.drawString(graphics, textX, textY, this.text.substring(this.textLineOffsets[line * 2], this.textLineOffsets[line * 2 + 1]), -1, anchor);
                        }

                        textY += 2048 == (2048 & this.flags) ? 20 : 14;
                     }
                  } else {
                     // The unwrapped path loads /menu.png into bhCanvas.logoImage once if missing;
                     // a load failure is ignored.
                     if (bhCanvas.logoImage == null) {
                        try {
                           bhCanvas.logoImage = Image.createImage("/menu.png");
                        } catch (Exception e) {
                        }
                     }

                     textFont.drawString(graphics, this.left + this.width / 2, this.top + this.height / 2, this.text, -1, 10);
                  }
               }

               if (8 == (8 & this.flags)) {
                  graphics.setColor(this.scrollbarColor);
                  // The scrollbar sits in the 7-pixel column just right of the shrunk text area.
                  drawScrollbar(graphics, this.left + this.width, this.top, this.height, this.scrollOffset, this.contentHeight);
                  this.width += 7;
               }

            }
         }
      }
   }

   /**
    * Repaints only this window's rectangle on the shared canvas.
    */
   public final void requestRepaint() {
      ((Canvas)Rocky.myCanvas).repaint(this.left, this.top, this.width, this.height);
   }

   /**
    * Handles event codes: 256/257 set and clear a disabled state, 258/259 gain and lose focus, 263
    * resets a pending press, 513/514 are key press and release, and 265 reports activation upward;
    * returns 1 when the event is consumed.
    */
   public int handleEvent(int event, int key, int param) {
      // Containers intercept these key events; an invisible container swallows them by returning
      // 1.
      if (512 == (this.flags & 512) && (event == 513 || event == 514 || event == 515 || event == 517 || event == 518)) {
         if (!this.visible) {
            return 1;
         }

         if (null != this.defaultChild && (event == 513 || event == 514) && 0 != this.defaultChild.handleEvent(event, key, param)) {
            return 1;
         }

         // Key 1 or 50 moves focus up and 6 or 56 down when bit 1 is set; key 2 or 52 moves left
         // and 5 or 54 right when bit 2 is set.
         if (event == 513) {
            if (0 != (this.flags & 1)) {
               if (key == 1 || key == 50) {
                  this.moveFocus(0, -1);
                  return 1;
               }

               if (key == 6 || key == 56) {
                  this.moveFocus(0, 1);
                  return 1;
               }
            }

            if (0 != (this.flags & 2)) {
               if (key == 2 || key == 52) {
                  this.moveFocus(-1, 0);
                  return 1;
               }

               if (key == 5 || key == 54) {
                  this.moveFocus(1, 0);
                  return 1;
               }
            }
         } else if (event == 517 && -1 != this.selectedIndex) {
            return this.handleEvent(265, this.selectedIndex, 0);
         }

         // Unconsumed key events go to the focused child, whose result is returned; other events
         // fall through to this window's own handling.
         if (null != this.focusedChild) {
            return this.focusedChild.handleEvent(event, key, param);
         }
      }

      switch(event) {
      case 256:
         // 49152 sets bits 0x8000 and 0x4000: the fill is dimmed and the window is skipped by
         // focus navigation; a nonzero key skips the repaint.
         this.flags |= 49152;
         if (0 == key) {
            this.requestRepaint();
         }

         return 1;
      case 257:
         this.flags &= -49153;
         if (0 == key) {
            this.requestRepaint();
         }

         return 1;
      case 258:
         // Focus gain acts only once, so it marks the whole chain of focused children with bit
         // 8192 without repeating.
         if (0 == (this.flags & 8192)) {
            this.flags |= 8192;
            if (null != this.focusedChild) {
               this.focusedChild.handleEvent(event, key, param);
            }

            this.requestRepaint();
         }

         return 1;
      case 259:
         // Focus loss mirrors gain, clearing bit 8192 down the focused-child chain.
         this.pressHeld = false;
         if (0 != (this.flags & 8192)) {
            this.flags &= -8193;
            if (null != this.focusedChild) {
               this.focusedChild.handleEvent(event, key, param);
            }

            this.requestRepaint();
         }

         return 1;
      case 263:
         this.pressHeld = false;
         return 1;
      case 513:
         // Up or down keys scroll by one line height at once, e.g. -14 for up with normal lines;
         // holding continues only if something calls scroll again.
         if (this.contentHeight > this.height) {
            if (key == 1 || key == 50) {
               this.scrollSpeed = -(2048 == (2048 & this.flags) ? 20 : 14);
               this.scroll(0, 0);
               return 1;
            }

            if (key == 6 || key == 56) {
               this.scrollSpeed = 2048 == (2048 & this.flags) ? 20 : 14;
               this.scroll(0, 0);
               return 1;
            }
         }

         // A select key (8 or 53) on a visible button only arms the press; activation waits for
         // the release.
         if (this.visible && 0 != (this.flags & 256) && (key == 8 || key == 53)) {
            this.pressHeld = true;
            return 1;
         }

         return 0;
      case 514:
         // Release stops manual scrolling but keeps the automatic speed of 2.
         if (2 != this.scrollSpeed) {
            this.scrollSpeed = 0;
         }

         if (this.visible && this.pressHeld) {
            break;
         }

         return 0;
      case 518:
         // Event 518 activates a button directly without a prior press.
         break;
      default:
         return 0;
      }

      // Activation sends 265 with this window's id to the parent; a container parent without its
      // own handling returns 0 for it from the default case.
      if (this.visible && 0 != (this.flags & 256)) {
         this.pressHeld = false;
         if (null != this.parent) {
            this.parent.handleEvent(265, this.windowId, this.pressHeld ? 1 : 0);
         }

         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Moves scrollOffset by one step of scrollSpeed; the upper clamp applies only while moving up,
    * so the negative start offset from setText survives downward scrolling.
    */
   public void scroll(int dx, int dy) {
      if (this.scrollSpeed != 0) {
         this.scrollOffset += this.scrollSpeed;
         if (this.scrollOffset < 0 && this.scrollSpeed < 0) {
            this.scrollOffset = 0;
            this.scrollSpeed = 0;
         }

         // For example content 72 in a 50-pixel window stops at offset 22, where the speed drops
         // to 0.
         if (this.scrollOffset + this.height > this.contentHeight) {
            this.scrollOffset = this.contentHeight - this.height;
            this.scrollSpeed = 0;
         }

         this.requestRepaint();
      }

   }

   /**
    * Makes window the focused window and returns the previous one; the old one gets 259 and goes
    * on the stack, the new one gets 258, and window must not be null.
    */
   public static win focus(win window) {
      if (window == focusedWindow) {
         return focusedWindow;
      } else {
         if (null != focusedWindow) {
            focusStack.removeElement(focusedWindow);
            focusStack.push(focusedWindow);
            focusedWindow.handleEvent(259, 0, 0);
         }

         win previous = focusedWindow;
         focusedWindow = window;
         focusedWindow.handleEvent(258, 0, 0);
         return previous;
      }
   }

   /**
    * Only the focused window can be unfocused; the most recently stacked window then regains
    * focus, or none when the stack is empty.
    */
   public static void unfocus(win window) {
      if (window == focusedWindow) {
         focusedWindow.handleEvent(259, 0, 0);
         if (focusStack.empty()) {
            focusedWindow = null;
         } else {
            focusedWindow = (win)focusStack.pop();
            focusedWindow.handleEvent(258, 0, 0);
         }
      }
   }

   /**
    * A null target means the focused window; any RuntimeException from handling yields 0.
    */
   public static int dispatchEvent(win target, int event, int key, int param) {
      try {
         if (null == target && null != focusedWindow) {
            target = focusedWindow;
         }

         return null != target ? target.handleEvent(event, key, param) : 0;
      } catch (RuntimeException e) {
         return 0;
      }
   }

   /**
    * Must run before text windows are created for them to receive a font, since findFont returns
    * null while the requested name is unset.
    */
   public static void setFontData(String regularName, int regularWidth, int regularHeight, int regularSpacing, byte[] regularWidths, String alternateName, int alternateWidth, int alternateHeight, int alternateSpacing, byte[] alternateWidths) {
      regularFontName = regularName;
      alternateFontName = alternateName;
      regularCellWidth = regularWidth;
      alternateCellWidth = alternateWidth;
      regularCellHeight = regularHeight;
      alternateCellHeight = alternateHeight;
      regularFontSpacing = regularSpacing;
      alternateFontSpacing = alternateSpacing;
      regularCharWidths = regularWidths;
      alternateCharWidths = alternateWidths;
   }

   /**
    * Returns the cached font whose palette matches color, creating and caching one on the first
    * request for that colour; returns null when the requested variant has no name.
    */
   public static GlyphFont findFont(int color, boolean alternate) {
      if ((!alternate || null != alternateFontName) && (alternate || null != regularFontName)) {
         Vector cache = alternate ? alternateFonts : regularFonts;
         Enumeration fonts = cache.elements();

         while(fonts.hasMoreElements()) {
            GlyphFont cached = (GlyphFont)fonts.nextElement();
            if (cached.matchesPalette(color)) {
               return cached;
            }
         }

         GlyphFont created = alternate ? new GlyphFont(alternateFontName, alternateCellWidth, alternateCellHeight, alternateFontSpacing, alternateCharWidths, color) : new GlyphFont(regularFontName, regularCellWidth, regularCellHeight, regularFontSpacing, regularCharWidths, color);
         cache.addElement(created);
         return created;
      } else {
         return null;
      }
   }

   public static byte[] readResource(String path) {
      // first pass only measures the resource size
      InputStream input = path.getClass().getResourceAsStream(path);
      DataInputStream dataInput = new DataInputStream(input);
      int size = 0;

      try {
         // Skipping as far as possible returns the byte count used to size the array; errors are
         // swallowed, leaving the size at whatever was measured, possibly 0.
         size = (int)dataInput.skip(2147483647L);
         dataInput.close();
      } catch (Exception e) {
      }

      // The stream is opened again because the measuring pass consumed the first one.
      input = path.getClass().getResourceAsStream(path);
      dataInput = new DataInputStream(input);
      byte[] data = new byte[size];

      try {
         dataInput.readFully(data, 0, size);
         dataInput.close();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Returns a stream positioned at the named section, or null when the header value differs, no
    * entry matches, or reading fails; the file starts with 32 skipped bytes and an int header,
    * then entries of a UTF name and an int absolute offset, ended by an empty name.
    */
   public static DataInputStream findSection(String path, String name) {
      if (resourceData == null) {
         resourceData = readResource(path);
      }

      ByteArrayInputStream input = new ByteArrayInputStream(resourceData);
      DataInputStream dataInput = new DataInputStream(input);

      try {
         dataInput.skipBytes(32);
         if (268435456L != dataInput.readInt()) {
            return null;
         } else {
            long position = 36L;

            String sectionName;
            do {
               sectionName = dataInput.readUTF();
               long sectionOffset = dataInput.readInt();
               // Counts 2 length bytes, the name and 4 offset bytes, which is exact for names with
               // one byte per character; e.g. a 4-letter first entry moves position from 36 to 46,
               // so an offset of 500 skips 454 bytes.
               position += 6 + sectionName.length();
               if (0 == name.compareTo(sectionName)) {
                  dataInput.skipBytes((int)(sectionOffset - position));
                  return dataInput;
               }
            } while(0 != sectionName.length());

            return null;
         }
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * String-table instance: it is not attached to any parent or to the root list and is never
    * painted.
    */
   public win(String path, String name) {
      this.loadStrings(path, name);
      this.parent = null;
   }

   /**
    * Reads a count then pairs of int key and UTF value, advancing the canvas progress once per
    * pair; a count of 1000 or more leaves the table empty.
    */
   private void loadStrings(String path, String name) {
      DataInputStream input;
      if (null != (input = findSection(path, name))) {
         try {
            this.keyCount = input.readInt();
            Rocky.myCanvas.startProgress(this.keyCount - 1);
            if (this.keyCount < 1000) {
               this.values = new String[this.keyCount];
               this.keys = new int[this.keyCount];

               for(int index = 0; index < this.keyCount; ++index) {
                  this.keys[index] = input.readInt();
                  this.values[index] = input.readUTF();
                  Rocky.myCanvas.advanceProgress();
                  if (null == this.values[index]) {
                     this.keyCount = index;
                     break;
                  }
               }
            } else {
               this.keyCount = 0;
            }
         } catch (IOException e) {
            // A read failure empties the table and returns before the progress reset at the end.
            this.keyCount = 0;
            this.keys = null;
            this.values = null;
            return;
         }
      } else {
         this.keyCount = 0;
         this.keys = null;
         this.values = null;
      }

      Rocky.myCanvas.progress = 0;
   }

   /**
    * Binary search over keys; for keys 3, 7, 9, 12 and key 8, the middle 9 halves the range to 3,
    * 7, then 7 moves low past it, leaving nothing, so null is returned.
    */
   public final String getString(int key) {
      // binary search over the sorted keys
      int low = 0;
      int remaining = this.keyCount;

      while(remaining > 0) {
         int half = remaining >> 1;
         int middle = low + half;
         if (key == this.keys[middle]) {
            return this.values[middle];
         }

         if (key < this.keys[middle]) {
            remaining = half;
         } else {
            low = middle + 1;
            remaining = remaining - half - 1;
         }
      }

      return null;
   }

   /**
    * Sends 259 to the old child and 258 to the new one so the focus bit follows the change.
    */
   private void setActiveChild(win child) {
      if (null != this.focusedChild) {
         this.focusedChild.handleEvent(259, 0, 0);
      }

      this.focusedChild = child;
      if (null != this.focusedChild) {
         this.focusedChild.handleEvent(258, 0, 0);
      }

   }

   /**
    * Moves focus among children in direction (dx, dy); without a focused child the first child
    * with no 0xd000 bit is chosen.
    */
   private void moveFocus(int dx, int dy) {
      win candidate;
      if (null == this.focusedChild) {
         Enumeration elements = this.children.elements();

         while(elements.hasMoreElements()) {
            candidate = (win)elements.nextElement();
            if (0 == (candidate.flags & 0xd000)) {
               this.setActiveChild(candidate);
               return;
            }
         }

      } else {
         // The origin is the focused child shifted by its own size, and the first threshold is
         // that size, so any candidate nearer than one cell wins regardless of direction.
         int threshold = 0;
         int pass = 0;
         int originX = this.focusedChild.left + dx * this.focusedChild.width;
         int originY = this.focusedChild.top + dy * this.focusedChild.height;
         if (0 != dx) {
            threshold = this.focusedChild.width;
         } else if (0 != dy) {
            threshold = this.focusedChild.height;
         }

         int closest = 10000;
         win best = null;

         do {
            Enumeration elements = this.children.elements();

            // advance to the focused child, then scan the others in cyclic order
            while((candidate = (win)elements.nextElement()) != this.focusedChild) {
            }

            do {
               if (!elements.hasMoreElements()) {
                  elements = this.children.elements();
               }

               candidate = (win)elements.nextElement();
               if (candidate == this.focusedChild) {
                  break;
               }

               if (null != candidate && 0 == (candidate.flags & 0xd000)) {
                  int inDirection = 0;
                  int distance = 0;
                  int delta;
                  if (0 != dx) {
                     // For example moving right from a child at left 10, width 30, top 50 gives
                     // origin (40, 50); a candidate at (45, 52) is in direction with distance 5 +
                     // 2 = 7, below 30, so it becomes best and the threshold drops to 7.
                     if ((delta = candidate.left - originX) < 0 && dx < 0 || delta > 0 && dx > 0) {
                        ++inDirection;
                     }

                     distance = Math.abs(delta);
                     if (pass < 2) {
                        distance += Math.abs(candidate.top - originY);
                     }
                  }

                  if (0 != dy) {
                     if ((delta = candidate.top - originY) < 0 && dy < 0 || delta > 0 && dy > 0) {
                        ++inDirection;
                     }

                     distance += Math.abs(delta);
                     if (pass < 2) {
                        distance += Math.abs(candidate.left - originX);
                     }
                  }

                  if (distance < threshold || inDirection != 0 && distance < closest) {
                     best = candidate;
                     if (threshold > distance) {
                        threshold = distance;
                     }

                     closest = distance;
                  }
               }
            } while(null != candidate);

            if (null == best) {
               if (0 == pass) {
                  // wrap around: search again from the opposite screen edge
                  originX = dx > 0 ? 0 : (0 == dx ? ((Displayable)Rocky.myCanvas).getWidth() / 2 : ((Displayable)Rocky.myCanvas).getWidth());
                  originY = dy > 0 ? 0 : (0 == dy ? ((Displayable)Rocky.myCanvas).getHeight() / 2 : ((Displayable)Rocky.myCanvas).getHeight());
                  ++pass;
               } else {
                  if (1 != pass) {
                     break;
                  }

                  // The third pass ignores the cross-axis offset and accepts any candidate under
                  // 10000; if that also fails the loop ends and focus stays put.
                  threshold = 10000;
                  ++pass;
               }
            }
         } while(null == best);

         if (null != best) {
            this.setActiveChild(best);
         }

      }
   }

   /**
    * Prepares the window for display: children get 263 to clear pending presses, the first
    * focusable child or else the default child becomes focused, and focus(this) sends 258, which
    * this window forwards to that child.
    */
   public final void activate() {
      if (null == this.children) {
      } else {
         this.defaultChild = null;
         this.focusedChild = null;
         Enumeration elements = this.children.elements();

         while(elements.hasMoreElements()) {
            win child;
            (child = (win)elements.nextElement()).handleEvent(263, 0, 0);
            if (null == this.focusedChild && 0 == (child.flags & 0xd000)) {
               this.focusedChild = child;
            }

            if (4 == (4 & child.flags)) {
               this.defaultChild = child;
            }
         }

         if (null == this.focusedChild) {
            this.focusedChild = this.defaultChild;
         }

         this.handleEvent(263, 0, 0);
         focus(this);
         this.visible = true;
         this.requestRepaint();
      }
   }

   /**
    * Order matters: child focus is dropped, 264 notifies the window, unfocus restores the earlier
    * window, then dispose; the repaint still works because dispose leaves the geometry untouched.
    */
   public final void close() {
      this.visible = false;
      if (null != this.focusedChild) {
         this.focusedChild.handleEvent(259, 0, 0);
         this.focusedChild = null;
      }

      this.handleEvent(264, 0, 0);
      unfocus(this);
      this.dispose();
      System.gc();
      this.requestRepaint();
   }

   /**
    * Returns the first child with the id; children must not be null, so it cannot be used after
    * dispose.
    */
   public final win getChildById(int id) {
      Enumeration elements = this.children.elements();

      while(elements.hasMoreElements()) {
         win child;
         if ((child = (win)elements.nextElement()).windowId == id) {
            return child;
         }
      }

      return null;
   }

   /**
    * Builds a container (bit 512 forced) from a resource section: flags, child count and four
    * unsigned bytes of geometry clamped to the screen, then child records of id, flags, two ints,
    * a type byte, four geometry bytes and, for types 0 to 2, a UTF string; the window is not added
    * to its parent's children or the root list.
    */
   public win(win parent, String path, String name, boolean showProgress) {
      this.parent = parent;
      this.windowId = 1;
      this.focusedChild = null;
      this.transparentColor = 0;
      DataInputStream input;
      if (null != (input = findSection(path, name))) {
         try {
            this.flags = input.readInt() | 512;
            int childCount = input.readInt();
            // The & 255 mask reads each byte as 0 to 255.
            this.left = input.readByte() & 255;
            this.top = input.readByte() & 255;
            this.width = input.readByte() & 255;
            this.height = input.readByte() & 255;
            if (this.width > ((Displayable)Rocky.myCanvas).getWidth()) {
               this.width = ((Displayable)Rocky.myCanvas).getWidth();
            }

            if (this.height > ((Displayable)Rocky.myCanvas).getHeight()) {
               this.height = ((Displayable)Rocky.myCanvas).getHeight();
            }

            if (showProgress) {
               showProgress = true;
               Rocky.myCanvas.startProgress(childCount);
               Rocky.myCanvas.advanceProgress();
            }

            for(int index = 0; index < childCount; ++index) {
               int childId = input.readInt();
               int childFlags = input.readInt();
               int fgOrOffsetX = input.readInt();
               int bgOrOffsetY = input.readInt();
               byte type = input.readByte();
               int childLeft = input.readByte() & 255;
               int childTop = input.readByte() & 255;
               int childWidth = input.readByte() & 255;
               int childHeight = input.readByte() & 255;
               String childText;
               // Type 0 makes a button, 1 a text window and 2 an image window loaded by name;
               // other types read nothing further.
               switch(type) {
               case 0:
                  String buttonText = input.readUTF();
                  new win(this, childId, childLeft, childTop, childWidth, childHeight, childFlags, fgOrOffsetX, bgOrOffsetY, defaultTextColor, buttonText);
                  break;
               case 1:
                  childText = input.readUTF();
                  new win(this, childId, childLeft, childTop, childWidth, childHeight, childFlags, fgOrOffsetX, bgOrOffsetY, childText);
                  break;
               case 2:
                  new win(this, childId, childLeft, childTop, childWidth, childHeight, childFlags, Rocky.getImage(input.readUTF()), fgOrOffsetX, bgOrOffsetY);
               }

               if (showProgress) {
                  Rocky.myCanvas.advanceProgress();
               }
            }

            // Names are compared by reference, so they match only when the caller passes the same
            // String instance; the button gets id 100 and flags 3.
            if (name == "FERockyMain") {
               new win(this, 100, 0, 120, 26, 12, 3, 16777215, 16711935, "Exit");
            } else if (name != "FEGameMenu" && name != "FECharSelect") {
               new win(this, 100, 0, 120, 26, 12, 3, 16777215, 16711935, "Back");
            }

            input.close();
         } catch (IOException e) {
            // On a read error the geometry is zeroed and the method returns before the progress
            // reset.
            this.flags = 0;
            this.height = 0;
            this.width = 0;
            this.top = 0;
            this.left = 0;
            return;
         }
      } else {
         this.flags = 0;
         this.height = 0;
         this.width = 0;
         this.top = 0;
         this.left = 0;
      }

      if (showProgress) {
         Rocky.myCanvas.progress = 0;
      }

   }

   /**
    * Greedy word wrap: sums character advances, breaks at CR or LF or when a character would pass
    * maxWidth, backing up to just after the last space, and returns the number of lines, stopping
    * early at maxLines.
    */
   public static int wrapText(GlyphFont font, String text, int[] lineOffsets, int maxWidth, int maxLines, boolean keepSpaces) {
      int lineStart = 0;
      int pos = 0;
      int lastBreak = -1;
      int lines = 0;
      int lineWidth = 0;
      int widthAtBreak = 0;
      int maxLineWidth = 0;

      while(pos < text.length()) {
         char ch = text.charAt(pos);
         int newWidth = lineWidth + font.charAdvance(ch);
         // For example with 6-pixel characters, maxWidth 30 and text "ab cd ef", the space at
         // index 5 would reach 36, so the first line is [0, 5) with width 30.
         if ('\r' != ch && '\n' != ch && newWidth <= maxWidth) {
            // '~' takes no width
            if ('~' != ch) {
               lineWidth = newWidth;
               if (' ' == ch) {
                  lastBreak = pos + 1;
                  widthAtBreak = lineWidth;
               }
            }

            ++pos;
            continue;
         }

         // An overflowing space ends the line at itself instead of backing up, since the space is
         // dropped anyway.
         if ('\r' != ch && '\n' != ch && (' ' != ch || keepSpaces) && lastBreak >= 0) {
            pos = lastBreak;
            lineWidth = widthAtBreak;
         }

         if (null != lineOffsets) {
            lineOffsets[2 * lines] = lineStart;
            lineOffsets[2 * lines + 1] = pos;
         }

         if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
         }

         // skip one line break (CR, LF or both) or a run of spaces
         int seen = 0;
         char breakChar = ch;

         // One CR, one LF or a CR/LF pair is skipped, so a second LF leaves an empty line; a run
         // of spaces is skipped only when a space caused the break.
         do {
            char next = text.charAt(pos);
            if ('\r' == next) {
               if (0 != (1 & seen)) {
                  break;
               }

               seen |= 1;
            } else if ('\n' == next) {
               if (0 != (2 & seen)) {
                  break;
               }

               seen |= 2;
            } else if (' ' != next || keepSpaces || breakChar != next) {
               break;
            }

            ++pos;
         } while(pos < text.length());

         // Reaching maxLines returns at once, without writing the trailing width entry.
         if (++lines == maxLines) {
            return lines;
         }

         lineStart = pos;
         lastBreak = -1;
         lineWidth = 0;
         widthAtBreak = 0;
      }

      if (pos != lineStart) {
         if (null != lineOffsets) {
            lineOffsets[2 * lines] = lineStart;
            lineOffsets[2 * lines + 1] = pos;
         }

         if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
         }

         ++lines;
      }

      // the entry after the last line holds the widest line width
      if (null != lineOffsets) {
         // Needs room for 2 * lines + 2 entries; in the example the entry after lines [0, 5) and
         // [6, 8) holds 30.
         lineOffsets[2 * lines] = maxLineWidth;
         lineOffsets[2 * lines + 1] = 0;
      }

      return lines;
   }

   /**
    * Draws a 7-pixel column with a centre line, tapered ends and a thumb scaled to the visible
    * share; contentHeight must not be 0.
    */
   private static void drawScrollbar(Graphics graphics, int x, int y, int height, int offset, int contentHeight) {
      graphics.setClip(x, y, 7, height);
      graphics.fillRect(x + 3, y, 1, height);
      graphics.fillRect(x + 2, y + 1, 3, 1);
      graphics.fillRect(x + 1, y + 2, 5, 1);
      graphics.fillRect(x + 2, y + height - 2, 3, 1);
      graphics.fillRect(x + 1, y + height - 3, 5, 1);
      // For example height 50 and content 100 give a thumb of 50 * 42 / 100 = 21; offset 25 of a
      // 50-pixel range places it 25 * 21 / 50 = 10 pixels down, drawn at y + 14.
      int thumbHeight = height * (height - 8) / contentHeight;
      int thumbOffset = 0;
      if (contentHeight - height > 0 && offset > 0) {
         thumbOffset = offset * (height - 8 - thumbHeight) / (contentHeight - height);
      }

      graphics.fillRect(x + 2, y + 4 + thumbOffset, 3, thumbHeight);
   }

   /**
    * Fills the inside, then draws edges that stop 2 pixels short of each corner and adds one-pixel
    * dots inside the corners, giving a rounded outline.
    */
   public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(fillColor);
      graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
      graphics.setColor(borderColor);
      graphics.fillRect(x, y + 2, 1, height - 4);
      graphics.fillRect(x + width - 1, y + 2, 1, height - 4);
      graphics.fillRect(x + 2, y, width - 4, 1);
      graphics.fillRect(x + 2, y + height - 1, width - 4, 1);
      graphics.fillRect(x + 1, y + 1, 1, 1);
      graphics.fillRect(x + width - 2, y + 1, 1, 1);
      graphics.fillRect(x + 1, y + height - 2, 1, 1);
      graphics.fillRect(x + width - 2, y + height - 2, 1, 1);
   }
}
