/*
 * Maps a numeric character id to a portrait PNG resource and loads it, keeping a one-entry static
 * cache of the last id and its image. A repeated id returns the cached Image, while a new id
 * replaces the cache.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class CharacterImageLoader {
	// Only the most recently requested portrait is kept
	private static Image cachedImage = null;
	private static int cachedId = -1;

	public static Image loadCharacterImage(int id) {
		Image ret = null;
		// A null cached image fails this test, so an unknown id or a failed load is retried on
		// every call instead of returning the cached null.
		if (id == cachedId && cachedImage != null) {
			return cachedImage;
		}
		// Ids are sparse: 119, 123 to 133 and anything else reach the default branch and yield
		// null.
		switch (id) {
		case 113:
			try {
				ret = Image.createImage("/character/raynus.png");
			} catch (IOException e) {
				// A missing or unreadable resource is only printed, leaving ret null for the
				// caller.
				e.printStackTrace();
			}
			break;
		case 114:
			try {
				ret = Image.createImage("/character/lonard.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 115:
			try {
				ret = Image.createImage("/character/nia.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 116:
			try {
				ret = Image.createImage("/character/hunt.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 117:
			try {
				ret = Image.createImage("/character/weiss.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 118:
			try {
				ret = Image.createImage("/character/bernheim.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 120:
			try {
				ret = Image.createImage("/character/domora.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 121:
			try {
				ret = Image.createImage("/character/zama.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 122:
			try {
				ret = Image.createImage("/character/lai.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 134:
			try {
				ret = Image.createImage("/character/owi.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 135:
			try {
				ret = Image.createImage("/character/esia.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case 136:
			try {
				ret = Image.createImage("/character/karton.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		default:
			ret = null;
			break;
		}
		// Updated even when ret is null, so a failed lookup still drops the previously cached
		// portrait.
		cachedId = id;
		cachedImage = ret;
		return ret;
	}
}
