package lordavia.rndgroup.com.lordavia.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Paths of the app's folder on external storage and its children. Writing there needs
 * WRITE_EXTERNAL_STORAGE.
 */
public class DirectoryHelper {

    private static final String MAIN_FOLDER = "Lordavia";
    private static final String TEMP_IMAGES = "temp_images";

    /**
     * The app's folder on external storage. It is not created here.
     */
    public static String getDirectoryMain(Context context) {
        return Environment.getExternalStorageDirectory() + File.separator + MAIN_FOLDER;
    }

    /**
     * The child folder of the app's folder, made (with the app's folder) when missing.
     */
    public static String getDirectoryChild(Context context, String name) {
        File dir = new File(getDirectoryMain(context) + File.separator + name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The folder for temporary images (camera shots, crops), made when missing.
     */
    public static String getDirectoryTempImages(Context context) {
        return getDirectoryChild(context, TEMP_IMAGES);
    }

    /**
     * Deletes the child folder and everything in it.
     */
    public static void deleteDir(Context context, String name) {
        delete(new File(getDirectoryMain(context) + File.separator + name));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Deletes one file of the temp images folder.
     */
    public static void cleanFileInTemp(Context context, String fileName) {
        new File(getDirectoryTempImages(context) + File.separator + fileName).delete();
    }

    /**
     * Deletes every file of the temp images folder but the named one.
     */
    public static void cleanTempExcept(Context context, String fileName) {
        File[] files = new File(getDirectoryTempImages(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().equals(fileName)) {
                    file.delete();
                }
            }
        }
    }
}
