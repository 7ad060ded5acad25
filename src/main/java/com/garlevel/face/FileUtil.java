/*
 * Copies raw resources into the app's private ll_model directory so they can be read by path, and
 * offers two small file helpers. getRawFilePath maps each known resource id to a fixed file name,
 * streams the resource out in 4 KB chunks and records the absolute path. deleteFile removes a file
 * and then asks the media scanner to rescan that path. makeDir makes sure a directory exists.
 */
package com.garlevel.face;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtil {

    /**
     * Shared by FaceAr, FaceUtil and OCR, which rebuild model paths from this name instead of
     * using the returned array.
     */
    public static final String modelDir = "ll_model";

    public static String[] getRawFilePath(Context context, int... resId) {
        // Null or empty input returns null rather than an empty array.
        if (resId == null || resId.length == 0) {
            return null;
        }
        String[] paths = new String[resId.length];
        for (int i = 0; i < resId.length; i++) {
            // Each id is handled on its own. A failure, such as getIdentifier returning 0 for a
            // missing resource so that openRawResource throws, is printed and leaves paths[i]
            // null, while later ids are still copied.
            try {
                // 读取raw资源文件
                InputStream ins = context.getResources().openRawResource(
                        resId[i]);
                File dirFiles = context.getDir(modelDir,
                        Context.MODE_PRIVATE);
                // 将读取的内容，写入到模型目录的文件中
                File file = null;
                FileOutputStream fos = null;
                // Ids are compared with names looked up at run time. The first matching name picks
                // the file name and its extension, .bin for models and .xml for cascades.
                if (resId[i] == context.getResources().getIdentifier("angle_super_v1", "raw", context.getPackageName())) {
                    file = new File(dirFiles, "angle_super_v1.bin");
                } else if (resId[i] == context.getResources().getIdentifier("eye_close", "raw", context.getPackageName())) {
                    file = new File(dirFiles, "eye_close.bin");
                } else if (resId[i] == context.getResources().getIdentifier("eye_open", "raw", context.getPackageName())) {
                    file = new File(dirFiles, "eye_open.bin");
                } else if (resId[i] == context.getResources().getIdentifier("eye_svm", "raw", context.getPackageName())) {
                    file = new File(dirFiles, "eye_svm.bin");
                } else if (resId[i] == context.getResources().getIdentifier("lab", "raw", context.getPackageName())) {
                    file = new File(dirFiles, "lab.bin");
                } else if (resId[i] == context.getResources().getIdentifier("ll_md", "raw", context.getPackageName())) {
                    file = new File(dirFiles, "ll_md.bin");
                } else if (resId[i] == context.getResources().getIdentifier("ll_ss", "raw", context.getPackageName())) {
                    file = new File(dirFiles, "ll_ss.bin");
                } else if (resId[i] == context.getResources().getIdentifier("haarcascade_frontalface_alt2", "raw", context.getPackageName())) {
                    file = new File(dirFiles, "haarcascade_frontalface_alt2.xml");
                } else if (resId[i] == context.getResources().getIdentifier("lbpcascade_frontalface", "raw", context.getPackageName())) {
                    file = new File(dirFiles, "lbpcascade_frontalface.xml");
                } else if (resId[i] == context.getResources().getIdentifier("haarcascade_eye", "raw", context.getPackageName())) {
                    file = new File(dirFiles, "haarcascade_eye.xml");
                } else {
                    // Unknown ids are saved under their decimal value; for example, id 7 becomes
                    // the file "7".
                    file = new File(dirFiles, "" + resId[i]);
                }
                // Opening the stream truncates any existing file, so each call rewrites the copy.
                fos = new FileOutputStream(file);
                int len = -1;
                byte[] buf = new byte[4096];
                while ((len = ins.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                ins.close();
                fos.close();
                paths[i] = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return paths;
    }

    public static boolean deleteFile(Context ctx, String fileName) {
        File file = new File(fileName);
        // 如果文件路径所对应的文件存在，则直接删除
        if (file.exists()) {
            // Returns true only when the file existed and was deleted; only then is the path
            // broadcast for rescanning.
            if (file.delete()) {
                scanFileAsync(ctx, fileName);
                return true;
            }
        }
        return false;
    }

    private static void scanFileAsync(Context ctx, String filePath) {
        Intent scanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(filePath)));
        ctx.sendBroadcast(scanIntent);
    }

    public static boolean makeDir(String filePath) {
        File pathFile = new File(filePath);
        // Returns true when the directory was just created or already exists as a directory.
        // Returns false when the path is an existing file or mkdirs fails.
        if (!pathFile.exists()) {
            return pathFile.mkdirs();
        }
        return pathFile.isDirectory();
    }
}
