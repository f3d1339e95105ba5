package com.evrivel.ue4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCContentActivity extends Activity
// Pre-boot download and verification of paks, shown to the player.
// The manifest gives the content version, format and the files with
// their sizes, SHA-256 and URLs. File names are stripped of path
// elements. Each file is downloaded into a .part file, resumed where
// possible, and hashed before it replaces the installed one. Old files
// are removed after the new set is installed, or earlier when there is
// no room for both versions. A free space margin is kept on top of the
// download size.
{
	// Manifest contract
	public static final String META_MANIFEST_URL = "com.summercamp.content.ManifestUrl";
	public static final String META_CONTENT_FORMAT = "com.summercamp.content.Format";

	// One file listed in the manifest.
	private static class ContentFile
	{
		String Name;
		long Size;
		String Sha256;
		URL Url;
	}

	// 200 MB kept free on top of the download
	private static final long FREE_SPACE_MARGIN = 200L * 1024 * 1024;
	private static final int MAX_AUTO_RETRIES = 5;

	private static final String PREFS = "sc_content";
	private static final String PREF_VERSION = "version";
	private static final String PREF_FORMAT = "format";
	// Version the engine refused although its files were intact.
	private static final String PREF_REFUSED_VERSION = "refused_version";

	// Marker left next to the paks when the engine reports a failed pak.
	// The contents are not trusted: only the name part of the text is used.
	private static final String PAK_FAILURE_MARKER = "sc_pak_bad.txt";

	// State drawn by the UI
	private static final int STATE_CHECKING = 0;
	private static final int STATE_ASK_METERED = 1;
	private static final int STATE_DOWNLOADING = 2;
	private static final int STATE_VERIFYING = 3;
	private static final int STATE_DONE = 4;
	private static final int STATE_ERROR = 5;
	private static final int STATE_NEED_APK_UPDATE = 6;
	private static final int STATE_NO_SPACE = 7;
	// The manifest offers an older content format than this APK reads:
	// the data for this version is not published yet.
	private static final int STATE_CONTENT_PENDING = 8;

	private static class Job
	{
		volatile int State = STATE_CHECKING;
		volatile String Error = "";
		volatile long BytesDone;
		volatile long BytesTotal;
		volatile long NeededBytes;
		volatile double BytesPerSecond;
		volatile long RetryAtMillis;
		volatile boolean bMeteredAccepted;
		volatile boolean bCancelled;
		// Set once downloading began; Done then reports 2 instead of 1.
		volatile boolean bDownloaded;
		Thread Worker;
		final Object Lock = new Object();
	}

	private static Job CurrentJob;

	// background menu state

	private static final int COLOR_HEADER = Color.rgb(0x9A, 0x95, 0x80);
	private static final int COLOR_TEXT = Color.rgb(0xB4, 0xAF, 0x98);
	private static final int COLOR_LINE = Color.rgb(0x61, 0x5F, 0x57);
	private static final int COLOR_BAR_TRACK = Color.argb(0xC8, 0x1A, 0x06, 0x05);
	private static final int COLOR_BAR_FRAME = Color.rgb(0x7A, 0x18, 0x10);
	private static final int COLOR_BAR_FILL_LIGHT = Color.rgb(0xB5, 0x28, 0x1C);
	private static final int COLOR_BAR_FILL_DARK = Color.rgb(0x6E, 0x0D, 0x07);

	private final Handler UiHandler = new Handler();
	private TextView StatusText;
	private TextView DetailText;
	private ProgressBar Bar;
	private TextView ContinueButton;
	private TextView RetryButton;
	private TextView QuitButton;
	private boolean bFinishing;

	private final Runnable Refresh = new Runnable()
	{
		@Override
		public void run()
		{
			Job J = CurrentJob;
			if (J == null)
			{
				return;
			}
			int State = J.State;
			// Only the options that the state allows: Continue asks for consent,
			// Retry follows an error, a lack of space or data still missing,
			// Quit stays available while waiting.
			ContinueButton.setVisibility(State == STATE_ASK_METERED ? View.VISIBLE : View.GONE);
			RetryButton.setVisibility(State == STATE_ERROR || State == STATE_NO_SPACE || State == STATE_CONTENT_PENDING ? View.VISIBLE : View.GONE);
			QuitButton.setVisibility(State == STATE_ASK_METERED || State == STATE_ERROR
				|| State == STATE_NO_SPACE || State == STATE_NEED_APK_UPDATE || State == STATE_CONTENT_PENDING ? View.VISIBLE : View.GONE);
			Bar.setVisibility(State == STATE_DOWNLOADING || State == STATE_VERIFYING ? View.VISIBLE : View.INVISIBLE);

			if (J.BytesTotal > 0)
			{
				// The bar's max is 1000: 150 MB done of 600 MB gives 250.
				Bar.setProgress((int) (1000.0 * J.BytesDone / J.BytesTotal));
			}

			switch (State)
			{
			case STATE_CHECKING:
				StatusText.setText(T("checking"));
				DetailText.setText(RetryText(J));
				break;
			case STATE_ASK_METERED:
				StatusText.setText(T("metered"));
				DetailText.setText(Mb(J.NeededBytes));
				break;
			case STATE_DOWNLOADING:
				StatusText.setText(T("downloading"));
				// While waiting for a retry the countdown is shown instead
				// of the progress numbers.
				DetailText.setText(J.RetryAtMillis > System.currentTimeMillis()
					? RetryText(J)
					: Mb(J.BytesDone) + " / " + Mb(J.BytesTotal) + Speed(J));
				break;
			case STATE_VERIFYING:
			{
				StatusText.setText(T("verifying"));
				// Percent for the text, from the same counters as the bar.
				long Percent = J.BytesTotal > 0 ? 100 * J.BytesDone / J.BytesTotal : 0;
				DetailText.setText(Percent + "%");
				break;
			}
			case STATE_DONE:
				// 2 tells the caller content was downloaded in this run, 1 that it was already
				// present.
				Finish(J.bDownloaded ? 2 : 1);
				return;
			case STATE_ERROR:
				StatusText.setText(T("error"));
				DetailText.setText(J.Error);
				break;
			case STATE_NEED_APK_UPDATE:
				StatusText.setText(T("apk_update"));
				DetailText.setText("");
				break;
			case STATE_NO_SPACE:
				StatusText.setText(T("no_space"));
				DetailText.setText(Mb(J.NeededBytes));
				break;
			case STATE_CONTENT_PENDING:
				StatusText.setText(T("content_pending"));
				DetailText.setText("");
				break;
			}
			// Polls the job every 250 ms. The DONE branch returns above without posting again.
			UiHandler.postDelayed(this, 250);
		}
	};

	// activity

	public static boolean IsEnabled(Context Ctx)
	{
		// A missing or blank manifest URL in the metadata turns the download step off.
		return GetManifestUrl(Ctx).length() > 0;
	}

	@Override
	protected void onCreate(Bundle SavedInstanceState)
	{
		super.onCreate(SavedInstanceState);

		// Fullscreen, and the screen stays on during the download.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		BuildUi();

		// The job is static and survives the activity being recreated;
		// a failed or finished one is started again.
		boolean bStart = CurrentJob == null
			|| CurrentJob.State == STATE_ERROR
			|| CurrentJob.State == STATE_DONE;
		// Waiting and running jobs are kept, so rotation shows the same state. A no-space or
		// pending job is restarted only through Retry.
		if (bStart)
		{
			StartJob();
		}
		UiHandler.post(Refresh);
	}

	private void StartJob()
	{
		Job NewJob = new Job();
		CurrentJob = NewJob;
		final Context AppContext = getApplicationContext();
		NewJob.Worker = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				RunJob(AppContext, NewJob);
			}
		}, "SCContentDownload");
		NewJob.Worker.start();
	}

	@Override
	protected void onDestroy()
	{
		// Does not cancel the job: rotation must not restart the download.
		UiHandler.removeCallbacks(Refresh);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back asks before quitting.
		AlertDialog.Builder Builder = new AlertDialog.Builder(this);
		Builder.setMessage(T("quit_confirm"));
		Builder.setPositiveButton(T("quit"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface Dialog, int Which)
			{
				Quit();
			}
		});
		Builder.setNegativeButton(T("continue"), null);
		Builder.show();
	}

	private void Quit()
	{
		if (CurrentJob != null)
		{
			// The flag is set before the notify, so a woken waiter sees it.
			CurrentJob.bCancelled = true;
			synchronized (CurrentJob.Lock)
			{
				CurrentJob.Lock.notifyAll();
			}
		}
		Finish(3);
	}

	private void Finish(int ResultCode)
	{
		// Quit and the DONE state can both reach this; the result is set only once.
		if (bFinishing)
		{
			return;
		}
		bFinishing = true;

		Intent Data = new Intent();
		Data.putExtra("Result", ResultCode);
		setResult(Activity.RESULT_OK, Data);
		// The job is kept when the content is ready (1, 2), dropped otherwise.
		if (ResultCode != 1 && ResultCode != 2)
		{
			CurrentJob = null;
		}
		finish();
	}

	// background

	private void BuildUi()
	{
		// Menu font from the assets; a missing file falls back to the default.
		Typeface MenuFont = Typeface.DEFAULT;
		try
		{
			MenuFont = Typeface.createFromAsset(getAssets(), "sc_font_regular.ttf");
		}
		catch (Exception E)
		{
			Log("menu font missing: " + E);
		}
		FrameLayout Root = new FrameLayout(this);
		Root.setBackgroundColor(Color.BLACK);

		// Background picture, center-cropped, decoded as RGB_565 to save memory.
		try
		{
			InputStream In = getAssets().open("sc_loading_bg.jpg");
			BitmapFactory.Options Opts = new BitmapFactory.Options();
			Opts.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap Picture = BitmapFactory.decodeStream(In, null, Opts);
			In.close();
			ImageView Background = new ImageView(this);
			Background.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Background.setImageBitmap(Picture);
			Root.addView(Background, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		}
		catch (Exception E)
		{
			// A menu without image is still a menu.
			Log("background missing: " + E);
		}

		// A dark shade from the lower left, where the text sits.
		View Shade = new View(this);
		Shade.setBackground(new GradientDrawable(
			GradientDrawable.Orientation.BL_TR,
			new int[]
			{
				Color.argb(0xEB, 0, 0, 0),
				Color.argb(0x96, 0, 0, 0),
				Color.argb(0x46, 0, 0, 0)
			}));
		Root.addView(Shade, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));

		int ScreenWidth = getResources().getDisplayMetrics().widthPixels;

		// Title image, centred at half the screen width.
		try
		{
			InputStream In = getAssets().open("sc_logo.png");
			Bitmap LogoBitmap = BitmapFactory.decodeStream(In);
			In.close();
			ImageView Logo = new ImageView(this);
			Logo.setImageBitmap(LogoBitmap);
			Logo.setAdjustViewBounds(true);
			FrameLayout.LayoutParams LogoParams = new FrameLayout.LayoutParams(
				(int) (ScreenWidth * 0.50f),
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
			LogoParams.bottomMargin = Dp(40);
			Root.addView(Logo, LogoParams);
		}
		catch (Exception E)
		{
			// A menu without title is still a menu.
			Log("logo missing: " + E);
		}

		// Bottom-left column: progress, then the menu options.
		LinearLayout Column = new LinearLayout(this);
		Column.setOrientation(LinearLayout.VERTICAL);

		StatusText = new TextView(this);
		StatusText.setTypeface(MenuFont);
		StatusText.setTextColor(COLOR_HEADER);
		StatusText.setTextSize(28);
		StatusText.setShadowLayer(6, 0, 2, Color.BLACK);
		Column.addView(StatusText);

		View Line = new View(this);
		Line.setBackground(new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			new int[] { COLOR_LINE, COLOR_LINE, Color.argb(0, 0x61, 0x5F, 0x57) }));
		LinearLayout.LayoutParams LineParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Dp(1)));
		LineParams.bottomMargin = Dp(18);
		Column.addView(Line, LineParams);

		Bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		Bar.setMax(1000);
		Bar.setProgressDrawable(MakeBarDrawable());
		Column.addView(Bar, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, Dp(12)));

		DetailText = new TextView(this);
		DetailText.setTypeface(MenuFont);
		DetailText.setTextColor(COLOR_TEXT);
		DetailText.setTextSize(17);
		DetailText.setShadowLayer(4, 0, 1, Color.BLACK);
		DetailText.setPadding(0, Dp(10), 0, Dp(6));
		Column.addView(DetailText);

		// Options in a row. The set changes with the state, the menu shows only
		// what is valid for it: Continue (consent), Retry (repeat after an error,
		// a lack of space or still-missing data), Quit.
		LinearLayout Buttons = new LinearLayout(this);
		Buttons.setOrientation(LinearLayout.HORIZONTAL);

		ContinueButton = MakeButton(MenuFont, T("download"), new OnClickListener()
		{
			@Override
			public void onClick(View V)
			{
				Job J = CurrentJob;
				if (J != null)
				{
					J.bMeteredAccepted = true;
					synchronized (J.Lock)
					{
						J.Lock.notifyAll();
					}
				}
			}
		});

		RetryButton = MakeButton(MenuFont, T("retry"), new OnClickListener()
		{
			@Override
			public void onClick(View V)
			{
				// A version that did not open is retried like the first time:
				// the refusal memory is dropped, the download repeats.
				getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(PREF_REFUSED_VERSION).commit();
				// The refusal is removed with a synchronous commit before the worker starts, so
				// RunOnce reads it already gone.
				StartJob();
			}
		});

		QuitButton = MakeButton(MenuFont, T("quit"), new OnClickListener()
		{
			@Override
			public void onClick(View V)
			{
				Quit();
			}
		});

		Buttons.addView(ContinueButton);
		Buttons.addView(RetryButton);
		Buttons.addView(QuitButton);
		Column.addView(Buttons);

		FrameLayout.LayoutParams ColumnParams = new FrameLayout.LayoutParams(
			(int) (ScreenWidth * 0.55f),
			ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM | Gravity.LEFT);
		ColumnParams.leftMargin = Dp(56);
		ColumnParams.bottomMargin = Dp(36);
		Root.addView(Column, ColumnParams);

		setContentView(Root);
	}

	// Thin custom bar instead of the default widget:
	// dark track, 1dp brick frame, gradient fill.
	private Drawable MakeBarDrawable()
	{
		GradientDrawable Track = new GradientDrawable();
		Track.setColor(COLOR_BAR_TRACK);
		Track.setStroke(Math.max(1, Dp(1)), COLOR_BAR_FRAME);
		Track.setCornerRadius(Dp(1));

		GradientDrawable Fill = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { COLOR_BAR_FILL_LIGHT, COLOR_BAR_FILL_DARK });
		Fill.setCornerRadius(Dp(1));

		InsetDrawable FillInset = new InsetDrawable(Fill, Dp(2));
		ClipDrawable Progress = new ClipDrawable(FillInset, Gravity.LEFT, ClipDrawable.HORIZONTAL);

		LayerDrawable Layers = new LayerDrawable(new Drawable[] { Track, Progress });
		Layers.setId(0, android.R.id.background);
		Layers.setId(1, android.R.id.progress);
		return Layers;
	}

	private TextView MakeButton(Typeface Font, String Label, OnClickListener Click)
	{
		// No frames, no fill: just text, grey at rest, bright white on press.
		TextView B = new TextView(this);
		B.setText("\u25C7  " + Label);
		B.setTypeface(Font);
		B.setTextColor(COLOR_TEXT);
		B.setTextSize(22);
		B.setShadowLayer(4, 0, 1, Color.BLACK);
		B.setPadding(0, Dp(8), Dp(36), Dp(8));
		B.setClickable(true);
		B.setOnClickListener(Click);
		B.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View V, MotionEvent Event)
			{
				int Action = Event.getActionMasked();
				((TextView) V).setTextColor(Action == MotionEvent.ACTION_DOWN ? Color.WHITE : COLOR_TEXT);
				// Returns false so the click listener still fires.
				return false;
			}
		});
		// Hidden until Refresh shows the ones the state needs.
		B.setVisibility(View.GONE);
		return B;
	}

	private int Dp(int Value)
	{
		// Rounded to the nearest pixel: 1 dp at density 2.625 gives 3 px.
		return (int) (Value * getResources().getDisplayMetrics().density + 0.5f);
	}

	private static String RetryText(Job J)
	{
		// Rounds up to whole seconds: 1500 ms left shows 2 s. Zero or a past deadline gives an
		// empty text, so no countdown is shown.
		long Seconds = (J.RetryAtMillis - System.currentTimeMillis() + 999) / 1000;
		return Seconds > 0 ? T("retrying") + Seconds + (Locale.getDefault().getLanguage().equals("ru") ? " с" : " s") : "";
	}

	private static String Mb(long Bytes)
	{
		// Megabytes here are MiB, rounded to whole numbers: 1.5 MiB shows as 2 MB.
		return String.format(Locale.US, "%.0f MB", Bytes / (1024.0 * 1024.0));
	}

	// Speed and time left for the remaining bytes of the download.
	private String Speed(Job J)
	{
		// Below 1 B/s no sample has been taken yet, so speed and time are left out.
		if (J.BytesPerSecond < 1)
		{
			return "";
		}
		// Seconds left for the whole remaining download: 90 MB at 1.5 MB/s shows 1:00.
		long Eta = (long) ((J.BytesTotal - J.BytesDone) / J.BytesPerSecond);
		return String.format(Locale.US, "  ·  %.1f MB/s  ·  %d:%02d",
			J.BytesPerSecond / (1024.0 * 1024.0), Eta / 60, Eta % 60);
	}

	private static String T(String Key)
	{
		String Lang = Locale.getDefault().getLanguage();
		boolean bRu = Lang.equals("ru");
		boolean bEs = Lang.equals("es");
		if (Key.equals("checking"))
		{
			return bRu ? "Проверка обновлений…" : (bEs ? "Buscando actualizaciones…" : "Checking for updates…");
		}
		if (Key.equals("downloading"))
		{
			return bRu ? "Загрузка данных игры" : (bEs ? "Descargando datos del juego" : "Downloading game data");
		}
		if (Key.equals("verifying"))
		{
			return bRu ? "Проверка файлов…" : (bEs ? "Comprobando archivos…" : "Verifying files…");
		}
		if (Key.equals("metered"))
		{
			return bRu ? "Нужно скачать данные игры. Вы не в Wi-Fi: загрузка может стоить денег."
				: (bEs ? "Hay que descargar los datos del juego. No estás en Wi-Fi: puede tener coste."
					: "The game data needs to be downloaded. You are not on Wi-Fi: this may cost money.");
		}
		if (Key.equals("no_space"))
		{
			return bRu ? "Недостаточно места. Освободите на телефоне:"
				: (bEs ? "No hay espacio suficiente. Libera en el teléfono:"
					: "Not enough space. Free up on the phone:");
		}
		if (Key.equals("apk_update"))
		{
			return bRu ? "Обновите игру: установите новую версию приложения."
				: (bEs ? "Actualiza el juego: instala la nueva versión de la aplicación."
					: "Update the game: please install the new version of the app.");
		}
		if (Key.equals("error"))
		{
			return bRu ? "Не удалось загрузить данные игры"
				: (bEs ? "No se pudieron descargar los datos del juego"
					: "Could not download the game data");
		}
		if (Key.equals("content_pending"))
		{
			return bRu ? "Данные для этой версии игры ещё не опубликованы. Попробуйте позже."
				: (bEs ? "Datos para esta versión aún no publicados. Inténtalo más tarde."
					: "The data for this version of the game is not published yet. Please try again later.");
		}
		if (Key.equals("unreadable"))
		{
			return bRu ? "Эта версия приложения не может прочитать данные игры. Обновите приложение."
				: (bEs ? "Esta versión de la aplicación no puede leer los datos del juego. Actualiza la aplicación."
					: "This version of the app cannot read the game data. Please update the app.");
		}
		if (Key.equals("retrying"))
		{
			return bRu ? "Нет связи. Повтор через " : (bEs ? "Sin conexión. Reintento en " : "No connection. Retrying in ");
		}
		if (Key.equals("download"))
		{
			return bRu ? "Скачать" : (bEs ? "Descargar" : "Download");
		}
		if (Key.equals("retry"))
		{
			return bRu ? "Повторить" : (bEs ? "Reintentar" : "Retry");
		}
		if (Key.equals("quit"))
		{
			return bRu ? "Выход" : (bEs ? "Salir" : "Quit");
		}
		if (Key.equals("continue"))
		{
			return bRu ? "Продолжить" : (bEs ? "Continuar" : "Continue");
		}
		if (Key.equals("quit_confirm"))
		{
			return bRu ? "Прервать загрузку и выйти? Скачанное сохранится."
				: (bEs ? "¿Detener la descarga y salir? Lo descargado se conserva."
					: "Stop the download and quit? What was downloaded is kept.");
		}
		// An unknown key is shown as the key itself.
		return Key;
	}

	// worker

	private static void RunJob(Context Ctx, Job J)
	{
		int Failures = 0;
		while (!J.bCancelled)
		{
			try
			{
				RunOnce(Ctx, J);
				return; // finished without an exception
			}
			catch (Exception E)
			{
				Log("attempt " + Failures + " failed: " + E);
				// These states come from a definite answer (old APK, no room, unpublished data,
				// quit). Retrying would give the same result, so the job stops and the menu waits
				// for the player.
				if (J.State == STATE_NEED_APK_UPDATE || J.State == STATE_NO_SPACE
					|| J.State == STATE_CONTENT_PENDING || J.bCancelled)
				{
					return; // waiting state, the menu keeps it on screen
				}
				// A manifest that cannot be fetched on the first attempt does
				// not block a game that already has its content installed.
				if (J.State == STATE_CHECKING && Failures == 0
					&& !J.bDownloaded && HasInstalledContent(Ctx))
				{
					Log("manifest unavailable, starting with the installed data");
					J.State = STATE_DONE;
					return;
				}
				Failures++;
				if (Failures > MAX_AUTO_RETRIES)
				{
					// Retries are used up. Installed content can still start the game, but only if
					// the manifest was never read.
					if (J.State == STATE_CHECKING && !J.bDownloaded && HasInstalledContent(Ctx))
					{
						Log("still no connection, starting with the installed data");
						J.State = STATE_DONE;
						return;
					}
					// Some exceptions carry no message; the class name is shown then.
					J.Error = E.getMessage() != null ? E.getMessage() : E.toString();
					J.State = STATE_ERROR;
					return;
				}
				// Back-off doubles from 3 s and caps after the third step: failures 1 to 5 wait 3,
				// 6, 12, 24 and 24 s. The sixth failure ends in the error state, so there are at
				// most five waits.
				long Delay = 3000L << Math.min(Failures - 1, 3);
				J.RetryAtMillis = System.currentTimeMillis() + Delay;
				Sleep(J, Delay);
				J.RetryAtMillis = 0;
			}
		}
	}

	private static void RunOnce(Context Ctx, Job J) throws Exception
	{
		CheckFailedPak(Ctx, J);

		J.State = STATE_CHECKING;
		URL ManifestUrl = new URL(GetManifestUrl(Ctx));
		JSONObject Manifest = new JSONObject(new String(HttpGetSmall(ManifestUrl), "UTF-8"));

		String Version = Manifest.getString("version");

		int ApkCode = Ctx.getPackageManager().getPackageInfo(Ctx.getPackageName(), 0).versionCode;
		// A missing minApkVersionCode means 0, so no minimum.
		if (Manifest.optInt("minApkVersionCode", 0) > ApkCode)
		{
			J.State = STATE_NEED_APK_UPDATE;
			throw new IOException("APK too old");
		}

		// A newer content format needs a new APK, an older one means the
		// data for this APK is not published yet.
		int ManifestFormat = Manifest.optInt("contentFormat", 1);
		// A manifest without contentFormat counts as format 1, the same default GetContentFormat
		// uses.
		int ApkFormat = GetContentFormat(Ctx);
		if (ManifestFormat != ApkFormat)
		{
			J.State = ManifestFormat > ApkFormat ? STATE_NEED_APK_UPDATE : STATE_CONTENT_PENDING;
			throw new IOException("content format " + ManifestFormat + ", this APK reads " + ApkFormat);
		}

		List<ContentFile> Files = new ArrayList<>();
		JSONArray Array = Manifest.getJSONArray("files");
		for (int I = 0; I < Array.length(); I++)
		{
			JSONObject O = Array.getJSONObject(I);
			ContentFile F = new ContentFile();
			// File name is written to disk, only the last path element
			// is taken, the server does not get to choose paths.
			F.Name = new File(O.getString("name")).getName();
			F.Size = O.getLong("size");
			// Lower case to match the hex produced by Sha256.
			F.Sha256 = O.getString("sha256").toLowerCase(Locale.US);
			// A relative url in the manifest is resolved against the manifest's own URL.
			F.Url = new URL(ManifestUrl, O.getString("url"));
			Files.add(F);
		}

		File PakDir = GetPakDir(Ctx);
		if (!PakDir.isDirectory() && !PakDir.mkdirs())
		{
			throw new IOException("cannot create " + PakDir);
		}

		SharedPreferences Prefs = Ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		// Version the engine refused although its files were intact.
		boolean bRefused = Version.equals(Prefs.getString(PREF_REFUSED_VERSION, ""));

		List<ContentFile> ToGet = new ArrayList<>();
		long Needed = 0;
		for (ContentFile F : Files)
		{
			File Local = new File(PakDir, F.Name);
			// Installed files are not hashed again. A matching size and the hash recorded at
			// install time count as present.
			boolean bHave = Local.isFile()
				&& Local.length() == F.Size
				&& F.Sha256.equals(Prefs.getString("sha_" + F.Name, ""));
			if (bHave)
			{
				continue;
			}
			ToGet.add(F);
			// Partially downloaded file counts only for the same hash:
			// a .part of another version must not enter this one.
			File Part = new File(PakDir, F.Name + ".part");
			// The resumable bytes of a .part reduce the space needed, but only when its recorded
			// hash is the one wanted now.
			long Got = Part.isFile() && F.Sha256.equals(Prefs.getString("part_" + F.Name, ""))
				? Part.length() : 0;
			Needed += F.Size - Got;
		}

		if (ToGet.isEmpty())
		{
			RemoveStaleFiles(Prefs, PakDir, Files);
			Prefs.edit()
				.putString(PREF_VERSION, Version)
				.putInt(PREF_FORMAT, ManifestFormat)
				.commit();
			if (bRefused)
			{
				// The files are intact, but the engine refused this version
				// before. Downloading them again cannot help.
				J.Error = T("unreadable");
				J.State = STATE_ERROR;
				return;
			}
			// same version and all hashes match
			Log("content " + Version + " is up to date");
			J.State = STATE_DONE;
			return;
		}

		J.NeededBytes = Needed;

		StatFs Stat = new StatFs(PakDir.getPath());
		// Cast before multiplying so block count times block size does not overflow int on large
		// storage.
		long Free = (long) Stat.getAvailableBlocks() * Stat.getBlockSize();
		// Room is needed for the download plus the margin.
		List<File> Replaced = new ArrayList<>();
		if (Free < Needed + FREE_SPACE_MARGIN)
		{
			// Not enough room for both versions: count the old files that
			// are not part of the new set and can be removed before downloading.
			HashSet<String> WillKeep = new HashSet<>();
			for (ContentFile F : Files)
			{
				// ToGet holds the same objects as Files, so reference equality is enough here.
				if (!ToGet.contains(F))
				{
					WillKeep.add(F.Name);
				}
			}
			for (ContentFile F : ToGet)
			{
				// The .part files of the files still to get are kept. Deleting them would throw
				// away bytes that can be resumed.
				WillKeep.add(F.Name + ".part");
			}
			long Freeable = 0;
			File[] Existing = PakDir.listFiles();
			if (Existing != null)
			{
				for (File E : Existing)
				{
					String N = E.getName();
					if (!E.isFile() || WillKeep.contains(N))
					{
						continue;
					}
					// Only pak, sig and part files are taken as removable. The failure marker and
					// other files in the folder stay.
					if (N.endsWith(".pak") || N.endsWith(".sig") || N.endsWith(".part"))
					{
						Replaced.add(E);
						Freeable += E.length();
					}
				}
			}
			if (Free + Freeable < Needed + FREE_SPACE_MARGIN)
			{
				// Shown as the shortfall, not the download size. Example: 500 MB needed, 200 MB
				// margin, 300 MB free and 100 MB of old files gives 300 MB to free up.
				J.NeededBytes = Needed + FREE_SPACE_MARGIN - Free - Freeable;
				J.State = STATE_NO_SPACE;
				throw new IOException("not enough space");
			}
		}

		// large downloads on a metered network are only after consent
		ConnectivityManager Cm = (ConnectivityManager) Ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean bMetered = Cm != null && Cm.isActiveNetworkMetered();
		// Downloads of 50 MB or less go ahead on a metered network without asking.
		if (bMetered && !J.bMeteredAccepted && Needed > 50L * 1024 * 1024)
		{
			J.State = STATE_ASK_METERED;
			synchronized (J.Lock)
			{
				while (!J.bMeteredAccepted && !J.bCancelled)
				{
					// Waits in one-second steps, so a quit or a consent is also seen if a notify
					// is missed.
					J.Lock.wait(1000);
				}
			}
		}
		// A quit returns normally, and RunJob then ends without a retry.
		if (J.bCancelled)
		{
			return;
		}

		// Detached from the live version only now: the answer to the
		// consent may be "no", and until then the old content was still valid.
		if (!Replaced.isEmpty())
		{
			// The version is dropped before any file goes. If the process dies midway,
			// HasInstalledContent no longer reports a complete set.
			SharedPreferences.Editor Edit = Prefs.edit().remove(PREF_VERSION);
			for (File E : Replaced)
			{
				Edit.remove("sha_" + E.getName());
			}
			Edit.commit();
			for (File E : Replaced)
			{
				Log("no room for both versions, removing old " + E.getName());
				E.delete();
			}
		}

		// everything goes to .part first and replaces the live files only
		// after the whole set verifies
		J.BytesTotal = 0;
		J.BytesDone = 0;
		for (ContentFile F : ToGet)
		{
			// The total is the full size of every file to get. BytesDone already includes resumed
			// bytes, so the bar starts part-filled.
			J.BytesTotal += F.Size;
		}
		J.State = STATE_DOWNLOADING;
		J.bDownloaded = true;
		long DoneBefore = 0;
		for (ContentFile F : ToGet)
		{
			DownloadFile(Prefs, PakDir, F, J, DoneBefore);
			// Each file reports progress on top of the bytes of the files before it.
			DoneBefore += F.Size;
		}
		// A cancelled download keeps its .part files for the next run.
		if (J.bCancelled)
		{
			return;
		}

		J.State = STATE_VERIFYING;
		// Verification counts again from zero over the same total, so the bar refills.
		J.BytesDone = 0;
		long Verified = 0;
		for (ContentFile F : ToGet)
		{
			File Part = new File(PakDir, F.Name + ".part");
			String Hash = Sha256(Part, J, Verified);
			Verified += F.Size;
			if (!Hash.equals(F.Sha256))
			{
				// damaged file is deleted, checksum decides what enters
				Part.delete();
				Prefs.edit().remove("part_" + F.Name).commit();
				// Leaving CHECKING means RunJob cannot take the installed-content shortcut on this
				// failure. The next attempt downloads the file anew.
				J.State = STATE_DOWNLOADING;
				throw new IOException(F.Name + ": checksum mismatch, downloading again");
			}
		}

		for (ContentFile F : ToGet)
		{
			File Part = new File(PakDir, F.Name + ".part");
			File Final = new File(PakDir, F.Name);
			// The old file is deleted before the rename. Until the rename succeeds, the name has
			// no file.
			if (Final.exists() && !Final.delete())
			{
				throw new IOException("cannot replace " + Final);
			}
			if (!Part.renameTo(Final))
			{
				throw new IOException("cannot rename " + Part);
			}
			// The hash is recorded only after the file is in place. A crash before this leaves the
			// file unrecorded, so it is fetched again.
			Prefs.edit().putString("sha_" + F.Name, F.Sha256).remove("part_" + F.Name).commit();
		}

		RemoveStaleFiles(Prefs, PakDir, Files);
		// A successful install clears any refusal, so a new version gets a fresh chance.
		Prefs.edit()
			.putString(PREF_VERSION, Version)
			.putInt(PREF_FORMAT, ManifestFormat)
			.remove(PREF_REFUSED_VERSION)
			.commit();
		Log("content " + Version + " installed");
		J.State = STATE_DONE;
	}

	private static void DownloadFile(SharedPreferences Prefs, File PakDir, ContentFile F, Job J, long DoneBefore) throws Exception
	{
		File Part = new File(PakDir, F.Name + ".part");
		// .part of a previous version with the same name is not resumed from
		if (Part.isFile() && !F.Sha256.equals(Prefs.getString("part_" + F.Name, "")))
		{
			Part.delete();
		}
		// The hash is recorded before any byte is written. A later run can then tell which version
		// a leftover .part belongs to.
		Prefs.edit().putString("part_" + F.Name, F.Sha256).commit();

		long Done = Part.isFile() ? Part.length() : 0;
		// If .part is larger than the file, something is not right
		if (Done > F.Size)
		{
			// A .part longer than the file cannot be resumed; it is started over.
			Part.delete();
			Done = 0;
		}
		J.BytesDone = DoneBefore + Done;
		// A .part that is already complete needs no request.
		if (Done == F.Size)
		{
			return;
		}

		HttpURLConnection Conn = (HttpURLConnection) F.Url.openConnection();
		Conn.setConnectTimeout(15000);
		Conn.setReadTimeout(30000);
		if (Done > 0)
		{
			Conn.setRequestProperty("Range", "bytes=" + Done + "-");
		}
		int Code = Conn.getResponseCode();
		// 200 to a Range request means the whole body follows, so writing restarts at offset 0.
		if (Code == HttpURLConnection.HTTP_OK)
		{
			// Server ignored the Range, file starts over
			Done = 0;
		}
		else if (Code != HttpURLConnection.HTTP_PARTIAL)
		{
			Conn.disconnect();
			throw new IOException(F.Name + ": HTTP " + Code);
		}

		InputStream In = Conn.getInputStream();
		RandomAccessFile Out = new RandomAccessFile(Part, "rw");
		try
		{
			// On a 200 reply this truncates the .part to empty.
			Out.setLength(Done); // drop anything past the resume point
			Out.seek(Done);
			byte[] Buffer = new byte[256 * 1024];
			long SampleStart = System.currentTimeMillis();
			long SampleBytes = 0;
			int Read;
			// read returns -1 at the end of the stream. The loop stops there, and the length check
			// below catches a short body.
			while ((Read = In.read(Buffer)) > 0)
			{
				if (J.bCancelled)
				{
					// Returns with the .part kept. The finally block still closes the file and the
					// connection.
					return;
				}
				Out.write(Buffer, 0, Read);
				Done += Read;
				J.BytesDone = DoneBefore + Done;

				// Average over the last second, smoothed so it does not shake.
				SampleBytes += Read;
				long Now = System.currentTimeMillis();
				if (Now - SampleStart >= 1000)
				{
					double Rate = SampleBytes * 1000.0 / (Now - SampleStart);
					// The first sample is taken as it is, later ones are blended 70/30. Example: 2
					// MB/s so far and a 4 MB/s sample give 2.6 MB/s.
					J.BytesPerSecond = J.BytesPerSecond < 1 ? Rate : J.BytesPerSecond * 0.7 + Rate * 0.3;
					SampleStart = Now;
					SampleBytes = 0;
				}
			}
		}
		finally
		{
			Out.close();
			In.close();
			Conn.disconnect();
		}

		// Connection closed without error but the file is short.
		if (Done != F.Size)
		{
			// Becomes an exception, so RunJob retries and the next attempt resumes from the .part.
			throw new IOException(F.Name + ": connection closed at " + Done + " of " + F.Size);
		}
	}

	private static String Sha256(File Path, Job J, long DoneBefore) throws Exception
	{
		MessageDigest Digest = MessageDigest.getInstance("SHA-256");
		FileInputStream In = new FileInputStream(Path);
		try
		{
			byte[] Buffer = new byte[1024 * 1024];
			long Done = 0;
			int Read;
			while ((Read = In.read(Buffer)) > 0)
			{
				Digest.update(Buffer, 0, Read);
				Done += Read;
				J.BytesDone = DoneBefore + Done;
			}
		}
		finally
		{
			In.close();
		}
		StringBuilder Hex = new StringBuilder();
		for (byte B : Digest.digest())
		{
			// Two lower-case hex digits per byte: 32 bytes give 64 characters.
			Hex.append(String.format(Locale.US, "%02x", B & 0xff));
		}
		return Hex.toString();
	}

	private static void RemoveStaleFiles(SharedPreferences Prefs, File PakDir, List<ContentFile> Files)
	{
		HashSet<String> Keep = new HashSet<>();
		for (ContentFile F : Files)
		{
			Keep.add(F.Name);
			Keep.add(F.Name + ".part");
		}
		SharedPreferences.Editor Edit = Prefs.edit();
		// getAll returns a snapshot, so removing keys through the editor does not disturb this
		// loop.
		for (String Key : Prefs.getAll().keySet())
		{
			if (!Key.startsWith("sha_") && !Key.startsWith("part_"))
			{
				continue;
			}
			// Neither prefix contains another underscore, so the name starts after the first one:
			// "sha_a_b.pak" gives "a_b.pak".
			String Name = Key.substring(Key.indexOf('_') + 1);
			if (!Keep.contains(Name))
			{
				Edit.remove(Key);
			}
		}
		Edit.commit();

		File[] Existing = PakDir.listFiles();
		if (Existing != null)
		{
			for (File E : Existing)
			{
				String N = E.getName();
				if (!Keep.contains(N)
					&& (N.endsWith(".pak") || N.endsWith(".sig") || N.endsWith(".part")))
				{
					Log("removing old " + N);
					E.delete();
				}
			}
		}
	}

	// True when the installed content is complete, verified and not refused, so there
	// is something to start the game with if the manifest is unreachable. Quick checks
	// only — file presence and format; the paks are not hashed here.
	private static boolean HasInstalledContent(Context Ctx)
	{
		SharedPreferences Prefs = Ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String Version = Prefs.getString(PREF_VERSION, "");
		// The default of -1 never matches a format, so a missing value means no installed content.
		if (Version.length() == 0 || Prefs.getInt(PREF_FORMAT, -1) != GetContentFormat(Ctx))
		{
			return false;
		}
		if (Version.equals(Prefs.getString(PREF_REFUSED_VERSION, "")))
		{
			return false;
		}
		File PakDir = GetPakDir(Ctx);
		boolean bFoundPak = false;
		for (String Key : Prefs.getAll().keySet())
		{
			if (!Key.startsWith("sha_"))
			{
				continue;
			}
			// 4 is the length of "sha_".
			String Name = Key.substring(4);
			if (!new File(PakDir, Name).isFile())
			{
				return false;
			}
			if (Name.endsWith(".pak"))
			{
				bFoundPak = true;
			}
		}
		// Recorded sig files alone are not enough; at least one pak must be present.
		return bFoundPak;
	}

	// Runs before the manifest is fetched, so a failed pak is checked
	// even when the server is unreachable.
	private static void CheckFailedPak(Context Ctx, Job J) throws Exception
	{
		File PakDir = GetPakDir(Ctx);
		File Marker = new File(PakDir, PAK_FAILURE_MARKER);
		if (!Marker.isFile())
		{
			return;
		}
		// Only the file name, the contents are not trusted.
		String FailedName = "";
		// A marker of 1024 bytes or more is not read. The name stays empty, nothing is checked,
		// and the marker is still deleted.
		if (Marker.length() < 1024)
		{
			FileInputStream In = new FileInputStream(Marker);
			try
			{
				byte[] Bytes = new byte[(int) Marker.length()];
				int Read = In.read(Bytes);
				// read returns -1 on an empty file, so the length is clamped to 0.
				FailedName = new File(new String(Bytes, 0, Math.max(Read, 0), "UTF-8").trim()).getName();
			}
			finally
			{
				In.close();
			}
		}

		SharedPreferences Prefs = Ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The case-corrected name is used for the pref key, which is stored with the case from the
		// manifest. For "data.pak" the sig checked is "data.sig". A name not ending in .pak checks
		// nothing.
		FailedName = ActualName(PakDir, FailedName);
		// The failed pak and its .sig are checked.
		String[] ToCheck = FailedName.toLowerCase(Locale.US).endsWith(".pak")
			? new String[] { FailedName, ActualName(PakDir, FailedName.substring(0, FailedName.length() - 4) + ".sig") }
			: new String[] { };
		int Checked = 0;
		int Corrupt = 0;
		for (String Name : ToCheck)
		{
			String Expected = Prefs.getString("sha_" + Name, "");
			File Local = new File(PakDir, Name);
			// Without a recorded hash the file cannot be checked and is left alone.
			if (Expected.length() == 0 || !Local.isFile())
			{
				continue;
			}
			Log("the engine reported a failed check of " + FailedName + ", verifying " + Name);
			J.State = STATE_VERIFYING;
			J.BytesTotal = Local.length();
			J.BytesDone = 0;
			// An unreadable file counts as damaged.
			String Hash;
			try
			{
				Hash = Sha256(Local, J, 0);
			}
			catch (IOException E)
			{
				// This text never equals a hex hash, so an unreadable file takes the damaged
				// branch.
				Hash = "unreadable: " + E;
			}
			// A quit returns before the marker is deleted, so the check runs again next time.
			if (J.bCancelled)
			{
				return;
			}
			Checked++;
			if (!Hash.equals(Expected))
			{
				// Damaged file is removed and downloaded again.
				Log(Name + " is damaged (" + Hash + "), downloading it again");
				// Deleting the file and its hash makes the next manifest pass download it again.
				Local.delete();
				Prefs.edit().remove("sha_" + Name).commit();
				Corrupt++;
			}
			else
			{
				Log(Name + " is intact");
			}
		}

		if (Corrupt > 0)
		{
			// The installed version is no longer complete.
			Prefs.edit().remove(PREF_VERSION).commit();
		}
		else if (Checked > 0)
		{
			// Files are intact, only the engine refused them. Downloading the
			// same bytes again would repeat the failure: remember the version.
			Log("intact data was refused by the engine: version "
				+ Prefs.getString(PREF_VERSION, "") + " marked unreadable");
			Prefs.edit().putString(PREF_REFUSED_VERSION, Prefs.getString(PREF_VERSION, "")).commit();
		}
		// else: nothing with a recorded hash was found, nothing is marked.
		// Marker is consumed; a fresh one is written if the engine objects again.
		Marker.delete();
	}

	// Returns the name the file actually has on disk, matched without
	// regard to case, since the marker may spell it differently.
	private static String ActualName(File Dir, String Name)
	{
		File[] Existing = Dir.listFiles();
		if (Existing != null)
		{
			for (File E : Existing)
			{
				if (E.getName().equalsIgnoreCase(Name))
				{
					return E.getName();
				}
			}
		}
		return Name;
	}

	static int GetContentFormat(Context Ctx)
	{
		try
		{
			ApplicationInfo Info = Ctx.getPackageManager().getApplicationInfo(
				Ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (Info.metaData != null && Info.metaData.containsKey(META_CONTENT_FORMAT))
			{
				// The value may be stored as a number or a string; both go through String.valueOf.
				// Anything unparsable falls back to 1.
				return Integer.parseInt(String.valueOf(Info.metaData.get(META_CONTENT_FORMAT)).trim());
			}
		}
		catch (Exception E)
		{
			// Without an explicit value read the oldest one.
		}
		return 1;
	}

	private static byte[] HttpGetSmall(URL Url) throws IOException
	{
		HttpURLConnection Conn = (HttpURLConnection) Url.openConnection();
		Conn.setConnectTimeout(5000);
		Conn.setReadTimeout(10000);
		Conn.setUseCaches(false);
		Conn.setRequestProperty("Cache-Control", "no-cache");
		try
		{
			int Code = Conn.getResponseCode();
			if (Code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("manifest: HTTP " + Code);
			}
			InputStream In = Conn.getInputStream();
			ByteArrayOutputStream Out = new ByteArrayOutputStream();
			byte[] Buffer = new byte[16384];
			int Read;
			while ((Read = In.read(Buffer)) > 0)
			{
				Out.write(Buffer, 0, Read);
				// The manifest is capped at 1 MiB. A larger body fails like a network error and is
				// retried.
				if (Out.size() > 1024 * 1024)
				{
					throw new IOException("manifest too large");
				}
			}
			In.close();
			return Out.toByteArray();
		}
		finally
		{
			Conn.disconnect();
		}
	}

	private static void Sleep(Job J, long Millis)
	{
		synchronized (J.Lock)
		{
			try
			{
				// Quit notifies this lock, so a wait for a retry ends at once on cancel. The loop
				// in RunJob then sees bCancelled.
				J.Lock.wait(Millis);
			}
			catch (InterruptedException E)
			{
				// woken early
			}
		}
	}

	// helpers

	static String GetManifestUrl(Context Ctx)
	{
		try
		{
			ApplicationInfo Info = Ctx.getPackageManager().getApplicationInfo(
				Ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (Info.metaData == null)
			{
				return "";
			}
			String Url = Info.metaData.getString(META_MANIFEST_URL);
			return Url != null ? Url.trim() : "";
		}
		catch (Exception E)
		{
			return "";
		}
	}

	static File GetPakDir(Context Ctx)
	{
		String Project = "SummerCamp";
		try
		{
			ApplicationInfo Info = Ctx.getPackageManager().getApplicationInfo(
				Ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (Info.metaData != null && Info.metaData.containsKey("com.evrivel.ue4.GameActivity.ProjectName"))
			{
				Project = Info.metaData.getString("com.evrivel.ue4.GameActivity.ProjectName");
			}
		}
		catch (Exception E)
		{
			// default project
		}
		// The paks live in the app's external files folder, under the project name from the
		// metadata.
		return new File(Ctx.getExternalFilesDir(null),
			"UE4Game/" + Project + "/" + Project + "/Content/Paks");
	}

	private static void Log(String Message)
	{
		android.util.Log.i("SCContent", Message);
	}
}
