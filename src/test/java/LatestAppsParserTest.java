/*
 * Robolectric tests that write a latestApps.xml into a temporary folder, serve it over local HTTP
 * and run LatestAppsParser against it. They check the parsed titles and links, the exclusion of
 * OWN, the on-disk cache and offline fallback, and interstitial download, caching and scaling.
 * They also cover the ad flags and BitmapScaler. Each test loads through load(), which leaves the
 * previous served file in place when given null.
 */
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;
import com.valdario.UIApplication;
import com.valdario.latestapps.BitmapScaler;
import com.valdario.latestapps.LatestAppsParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Runs the module in the application of the manifest against stubs/WallpapersServer, reached through the proxy settings.
@RunWith(RobolectricTestRunner.class)
public class LatestAppsParserTest {

	/**
	 * The parser drops this package from the list and swaps its interstitial for the alt one.
	 */
	static final String OWN = "com.CupcakeLiveWallpaper";
	/**
	 * Two entries, one of them OWN, so appCount comes out as 1.
	 */
	static final String APPS = app("a.one", "en=\"One\"") + app(OWN, "en=\"Own\"");
	@Rule public TemporaryFolder root = new TemporaryFolder();
	UIApplication app = (UIApplication) RuntimeEnvironment.getApplication();
	File served, cache;
	HttpServer server;
	/**
	 * Set only by the callback handed to the parser; the interstitial tests use it to see whether
	 * an interstitial was loaded.
	 */
	boolean loaded;

	@Before public void start() throws Exception {
		// newFolder builds content/LiveWallpapersAndBackgrounds/icons, and getParentFile returns
		// LiveWallpapersAndBackgrounds, where latestApps.xml is written.
		served = root.newFolder("content", "LiveWallpapersAndBackgrounds", "icons").getParentFile();
		cache = new File(app.getFilesDir(), OWN);
		// Port 0 lets the OS pick a free port, read back below for the proxy setting.
		server = WallpapersServer.start(0, root.getRoot().getPath());
		// With these proxy properties, HTTP requests to any host reach the local server, which
		// answers by path alone.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After public void stop() {
		server.stop(0);
	}

	LatestAppsParser load(String attributes, String apps) throws Exception {
		// A null list keeps the file from the previous load, so offline tests reuse it.
		if (apps != null) {
			Files.writeString(new File(served, "latestApps.xml").toPath(), "<latestApps " + attributes + ">" + apps + "</latestApps>");
		}
		LatestAppsParser parser = new LatestAppsParser(app, 0, () -> loaded = true);
		parser.loadLatestApps(app);
		return parser;
	}

	/**
	 * Builds one entry with icon link i/<pkg>.png and a market link carrying pkg.
	 */
	static String app(String pkg, String titles) {
		return "<latestApp appIconLink=\"i/" + pkg + ".png\" marketLink=\"market://details?id=" + pkg + "\"><appTitle " + titles + "/></latestApp>";
	}

	/**
	 * Writes a blank PNG of the given size under icons/.
	 */
	void icon(String name, int width, int height) throws Exception {
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(new File(served, "icons/" + name)));
	}

	@Test public void readsListWithoutOwnAppAndCachesIt() throws Exception {
		LatestAppsParser p = load("", app("a.one", "en=\"One\" de=\"Eins\"") + app(OWN, "en=\"Own\"") + app("a.two", "en=\"Two\" de=\"\""));
		assertEquals(2, p.appCount);
		assertEquals(Map.of("en", "One", "de", "Eins"), p.appInfoList.get(0));
		// The empty de title takes the en value, "Two".
		assertEquals(Map.of("en", "Two", "de", "Two"), p.appInfoList.get(1));
		assertEquals(List.of("i/a.one.png", "i/a.two.png"), p.iconLinks);
		assertEquals(List.of("market://details?id=a.one", "market://details?id=a.two"), p.marketLinks);
		assertEquals(Files.readString(new File(served, "latestApps.xml").toPath()), Files.readString(new File(cache, "latestApps.xml").toPath()));

		// With OWN absent, only the first entry, a.one, is kept.
		p = load("", app("a.one", "en=\"One\"") + app("a.two", "en=\"Two\""));
		assertEquals(1, p.appCount);
		assertEquals(List.of("market://details?id=a.one"), p.marketLinks);
	}

	@Test public void offlineReadsCachedCopyElseThrows() throws Exception {
		// A list holding only OWN, with no cache yet, makes load throw.
		assertThrows(Exception.class, () -> load("", app(OWN, "en=\"Own\"")));
		load("", app("a.one", "en=\"One\"") + app("a.two", "en=\"Two\""));
		server.stop(0);
		// With the server stopped, the cached copy of the two-app list gives the same single
		// entry.
		assertEquals(List.of("market://details?id=a.one"), load("", null).marketLinks);
		new File(cache, "latestApps.xml").delete();
		// With neither server nor cache, load throws.
		assertThrows(Exception.class, () -> load("", null));
	}

	static String interstitial(String pkg, String iconName) {
		return "firstInterstitialIconLink=\"http://x/icons/" + iconName + "\" firstInterstitialMarketLink=\"market://details?id=" + pkg
				+ "\" firstInterstitialAltIconLink=\"http://x/icons/alt.png\" firstInterstitialAltMarketLink=\"market://details?id=a.alt\"";
	}

	@Test public void interstitialIsFetchedCachedAndScaled() throws Exception {
		icon("ad.png", 600, 300);
		LatestAppsParser p = load(interstitial("a.ad", "ad.png"), APPS);
		assertTrue(loaded);
		// A loaded interstitial sets onStartAd to "no".
		assertEquals("no", p.onStartAd);
		assertEquals("a.ad", app.getSharedPreferences(UIApplication.prefsName, 0).getString("interstitialAdPackageName", null));
		// On this screen the cached icon keeps its full 600 px width.
		assertEquals(600, BitmapFactory.decodeFile(new File(cache, "interstitial/ad.png").getPath()).getWidth());
		// 320x470 mdpi screen: 10 dp margin
		assertEquals(310, LatestAppsParser.interstitialBitmap.getWidth());
		// 310 px wide at the icon's 2:1 ratio gives 155 px.
		assertEquals(155, LatestAppsParser.interstitialBitmap.getHeight());

		server.stop(0);
		// Clearing the bitmap and flag shows that the offline load rebuilds them from the cache.
		LatestAppsParser.interstitialBitmap = null;
		loaded = false;
		p = load("", null);
		assertTrue(loaded && p.hasInterstitial);
		assertEquals(310, LatestAppsParser.interstitialBitmap.getWidth());
	}

	@Test @Config(qualifiers = "w240dp-h320dp")
	public void smallScreenCachesInterstitialAtFourFifthsOfItsWidth() throws Exception {
		icon("ad.png", 600, 300);
		load(interstitial("a.ad", "ad.png"), APPS);
		// 192 px is four fifths of the 240 dp screen width.
		assertEquals(192, BitmapFactory.decodeFile(new File(cache, "interstitial/ad.png").getPath()).getWidth());
	}

	@Test public void interstitialTakesAltForOwnAppAndSkipsMissingIcon() throws Exception {
		icon("alt.png", 50, 50);
		// The first interstitial names OWN, so the alt icon and package a.alt are used.
		load(interstitial(OWN, "ad.png"), APPS);
		assertTrue(loaded);
		assertEquals("a.alt", app.getSharedPreferences(UIApplication.prefsName, 0).getString("interstitialAdPackageName", null));
		assertTrue(new File(cache, "interstitial/alt.png").exists());

		loaded = false;
		// A missing icon yields no interstitial and no callback, yet the list still parses.
		LatestAppsParser p = load(interstitial("a.ad", "missing.png"), APPS);
		assertFalse(loaded || p.hasInterstitial);
		assertEquals(1, p.appCount);
	}

	@Test public void adSettingsStartFromDefaultsAndTakeTheList() throws Exception {
		// With no attributes, both flags keep the UIApplication defaults.
		LatestAppsParser p = load("", APPS);
		assertEquals(UIApplication.fbInterstitialOnStart, p.onStartAd);
		assertEquals(UIApplication.fbInterstitialOnExit, p.onExitAd);
		p = load("fbInterstitialOnStart=\"no\" fbInterstitialOnExit=\"no\"", APPS);
		assertEquals("no", p.onStartAd);
		assertEquals("no", p.onExitAd);
	}

	@Test public void scaleBitmapFitsTheBoxKeepingProportions() {
		// 400x200 in a 100x100 box scales to 100x50, and 20x10 scales up to the same size.
		Bitmap down = BitmapScaler.scaleBitmap(app, Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, 100);
		assertEquals(List.of(100, 50), List.of(down.getWidth(), down.getHeight()));
		Bitmap up = BitmapScaler.scaleBitmap(app, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), 100, 100);
		assertEquals(List.of(100, 50), List.of(up.getWidth(), up.getHeight()));
		// An immutable copy that already fills the box must come back without being recycled.
		Bitmap fits = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		assertFalse(BitmapScaler.scaleBitmap(app, fits, 100, 100).isRecycled());
	}
}
