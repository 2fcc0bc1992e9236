/**
 * Draws and measures text using glyphs taken from one strip image in SpriteSheet and placed by
 * per-character advances; when monospaced is set, each glyph is instead its own image at firstChar
 * plus its index. The constructor maps character codes to glyph positions and turns the advances
 * into strip offsets. Drawing, measuring and wrap all subtract spacing per character, so their
 * widths agree.
 */
public final class BitmapFont {

    private byte advances[];
    private short offsets[];
    private byte lineHeight;
    private short firstChar;
    private int spacing;
    private int charIndex[];
    private boolean monospaced;

    public BitmapFont(short firstGlyph, byte charAdvances[], byte height, char charOrder[]) {
        // Covers codes 0 to 254; other characters are skipped when drawing and measure as width 0.
        charIndex = new int[255];
        firstChar = firstGlyph;
        advances = charAdvances;
        lineHeight = height;
        offsets = new short[charAdvances.length];
        // Prefix sums give each glyph's x in the strip: advances {4, 6, 5} yield offsets {0, 4,
        // 10}.
        for (int i = 1; i < charAdvances.length; i++) {
            offsets[i] += offsets[i - 1] + charAdvances[i - 1];
        }
        for (int i = 0; i < charIndex.length; i++) {
            charIndex[i] = -1;
            // If a character appears twice in charOrder, the first position wins.
            for (int j = 0; j < charOrder.length; j++) {
                if (i == charOrder[j]) {
                    charIndex[i] = j;
                    break;
                }
            }
        }
    }

    public final void drawString(SpriteSheet graphics, int x, int y, String s) {
        drawChars(graphics, x, y, s.toCharArray(), 0, s.length());
    }

    public final void drawChars(SpriteSheet graphics, int x, int y, char[] text, int start, int length) {
        graphics.resetClip();
        for (int i = start; i < start + length; i++) {
            if (text[i] < charIndex.length && charIndex[text[i]] != -1) {
                if (monospaced) {
                    graphics.drawImage(firstChar + charIndex[text[i]], x, y);
                } else {
                    graphics.drawAt(firstChar, x, y, advances[charIndex[text[i]]], lineHeight, -offsets[charIndex[text[i]]], 0);
                }
                // Positive spacing tightens the text: an advance of 5 with spacing 1 steps 4
                // pixels.
                x += advances[charIndex[text[i]]] - spacing;
            }
        }

        graphics.resetClip();
    }

    public final void drawAligned(SpriteSheet graphics, int x, int y, String s, byte align) {
        drawAlignedChars(graphics, x, y, s.toCharArray(), 0, s.length(), align);
    }

    public final void drawAlignedChars(SpriteSheet graphics, int x, int y, char[] text, int start, int length, byte align) {
        // Align 1 centres the text on x, 2 makes it end at x, and any other value starts it at x.
        switch (align) {
            case 1:
                x -= measureRange(text, start, length) / 2;
                break;
            case 2:
                x -= measureRange(text, start, length);
                break;
        }
        drawChars(graphics, x, y, text, start, length);
    }

    public final int charWidth(char c) {
        if (c < charIndex.length && charIndex[c] != -1) {
            return advances[charIndex[c]];
        } else {
            return 0;
        }
    }

    public final int measure(char text[]) {
        return measureRange(text, 0, text.length);
    }

    public final int measureRange(char text[], int start, int length) {
        int totalWidth = 0;
        // Width is the sum of advances minus the spacing between characters, so widths 4, 6 and 5
        // with spacing 1 give 15 - 2 = 13.
        for (int i = start; i < start + length; i++) {
            int charWidth;
            if ((charWidth = charWidth(text[i])) != -1) {
                totalWidth += charWidth;
            }
        }

        // An empty range returns 0 instead of adding spacing back.
        if (length > 0) {
            totalWidth -= (length - 1) * spacing;
        }
        return totalWidth;
    }

    public final int stringWidth(String s) {
        return measure(s.toCharArray());
    }

    public final int getHeight() {
        return lineHeight;
    }

    // Splits the text at newlines, or at the last space before a line would exceed maxWidth.
    public final String[] wrap(char[] text, int maxWidth) {
        int newLine[] = new int[text.length];
        int lineCount = 0;
        int lineStart = 0;

        while (lineStart < text.length) {
            int lineWidth = 0;
            int lastSpace = 0;
            int i = lineStart;
            for (; i < text.length; i++) {
                if (text[i] == '\n') {
                    // Changes the caller's array: each newline becomes a space that stays at the
                    // end of its line.
                    text[i] = ' ';
                    newLine[lineCount++] = i + 1;
                    lineStart = i + 1;
                    break;
                }
                lineWidth += charWidth(text[i]) - spacing;
                if (lineWidth > maxWidth) {
                    // Breaks after the last space, which stays on the earlier line; with no space
                    // after the line start, it breaks before the character that overflowed. For
                    // example, with widths 5, spacing 0 and maxWidth 17, 'ab cd' overflows at 'c'
                    // and gives 'ab ' and 'cd'.
                    if (lastSpace > lineStart) {
                        newLine[lineCount++] = lastSpace + 1;
                        lineStart = lastSpace + 1;
                    } else {
                        newLine[lineCount++] = i;
                        lineStart = i;
                    }
                    break;
                }
                if (text[i] == ' ') {
                    lastSpace = i;
                }
            }

            if (i == text.length) {
                break;
            }
        }

        // Remaining characters form the final line; text that ends right after a break adds no
        // empty line.
        if (lineStart != text.length) {
            newLine[lineCount++] = text.length;
        }
        String terminated[] = new String[lineCount];
        int lastout = 0;
        for (int j = 0; j < lineCount; j++) {
            int out = newLine[j];
            terminated[j] = new String(text, lastout, out - lastout);
            lastout = out;
        }
        return terminated;
    }

    public final void setSpacing(int newSpace) {
        spacing = newSpace;
    }
}
