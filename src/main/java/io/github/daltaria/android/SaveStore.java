/*
 * Keeps save data as files in one folder and exchanges it as Base64 text: reads encode a file's
 * bytes, and writes decode the text back into bytes.
 */
package io.github.daltaria.android;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Save files kept as bare file names in one folder, passed to and from the game as Base64. */
public final class SaveStore {
    /**
     * May not exist until the first write creates it.
     */
    private final File dir;

    public SaveStore(File dir) {
        this.dir = dir;
    }

    public boolean exists(String name) {
        return new File(dir, name).isFile();
    }

    /** Returns null when the save is absent or cannot be read. */
    public String readBase64(String name) {
        File file = new File(dir, name);
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
            // NO_WRAP gives a single line with no line breaks.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean writeBase64(String name, String base64) {
        try {
            // Malformed Base64 throws inside the try, so the call returns false and no file is
            // written.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // Creates the folder on first use, and returns false when it cannot.
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(data);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean delete(String name) {
        // False when the file is absent or cannot be removed.
        return new File(dir, name).delete();
    }
}
