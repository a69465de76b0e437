package com.tqltech.tqlpencomm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/*
 * Stand-in for the pen SDK's file helper BLEFileUtil (com.tqltech.tqlpencomm.util): reads, writes,
 * appends and deletes text files (UTF-8).
 */
public class BLEFileUtil {

    /** The whole file as text. */
    public static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes content to path, after what it holds when append is true; true once written. */
    public static boolean writeFile(String path, String content, boolean append) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /** The file's lines. */
    public static List<String> readFileToList(String path) throws IOException {
        return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
    }

    /** Appends content as one line to fileName in dir. */
    public static void writeTxtToFile(String content, String dir, String fileName) {
        try {
            writeFile(new File(dir, fileName).getPath(), content + "\n", true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
