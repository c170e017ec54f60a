import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
    /**
     * Loads an image and returns a copy with translucency rebuilt per pixel; on IOException it
     * prints the trace and builds from empty pixels.
     */
    public static Image loadImage(String name) 
    {
        // Resource paths are looked up from the root, so a leading slash is added.
        if (!name.startsWith("/")) { name = "/" + name; }
        int w=0;
        int h=0;
        int[] pix=null;
    	try 
        {  
    	    Image img = Image.createImage(name); 
            w = img.getWidth();
            h = img.getHeight();
    	    pix = new int[w * h];
    	    img.getRGB(pix, 0, w, 0, 0, w, h);
            for(int i = 0; i < w * h; i++)
            {
                pix[i] = convertPixel(pix[i]);
            }
    	    
    	}
    	catch (IOException e) 
        {  
    		e.printStackTrace();  
    	} 
        return Image.createRGBImage(pix, w, h, true);
    } 

    /**
     * Pure opaque white stays as is and one set color becomes fully transparent; any other pixel
     * becomes white with alpha from its brightest channel.
     */
    private static int convertPixel(int pix)
    {
        //leave pure opaque white pixels unchanged
        if((pix & 0xffffffff) != 0xffffffff)
        {
            int b = pix & 0xff; //0-255
            int g = (pix & 0xff00) >> 8;
            int r = (pix & 0xff0000) >> 16;
            int a = 0;
            
            if(pix == 0xFF3A5A6B)
            {
                a = 0;
            }
            else //all white, but anti-aliased edge. Save original shade and keep it as translucent white 
            {
                int max = 0;
                if(r > max)
                {
                    max = r;
                }
                if(g > max)
                {
                    max = g;
                }
                if(b > max)
                {
                    max = b;
                }

                // Alpha as a percent of the brightest channel, e.g. gray 128 gives 50, so
                // 128*100/50 = 256, clamped to 255, and alpha 50*255/100 = 127.
                int alpha = max*100/255;
                if(alpha > 0)//if not 0,
                {
                    //brighten color based on alpha. For shades of white,
                    //r == g == b, so I can use the alpha
                    r = (r*100)/alpha;
                    g = (g*100)/alpha;
                    b = (b*100)/alpha;
                }
                a = (alpha*255)/100;

                if(b > 255)
                    b = 255;
                if(g > 255)
                    g = 255;
                if(r > 255)
                    r = 255;
                if(a > 255)
                    a = 255;
            }

            // Channels are clamped to 0..255 above, so the sum cannot spill into the next byte.
            pix = (a << 24) + (r << 16) + (g << 8) + b; //recombine the pixel
        }
        return pix;
    }

}
