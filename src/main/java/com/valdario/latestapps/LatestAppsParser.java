/*
 * Downloads an XML list of other apps and parses it with this object as the SAX handler. Each
 * app's title map, icon link and market link go into parallel lists that share indexes, and the
 * running package's own entry is left out. loadLatestApps drives the work: after a network parse
 * it loads an optional interstitial image and saves the XML, and if that fails it reparses the
 * saved copy. The callbacks pass per-element state through fields, so the startElement calls for
 * latestApp and appTitle must precede the endElement that commits the row.
 */
package com.valdario.latestapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.CupcakeLiveWallpaper.R;
import com.valdario.UIApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class LatestAppsParser extends DefaultHandler {

	int mode = 0;
	Context context;
	String iconLink;
	String marketLink;
	final String baseUrl = "http://wallpapers.example/content/LiveWallpapersAndBackgrounds/";
	String xmlUrl = "";
	String iconsUrl = "";
	HashMap appInfo;
	/**
	 * Kept equal to the size of each of the three parallel lists.
	 */
	public int appCount = 0;
	public ArrayList appInfoList = new ArrayList();
	public ArrayList iconLinks = new ArrayList();
	public ArrayList marketLinks = new ArrayList();
	boolean ownAppFound = false;
	boolean downloadFailed = false;
	public static Bitmap interstitialBitmap;
	public boolean hasInterstitial = false;
	HashMap interstitialInfo;

	private OnInterstitialListener listener;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	public String onStartAd;
	public String onExitAd;

	public interface OnInterstitialListener {
		public void onInterstitialLoaded();
	}

	public  LatestAppsParser(Context context, int mode,	OnInterstitialListener listener) {
		this.context = context;
		this.mode = mode;
		this.listener = listener;

		// Application-wide ad settings are the defaults; attributes on the latestApps element can
		// override them during parsing.
		onStartAd = UIApplication.fbInterstitialOnStart;
		onExitAd = UIApplication.fbInterstitialOnExit;

		xmlUrl = baseUrl + context.getString(R.string.latestAppXMLLoc);
		iconsUrl = baseUrl + "icons/";

		prefs = context.getSharedPreferences(UIApplication.prefsName,
				Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	/**
	 * If the package id after the last '=' of the primary market link equals this app's package
	 * (case ignored), the alternate icon and package are used instead. The chosen package id is
	 * committed under interstitialAdPackageName. The returned name is the text after the last '/',
	 * so .../icons/promo.png gives promo.png. A null map returns an empty string and writes
	 * nothing.
	 */
	String getInterstitialIconName(Context ctx, HashMap m) {
		String adIconName = "";

		if (m != null) {
			if (ctx.getPackageName().equalsIgnoreCase(
					((String) m.get("firstInterstitialMarketLink")).substring(
							((String) m.get("firstInterstitialMarketLink"))
									.lastIndexOf("=") + 1))) {
				adIconName = ((String) m.get("firstInterstitialAltIconLink"))
						.substring(((String) m
								.get("firstInterstitialAltIconLink"))
								.lastIndexOf("/") + 1);
				prefsEditor
						.putString(
								"interstitialAdPackageName",
								((String) m.get("firstInterstitialAltMarketLink"))
										.substring(((String) m
												.get("firstInterstitialAltMarketLink"))
												.lastIndexOf("=") + 1));
			} else {
				adIconName = ((String) m.get("firstInterstitialIconLink"))
						.substring(((String) m.get("firstInterstitialIconLink"))
								.lastIndexOf("/") + 1);
				prefsEditor
						.putString(
								"interstitialAdPackageName",
								((String) m.get("firstInterstitialMarketLink"))
										.substring(((String) m
												.get("firstInterstitialMarketLink"))
												.lastIndexOf("=") + 1));
			}
			prefsEditor.commit();
		}

		return adIconName;
	}

	/**
	 * Synchronized on this parser, so concurrent calls cannot interleave callbacks into the shared
	 * fields and lists.
	 */
	public synchronized void loadLatestApps(Context context) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ParserAdapter pa = new ParserAdapter(sp.getParser());
		pa.setContentHandler(this);

		InputStream is;
		File cacheDir = context.getFilesDir();
		File path = new File(cacheDir.getAbsolutePath() + File.separator
				+ context.getPackageName());
		if (!path.exists()) {
			path.mkdirs();
		}
		File f = new File(path, context
				.getString(R.string.latestAppXMLLoc));

		try {
			is = new URL(xmlUrl).openStream();
			InputSource input = new InputSource(is);
			input.setEncoding("UTF-8");
			pa.parse(input);
			if (hasInterstitial) {
				loadInterstitial(context,
						getInterstitialIconName(context, interstitialInfo));
			}

			// The XML is saved only after parsing and interstitial loading both succeed; an
			// exception from either skips the save.
			downloadFile(context, xmlUrl, f);
		} catch (Exception e) {
			// fall back to the cached copy of the list
			try {
				// If the network list parsed but the icon download then failed, appCount is
				// nonzero and downloadFailed is true. The network result is kept, and no
				// interstitial loads because hasInterstitial was cleared.
				if (!downloadFailed && appCount == 0) {
					InputSource input = new InputSource(new FileInputStream(
							f));
					input.setEncoding("UTF-8");
					pa.parse(input);
				}
				if (hasInterstitial) {
					loadInterstitial(
							context,
							getInterstitialIconName(context,
									interstitialInfo));
				}

			} catch (Exception e1) {
				// Any fallback failure, including a missing cache file, surfaces as a bare
				// Exception without its cause.
				throw new Exception();
			}
		}

		// An empty list counts as failure even when parsing succeeded.
		if (appCount == 0) {
			throw new Exception();
		}
	}

	void saveBitmap(Context context, Bitmap toSave, File f) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		toSave.compress(Bitmap.CompressFormat.PNG, 100, bos);

		// write the bytes in file
		f.createNewFile();

		FileOutputStream fos = new FileOutputStream(f);

		fos.write(bos.toByteArray());
		fos.flush();
		fos.close();
	}

	void loadInterstitial(Context context, String iconName) throws IOException {
		File cacheDir = context.getFilesDir();
		File path = new File(cacheDir.getAbsolutePath() + File.separator
				+ context.getPackageName() + File.separator + "interstitial");
		if (!path.exists()) {
			path.mkdirs();
		}

		File f = new File(path, iconName);

		// if icon is already cached
		if (f.exists()) {
			interstitialBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
		}	// if icon isn't cached, retrieve icon and save it to the cache
		else
		{
			InputStream in = null;
			try {
				in = (InputStream) new URL(iconsUrl + iconName).getContent();
				interstitialBitmap = BitmapFactory.decodeStream(in);
				in.close();

			} catch (IOException e) {
				// Clearing hasInterstitial before rethrowing stops the caller's fallback branch
				// from retrying this download.
				downloadFailed = true;
				hasInterstitial = false;
				throw new IOException();
			}

			if (interstitialBitmap != null) {
				// On screens narrower than 288 px, the image is shrunk to four fifths of the width
				// before it is cached.
				if (UIApplication.displayMetrics.widthPixels < 288) {
					interstitialBitmap = BitmapScaler.scaleBitmap(context,
							interstitialBitmap,
							UIApplication.displayMetrics.widthPixels * 4 / 5,
							UIApplication.displayMetrics.widthPixels * 4 / 5);
				}

				// The image is saved before the margin scaling below, so the cached file keeps the
				// downloaded or pre-shrunk size.
				saveBitmap(context, interstitialBitmap, f);
			}
		}

		if (interstitialBitmap != null) {
			// scale interstitial picture
			double diagonal;
			int margin;

			// The diagonal is in inches: 1080x1920 at 480 dpi gives about 2203 px, or 4.59 in, so
			// the margin is 10.
			diagonal = Math.sqrt(UIApplication.displayMetrics.widthPixels
					* UIApplication.displayMetrics.widthPixels + UIApplication.displayMetrics.heightPixels
					* UIApplication.displayMetrics.heightPixels)
					/ UIApplication.displayMetrics.densityDpi;

			if (diagonal >= 5 && diagonal < 8) {
				margin = 50;
			} else if (diagonal >= 8) {
				margin = 200;
			} else {
				margin = 10;
			}

			// The margin is multiplied by density, so at density 3 the margin of 10 becomes 30 px.
			// A portrait screen 1080 px wide then targets 1050 px, always based on the shorter
			// screen side.
			if (UIApplication.displayMetrics.heightPixels >= UIApplication.displayMetrics.widthPixels) {

				interstitialBitmap = BitmapScaler.scaleBitmap(context,
						interstitialBitmap, UIApplication.displayMetrics.widthPixels
								- (int) (margin * UIApplication.displayMetrics.density),
						UIApplication.displayMetrics.widthPixels
								- (int) (margin * UIApplication.displayMetrics.density));

			} else {
				interstitialBitmap = BitmapScaler.scaleBitmap(context,
						interstitialBitmap, UIApplication.displayMetrics.heightPixels
								- (int) (margin * UIApplication.displayMetrics.density),
						UIApplication.displayMetrics.heightPixels
								- (int) (margin * UIApplication.displayMetrics.density));

			}

			if (listener != null) {
				listener.onInterstitialLoaded();
			}
		}
	}

	/**
	 * After each byte is read, the file is reopened and overwritten with the whole buffer, so it
	 * ends up holding the complete response. An empty response never opens the file.
	 */
	public void downloadFile(Context context, String fileUrl,
			File file) throws IOException {
		URL url = new URL(fileUrl);
		InputStream inputStream = url.openStream();
		BufferedInputStream bufferedInputStream = new BufferedInputStream(
				inputStream);
		ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(5000);
		int current = 0;
		while ((current = bufferedInputStream.read()) != -1) {
			byteArrayBuffer.append((byte) current);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(byteArrayBuffer.toByteArray());
			fos.flush();
			fos.close();
		}
		bufferedInputStream.close();
	}

	/**
	 * Text content is ignored; all data comes from attributes.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {

	}

	@Override
	public void endElement(String uri, String localName, String name) {

		// Commits the row built by startElement unless its market link contains this app's package
		// name, with case ignored.
		if (name.equalsIgnoreCase("latestApp")) {
			if (!marketLink.toLowerCase().contains(
					context.getPackageName().toLowerCase())) {
				appInfoList.add(appInfo);
				iconLinks.add(iconLink);
				marketLinks.add(marketLink);
				appCount++;
			} else {
				ownAppFound = true;
			}
		} else if (name.equalsIgnoreCase("latestApps")) {
			// If this app was never listed, the last collected entry is dropped, so one entry is
			// left out whether or not the app appears.
			if (!ownAppFound) {
				appInfoList.remove(appInfoList.size() - 1);
				iconLinks.remove(iconLinks.size() - 1);
				marketLinks.remove(marketLinks.size() - 1);
				appCount--;
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) {

		// Missing link attributes become empty strings, so endElement can call contains on
		// marketLink.
		if (name.equalsIgnoreCase("latestApp")) {
			if (attributes.getValue("appIconLink") != null) {
				iconLink = attributes.getValue("appIconLink");
			} else {
				iconLink = "";
			}

			if (attributes.getValue("marketLink") != null) {
				marketLink = attributes.getValue("marketLink");
			} else {
				marketLink = "";
			}

		} else if (name.equalsIgnoreCase("appTitle")) {
			// A missing or empty attribute value falls back to the en attribute; for example,
			// en="Clock" de="" maps de to Clock.
			appInfo = new HashMap();
			int cnt = attributes.getLength();
			// Iterate through the list of attributes
			for (int i = 0; i < cnt; i++) {
				if (attributes.getValue(attributes.getQName(i).toString()) != null
						&& !attributes.getValue(attributes.getQName(i)
								.toString()).equalsIgnoreCase("")) {
					appInfo.put(attributes.getQName(i).toString(), attributes
							.getValue(attributes.getQName(i).toString()));
				} else {
					appInfo
							.put(attributes.getQName(i).toString(), attributes
									.getValue("en"));
				}
			}
		}
		// interstitial section
		else if (name.equalsIgnoreCase("latestApps")) {
			interstitialInfo = new HashMap();

			// fb banner interstitial listed in xml
			// 1.onStart
			if (attributes.getValue("fbInterstitialOnStart") != null) {
				onStartAd = attributes.getValue("fbInterstitialOnStart");
			}
			// fb banner interstitial listed in xml
			// onExit
			if (attributes.getValue("fbInterstitialOnExit") != null) {
				onExitAd = attributes.getValue("fbInterstitialOnExit");
			}

			// image interstitial listed in xml
			// parse attributes for first interstitial
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).startsWith("firstInterstitial")) {
					interstitialInfo.put(attributes.getQName(i).toString(),
							attributes.getValue(attributes.getQName(i)
									.toString()));
					hasInterstitial = true;
					onStartAd = "no";
				}
			}
			// end of interstitial section
		}
	}
}
