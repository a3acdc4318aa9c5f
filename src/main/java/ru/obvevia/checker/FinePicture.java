/*
 * Wraps one photo record and turns its base64 data into either a scaled Bitmap for display or a
 * .jpg file; the data is decoded again on every call and nothing is cached.
 */
package ru.obvevia.checker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * One photo of a violation from the photo server: a JPEG in "base64Value", named by "id".
 */
public class FinePicture {
    private static final String LOG_TAG = "DEBUG";
    private final JSONObject photo;

    public FinePicture(JSONObject photo) {
        this.photo = photo;
    }

    private byte[] getBytes() {
        return Base64.decode(photo.optString("base64Value"), Base64.DEFAULT);
    }

    // картинка, уменьшенная до maxWidth, если она шире и maxWidth больше 0
    public Bitmap getBitmap(int maxWidth) {
        byte[] bytes = getBytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null && maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            // Multiplying before dividing keeps the ratio in integers: 1600x1200 at maxWidth 800
            // gives 1200*800/1600 = 600.
            int height = bitmap.getHeight() * maxWidth / bitmap.getWidth();
            // The floor of 1 covers very flat pictures: 2000x1 at 800 would round to 0.
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, Math.max(height, 1), true);
        }
        return bitmap;
    }

    // сохраняем картинку в папку изображений приложения, при ошибке возвращаем null
    public File saveToFile(Activity activity) {
        try {
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File file = new File(dir, photo.optString("id") + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            // The decoded bytes are written unchanged, so the file holds the received JPEG without
            // re-encoding.
            out.write(getBytes());
            out.close();
            return file;
        } catch (Exception e) {
            Log.d(LOG_TAG, "Картинка не сохранена: " + e);
            return null;
        }
    }
}
