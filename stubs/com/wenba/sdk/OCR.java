package com.wenba.sdk;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the online handwriting recognition service's SDK (com.wenba.sdk.OCR), which can't be
 * had. It answers from the strokes it is given: the strokes are grouped into lines by their height
 * on the page, and the text tells how many strokes and points each line holds.
 */
public class OCR {
    public static final int OK = 0;
    public static final int ERROR_INPUT = 1;
    public static final int ERROR_TIMEOUT = 2;

    public static class RecognizeInputDesc {
        public String appid;
        public String appkey;
        public String type;
        /** Strokes split by ";", points by ",", a point's x and y by a space: "10 20,11 21;40 20". */
        public String strokes;
        /** Milliseconds the answer may take. */
        public int timeout;
    }

    public static class RecognizeOutputDesc {
        /** OK, ERROR_INPUT (strokes missing or unreadable) or ERROR_TIMEOUT. */
        public int error_code;
        /** One line of text a line of writing; null unless error_code is OK. */
        public String recognize_result;
    }

    public static RecognizeOutputDesc recognize_online_handwriting(RecognizeInputDesc input) {
        long start = System.currentTimeMillis();
        RecognizeOutputDesc output = new RecognizeOutputDesc();
        // Each stroke as {top, bottom, points}.
        List<double[]> strokes = new ArrayList<>();
        try {
            for (String stroke : input.strokes.split(";")) {
                if (stroke.trim().isEmpty()) {
                    continue;
                }
                double[] s = {Double.MAX_VALUE, -Double.MAX_VALUE, 0};
                for (String point : stroke.split(",")) {
                    double y = Double.parseDouble(point.trim().split(" +")[1]);
                    s[0] = Math.min(s[0], y);
                    s[1] = Math.max(s[1], y);
                    s[2]++;
                }
                strokes.add(s);
            }
        } catch (RuntimeException e) {
            strokes.clear();
        }
        if (strokes.isEmpty()) {
            output.error_code = ERROR_INPUT;
            return output;
        }
        strokes.sort((a, b) -> Double.compare(a[0], b[0]));
        StringBuilder text = new StringBuilder();
        int line = 0;
        double bottom = -Double.MAX_VALUE;
        int lineStrokes = 0;
        int linePoints = 0;
        for (double[] s : strokes) {
            // A stroke that starts below the current line's lowest point opens the next line.
            if (s[0] > bottom && lineStrokes > 0) {
                text.append("line ").append(++line).append(": ").append(lineStrokes).append(" strokes, ").append(linePoints).append(" points\n");
                lineStrokes = 0;
                linePoints = 0;
            }
            bottom = lineStrokes == 0 ? s[1] : Math.max(bottom, s[1]);
            lineStrokes++;
            linePoints += (int) s[2];
        }
        text.append("line ").append(++line).append(": ").append(lineStrokes).append(" strokes, ").append(linePoints).append(" points\n");
        if (System.currentTimeMillis() - start > input.timeout) {
            output.error_code = ERROR_TIMEOUT;
            return output;
        }
        output.error_code = OK;
        output.recognize_result = text.toString();
        return output;
    }
}
