import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Manages short-lived text labels that rise or fall from a shared origin and are removed once
 * their duration has passed.
 */
public class FloatingTextManager 
{
    private int textColor;
    private int spacing;
    private int outlineColor;
    private Font font;
    private int maxWidth;
    private int direction;
    private Vector texts;
    private int originX;
    private int originY;
    private int count;
    private long duration;
    public boolean outline;
    private int lineHeight;

    /**
     * creates a new manager for floating text
     * @param maxTexts the initial capacity of the text list
     * @param originX the origin (left side) X coordinate on the screen where we
     * should start drawing the text
     * @param originY the origin (upper side) Y coordinate on the screen where
     * we should start drawing the text
     * @param maxWidth the maximum width of the text as it is displayed (in 
     * pixels)
     * @param direction the vertical speed of the text in pixels per second;
     * positive values move it up, negative values move it down
     * @param font the font used to display the text
     * @param lineHeight the height of each line of text (in pixels)
     * @param textColor the colour of the text
     * @param spacing the spacing value; stored but not used here
     * @param duration the duration for each text
     * @param outline whether the text is drawn with an outline
     * @param outlineColor the colour of the outline
     */
    public FloatingTextManager(int 		maxTexts, 
                               int 		originX, 
                               int 		originY, 
                               int 		maxWidth, 
                               int 		direction,
                               Font 		font, 
                               int		lineHeight,
                               int 		textColor,
                               int 		spacing,
                               long 		duration,
                               boolean 	outline,
                               int 		outlineColor)
    {
        // maxTexts is only the initial capacity and does not limit how many texts can be added.
        texts = new Vector(maxTexts);
        this.maxWidth = maxWidth;
        this.originX = originX;
        this.originY = originY;
        this.direction = direction;
        this.font = font;
        this.textColor = textColor;
        this.spacing = spacing;
        this.duration = duration;
        this.lineHeight = lineHeight;
        this.outline = outline;
        this.outlineColor = outlineColor;
        
        count = 0;
    }

    /**
     * Adds a string of text to the animation.  If the new text is closer than
     * one line to the previous one, the older texts are pushed away.
     * @param textStr String to add to the animation
     */
    public void addText(String textStr)
    {
        Text text = new Text(textStr);
        texts.addElement(text);
        
        // New texts always start at the origin. If the previous text, where it has drifted to,
        // is less than one line away, all the older texts are pushed by the missing amount. For
        // example, with lineHeight 12 and a gap of 5 pixels, each older text moves 7 pixels.
        if (texts.size() > 1)
        {
            int yDiff = Math.abs(((Text)texts.elementAt(texts.size() - 2)).
                                 y -
                                 text.y);
        
            if (yDiff < lineHeight)
            {
                for (int i = 0; i < texts.size() - 1; i++)
                {
                    Text currentText = (Text)texts.elementAt(i);
                    
                    // Older texts are pushed in the direction of travel, so they keep leading the
                    // newest one.
                    if(direction > 0) //up
                    {
                        currentText.baseY -= (lineHeight - yDiff);
                        currentText.y -= (lineHeight - yDiff);
                    }
                    else
                    {
                        currentText.baseY += (lineHeight - yDiff);
                        currentText.y += (lineHeight - yDiff);
                    }
                }
            }
        }
    }

    /**
     * paints the floating text manager
     * @param graphics the graphics object used for drawing
     * @param border whether or not to draw a border around the text
     * @param borderColor the color of the border
     * @param backgroundColor the color of the background
     */
    public void paint(Graphics graphics, 
                      boolean border, 
                      int borderColor, 
                      int backgroundColor)
    {
        for (int i = 0; i < texts.size(); i++)
        {
            Text text = (Text)texts.elementAt(i);
            if (text != null)
                text.paint(graphics, border, borderColor, backgroundColor);
        }
    }

    /**
     * Call to animate Text objects held by this instance
     */
    public void update()
    {
        // Removing an element while moving forward through the list skips the entry after it, and
        // that entry is only updated on the next call.
        for (int i = 0; i < texts.size(); i++)
        {
            Text text = (Text)texts.elementAt(i);
            if (text != null)
            {
                text.update();
                if (!text.active)
                {
                    texts.removeElement(text);
                }
            }
        }
    }

    private class Text
    {
        String text;
        int x;
        int baseY;
        int y;
        int color;
        long startTime;
        boolean active;
        int lines;

        Text(String contents)
        {
            text = contents;
            x = originX;
            baseY = originY;
            y = originY;
            startTime = System.currentTimeMillis();
            active = true;
            color = textColor;
            lines = 0;
        }

        /**
         * The line count is computed lazily and cached. Text that measures as 0 lines is recounted
         * on every call.
         */
        int lineCount()
        {
            if (lines == 0)
            {
                lines = GraphicsUtil.countLines(text.toCharArray(), font, 0, maxWidth);
            }
            
            return lines;
        }

        void paint(Graphics	graphics, 
                   boolean 	border, 
                   int 		borderColor,
                   int 		backgroundColor)
        {
            if (active)
            {
                // Keeps the label at least 4 pixels from the top so its 4-pixel border stays on
                // screen. Only y is clamped; baseY is not.
                if (y < 4)
                {
                    y = 4;
                }

                if(border)
                {
                    int width = maxWidth;
                    
                    // The box is as wide as the text, but never wider than maxWidth.
                    if(font.stringWidth(text) < width)
                    {
                        width = font.stringWidth(text);
                    }
                    
                    // The 4-pixel margin holds a 1-pixel background edge around the border-colour
                    // fill. The clip height of 512 is a fixed upper bound.
                    graphics.setClip(x - 4, y - 4, width + 8, 512);
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(x - 4, 
                                      y - 4, 
                                      width + 8, 
                                      lineCount() * 
                                          lineHeight + 
                                          8);
                    
                    graphics.setColor(borderColor);
                    graphics.fillRect(x - 3, 
                                      y - 3, 
                                      width + 6, 
                                      lineCount() * 
                                          lineHeight + 
                                          6);
                }

                GraphicsUtil.drawWrappedText(graphics, 
                                             text.toCharArray(), 
                                             font, 
                                             lineHeight,
                                             0, 
                                             maxWidth,
                                             x, 
                                             y, 
                                             0, 
                                             x, 
                                             y, 
                                             maxWidth, 
                                             512, 
                                             color, 
                                             false, 
                                             outline,
                                             outlineColor);
            }
        }

        void update()
        {
            if (active)
            {
                // Motion is based on elapsed wall-clock time, not frame count. For example, a
                // direction of 30 over 500 ms gives y = baseY - 15.
                long elapsed = System.currentTimeMillis() - startTime;
                
                if (elapsed >= duration)
                {
                    active = false;
                }
                else
                {
                    // The multiplication is done in long before dividing, so time below one second
                    // still produces movement.
                    y = (int)(baseY - direction * elapsed / 1000L);
                }
            }
        }
    }
}
