package flags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Country flag images, shipped as /flags/XX.png (ISO code) with the app's classes and decoded once.
 */
public class FlagImages {
	public static FlagImages instance;

	public final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	public static synchronized FlagImages getInstance() {
		if (instance == null) {
			instance = new FlagImages();
		}
		return instance;
	}

	/**
	 * The flag of a country code, or null when there is none.
	 */
	public synchronized Bitmap getBitmap(String code) {
		if (code == null) {
			return null;
		}
		if (!bitmaps.containsKey(code)) {
			Bitmap bitmap = null;
			try (InputStream in = FlagImages.class.getResourceAsStream("/flags/" + code + ".png")) {
				if (in != null) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			} catch (IOException e) {
				bitmap = null;
			}
			bitmaps.put(code, bitmap);
		}
		return bitmaps.get(code);
	}
}
