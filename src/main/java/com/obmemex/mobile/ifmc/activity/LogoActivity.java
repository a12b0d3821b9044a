/*
 * Splash screen that shows a stored company logo, may start a logo download, and after two seconds
 * opens the main tab screen. onCreate reads the logo file name and the download flag from
 * DataManipulate. It decodes the logo from app-private storage with a sample size from
 * computeSampleSize, so the bitmap stays near 120000 pixels. It then schedules a Timer task that
 * starts IFMCMainTabActivity and finishes this activity, and onDestroy cancels that timer if the
 * screen goes away first.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.obmemex.mobile.ifmc.IFMCMainTabActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.service.DownloadLogoService;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LogoActivity extends Activity {
	private ImageView logoImg;//only show logo only
	/**
	 * Holds the flag read from DataManipulate; only a case-insensitive "TRUE" starts the download
	 * service.
	 */
	String needDownloadLogo = null;
	Bitmap decodedImg = null;
	private Timer swapperTimer = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		AppUtil.hideTitle(this);
		
		setContentView(R.layout.logo_new);
		logoImg = (ImageView)findViewById(R.id.logo_img);
		
		//============= For downloading logo =================
		DataManipulate manipulate = new DataManipulate(LogoActivity.this);
		String logoName = manipulate.getCompanyLogoFileName();

		// An empty name means no logo has been recorded, so nothing is drawn and only the download
		// check below runs.
		if(!"".equals(logoName)){
			//================== Start showing Logo ================= 
			if(getBaseContext().getFileStreamPath(logoName).exists()){
				if(!Constants.release){
					Log.d("IFMC", "Logo exist - Show");
				}
				
				FileInputStream in = null;
				
				try{
					if(!Constants.release){
						Log.d("IFMC", "Trying show company logo");
					}
					in = openFileInput(logoName);
					BitmapFactory.Options optionsSample = new BitmapFactory.Options();//to control jpg size
					// The first pass reads only outWidth and outHeight without allocating pixels,
					// so the scale can be chosen before the real decode.
					optionsSample.inJustDecodeBounds = true;//just get image size first
					BitmapFactory.decodeStream(in, null, optionsSample);
					
					// With no minimum side and a 120000-pixel cap, a 1000x800 logo gives
					// ceil(sqrt(800000/120000)) = 3. That rounds up to the power of two 4, so the
					// logo decodes at 250x200.
					optionsSample.inSampleSize = computeSampleSize(optionsSample, -1, 120000);
					optionsSample.inJustDecodeBounds = false;
					if(!Constants.release){
						Log.d("IFMC", "inSampleSize = " + optionsSample.inSampleSize);
					}
					
					// The bounds pass has consumed the stream and a FileInputStream cannot rewind,
					// so the file is closed and opened again for the full decode.
					in.close();
								
					in = openFileInput(logoName);
			         
					decodedImg = BitmapFactory.decodeStream(in,null, optionsSample);
					
					logoImg.setImageBitmap(decodedImg);
				}catch(FileNotFoundException e1){
					e1.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}finally {
				    // Closes whichever stream is still open, whether the second one after a good
				    // decode or one left by an exception.
				    if (in != null) {
				        try {in.close();} catch (IOException e) {e.printStackTrace();}
				    }
				}
	         }else{
	        	 if(!Constants.release){
	        		Log.d("IFMC", "Logo Not Exist");
	        	 }
	
	         }
		}else{
			if(!Constants.release){
				Log.d("IFMC", "Logo Not Exist, LogoName is empty");
			}
		}

		needDownloadLogo = manipulate.getNeedDownloadLogo();
         
		if(!Constants.release){
			Log.d("IFMC", "Need to download logo is " + needDownloadLogo);
		}

		// The flag is reset right after the service starts, so the download is requested once
		// until the stored flag is set to TRUE again.
		if (needDownloadLogo.equalsIgnoreCase("TRUE")) {
			if(!Constants.release){
				Log.d("IFMC", "Start DLS download service");
			}
			startService(new Intent(LogoActivity.this, DownloadLogoService.class));
			manipulate.setNeedDownloadLogo("FALSE");
			if(!Constants.release){
				Log.d("IFMC", "Need to download logo Flag is reset to FALSE");
			}
		}

		
		final TimerTask task = new TimerTask() {
			@Override
		    public void run() {
				Intent intent = new Intent(LogoActivity.this, IFMCMainTabActivity.class);
				startActivity(intent);
				finish();
		    }
  		};

  		// The timer runs as a daemon thread and fires once after 2000 ms. Finishing in the task
  		// keeps Back from returning to this splash.
  		swapperTimer = new Timer(true);
  	
  		swapperTimer.schedule(task, 2000);
	
	}


	@Override
	protected void onDestroy(){
		super.onDestroy();
		swapperTimer.cancel();
	}
	
	//============= for processing large jpg =======================
	public static int computeSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
	    // An initial size up to 8 becomes the next power of two (3 becomes 4, 5 becomes 8); above
	    // 8 it becomes the next multiple of 8 (10 becomes 16).
	    int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

	    int roundedSize;
	    if (initialSize <= 8) {
	        roundedSize = 1;
	        while (roundedSize < initialSize) {
	           roundedSize <<= 1;
	        }
	    } else {
	        roundedSize = (initialSize + 7) / 8 * 8;
	    }
	    return roundedSize;
	}

	/**
	 * lowerBound is the smallest scale keeping w*h/size² within maxNumOfPixels, and upperBound the
	 * largest keeping both sides at least minSideLength. A value of -1 disables either limit, with
	 * 128 as the default ceiling.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
	    double w = options.outWidth;
	    double h = options.outHeight;

	    int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
	    int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
	
	    if (upperBound < lowerBound) {
	         // return the larger one when there is no overlapping zone.
	         return lowerBound;
	    }
	
	    // With both limits off no scaling is used; with only a pixel cap the smallest qualifying
	    // scale wins; otherwise the minimum-side bound decides.
	    if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
	         return 1;
	    } else if (minSideLength == -1) {
	         return lowerBound;
	    } else {
	         return upperBound;
	    }
	}
}
