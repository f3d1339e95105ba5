package com.evrivel.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Stand-in for the phone and the game's activity, which are not part of this project: run under Robolectric, it
 * gives the phone's free space and network, asks SCContentActivity.IsEnabled, starts SCContentActivity as the game's
 * activity does, and prints each new screen, the Result and the installed files.
 *
 * Not part of the test run: mvn -B -ntp test -Dtest=ContentLauncher [-Dmetered=true]
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLauncher
{
	@Test
	public void launch()
	{
		Context Ctx = RuntimeEnvironment.getApplication();
		PreparePhone(Boolean.getBoolean("metered"));
		if (!SCContentActivity.IsEnabled(Ctx))
		{
			System.out.println("content step off");
			return;
		}
		ActivityController<SCContentActivity> Screen = Start();
		RunUntilFinished(Screen, 600000);
		System.out.println("Result " + Result(Screen));
		File[] Files = SCContentActivity.GetPakDir(Ctx).listFiles();
		for (File F : Files != null ? Files : new File[0])
		{
			System.out.println(F.getName() + " " + F.length());
		}
	}

	/** The phone: the real disk's free space for the pak folder, and Wi-Fi unless a metered mobile network is asked for. */
	public static void PreparePhone(boolean bMetered)
	{
		Context Ctx = RuntimeEnvironment.getApplication();
		File PakDir = SCContentActivity.GetPakDir(Ctx);
		PakDir.mkdirs();
		SetFreeSpace(PakDir.getUsableSpace());
		ConnectivityManager Cm = (ConnectivityManager) Ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(Cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			bMetered ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static void SetFreeSpace(long Bytes)
	{
		int Blocks = (int) Math.min(Bytes / ShadowStatFs.BLOCK_SIZE, Integer.MAX_VALUE);
		ShadowStatFs.registerStats(SCContentActivity.GetPakDir(RuntimeEnvironment.getApplication()), Blocks, Blocks, Blocks);
	}

	/** Starts the content screen with an Intent, as the game's activity does before the engine boots. */
	public static ActivityController<SCContentActivity> Start()
	{
		return Robolectric.buildActivity(SCContentActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), SCContentActivity.class)).setup();
	}

	/** Runs the main looper until the screen finishes or the time is up; prints and returns each new screen. */
	public static List<String> RunUntilFinished(ActivityController<SCContentActivity> Screen, long Millis)
	{
		List<String> Screens = new ArrayList<>();
		for (long End = System.currentTimeMillis() + Millis; System.currentTimeMillis() < End; )
		{
			if (Screen.get().isFinishing())
			{
				break;
			}
			String Text = ScreenText(Screen);
			if (Screens.isEmpty() || !Screens.get(Screens.size() - 1).equals(Text))
			{
				System.out.println(Text);
				Screens.add(Text);
			}
			Idle(20);
		}
		return Screens;
	}

	/** Lets the screen's 250 ms refresh run, and real time pass for the worker. */
	public static void Idle(long Millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		try
		{
			Thread.sleep(Millis);
		}
		catch (InterruptedException E)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** The visible texts of the screen: status, detail and the options shown. */
	public static String ScreenText(ActivityController<SCContentActivity> Screen)
	{
		StringBuilder Out = new StringBuilder();
		CollectText(Screen.get().getWindow().getDecorView(), Out);
		return Out.toString();
	}

	private static void CollectText(View V, StringBuilder Out)
	{
		if (V.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (V instanceof TextView && ((TextView) V).getText().length() > 0)
		{
			Out.append(Out.length() > 0 ? " | " : "").append(((TextView) V).getText());
		}
		if (V instanceof ViewGroup)
		{
			for (int I = 0; I < ((ViewGroup) V).getChildCount(); I++)
			{
				CollectText(((ViewGroup) V).getChildAt(I), Out);
			}
		}
	}

	/** The int extra "Result" that the game's activity reads back, 0 when none was set. */
	public static int Result(ActivityController<SCContentActivity> Screen)
	{
		Intent Data = shadowOf(Screen.get()).getResultIntent();
		return Data != null ? Data.getIntExtra("Result", 0) : 0;
	}
}
