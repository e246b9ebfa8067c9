/*
 * A 240 by 320 Panel that loads its images from root PNG resources; markLoaded sets
 * GameClock.quitRequested.
 */
import javax.microedition.lcdui.Image;

final class MoreGamesPanel extends Panel
{
    MoreGamesPanel()
    {
        super(240, 320);
    }
    
    @Override
    public final Image loadImage(final String name)
    {
        try
        {
            // A name "Logo" loads "/logo.png". Any failure is printed and null is returned.
            return Image.createImage(new StringBuffer().append("/").append(name.toLowerCase()).append(".png").toString());
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append("Could not find image for ").append(name).toString());
            return null;
        }
    }
    
    @Override
    public final void markLoaded()
    {
        GameClock.quitRequested = true;
    }
    
}
