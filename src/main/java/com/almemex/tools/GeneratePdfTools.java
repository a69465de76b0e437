package com.almemex.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes page images into one PDF file, one page per image, each page the size of its image.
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
        PdfDocument document = new PdfDocument();
        int pageNumber = 1;
        for (String image : images) {
            Bitmap bitmap = BitmapFactory.decodeFile(image);
            if (bitmap == null) {
                continue;
            }
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), pageNumber++).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            page.getCanvas().drawColor(Color.WHITE);
            page.getCanvas().drawBitmap(bitmap, 0, 0, null);
            document.finishPage(page);
            bitmap.recycle();
        }
        File pdfFile = new File(pdfPath);
        if (!pdfFile.getParentFile().exists()) {
            pdfFile.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(pdfFile)) {
            document.writeTo(out);
        } catch (IOException e) {
            Log.e("lpf", "pdf not saved: " + pdfPath, e);
            document.close();
            return;
        }
        document.close();
        if (listener != null) {
            listener.onFinish();
        }
    }
}
