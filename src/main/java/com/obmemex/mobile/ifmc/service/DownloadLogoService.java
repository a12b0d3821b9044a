package com.obmemex.mobile.ifmc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.HttpDownloader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Downloads the company logo from the profile's logo URL into the app's files, records its file
 * name, URL and date (the HTTP date LoginActivity compares with the server's Last-Modified), then
 * stops.
 */
public class DownloadLogoService extends Service {
	private static final String LOGO_NAME = "companyLogo";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final DataManipulate data = new DataManipulate(this);
		new Thread(new Runnable() {
			public void run() {
				String url = data.getCompanyLogoUrl();
				String name = HttpDownloader.downloadFileAndSaveInternal(url, LOGO_NAME, DownloadLogoService.this);
				if (name != null) {
					SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
					httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
					data.setCompanyLogoFileName(name);
					data.setSavedCompanyLogoUrl(url);
					data.setSavedCompanyLogoDate(httpDate.format(new Date(getFileStreamPath(name).lastModified())));
					if (!Constants.release) Log.d("IFMC", "DownloadLogoService saved " + url + " as " + name);
				}
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}
}
