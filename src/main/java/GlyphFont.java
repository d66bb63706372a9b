/*
 * Renders text from a glyph sheet image loaded through Rocky.remapPNG with a palette built from an
 * RGB key. Characters '!' to 'Z' and 'a' to 'z' map to sheet cells, and each cell has its own
 * pixel width in charWidths. Space advances by half a cell, and other characters are skipped.
 * charAdvance is the per-character step shared by the measuring methods and drawString, so a
 * measured width matches the drawn width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont
{
    public Image glyphs;
    public int cellWidth;
    public int cellHeight;
    public int spacing;
    public byte[] charWidths;
    public int paletteKey;

    public GlyphFont(String path, int cellWidth, int cellHeight, int spacing, byte[] charWidths, int paletteKey)
    {
        // The key is kept so that matchesPalette can compare a requested key with the one this
        // sheet was built from.
        this.paletteKey = paletteKey;
        System.gc();
        // The four bytes are 0 followed by the key's red, green and blue bytes, so 0xFF8000 gives
        // 0, 0xFF, 0x80, 0x00.
        byte[] palette = new byte[4];
        palette[0] = 0;
        palette[1] = (byte)(paletteKey >> 16 & 0xFF);
        palette[2] = (byte)(paletteKey >> 8 & 0xFF);
        palette[3] = (byte)(paletteKey & 0xFF);
        this.glyphs = Rocky.remapPNG(path, palette, 1);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.spacing = spacing;
        this.charWidths = charWidths;
    }

    /**
     * Cells are numbered from '!' (33) to 'Z' (90) as 0 to 57, then 'a' to 'z' as 58 to 83, so
     * charWidths needs 84 entries; 'A' gives 32 and 'b' gives 59.
     */
    private static int glyphIndex(int ch)
    {
        if(ch >= 33 && ch <= 90)
        {
            return ch - 33;
        }
        if(ch >= 97 && ch <= 122)
        {
            return 58 + ch - 97;
        }
        return -1;
    }

    /**
     * Space is spacing plus half a cell, so cellWidth 8 and spacing 1 give 5; a character without
     * a cell adds nothing.
     */
    public final int charAdvance(int ch)
    {
        if(32 == ch)
        {
            return spacing + (cellWidth >> 1);
        }
        int index = glyphIndex(ch);
        if(-1 == index)
        {
            return 0;
        }
        return spacing + charWidths[index];
    }

    /**
     * Sums charAdvance over the first limit characters, where -1 means the whole string.
     */
    private int measurePrefix(String text, int limit)
    {
        int result = 0;
        if(-1 == limit)
        {
            limit = text.length();
        }
        for(int i = 0; i < limit; i++)
        {
            result += charAdvance(text.charAt(i));
        }
        return result;
    }

    public final int measureRange(String text, int start, int end)
    {
        int result = 0;
        for(int i = start; i < end; i++)
        {
            result += charAdvance(text.charAt(i));
        }
        return result;
    }

    /**
     * Flag bit 1 makes maxChars a pixel width used only for alignment and draws the whole string.
     * Bits 2 and 4 centre or right-align on x, and bits 8 and 16 centre or bottom-align on y.
     * Returns the pen advance, spaces included. With a measured width of 40 and flag 2, x 65
     * starts drawing at 45.
     */
    public final int drawString(Graphics g, int x, int y, String text, int maxChars, int flags)
    {
        if(null == glyphs)
        {
            return 0;
        }
        int charCount = maxChars;
        int pixelWidth = 0;
        int textLen = text.length();
        if(-1 == charCount || 0 != (1 & flags) || charCount > textLen)
        {
            charCount = textLen;
        }
        if(0 != (1 & flags))
        {
            pixelWidth = maxChars;
        }
        else if(0 != (flags & 6))
        {
            pixelWidth = measurePrefix(text, charCount);
        }
        int drawX;
        if(0 != (flags & 2))
        {
            drawX = x - pixelWidth / 2;
        }
        else if(0 != (flags & 4))
        {
            drawX = x - pixelWidth;
        }
        else
        {
            drawX = x;
        }
        int drawY;
        if(0 != (flags & 8))
        {
            drawY = y - cellHeight / 2;
        }
        else if(0 != (flags & 16))
        {
            drawY = y - cellHeight;
        }
        else
        {
            drawY = y;
        }
        int startX = drawX;
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        for(int i = 0; i < charCount; i++)
        {
            int ch = text.charAt(i);
            int glyphIdx = glyphIndex(ch);
            if(-1 == glyphIdx)
            {
                if(' ' == ch)
                {
                    drawX += spacing + (cellWidth >> 1);
                }
                continue;
            }
            // glyph sheet holds 28 cells per row
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            // clipRect only narrows the clip, so the saved clip is restored first; each glyph is
            // then clipped to its own width, which hides the neighbouring cells.
            g.clipRect(drawX, drawY, charWidths[glyphIdx], cellHeight);
            // The whole sheet is drawn shifted so the wanted cell lands at drawX, drawY; anchor 20
            // is TOP|LEFT.
            g.drawImage(glyphs, drawX - cellWidth * (glyphIdx % 28), drawY - cellHeight * (glyphIdx / 28), 20);
            drawX += spacing + charWidths[glyphIdx];
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        return drawX - startX;
    }

    public final boolean matchesPalette(int paletteKey)
    {
        if(this.paletteKey == paletteKey)
        {
            return true;
        }
        return false;
    }
}
