/*
 * Runs handwriting recognition over a list of stroke strings on a new background thread. It passes
 * each string in turn to the OCR SDK's online call and joins the texts in list order. The joined
 * text goes once to the listener, on that background thread.
 */
package com.almemex;

import com.wenba.sdk.OCR;

import java.util.List;

public class WriteRecgnizeTools {

	private  String app_id_value = "YOUR_APP_ID";
	private String app_key_value = "YOUR_APP_KEY";
	
	
	public  void Recgnize(final List<String> contents){
		final StringBuffer buffer=new StringBuffer();
		new Thread(new Runnable() {
            
			@Override
			public void run() {
				// The calls run one after another, so total time grows with the list. For
				// ["s1","s2"] the result is r1+r2, and an empty list sends "" to the listener.
				for (int i = 0; i < contents.size(); i++) {
					 OCR.RecognizeInputDesc input = new OCR.RecognizeInputDesc();
					 input.appid = app_id_value;
					 input.appkey = app_key_value;
					 input.type = "chi";
					 input.strokes = contents.get(i);
					 input.timeout = 1000 * 10;
					 OCR.RecognizeOutputDesc output = OCR.recognize_online_handwriting(input);
					  buffer.append(output.recognize_result);
				}
				 listener.recgnizeSuccess(buffer.toString());
			}
		}).start();
	}
    
    interface   writeRecgnizeListener{
      public void  recgnizeSuccess(String result);
    }
	
	public  void  setwriteRecgnizeListener(writeRecgnizeListener listener){
		 this.listener=listener;
	}
    private  writeRecgnizeListener listener;
	
	
}
