package app.asset;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextMetrics
{
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int glyphHeight;
  private int descent;

  /**
   * Returns null when the stream class cannot be loaded or created. Exceptions from open() other
   * than IOException propagate.
   */
  public static InputStream openAsset(Class owner, String name)
  {
    try
    {
      // open() may throw an undeclared IOException; this lets it be caught below
      if (false) {
        throw (IOException)null;
      }
      AssetSource source;
      // The stream class depends on whether this system property is set. Either class must
      // implement AssetSource and extend InputStream.
      if (System.getProperty("net.iasolution.adapter.platform") == null)
        source = (AssetSource)Class.forName("app.asset.a").newInstance();
      else
        source = (AssetSource)Class.forName("jblend.adapter.util.AplixAssetsInputStream").newInstance();
      source.open(owner, name);
      return (InputStream)source;
    }
    catch (InstantiationException e) {
      e.printStackTrace();
      return null;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      return null;
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
    }return null;
  }

  public static TextMetrics create()
  {
    return new TextMetrics(8);
  }

  /**
   * The argument is unused; the font always comes from the field above.
   */
  private TextMetrics(int size)
  {
    measureGlyphs();
  }

  public final Font getFont()
  {
    return this.font;
  }

  // Draws a sample glyph and scans its pixels to find the visible height and the space below it.
  private void measureGlyphs()
  {
    String str = "\u56fd";

    int width = this.font.stringWidth(str);
    int height = this.font.getHeight();
    // The image is twice the font height, and the glyph's baseline sits at y = height, so both
    // ascent and descent fit.
    Image image = Image.createImage(width, height << 1);
    Graphics g = image.getGraphics();
    g.setFont(this.font);
    g.setColor(16777215);
    g.fillRect(0, 0, width, height << 1);
    g.setColor(0);
    g.drawString(str, 0, height, Graphics.LEFT | Graphics.BASELINE);

    // This parses as (width * height) << 1, meaning width times double height.
    int[] pixels = new int[width * height << 1];
    image.getRGB(pixels, 0, width, 0, 0, width, height << 1);

    int top = -1; int bottom = -1;

    for (int y = 0; y < height << 1; y++) {
      for (int x = 0; x < width; x++)
      {
        // A pixel counts as ink when it is not opaque white, which is -1 as ARGB.
        if ((top == -1) && (pixels[(y * width + x)] != -1)) {
          top = y;
        }
        if (pixels[(y * width + x)] != -1) {
          bottom = y;
        }
      }
    }
    // With no ink found, fall back to the font height and a descent of 0.
    if ((top == -1) || (bottom == -1) || (bottom < top))
    {
      this.glyphHeight = this.font.getHeight();
      this.descent = 0;
      return;
    }
    this.glyphHeight = (bottom - top + 1);
    // Rows from the last ink row to the baseline. For example, baseline 12 and last ink row 10
    // give 2.
    this.descent = (height - bottom);
  }

  public final int getGlyphHeight()
  {
    return this.glyphHeight;
  }

  public final int getTextWidth(String text)
  {
    return this.font.stringWidth(text);
  }

  public final int getDescent()
  {
    return this.descent;
  }
}
