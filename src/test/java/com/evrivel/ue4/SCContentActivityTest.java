package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The content step started as the game's activity starts it, against a content server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SCContentActivityTest
{
	/**
	 * Unit for file sizes and the free space given to ContentLauncher.SetFreeSpace.
	 */
	private static final int MB = 1024 * 1024;

	private Context Ctx;
	private File PakDir;
	private HttpServer Server;
	/**
	 * Body by request path without the leading slash; server threads read it while the test
	 * writes, hence the concurrent map.
	 */
	private final Map<String, byte[]> Served = new ConcurrentHashMap<>();
	/**
	 * One entry per request: the name, plus a space and the Range header when one was sent; the
	 * handler threads append while the test reads.
	 */
	private final List<String> Requests = new CopyOnWriteArrayList<>();
	/**
	 * When false, a Range header is logged but ignored, and the whole body goes out as 200.
	 */
	private volatile boolean bRanges = true;
	/**
	 * A 640 KiB pak is ten 64 KiB chunks, so 300 ms pacing keeps it downloading for about 3 s,
	 * long enough to see the progress screen.
	 */
	private volatile int PaceMillis;
	/**
	 * A count of 0 lets responses pass at once; a test swaps in a count-1 latch to hold every
	 * response while the screen shows "Checking".
	 */
	private volatile CountDownLatch Gate = new CountDownLatch(0);
	private ActivityController<SCContentActivity> Screen;
	/**
	 * Screens collected by every Finish call in a test, so progress lines can be matched after the
	 * run.
	 */
	private final List<String> Seen = new ArrayList<>();

	@Before
	public void StartServer() throws Exception
	{
		Ctx = RuntimeEnvironment.getApplication();
		// The folder the activity installs into; tests read, plant and damage files here.
		PakDir = SCContentActivity.GetPakDir(Ctx);
		// Serves Served by name, once the Gate opens, in 64 KiB steps PaceMillis apart; a Range gets 206 when bRanges.
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		Server.createContext("/", Exchange ->
		{
			String Name = Exchange.getRequestURI().getPath().substring(1);
			String Range = Exchange.getRequestHeaders().getFirst("Range");
			Requests.add(Range == null ? Name : Name + " " + Range);
			byte[] Body = Served.get(Name);
			// Strips everything but the digits, so "bytes=131072-" gives 131072; with no Range, or
			// bRanges off, sending starts at 0.
			int From = Range != null && bRanges ? Integer.parseInt(Range.replaceAll("\\D", "")) : 0;
			try (OutputStream Out = Exchange.getResponseBody())
			{
				// Waiting before the headers means the client gets no status at all until the Gate
				// opens.
				Gate.await();
				// A 404 sends -1, meaning no body; a resume at 131072 of 655360 bytes sends 206
				// with 524288.
				Exchange.sendResponseHeaders(Body == null ? 404 : From > 0 ? 206 : 200, Body == null ? -1 : Body.length - From);
				for (int I = From; Body != null && I < Body.length; I += 65536)
				{
					Out.write(Body, I, Math.min(65536, Body.length - I));
					Out.flush();
					Thread.sleep(PaceMillis);
				}
			}
			catch (Exception E)
			{
				// the client went away
			}
		});
		// A cached pool gives each exchange its own thread, so a held or paced response does not
		// block the next request.
		Server.setExecutor(Executors.newCachedThreadPool());
		Server.start();
		Meta(SCContentActivity.META_MANIFEST_URL, "http://127.0.0.1:" + Server.getAddress().getPort() + "/manifest.json");
		// Every test starts on Wi-Fi with the disk's real free space.
		ContentLauncher.PreparePhone(false);
	}

	@After
	public void StopServer()
	{
		Server.stop(0);
		// versionChecksInSpanish changes the default locale; this restores it for later tests.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void enabledFollowsManifestUrl()
	{
		assertTrue(SCContentActivity.IsEnabled(Ctx));
		// A blank URL switches the step off.
		Meta(SCContentActivity.META_MANIFEST_URL, " ");
		assertFalse(SCContentActivity.IsEnabled(Ctx));
	}

	@Test
	public void installsThenFindsUpToDateThenUpdatesOnlyChangedFiles() throws Exception
	{
		byte[] Pak = Bytes(640 * 1024, 1);
		Publish("1", "a.pak", Pak, "a.sig", Bytes(100, 2));
		PaceMillis = 300;
		Gate = new CountDownLatch(1);
		Screen = ContentLauncher.Start();
		assertEquals("Checking for updates…", WaitFor("Checking"));
		// Opens the held manifest only after the checking screen has been seen.
		Gate.countDown();
		assertEquals(2, Finish());
		assertArrayEquals(Pak, Read("a.pak"));
		// The download with MB done / total, speed and time left.
		String Shown = String.join("\n", Seen);
		// One-digit MB done of 1 MB, a speed, and under ten seconds left.
		assertTrue(Shown, Shown.matches("(?s).*Downloading game data \\| \\d MB / 1 MB  ·  [\\d.]+ MB/s  ·  0:0\\d.*"));

		PaceMillis = 0;
		Requests.clear();
		// A file the manifest does not list is deleted, even on a run that fetches nothing and
		// ends with 1.
		new File(PakDir, "old.pak").createNewFile();
		assertEquals(1, Launch());
		assertEquals(List.of("manifest.json"), Requests);
		assertFalse(new File(PakDir, "old.pak").exists());

		byte[] Changed = Bytes(1000, 3);
		// a.pak keeps its hash, so only c.pak is fetched; a.sig is no longer listed and is
		// removed.
		Publish("2", "a.pak", Pak, "c.pak", Changed);
		Requests.clear();
		assertEquals(2, Launch());
		assertEquals(List.of("manifest.json", "c.pak"), Requests);
		assertArrayEquals(Changed, Read("c.pak"));
		assertFalse(new File(PakDir, "a.sig").exists());
	}

	@Test
	public void backQuitKeepsThePartAndTheNextRunResumesOrRestartsIt() throws Exception
	{
		byte[] First = Bytes(640 * 1024, 1);
		Publish("1", "a.pak", First);
		QuitMidDownload();
		assertEquals(2, Launch());
		// The resume asks for the rest from a nonzero offset of the kept a.pak.part.
		assertTrue(Requests.toString(), Last().matches("a\\.pak bytes=[1-9]\\d*-"));
		assertArrayEquals(First, Read("a.pak"));

		// A server that ignores the Range answers 200: the file starts over.
		byte[] Second = Bytes(640 * 1024, 2);
		Publish("2", "a.pak", Second);
		QuitMidDownload();
		// The request still carries a Range, but the server sends all bytes with 200 and the
		// client must start the file over.
		bRanges = false;
		assertEquals(2, Launch());
		assertTrue(Last().startsWith("a.pak bytes="));
		assertArrayEquals(Second, Read("a.pak"));

		// A .part of another hash is dropped, not resumed.
		byte[] Third = Bytes(640 * 1024, 3);
		// The part belongs to version 3's bytes; version 4 has another hash, so the request
		// carries no Range.
		Publish("3", "a.pak", Bytes(640 * 1024, 4));
		QuitMidDownload();
		Publish("4", "a.pak", Third);
		assertEquals(2, Launch());
		assertEquals("a.pak", Last());
		assertArrayEquals(Third, Read("a.pak"));
	}

	@Test
	public void recreatedScreenKeepsTheRunningJob() throws Exception
	{
		Publish("1", "a.pak", Bytes(640 * 1024, 1));
		PaceMillis = 300;
		Screen = ContentLauncher.Start();
		WaitFor("Downloading game data");
		Screen.recreate();
		assertEquals(2, Finish());
		// The rebuilt screen attaches to the running download instead of fetching a.pak again.
		assertEquals(List.of("manifest.json", "a.pak"), Requests);
	}

	@Test
	public void badChecksumIsRetriedWithCountdownThenOffersRetryAndQuit() throws Exception
	{
		byte[] Pak = Bytes(1000, 1);
		Publish("1", "a.pak", Pak);
		// Served bytes no longer match the published hash, so every try fails its checksum.
		Served.put("a.pak", Bytes(1000, 2));
		Screen = ContentLauncher.Start();
		assertTrue(WaitFor("Retrying in 3 s").startsWith("Downloading game data"));
		String Error = WaitFor("Could not download the game data");
		assertEquals("Could not download the game data | a.pak: checksum mismatch, downloading again | ◇  Retry | ◇  Quit", Error);
		// the first try and five automatic retries
		assertEquals(6, Requests.stream().filter("a.pak"::equals).count());
		// Correct bytes again, so the manual Retry succeeds.
		Served.put("a.pak", Pak);
		Click("Retry");
		assertEquals(2, Finish());
	}

	@Test
	public void offlineStartWithInstalledContentGivesResult1AtOnceButNotOnceAnUpdateBegan() throws Exception
	{
		Publish("1", "a.pak", Bytes(1000, 1));
		assertEquals(2, Launch());
		// An update whose download fails, then no network: after the retries an error, not Result 2 on the old data.
		Publish("2", "a.pak", Bytes(1000, 2));
		// a.pak now answers 404, so the update fails and retries.
		Served.remove("a.pak");
		Screen = ContentLauncher.Start();
		WaitFor("Retrying in");
		Server.stop(0);
		// With the server down the update ends on the error screen, not on the old data.
		WaitFor("Could not download the game data");
		long Start = System.currentTimeMillis();
		// A fresh start with installed content and no server ends with 1 within 3 s.
		assertEquals(1, Launch());
		assertTrue(System.currentTimeMillis() - Start < 3000);
	}

	@Test
	public void meteredNetworkAsksBeforeMoreThan50Mb() throws Exception
	{
		ContentLauncher.PreparePhone(true);
		// 51 MB of zeros over a mobile network exceeds the 50 MB limit that brings up the
		// question.
		Publish("1", "a.pak", new byte[51 * MB]);
		Screen = ContentLauncher.Start();
		assertTrue(WaitFor("You are not on Wi-Fi").endsWith("| 51 MB | ◇  Download | ◇  Quit"));
		Click("Download");
		assertEquals(2, Finish());
	}

	@Test
	public void noSpaceShowsTheShortfallAndOldFilesAreFreedWhenThatIsEnoughUnlessThePlayerQuits() throws Exception
	{
		Publish("1", "a.pak", Bytes(MB, 1));
		assertEquals(2, Launch());
		Publish("2", "b.pak", Bytes(MB, 2));
		// Room only once a.pak goes, but the player quits while checking: a.pak stays and nothing is fetched.
		ContentLauncher.SetFreeSpace(200 * MB + MB / 2);
		Gate = new CountDownLatch(1);
		Screen = ContentLauncher.Start();
		WaitFor("Checking");
		BackQuit();
		Gate.countDown();
		// Gives the worker time to act after the Gate opens, which it must not do once the player
		// has quit.
		Thread.sleep(1000);
		assertTrue(new File(PakDir, "a.pak").exists());
		assertFalse(Requests.toString(), Requests.contains("b.pak"));
		// 1 MB to fetch + 200 MB margin - 100 MB free - 1 MB of old files
		ContentLauncher.SetFreeSpace(100 * MB);
		Screen = ContentLauncher.Start();
		assertTrue(WaitFor("Not enough space").endsWith("| 100 MB | ◇  Retry | ◇  Quit"));
		ContentLauncher.SetFreeSpace(200 * MB + MB / 2);
		Click("Retry");
		assertEquals(2, Finish());
		// After Retry a.pak is freed to make room, and b.pak is installed.
		assertFalse(new File(PakDir, "a.pak").exists());
	}

	@Test
	public void versionChecksInSpanish() throws Exception
	{
		Locale.setDefault(new Locale("es"));
		// A higher minimum app version and an unknown content format both ask for an app update
		// and end with 3.
		for (String Manifest : new String[] { "minApkVersionCode: 2", "contentFormat: 2" })
		{
			Served.put("manifest.json", ("{version: '1', files: [], " + Manifest + "}").getBytes("UTF-8"));
			Screen = ContentLauncher.Start();
			assertEquals("Actualiza el juego: instala la nueva versión de la aplicación. | ◇  Salir", WaitFor("Salir"));
			Click("Salir");
			assertEquals(3, ContentLauncher.Result(Screen));
		}
		// Format 0 means no data published yet, which offers Retry; publishing then retrying
		// installs.
		Served.put("manifest.json", "{version: '1', files: [], contentFormat: 0}".getBytes("UTF-8"));
		Screen = ContentLauncher.Start();
		assertEquals("Datos para esta versión aún no publicados. Inténtalo más tarde. | ◇  Reintentar | ◇  Salir", WaitFor("Salir"));
		Publish("1", "a.pak", Bytes(1000, 1));
		Click("Reintentar");
		assertEquals(2, Finish());
	}

	@Test
	public void failedPakIsFetchedAgainWhenDamagedAndRefusedWhenIntact() throws Exception
	{
		Publish("1", "a.pak", Bytes(1000, 1), "a.sig", Bytes(100, 2));
		assertEquals(2, Launch());
		// Overwriting a.sig with zeros breaks its hash.
		Files.write(new File(PakDir, "a.sig").toPath(), new byte[100]);
		// The bad list names the pak with a folder and in capitals; the run then fetches only
		// a.sig.
		Files.write(new File(PakDir, "sc_pak_bad.txt").toPath(), "Paks/A.PAK\n".getBytes("UTF-8"));
		Requests.clear();
		assertEquals(2, Launch());
		assertEquals(List.of("manifest.json", "a.sig"), Requests);

		// With the pak named while every file is intact, the screen refuses, and Retry ends with
		// 1.
		Files.write(new File(PakDir, "sc_pak_bad.txt").toPath(), "a.pak".getBytes("UTF-8"));
		Screen = ContentLauncher.Start();
		WaitFor("This version of the app cannot read the game data");
		Click("Retry");
		assertEquals(1, Finish());
	}

	// helpers

	private void Meta(String Key, String Value)
	{
		// Sets the activity's meta-data in Robolectric's package info, where IsEnabled and the
		// activity read it.
		shadowOf(Ctx.getPackageManager()).getInternalMutablePackageInfo(Ctx.getPackageName())
			.applicationInfo.metaData.putString(Key, Value);
	}

	/** Serves the files (name, bytes, ...) and a format 1 manifest of them, named with a folder that is dropped. */
	private void Publish(String Version, Object... Entries) throws Exception
	{
		JSONArray List = new JSONArray();
		for (int I = 0; I < Entries.length; I += 2)
		{
			byte[] Body = (byte[]) Entries[I + 1];
			Served.put((String) Entries[I], Body);
			StringBuilder Hex = new StringBuilder();
			for (byte B : MessageDigest.getInstance("SHA-256").digest(Body))
			{
				// Upper-case hex of each SHA-256 byte, for the manifest's sha256 field.
				Hex.append(String.format("%02X", B));
			}
			// The name carries a Paks/ folder; the url is the bare name the server looks up in
			// Served.
			List.put(new JSONObject().put("name", "Paks/" + Entries[I]).put("size", Body.length)
				.put("sha256", Hex).put("url", Entries[I]));
		}
		Served.put("manifest.json", new JSONObject().put("version", Version).put("contentFormat", 1)
			.put("minApkVersionCode", 1).put("files", List).toString().getBytes("UTF-8"));
	}

	private static byte[] Bytes(int Size, long Seed)
	{
		byte[] Out = new byte[Size];
		// The same seed gives the same bytes, and different seeds give different hashes.
		new Random(Seed).nextBytes(Out);
		return Out;
	}

	private byte[] Read(String Name) throws Exception
	{
		return Files.readAllBytes(new File(PakDir, Name).toPath());
	}

	private String Last()
	{
		// Throws when no request was logged.
		return Requests.get(Requests.size() - 1);
	}

	private int Launch()
	{
		Screen = ContentLauncher.Start();
		return Finish();
	}

	private int Finish()
	{
		// Allows 20 s for the screen to finish before the Result is read.
		Seen.addAll(ContentLauncher.RunUntilFinished(Screen, 20000));
		return ContentLauncher.Result(Screen);
	}

	private String Await(BooleanSupplier Done)
	{
		// A 120 s deadline; on timeout the assertion message is the current screen text, and each
		// pass idles the looper and sleeps 20 ms.
		for (long End = System.currentTimeMillis() + 120000; !Done.getAsBoolean(); ContentLauncher.Idle(20))
		{
			assertTrue(ContentLauncher.ScreenText(Screen), System.currentTimeMillis() < End);
		}
		return ContentLauncher.ScreenText(Screen);
	}

	private String WaitFor(String Text)
	{
		return Await(() -> ContentLauncher.ScreenText(Screen).contains(Text));
	}

	private void Click(String Label)
	{
		ArrayList<View> Found = new ArrayList<>();
		// Options are drawn as "◇  " plus the label; get(0) throws when no such option is shown.
		Screen.get().getWindow().getDecorView().findViewsWithText(Found, "◇  " + Label, View.FIND_VIEWS_WITH_TEXT);
		Found.get(0).performClick();
	}

	/** Starts a paced download and, once the .part has bytes, quits with Back and its confirm: Result 3, .part kept. */
	private void QuitMidDownload()
	{
		File Part = new File(PakDir, "a.pak.part");
		PaceMillis = 200;
		Screen = ContentLauncher.Start();
		// Quitting only after bytes reach the .part gives the next run something to resume or
		// discard.
		Await(() -> Part.length() > 0);
		BackQuit();
		assertTrue(Part.length() > 0);
		PaceMillis = 0;
	}

	/** Quits with Back and its confirm: Result 3. */
	private void BackQuit()
	{
		Screen.get().onBackPressed();
		AlertDialog Confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop the download and quit? What was downloaded is kept.", shadowOf(Confirm).getMessage().toString());
		Confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the quit's finish and Result are set before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ContentLauncher.Result(Screen));
	}
}
