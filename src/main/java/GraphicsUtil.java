/*
 * Static drawing and math helpers for MIDP screens. drawWrappedText and countLines share one
 * wrapping rule, so a box sized with countLines matches what gets painted. drawNumber paints
 * digits by clipping cells out of a strip image through drawDigit. The rest are small integer
 * helpers: easing toward a value, a recursive binary search and a random int from one shared
 * Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
    private static Random random = new Random();

    // Draws text wrapped to lineWidth; '\n' and '$' both force a line break.
    public static int drawWrappedText(Graphics graphics, char[] chars, Font font, int lineHeight, int cursor,
                                      int lineWidth, int startX, int startY, int lineSpacing,
                                      int clipX, int clipY, int clipW, int clipH,
                                      int color, boolean activeOnly, boolean outline, int outlineColor) {
        int linePos = cursor;
        graphics.setFont(font);

        if (!activeOnly) {
            // Unless activeOnly is set, the clip height is cut to whole line pitches, e.g.
            // lineHeight 12, lineSpacing 2 and clipH 50 give 3 * 14 = 42, so no half line shows at
            // the bottom.
            clipH = clipH / (lineHeight + lineSpacing) * (lineHeight + lineSpacing);
        }

        graphics.setClip(clipX, clipY, clipW, clipH);

        int curX = startX;
        int curY = startY;
        int lineStart = cursor;

        while (linePos >= 0 && linePos < chars.length) {
            int charW = font.charWidth(chars[linePos]);

            // A line ends when the next glyph would pass lineWidth measured from startX, or at a
            // '\n' or '$'. The overflowing glyph starts the next line, while a break character is
            // consumed and never drawn.
            if ((curX + charW - startX > lineWidth || linePos < 0 || linePos >= chars.length ||
                    chars[linePos] == '\n' || chars[linePos] == '$')) {
                // The line drawn stops before the break character or the overflowing one.
                int drawLen = linePos - lineStart;

                // Lines outside the clip are skipped but still advance curY, so later lines keep
                // their positions.
                if (curY >= clipY && curY < clipY + clipH) {
                    // The outline is four copies shifted one pixel left, up, right and down,
                    // painted before the main text so it sits underneath.
                    if (outline) {
                        graphics.setColor(outlineColor);
                        graphics.drawChars(chars, lineStart, drawLen, startX - 1, curY, 0);
                        graphics.drawChars(chars, lineStart, drawLen, startX, curY - 1, 0);
                        graphics.drawChars(chars, lineStart, drawLen, startX + 1, curY, 0);
                        graphics.drawChars(chars, lineStart, drawLen, startX, curY + 1, 0);
                    }
                    graphics.setColor(color);
                    graphics.drawChars(chars, lineStart, drawLen, startX, curY, 0);
                }

                curX = startX;
                curY += lineHeight + lineSpacing;

                if (chars[linePos] == '\n' || chars[linePos] == '$') {
                    linePos++;
                }
                lineStart = linePos;
            } else {
                curX += charW;
                linePos++;
            }

            // The last line has no break after it, so it is flushed here once linePos reaches the
            // end of the array.
            if (linePos == chars.length || linePos == -1) {
                if (curY >= clipY && curY < clipY + clipH) {
                    if (outline) {
                        graphics.setColor(outlineColor);
                        graphics.drawChars(chars, lineStart, linePos - lineStart, startX - 1, curY, 0);
                        graphics.drawChars(chars, lineStart, linePos - lineStart, startX, curY - 1, 0);
                        graphics.drawChars(chars, lineStart, linePos - lineStart, startX + 1, curY, 0);
                        graphics.drawChars(chars, lineStart, linePos - lineStart, startX, curY + 1, 0);
                    }
                    graphics.setColor(color);
                    graphics.drawChars(chars, lineStart, linePos - lineStart, startX, curY, 0);
                }
            }
        }

        // Because the loop always runs to the end of the array, this is chars.length - cursor, or
        // 0 when cursor starts outside it.
        return linePos - cursor;
    }

    public static String replaceFirst(String str, String match, String replacement) {
        // Only the first match is replaced; without one the same string is returned. An empty
        // match is found at index 0, so the replacement is prepended.
        int idx = str.indexOf(match);
        if (idx != -1) {
            String before = str.substring(0, idx);
            String after = str.substring(idx + match.length(), str.length());
            StringBuffer sb = new StringBuffer(before);
            sb.append(replacement);
            sb.append(after);
            return sb.toString();
        }
        return str;
    }

    public static int countLines(char[] chars, Font font, int start, int lineWidth) {
        int lineH = font.getHeight();
        int curX = 0;
        int curY = 0;
        int lineStart = start;
        int linePos = start;
        int lines = 0;

        while (linePos >= 0 && linePos < chars.length) {
            int charW = font.charWidth(chars[linePos]);

            if ((curX + charW - 0 > lineWidth || linePos < 0 || linePos >= chars.length ||
                    chars[linePos] == '\n' || chars[linePos] == '$')) {
                int len;
                if (chars[linePos] == '\n') {
                    len = linePos - lineStart - 1;
                } else {
                    len = linePos - lineStart;
                }

                curX = 0;
                curY += lineH;

                if (chars[linePos] == '\n' || chars[linePos] == '$') {
                    linePos++;
                }
                lineStart = linePos;
                // Each break adds a line and reaching the end adds the last one, e.g. "ab\ncd"
                // counts 2 and "ab\n" also counts 2; a start outside the array gives 0.
                lines++;
            } else {
                curX += charW;
                linePos++;
            }

            if (linePos == chars.length || linePos == -1) {
                lines++;
            }
        }

        return lines;
    }

    // The digit image holds the glyphs 0-9 side by side, with one row per style.
    public static int drawNumber(Graphics graphics, Image image, int number, int alignment,
                                 int x, int y, int spacing, int rows, int frameIndex,
                                 boolean showCursor, Image cursorImage, int minDigits) {
        int digitW = image.getWidth() / 10;
        int digitH = image.getHeight() / rows;

        int digits = Collision.digitCount(number);

        // Alignment uses the real digit count before minDigits padding, so padded leading zeros
        // fall outside the centred or right-aligned span.
        if ((alignment & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= digits * (digitW + spacing) / 2;
        }
        if ((alignment & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= digitH / 2;
        }
        if ((alignment & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= digits * (digitW + spacing);
        }
        if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= digitH;
        }

        int remainder = 0;
        int divisor = 0;

        if (digits < minDigits) {
            digits = minDigits;
        }

        // Digits are taken from the lowest up and placed right to left, e.g. 407: i=1 gives 407 %
        // 10 / 1 = 7, i=2 gives 0, and i=3 gives 4. Positions past the real length read 0, which
        // gives the leading zeros.
        for (int i = 1; i <= digits; i++) {
            divisor = Collision.power(10, i);
            remainder = number % divisor / (divisor / 10);

            drawDigit(graphics, image, remainder,
                    x + (digits - i) * (digitW + spacing), y, rows, frameIndex);
        }

        // The cursor strip has 7x15 cells stacked vertically, and frameIndex picks its row, placed
        // 3 pixels after the last digit. The clip is left on the last drawn cell.
        if (showCursor) {
            int cursorX = x + digits * (digitW + spacing) + 3;
            int cursorY = y;
            graphics.setClip(cursorX, cursorY, 7, 15);
            graphics.drawImage(cursorImage, cursorX, cursorY - frameIndex * 15, 0);
        }

        return digits;
    }

    private static void drawDigit(Graphics graphics, Image image, int digit, int x, int y, int rows, int frameIndex) {
        int digitW = image.getWidth() / 10;
        int digitH = image.getHeight() / rows;

        graphics.setClip(x, y, digitW, digitH);
        // Shifting the image by digit columns and frameIndex rows puts the wanted glyph under the
        // one-cell clip.
        graphics.drawImage(image, x - digit * digitW, y - frameIndex * digitH, 0);
    }

    public static int moveTowards(int current, int target, int speed) {
        if (target != current) {
            // Each call covers 1/speed of the gap, at least 1, so the value eases in without
            // overshoot, e.g. 0 toward 100 at speed 4 gives 25, then 43. A speed of 0 throws
            // ArithmeticException.
            int diff = Math.abs(target - current) / speed;
            if (diff < 1) {
                diff = 1;
            }
            if (current > target) {
                current -= diff;
            } else if (current < target) {
                current += diff;
            }
        }
        return current;
    }

    public static int binarySearch(int[] arr, int left, int right, int value) {
        // arr must be sorted ascending. A match returns its index; a one-slot or empty range
        // returns left unchecked, e.g. {1,3,5,7} over 0..3 for 6 gives mid 1, mid 2, then returns
        // 3.
        if (left <= right && left != right) {
            int mid = left + right >>> 1;

            if (arr[mid] < value) {
                return binarySearch(arr, mid + 1, right, value);
            } else if (arr[mid] > value) {
                return binarySearch(arr, left, mid - 1, value);
            }
            return mid;
        }
        return left;
    }

    public static int randomInRange(int min, int max) {
        if (min != max) {
            // Both ends are inclusive, e.g. 2..5 gives abs(n) % 4 + 2.
            return Math.abs(random.nextInt()) % (max - min + 1) + min;
        }
        return min;
    }
}
