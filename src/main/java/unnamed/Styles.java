package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Builds the shared fonts and Style constants once, in a static initializer, and loads images
 * through a cache keyed by resource path. The small plain and small bold system fonts are created
 * first, because the styles that follow take them as arguments. Colours are 0xRRGGBB ints, and -1
 * given to BorderPaint or FillPaint means nothing is painted.
 */
public final class Styles {

	/**
	 * Created on the first load, so it stays null until an image is requested.
	 */
	private static Hashtable imageCache;
	
	public static Font defaultFont;
	private static Font boldFont;

	public static final Style styleNormal;
	public static final Style styleSelected;
	public static final Style styleHeader;
	public static final Style styleInput;
	public static final Style styleWarning;
	public static final Style styleTabs;
	public static final Style styleIcons;
	public static final Style styleAccent;
	public static final Style styleBadge;
	
	// Images are always cached; the flag is not consulted.
	public static Image loadImage(String resPath, boolean cache) throws java.io.IOException {
        Image img;
        if (imageCache != null) {
            img = (Image) imageCache.get(resPath);
            if (img != null) return img;
        }
        img = Image.createImage(resPath);
        if (imageCache == null) imageCache = new Hashtable();
        imageCache.put(resPath, img);
        return img;
    }
	
	static{
		Font.getDefaultFont();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont    = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		// Both painters here use -1, so this style draws no border or fill of its own.
		styleNormal   = new Style(1,1,1,1,1,1,0,defaultFont,0x00FFFFFF,null, new BorderPaint(-1,1),0x0096D7FF,new FillPaint(-1),new BorderPaint(-1,1),null,null,null,null);
		styleSelected = new Style(1,1,1,1,1,1,2048,defaultFont,0x00FFFFFF,null, new BorderPaint(0x00FFFFFF,1),0x0096D7FF,null,new BorderPaint(0x0096D7FF,1),null,null,null,null);
		new Style(0,0,0,0,0,0, 2048,defaultFont,0x00FFFFFF,null, new BorderPaint(0x00FFFFFF,1),0x0096D7FF,null,new BorderPaint(0x0096D7FF,1),null,null,null,null);
		styleHeader   = new Style(1,1,1,1,1,1,0,defaultFont,0x00888844,null, new BorderPaint(-1,1),-1,null,null,null,null,null,null);
		// Each extra key array has the same length as the Object array that follows it, two
		// entries each here.
		styleInput    = new Style(0,6,0,0,1,1,0,defaultFont,0x00FFFFFF,new FillPaint(0x00091023),null,0x00FFFFFF,new FillPaint(0x00091023),null,null,null,new short[]{67,68},new Object[]{new Integer(0),new Integer(0x00FFFFFF)});
		// styleWarning must be assigned before styleTabs, whose value array refers to it.
		styleWarning  = new Style(1,1,1,1,1,1,0,boldFont,0x002288BB,new FillPaint(-1),null,0x00FF0000,new FillPaint(-1),null,null,null,null,null);
		styleTabs     = new Style(1,1,0,0,1,1,2048,defaultFont,0x00FFFFFF,new FillPaint(0x00DDDDDD),null,0x00FFFFFF,new FillPaint(0x00FFFFFF),null,null,null,new short[]{83,47},new Object[]{styleWarning,new Integer(0x002288BB)});
		// The values for this style are image resource paths.
		styleIcons    = new Style(0,0,0,0,1,1,0,defaultFont,0x00FFFFFF,null,null,-1,null,null,null,null,new short[]{254,255},new Object[]{"/del.png","/add.png"});
		new Style(1, 1, 1, 1, 1, 1, 2,defaultFont,0x00FFFFFF,null, new BorderPaint(-1,1),0x0096D7FF,new FillPaint(0x00C4C4C4),new BorderPaint(0x0096D7FF,1),null,null,null,null);
		styleAccent = new Style(1, 1, 1, 1, 1, 1, 3,defaultFont,0x00FFFFFF,null, new BorderPaint(-1,1),0x0096D7FF,new FillPaint(0x00C4C4C4),new BorderPaint(0x0096D7FF,1),null,null,null,null);
		// This value array mixes a Font, an Integer colour, a Boolean and a FillPaint, four
		// entries to match four keys.
		styleBadge = new Style(2, 2, 0, 2, 2, 14, 0,defaultFont,0x00FFFFFF,null, new BorderPaint(-1,1),-1,null,new BorderPaint(-1,1),null,null,new short[]{91,92,96,99},new Object[]{boldFont,new Integer(0x0066FFFF),new Boolean(true),new FillPaint(0x00707070)});
		new Style(0,0,0,0,0,0,2048,defaultFont,0x00FFFFFF,null, new BorderPaint(-1,1),-1,null,new BorderPaint(-1,1),null,null,null,null);
	}
}
