package com.almemex.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.almemex.global.Constants;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares page images to WeChat as one image message.
 */
public class ShareWXUtils {

    private static final int THUMB_WIDTH = 150;
    private IWXAPI api;

    public ShareWXUtils(Context context) {
        // Without WeChat's signature check, as the app's WXEntryActivity registers it.
        api = WXAPIFactory.createWXAPI(context, Constants.APP_ID, false);
        api.registerApp(Constants.APP_ID);
    }

    /**
     * Sends the images to a WeChat chat (scene 0) or to moments (scene 1). WeChat takes one image a
     * message, so several pages are joined top to bottom into one image. text becomes the
     * message's description; type names the target app, and only "wechat" is served here.
     */
    public void setShareImage(int scene, List<String> paths, String text, String type) {
        List<Bitmap> pages = new ArrayList<>();
        int width = 0;
        int height = 0;
        for (String path : paths) {
            Bitmap page = BitmapFactory.decodeFile(path);
            if (page != null) {
                pages.add(page);
                width = Math.max(width, page.getWidth());
                height += page.getHeight();
            }
        }
        if (pages.isEmpty()) {
            Log.e("lpf", "share " + type + ": no page image");
            return;
        }
        Bitmap image = pages.get(0);
        if (pages.size() > 1) {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            canvas.drawColor(Color.WHITE);
            int top = 0;
            for (Bitmap page : pages) {
                canvas.drawBitmap(page, 0, top, null);
                top += page.getHeight();
            }
        }
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(image));
        msg.description = text;
        // The first page, made small, is the preview.
        Bitmap first = pages.get(0);
        int thumbHeight = Math.max(1, first.getHeight() * THUMB_WIDTH / first.getWidth());
        msg.thumbData = WxTools.bitmapToBytes(Bitmap.createScaledBitmap(first, THUMB_WIDTH, thumbHeight, true));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        boolean sent = api.sendReq(req);
        Log.e("lpf", "share " + type + " scene " + scene + " sent>>>" + sent);
    }
}
