package app.asset;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextMetrics
{
  private Font font = Font.getFont(0, 0, 8);
  private int glyphHeight;
  private int descent;

  /**
   * Returns null when the stream class cannot be loaded or created. Exceptions from open() other
   * than IOException propagate.
   */
  public static InputStream openAsset(Class paramClass, String paramString)
  {
    try
    {
      // open() may throw an undeclared IOException; this lets it be caught below
      if (false) {
        throw (IOException)null;
      }
      InputStream localInputStream = null;
      Object localObject;
      // The stream class depends on whether this system property is set. Either class must
      // implement AssetSource and extend InputStream.
      if (System.getProperty("net.iasolution.adapter.platform") == null)
        localObject = (AssetSource)Class.forName("app.asset.a").newInstance();
      else
        localObject = (AssetSource)Class.forName("jblend.adapter.util.AplixAssetsInputStream").newInstance();
      ((AssetSource)localObject).open(paramClass, paramString);
      localInputStream = (InputStream)localObject;
      return localInputStream;
    }
    catch (InstantiationException localInstantiationException) {
      localInstantiationException.printStackTrace();
      return null;
    } catch (IllegalAccessException localIllegalAccessException) {
      localIllegalAccessException.printStackTrace();
      return null;
    } catch (ClassNotFoundException localClassNotFoundException) {
      localClassNotFoundException.printStackTrace();
      return null;
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }return null;
  }

  public static TextMetrics create()
  {
    return new TextMetrics(8);
  }

  /**
   * The argument is unused; the font always comes from the field above.
   */
  private TextMetrics(int paramInt)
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

    int i = this.font.stringWidth(str);
    int j = this.font.getHeight();
    // The image is twice the font height, and the glyph's baseline sits at y = j, so both ascent
    // and descent fit.
    Image localImage = Image.createImage(i, j << 1);
    Graphics localGraphics = localImage.getGraphics();
    localGraphics.setFont(this.font);
    localGraphics.setColor(16777215);
    localGraphics.fillRect(0, 0, i, j << 1);
    localGraphics.setColor(0);
    // 4 | 0x40 is LEFT | BASELINE.
    localGraphics.drawString(str, 0, j, 4 | 0x40);

    // This parses as (i * j) << 1, meaning width times double height.
    int[] arrayOfInt = new int[i * j << 1];
    localImage.getRGB(arrayOfInt, 0, i, 0, 0, i, j << 1);

    int k = -1; int m = -1;

    for (int n = 0; n < j << 1; n++) {
      for (int i1 = 0; i1 < i; i1++)
      {
        // A pixel counts as ink when it is not opaque white, which is -1 as ARGB.
        if ((k == -1) && (arrayOfInt[(n * i + i1)] != -1)) {
          k = n;
        }
        if (arrayOfInt[(n * i + i1)] != -1) {
          m = n;
        }
      }
    }
    // With no ink found, fall back to the font height and a descent of 0.
    if ((k == -1) || (m == -1) || (m < k))
    {
      this.glyphHeight = this.font.getHeight();
      this.descent = 0;
      return;
    }
    this.glyphHeight = (m - k + 1);
    // Rows from the last ink row to the baseline. For example, baseline 12 and last ink row 10
    // give 2.
    this.descent = (j - m);
  }

  public final int getGlyphHeight()
  {
    return this.glyphHeight;
  }

  public final int getTextWidth(String paramString)
  {
    return this.font.stringWidth(paramString);
  }

  public final int getDescent()
  {
    return this.descent;
  }
}
