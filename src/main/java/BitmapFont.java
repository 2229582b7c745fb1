import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  private byte[] glyphWidths,
                 glyphHeights,
                 glyphOffsetX,
                 glyphOffsetY,
                 glyphAdvances;
  private short[] imageX,
                  imageY;
  private int glyphCount;
  private int[] charCodes,
                charIndices;
  private byte[] extraWidths,
                 extraAdvances;
  public Font font;
  private int color;
  public int lineHeight;
  private Image image;
  private int baseline;
  private int charSpacing;

  public BitmapFont(Font font, int color, int baseline) {
    this.font = font;
    this.color = color;
    this.baseline = baseline;
    lineHeight = font.getHeight();
    font.getBaselinePosition();
  }

  public BitmapFont(Image image, DataInputStream in) {
    try {
      this.image = image;
      // Skipped header bytes
      in.readUnsignedByte();
      in.readUnsignedByte();
      in.readUnsignedByte();
      in.readUnsignedByte();
      in.readUnsignedByte();
      lineHeight = in.readUnsignedByte();
      charSpacing = in.readByte();
      in.readByte();

      int normalCount = in.readUnsignedShort(),
          extraCount = in.readUnsignedShort();

      glyphCount = normalCount + extraCount;
      charCodes = new int[glyphCount];
      charIndices = new int[glyphCount];
      char[] normalCharCodes = new char[normalCount];
      imageX = new short[normalCount];
      imageY = new short[normalCount];
      glyphWidths = new byte[normalCount];
      glyphHeights = new byte[normalCount];
      glyphOffsetX = new byte[normalCount];
      glyphOffsetY = new byte[normalCount];
      glyphAdvances = new byte[normalCount];
      char[] extraCharCodes = new char[extraCount];
      extraWidths = new byte[extraCount];
      extraAdvances = new byte[extraCount];
      for (int i = 0; i < normalCount; i++) {
        normalCharCodes[i] = in.readChar();
        imageX[i] = in.readShort();
        imageY[i] = in.readShort();
        glyphWidths[i] = in.readByte();
        glyphHeights[i] = in.readByte();
        glyphOffsetX[i] = in.readByte();
        glyphOffsetY[i] = in.readByte();
        glyphAdvances[i] = in.readByte();
        in.readByte();
      }
      for (int i = 0; i < extraCount; i++) {
        extraCharCodes[i] = in.readChar();
        extraWidths[i] = in.readByte();
        extraAdvances[i] = in.readByte();
      }

      // Merge both sorted char lists into one lookup table
      int normalIdx = 0,
          extraIdx = 0;
      for (int sorted = 0; sorted < glyphCount; sorted++) {
        if (extraIdx != extraCount && (normalIdx >= normalCount || normalCharCodes[normalIdx] >= extraCharCodes[extraIdx])) {
          charIndices[sorted] = -extraIdx - 1;
          charCodes[sorted] = extraCharCodes[extraIdx++];
        }
        else {
          charIndices[sorted] = normalIdx + 1;
          charCodes[sorted] = normalCharCodes[normalIdx++];
        }
      }
    }
    catch (Exception e) {}
  }

  private int getGlyphIndex(char ch) {
    int idx = DrawUtil.binarySearch(charCodes, ch, -1, glyphCount - 1);
    return idx >= 0
      ? charIndices[idx]
      : 0;
  }

  public final int measureWidth(String text) {
    return measureWidthRange(text, 0, text.length());
  }

  public final int measureWidthRange(String text, int start, int count) {
    int totalW = 0;

    if (font != null) {
      totalW = font.substringWidth(text, start, count);
    }
    else if (text != null) {
      count += start;
      for (int i = start; i < count; i++) {
        totalW += getCharWidth(text.charAt(i));
      }
    }
    return totalW;
  }

  public final int getCharWidth(char ch) {
    int totalW = 0;

    if (font != null) {
      totalW = font.charWidth(ch);
    }
    else {
      int idx = getGlyphIndex(ch);
      if (idx > 0) {
        totalW = glyphWidths[idx - 1] + charSpacing;
      }
      else if (idx < 0) {
        totalW = extraAdvances[-1 - idx];
      }
    }
    return totalW;
  }

  public final int measureWidth(char[] text, int start, int count) {
    int totalW = 0;

    for (count += start; start < count; start++) {
      totalW += getCharWidth(text[start]);
    }
    return totalW;
  }

  public final void drawString(Graphics g, String text, int x, int y, int align) {
    if (font != null) {
      g.setColor(color);
      g.setFont(font);
      g.drawString(text, x, y + baseline, align);
      return;
    }

    char[] chars = text.toCharArray();
    int count = text.length(),
        idx,
        width;
    int clipX = g.getClipX(),
        clipY = g.getClipY(),
        clipW = g.getClipWidth(),
        clipH = g.getClipHeight();

    // Horizontal alignment
    if ((align & Graphics.HCENTER) != 0) {
      x -= measureWidth(chars, 0, count) / 2;
    }
    if ((align & Graphics.RIGHT) != 0) {
      x -= measureWidth(chars, 0, count);
    }

    // Vertical alignment
    if ((align & Graphics.BOTTOM) != 0) {
      y -= lineHeight;
    }

    for (int i = 0; i < count; i++) {
      if ((idx = getGlyphIndex(chars[i])) > 0) {
        idx--;
        width = glyphWidths[idx];
        int height = glyphHeights[idx];
        // x /y may be < 0!
        int minX = x + glyphOffsetX[idx],
            minY = y + glyphOffsetY[idx],
            visibleLeft = Math.max(minX, clipX),
            visibleTop = Math.max(minY, clipY),
            visibleRight = clipW < 0 ? minX + width : Math.min(minX + width, clipX + clipW),
            visibleBottom = clipH < 0 ? minY + height : Math.min(minY + height, clipY + clipH),
            visibleW = visibleRight - visibleLeft,
            visibleH = visibleBottom - visibleTop;

        // Make sure to not draw outside the clip region
        if (visibleW > 0 && visibleH > 0) {
          g.setClip(visibleLeft, visibleTop, visibleW, visibleH);
          g.drawImage(
            image,
            x + glyphOffsetX[idx] - imageX[idx],
            y + glyphOffsetY[idx] - imageY[idx],
            Graphics.TOP | Graphics.LEFT
          );
        }
        x += width + charSpacing;
      }
      else if (idx < 0) {
        x += extraAdvances[-1 - idx];
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  public final char[][] wrapText(String text, int maxWidth) {
    int width = 0,
        prevWidth,
        startIdx = 0,
        lastBlankIdx = 0,
        textLen = text.length(),
        pos = 0;
    StringBuffer startIndices = new StringBuffer(200),
                 lengths = new StringBuffer(200),
                 widths = new StringBuffer(200);
    char[] defaultChars = text.toCharArray();

    while (pos < textLen) {
      switch (defaultChars[pos]) {
      case '\n':
        startIndices.append((char)startIdx);
        lengths.append((char)(pos - startIdx));
        widths.append((char)width);
        width = 0;
        startIdx = ++pos;
        lastBlankIdx = startIdx;
        continue;

      case '\u000b':
      case '\f':
        // Skipped at the start of a line, otherwise treated as a blank
        if (width == 0) {
          pos++;
          continue;
        }
      case ' ':
        lastBlankIdx = pos;
        break;
      }
      prevWidth = width;
      width += getCharWidth(defaultChars[pos]);
      if (width >= maxWidth) {
        startIndices.append((char)startIdx);
        widths.append((char)prevWidth);
        if (startIdx == lastBlankIdx) {
          lengths.append((char)(pos - startIdx));
          lastBlankIdx = pos;
          width = getCharWidth(defaultChars[pos]);
        }
        else {
          lengths.append((char)(lastBlankIdx - startIdx));
          if (defaultChars[lastBlankIdx] == ' ') {
            lastBlankIdx++;
          }
          width = measureWidth(defaultChars, lastBlankIdx, pos + 1 - lastBlankIdx);
        }
        startIdx = lastBlankIdx;
      }
      pos++;
    }
    if (textLen - startIdx > 0) {
      startIndices.append((char)startIdx);
      lengths.append((char)(textLen - startIdx));
      widths.append((char)measureWidth(defaultChars, startIdx, textLen - startIdx));
    }
    return new char[][] {
      defaultChars,
      startIndices.toString().toCharArray(),
      lengths.toString().toCharArray(),
      widths.toString().toCharArray()
    };
  }

  public final String[] splitLines(String text, int maxWidth) {
    char[][] wrapped = wrapText(text, maxWidth);
    char[] startIndices = wrapped[1];
    String[] lines = new String[startIndices.length];
    StringBuffer line = new StringBuffer();
    for (int x = 0; x < lines.length; x++) {
      for (int i = startIndices[x]; i < startIndices[x] + wrapped[2][x]; i++) {
        line.append(wrapped[0][i]);
      }
      lines[x] = line.toString();
      line.delete(0, line.length());
    }
    return lines;
  }
}
