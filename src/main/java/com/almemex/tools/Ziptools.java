package com.almemex.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Ziptools {

    /**
     * Writes zip holding the one file src under its own name; true once written.
     */
    public static boolean compress(File src, File zip) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(src.getName()));
            Files.copy(src.toPath(), out);
            out.closeEntry();
        }
        return true;
    }

    /**
     * Unpacks the zip into its own folder and returns the path of the last file it held, or "" when
     * the zip can't be read.
     */
    public static String upZipFile(String zipPath) {
        File dir = new File(zipPath).getParentFile();
        String path = "";
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.isDirectory()) {
                    File file = new File(dir, new File(entry.getName()).getName());
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    path = file.getAbsolutePath();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return path;
    }
}
