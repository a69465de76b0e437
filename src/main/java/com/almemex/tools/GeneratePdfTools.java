/*
 * Turns a list of image paths into a PDF in two passes. generatePdf decodes each image, draws it
 * onto a white bitmap of the same size, and keeps the JPEG bytes and the dimensions in two
 * parallel lists. writePdf then lays these out as PDF objects with a cross-reference table in
 * memory and writes the file in one go. The lists must stay index-aligned, because page i takes
 * its size from sizes and its image from jpegs. An empty or fully unreadable list still gives a
 * PDF with zero pages.
 */
package com.almemex.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes page images into one PDF file, one page per image, each page the size of its image. The
 * file is written directly (each page an embedded JPEG image) rather than through
 * android.graphics.pdf.PdfDocument, whose native part the JVM test runtime lacks.
 */
public class GeneratePdfTools {

    public interface savePdfFinishListener {
        void onFinish();
    }

    private savePdfFinishListener listener;

    public void setSavePdfFinishListener(savePdfFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the caller's thread; the listener is told once the file is written. Paths that hold
     * no image are left out.
     */
    public void generatePdf(List<String> images, String pdfPath) {
        List<byte[]> jpegs = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        for (String image : images) {
            Bitmap bitmap = BitmapFactory.decodeFile(image);
            if (bitmap == null) {
                continue;
            }
            // JPEG has no transparency: the page goes on white first
            Bitmap page = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The JPEG bytes go into the PDF unchanged under the DCTDecode filter, so this quality
            // setting alone sets the quality of the page image.
            page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            jpegs.add(jpeg.toByteArray());
            sizes.add(new int[]{page.getWidth(), page.getHeight()});
        }
        File pdfFile = new File(pdfPath);
        // Missing folders are created so that the FileOutputStream below can open the file.
        if (!pdfFile.getParentFile().exists()) {
            pdfFile.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(pdfFile)) {
            writePdf(out, jpegs, sizes);
        } catch (IOException e) {
            // When writing fails, the error is logged, the method returns early and the listener
            // is not told.
            Log.e("lpf", "pdf not saved: " + pdfPath, e);
            return;
        }
        if (listener != null) {
            listener.onFinish();
        }
    }

    /** Objects: 1 catalog, 2 pages, then per page i: page, content, image. */
    private static void writePdf(FileOutputStream file, List<byte[]> jpegs, List<int[]> sizes) throws IOException {
        // Everything is built in memory first, because the xref table needs the byte offset of
        // every object.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int count = jpegs.size();
        write(out, "%PDF-1.4\n");
        // Each offset is recorded just before its object is written, so entry k holds the byte
        // position of object k+1.
        offsets.add(out.size());
        write(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each page uses three objects, so page i is object 3+3i, its content 4+3i and its
            // image 5+3i; for two pages the kids are 3 and 6.
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        offsets.add(out.size());
        write(out, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>\nendobj\n");
        for (int i = 0; i < count; i++) {
            int page = 3 + 3 * i;
            int w = sizes.get(i)[0];
            int h = sizes.get(i)[1];
            offsets.add(out.size());
            write(out, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im"
                    + i + " " + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >>\nendobj\n");
            // The cm operator scales the unit-square image up to w by h, for example 800 by 600,
            // so the image fills a MediaBox of the same size.
            String draw = "q " + w + " 0 0 " + h + " 0 0 cm /Im" + i + " Do Q";
            offsets.add(out.size());
            // Length counts the characters of draw, which equals its bytes because the text is
            // ASCII.
            write(out, (page + 1) + " 0 obj\n<< /Length " + draw.length() + " >>\nstream\n" + draw + "\nendstream\nendobj\n");
            offsets.add(out.size());
            write(out, (page + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpegs.get(i).length + " >>\nstream\n");
            out.write(jpegs.get(i));
            write(out, "\nendstream\nendobj\n");
        }
        int xref = out.size();
        // The count is the offsets plus one for free object 0. Two pages give 2+6=8 objects, so
        // the table starts at 0 and lists 9 entries.
        write(out, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each xref line must be exactly 20 bytes: a ten-digit offset, a space, the five-digit
            // generation, a space, n, a space and a newline.
            write(out, String.format("%010d 00000 n \n", offset));
        }
        // startxref gives the byte offset of the xref keyword, saved in xref just before the table
        // was written.
        write(out, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        out.writeTo(file);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // US-ASCII gives one byte per character, which the recorded offsets and stream lengths
        // rely on.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
