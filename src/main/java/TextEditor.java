/*
 * Provides keypad text entry on top of win: digit keys cycle through letters multi-tap style, the
 * arrow actions move a cursor, and a delete action removes the character before it. A tapped
 * character is written at cursorPos at once while the cursor stays on it. It is committed by
 * moving the cursor past it, either when another key is pressed or when scroll runs. Every edit
 * runs layoutText, which fills textLineOffsets with a start/length pair per row. drawCursor reads
 * those pairs and stores currentLine, which the up and down moves rely on, so those moves depend
 * on the last paint.
 */
import javax.microedition.lcdui.Graphics;

public final class TextEditor extends win
{
    // characters cycled through per numeric key, '\0'-terminated
    private static final char[][] multiTapChars = {
        {' ', '0', '\0'},
        {'.', ',', '?', '!', '-', '1', '\0'},
        {'A', 'B', 'C', '2', '\0'},
        {'D', 'E', 'F', '3', '\0'},
        {'G', 'H', 'I', '4', '\0'},
        {'J', 'K', 'L', '5', '\0'},
        {'M', 'N', 'O', '6', '\0'},
        {'P', 'Q', 'R', 'S', '7', '\0'},
        {'T', 'U', 'V', '8', '\0'},
        {'W', 'X', 'Y', 'Z', '9', '\0'}
    };
    /**
     * Upper bound for cursorPos; a value of 0 or less at construction is replaced by a width-based
     * default.
     */
    private int maxLength;
    private int cursorPos;
    private int scrollStart;
    /**
     * True while the character at cursorPos is an uncommitted multi-tap choice, which drawCursor
     * then shows as a filled block.
     */
    private boolean pendingKey;
    /**
     * The cursor's row as found by the last drawCursor call, used by the up and down moves.
     */
    private int currentLine;
    private int lastKey;
    private long lastKeyTime;
    private int tapIndex;
    public static int cursorColor = 0;

    public TextEditor(win parent, int windowId, int left, int top, int width, int height, int flags, int textColor, int fillColor, int maxLen)
    {
        scrollbarColor = textColor;
        transparentColor = fillColor;
        font = win.findFont(scrollbarColor, 2048 == (2048 & flags));
        this.flags = flags;
        // imageOffsetX holds the number of text rows that fit the height, at least 1;
        // textLineOffsets gets a start/length pair per row plus spare room.
        imageOffsetX = height / font.cellHeight;
        if(imageOffsetX <= 0)
        {
            imageOffsetX = 1;
        }
        textLineOffsets = new int[4 + 2 * imageOffsetX];
        maxLength = maxLen;
        if(maxLength <= 0)
        {
            // Fits as many 'W' advances as the width allows, less one, so width 120 with an
            // advance of 9 gives 12.
            maxLength = width / font.charAdvance(87) - 1;
        }
        if(1 == imageOffsetX && maxLength * font.charAdvance(87) > width)
        {
            // Flag 4 selects one horizontally scrolling line when the allowed length cannot fit
            // the width; fitsInBounds then always accepts, and layoutText scrolls with
            // scrollStart.
            this.flags |= 4;
        }
        cursorPos = 0;
        scrollStart = 0;
        pendingKey = false;
        currentLine = 0;
        this.width = width;
        attachToParent(parent, windowId, left, top, width, height, flags | 2);
        this.flags &= -2;
        lineCount = 0;
        text = "";
        visible = true;
    }

    public final void paintSelf(Graphics g)
    {
        super.paintSelf(g);
        if(8192 == (flags & 8192))
        {
            drawCursor(g);
        }
    }

    public final int handleEvent(int action, int modifiers, int keyCode)
    {
        switch(action)
        {
        default:
            return super.handleEvent(action, modifiers, keyCode);

        // Moves the cursor to the end of the text, after which the event still reaches win's
        // handler below.
        case 258:
        case 263:
            cursorPos = text.length();
            scrollStart = 0;
            break;

        case 513:
            // Any key cancels a pending commit callback, and a new one is registered only if this
            // key leaves a character pending.
            bhCanvas.removeCallbacks(this);
            switch(keyCode)
            {
            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
                int keyIndex = keyCode - 48;
                boolean autoCommit = false;
                long now = System.currentTimeMillis();
                // Pressing the same key again within a second while a character is pending cycles
                // to the next character and wraps at '\0', so pressing 2 quickly five times gives
                // A, B, C, 2, A.
                if(pendingKey && keyCode == lastKey && now - lastKeyTime < 1000L)
                {
                    tapIndex++;
                    if('\0' == multiTapChars[keyIndex][tapIndex])
                    {
                        tapIndex = 0;
                    }
                } else
                {
                    // A different key, or a slow repeat, first commits the pending character by
                    // stepping past it.
                    if(pendingKey)
                    {
                        pendingKey = false;
                        cursorPos++;
                    }
                    tapIndex = 0;
                }
                // With flags 32 and 16 both set, key 1 inserts nothing, although any earlier
                // pending character has already been committed.
                if(32 == (flags & 32) && 49 == keyCode && 16 == (flags & 16) && 49 == keyCode)
                {
                    return 1;
                }
                // Flag 8 makes every digit key except 1 enter its last entry, the digit itself,
                // and flag 16 does the same for key 1; either way the character is committed at
                // once.
                if((8 == (flags & 8) && 49 != keyCode) || (16 == (flags & 16) && 49 == keyCode))
                {
                    while('\0' != multiTapChars[keyIndex][tapIndex + 1])
                    {
                        tapIndex++;
                    }
                    autoCommit = true;
                } else
                if(32 == (flags & 32) && '\0' == multiTapChars[keyIndex][tapIndex + 1])
                {
                    // Flag 32 skips the digit while cycling, so reaching it falls back to the
                    // first letter of the row.
                    tapIndex = 0;
                }
                if(!autoCommit)
                {
                    pendingKey = true;
                    bhCanvas.addCallback(this, 1000);
                } else
                {
                    pendingKey = false;
                }
                lastKey = keyCode;
                lastKeyTime = now;
                // Without autoCommit the cursor stays on the new character, so the next tap
                // overwrites it.
                insertChar(multiTapChars[keyIndex][tapIndex], autoCommit);
                return 1;

            default:
                // The modifiers values match the MIDP Canvas game actions UP 1, LEFT 2, RIGHT 5,
                // DOWN 6 and FIRE 8.
                switch(modifiers)
                {
                case 1: // '\001'
                    pendingKey = false;
                    if(imageOffsetX > 1 && currentLine > 0)
                    {
                        // Moves back by the distance between the two row starts, then clamps to
                        // the end of the row above; with rows starting at 0 and 12, cursor 15
                        // becomes 3.
                        cursorPos -= textLineOffsets[currentLine * 2] - textLineOffsets[(currentLine - 1) * 2];
                        int prevLineEnd = textLineOffsets[(currentLine - 1) * 2] + textLineOffsets[(currentLine - 1) * 2 + 1];
                        if(cursorPos > prevLineEnd)
                        {
                            cursorPos = prevLineEnd;
                        }
                    } else
                    {
                        // Returns 0 on the first row or in single-row mode, so the caller sees the
                        // key as unhandled.
                        return 0;
                    }
                    break;

                case 2: // '\002'
                    pendingKey = false;
                    if(0 != cursorPos)
                    {
                        cursorPos--;
                    }
                    break;

                case 5: // '\005'
                    pendingKey = false;
                    if(cursorPos < text.length() && cursorPos <= maxLength)
                    {
                        cursorPos++;
                    }
                    break;

                case 6: // '\006'
                    pendingKey = false;
                    // Down needs a following visible row with a nonzero length, and the offset is
                    // applied and clamped the same way as up.
                    if(imageOffsetX > 1 && currentLine + 1 < imageOffsetX && 0 != textLineOffsets[(currentLine + 1) * 2 + 1])
                    {
                        cursorPos += textLineOffsets[(currentLine + 1) * 2] - textLineOffsets[currentLine * 2];
                        int nextLineEnd = textLineOffsets[(currentLine + 1) * 2] + textLineOffsets[(currentLine + 1) * 2 + 1];
                        if(cursorPos > nextLineEnd)
                        {
                            cursorPos = nextLineEnd;
                        }
                    } else
                    {
                        return 0;
                    }
                    break;

                case 8: // '\b'
                    pendingKey = false;
                    // FIRE reports event 265 with this window's id to the parent only in
                    // single-row mode, and it is consumed either way without a relayout.
                    if(null != parent && imageOffsetX <= 1)
                    {
                        parent.handleEvent(265, windowId, 0);
                    }
                    return 1;
                }
                layoutText();
                return 1;
            }

        case 514:
            return 1;

        case 517:
            System.out.println("");
            pendingKey = false;
            // Deletes the character before the cursor and sends event 272 to the parent; at
            // position 0 it returns 0, leaving the key unhandled.
            if(cursorPos > 0)
            {
                lastKey = 517;
                cursorPos--;
                text = text.substring(0, cursorPos) + text.substring(cursorPos + 1);
                if(null != parent)
                {
                    parent.handleEvent(272, windowId, 0);
                }
                layoutText();
                return 1;
            } else
            {
                return 0;
            }

        case 518:
            // Handled as a FIRE press; keyCode 0 is not a digit, so it reaches the game-action
            // switch.
            handleEvent(513, 8, 0);
            return 1;
        }
        return super.handleEvent(action, modifiers, keyCode);
    }

    public final String getText()
    {
        return new String(text);
    }

    public final void scroll(int elapsed, int arg)
    {
        bhCanvas.removeCallbacks(this);
        pendingKey = false;
        cursorPos++;
        layoutText();
    }

    public final void setText(String text)
    {
        this.text = text;
        // Rewraps at the full width, unlike layoutText and fitsInBounds, which keep one 'W' of
        // margin, then pulls the cursor back inside the new text.
        lineCount = wrapText(font, this.text, textLineOffsets, width, imageOffsetX, false);
        int textLen = this.text.length();
        if(cursorPos > textLen)
        {
            cursorPos = textLen;
        }
    }

    private void insertChar(char ch, boolean finalize)
    {
        if(cursorPos >= maxLength)
        {
            bhCanvas.removeCallbacks(this);
            pendingKey = false;
            return;
        }
        // At the end of the text the character is appended, and removed again if it no longer
        // fits; elsewhere the character at cursorPos is replaced, not inserted.
        if(cursorPos <= maxLength - 1 && cursorPos >= text.length())
        {
            text = text.substring(0, cursorPos) + ch;
            if(!fitsInBounds())
            {
                text = text.substring(0, cursorPos);
            } else
            if(finalize)
            {
                cursorPos++;
            }
        } else
        {
            text = text.substring(0, cursorPos) + ch + text.substring(cursorPos + 1);
            if(finalize)
            {
                cursorPos++;
            }
            // Trims the last character until the text fits, pulling the cursor back when it sits
            // on the removed place.
            while(!fitsInBounds()) 
            {
                int end = text.length() - 1;
                if(cursorPos >= end)
                {
                    cursorPos--;
                }
                text = text.substring(0, end);
            }
        }
        if(null != parent)
        {
            parent.handleEvent(272, windowId, 0);
        }
        layoutText();
    }

    private boolean fitsInBounds()
    {
        if(4 == (flags & 4))
        {
            return true;
        }
        // Wraps with one 'W' of right margin and room for one extra row, so overflowing text shows
        // up as more rows than imageOffsetX; this call also refreshes lineCount and
        // textLineOffsets.
        lineCount = wrapText(font, text, textLineOffsets, width - font.charAdvance(87), imageOffsetX + 1, true);
        if(lineCount > imageOffsetX)
        {
            return false;
        }
        // A full box also rejects a line break in its last row, because that would start another
        // row.
        if(lineCount == imageOffsetX && -1 != text.indexOf('\n', textLineOffsets[(imageOffsetX - 1) * 2]))
        {
            return false;
        }
        return true;
    }

    private void drawCursor(Graphics g)
    {
        int lineStart;
        int line;
        if(4 == (flags & 4))
        {
            lineStart = scrollStart;
            line = 0;
        } else
        {
            // find the wrapped line that holds the cursor
            line = 0;
            // The loop stops at the first row that starts past the cursor or at the first empty
            // row, then steps back one; with row starts 0, 10 and 20, cursor 14 stops at row 2 and
            // gives row 1.
            for(; line < imageOffsetX && 0 != textLineOffsets[line * 2 + 1]; line++)
            {
                int ls = textLineOffsets[line * 2];
                if(ls > cursorPos)
                {
                    break;
                }
            }

            if(0 != line)
            {
                line--;
            }
            lineStart = textLineOffsets[line * 2];
        }
        int colOffset = cursorPos - lineStart;
        int cellHeight = font.cellHeight;
        int textLen = text.length();
        char charAtCursor;
        if(cursorPos < textLen)
        {
            charAtCursor = text.charAt(cursorPos);
        } else
        {
            charAtCursor = '\0';
        }
        // At the end of the text or on a line break, the block takes the width of 'H'.
        if('\0' == charAtCursor || '\n' == charAtCursor || '\r' == charAtCursor)
        {
            charAtCursor = 'H';
        }
        int cursorWidth = font.charAdvance(charAtCursor);
        int prefixWidth = font.measureRange(text, lineStart, lineStart + colOffset);
        int cx = 2 + left + prefixWidth;
        // Rows are centred vertically, so height 40, cellHeight 12 and 3 rows start 2 pixels below
        // top.
        int startY = top + (height - imageOffsetX * font.cellHeight) / 2;
        int cy = startY + line * font.cellHeight;
        currentLine = line;
        // A cursor that would cross the right edge, or that follows a '\r' at the end of the text,
        // goes to the start of the next row; below the box it is not drawn.
        if(cx + cursorWidth > left + width || 0 != cursorPos && cursorPos >= text.length() && '\r' == text.charAt(cursorPos - 1))
        {
            cx = left;
            cy += font.cellHeight;
            currentLine++;
        }
        if(cy + cellHeight > top + height)
        {
            return;
        }
        g.setColor(cursorColor);
        g.setClip(left, top, width, height);
        // A pending character shows as a filled block with its glyph drawn over it; otherwise the
        // cursor is a one-pixel bar.
        if(pendingKey)
        {
            g.fillRect(cx, cy, cursorWidth, cellHeight);
            font.drawString(g, cx, cy, text.substring(lineStart + colOffset, lineStart + colOffset + 1), -1, 0);
        } else
        {
            g.fillRect(cx, cy, 1, cellHeight);
        }
    }

    private void layoutText()
    {
        if(4 == (flags & 4))
        {
            // Drops leading characters until the text from scrollStart through the character under
            // the cursor fits the width.
            if(cursorPos > scrollStart)
            {
                int lineWidth = font.measureRange(text, scrollStart, cursorPos + 1);
                while(lineWidth > width) 
                {
                    lineWidth -= font.charAdvance(text.charAt(scrollStart));
                    scrollStart++;
                }
            }
            // Then steps scrollStart back so at least two characters stay left of the cursor;
            // scrollStart 5 with cursor 5 ends at 3.
            while(scrollStart > 0 && cursorPos < scrollStart + 2) 
            {
                scrollStart--;
            }
        }
        if(imageOffsetX > 1)
        {
            lineCount = wrapText(font, text, textLineOffsets, width - font.charAdvance(87), imageOffsetX, true);
        } else
        {
            // single line: one start/length pair for the visible part
            int idx = scrollStart;
            int lineWidth = 0;
            textLineOffsets[0] = scrollStart;
            textLineOffsets[1] = 0;
            lineCount = 1;
            // Counts characters while the running width is still within width, so the character
            // that crosses the edge is included.
            while(lineWidth <= width && idx < text.length()) 
            {
                lineWidth += font.charAdvance(text.charAt(idx));
                idx++;
                textLineOffsets[1]++;
            }
        }
        requestRepaint();
    }
}
