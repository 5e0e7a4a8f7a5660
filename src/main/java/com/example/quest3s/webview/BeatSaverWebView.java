/*
 * Shows a full-screen login page over the Godot activity and hands the session cookie back to the
 * script. openLogin and closeLogin move onto the UI thread. There, showOverlay builds the views
 * and starts the poll runnable on a main-looper handler. Poll, the Done and Cancel buttons, Back
 * and activity destruction all end in hideOverlay, which tears the views down and calls emit,
 * which posts login_result to the engine thread. The finished flag, overlay and cookieAtOpen are
 * the shared state: showOverlay resets them, and hideOverlay must run before a fresh window can be
 * built.
 */
package com.example.quest3s.webview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Godot Android-плагин: встроенное окно входа в BeatSaver.
 *
 * Поток:
 *  1. openLogin(url) — открыть WebView-оверлей поверх активности.
 *     Загрузить страницу входа; каждые ~0.8 с читать cookie BMSESSIONID из
 *     CookieManager. Как только значение появилось и изменилось — закрыть окно
 *     и сигналом отдать его в GDScript.
 *     Кнопка «Готово» позволяет подтвердить вручную, «Отмена» или Back —
 *     закрыть; тогда придёт пустая строка.
 *  2. currentCookie() — синхронно вернуть текущий BMSESSIONID.
 *  3. closeLogin() — принудительно закрыть окно.
 */
public class BeatSaverWebView extends GodotPlugin {
	private static final String TAG = "BeatSaverWebView";
	private static final String SITE_URL = "https://beatsaver.com";
	private static final String LOGIN_URL = "https://beatsaver.com/login";
	private static final String COOKIE_NAME = "BMSESSIONID";
	/**
	 * Poll period and the delay between first seeing a new session and closing. With these values,
	 * a cookie noticed at t=0 sets the deadline to 900 ms; the poll at 800 ms is still early, and
	 * the window closes at the poll near 1600 ms.
	 */
	private static final long POLL_MS = 800L;
	private static final long AUTO_CLOSE_MS = 900L;

	// Godot 4 plugin signal: сигнал "login_result" со строкой (cookie либо "").
	private static final SignalInfo LOGIN_RESULT =
			new SignalInfo("login_result", String.class);

	// Состояние окна; уничтожается в hideOverlay().
	private LinearLayout overlay;
	private TextView status;
	private WebView web;
	private Button doneButton;

	/**
	 * Main-looper handler, so poll runs on the UI thread like showOverlay and hideOverlay and can
	 * touch the views directly.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by hideOverlay so the result is emitted at most once per window; cleared only when
	 * showOverlay builds a new one.
	 */
	private boolean finished;
	/**
	 * Cookie value seen when the window opened, so a session that already existed does not count
	 * as a new login.
	 */
	private String cookieAtOpen = "";
	/**
	 * Zero means no deadline yet; it is set on the first poll that sees a changed cookie.
	 */
	private long autoCloseAt = 0L;

	// Периодический опрос cookie. Как только BMSESSIONID появился и отличается
	// от значения при открытии — считаем вход выполненным и закрываем окно.
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			// Stops the loop if the window was closed between posting and running.
			if (overlay == null) {
				return;
			}
			String cookie = readCookie();
			boolean hasCookie = !cookie.isEmpty();
			boolean changed = hasCookie && !cookie.equals(cookieAtOpen);
			if (status != null) {
				if (!changed) {
					status.setText("Войди в аккаунт BeatSaver");
				} else {
					status.setText("Вход выполнен — закрываю окно…");
				}
			}
			if (doneButton != null) {
				// Done is enabled for any session cookie, even one present at open, while
				// auto-close needs a changed value.
				doneButton.setEnabled(hasCookie);
			}
			if (changed) {
				if (autoCloseAt == 0L) {
					autoCloseAt = System.currentTimeMillis() + AUTO_CLOSE_MS;
				} else if (System.currentTimeMillis() >= autoCloseAt) {
					hideOverlay(cookie);
					return;
				}
			}
			// Reposts itself; the chain ends only through the early returns or removeCallbacks in
			// hideOverlay.
			handler.postDelayed(this, POLL_MS);
		}
	};

	public BeatSaverWebView(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "BeatSaverWebView";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(LOGIN_RESULT);
	}

	/**
	 * Открыть оверлей со страницей входа. Результат придёт сигналом
	 * "login_result" (строка — значение BMSESSIONID, либо пустая, если
	 * пользователь закрыл без входа).
	 */
	@UsedByGodot
	public void openLogin(final String url) {
		// A null or empty url falls back to the default login page.
		final String target = (url == null || url.isEmpty()) ? LOGIN_URL : url;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showOverlay(target);
			}
		});
	}

	/** Текущий BMSESSIONID из CookieManager (строка) или пустая. */
	@UsedByGodot
	public String currentCookie() {
		// Reads straight from CookieManager on the caller's thread, whether or not the window is
		// open.
		return readCookie();
	}

	/** Принудительно закрыть окно (сигнал с пустым значением). */
	@UsedByGodot
	public void closeLogin() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideOverlay("");
			}
		});
	}

	/** Открыто ли окно входа. */
	@UsedByGodot
	public boolean isLoginOpen() {
		return overlay != null;
	}

	// ---- Жизненный цикл ----
	// Пока окно входа открыто — перехватываем Back и просто закрываем
	// оверлей (вход не завершён).

	@Override
	public boolean onMainBackPressed() {
		// Returning false leaves Back to the engine when no window is shown; true consumes it.
		if (overlay == null) {
			return false;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideOverlay("");
			}
		});
		return true;
	}

	@Override
	public void onMainDestroy() {
		// If a window was already closed, finished is still true, so no second signal follows.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideOverlay("");
			}
		});
	}

	// ---- Внутреннее ----

	private void showOverlay(String url) {
		Activity activity = getActivity();
		// Without an activity nothing can be shown, so the script still receives an empty result.
		if (activity == null) {
			Log.w(TAG, "нет activity — окно входа не показать");
			emit("");
			return;
		}
		// A second openLogin while the window is open only navigates the existing WebView;
		// cookieAtOpen and the running poll are kept.
		if (overlay != null) {
			web.loadUrl(url);
			return;
		}
		finished = false;

		// Корневой контейнер во весь экран, строка-заголовок с кнопками и
		// само окно WebView.
		final LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout top = new LinearLayout(activity);
		top.setOrientation(LinearLayout.HORIZONTAL);
		top.setBackgroundColor(Color.parseColor("#10131a"));
		top.setPadding(24, 16, 24, 16);

		status = new TextView(activity);
		status.setTextColor(Color.parseColor("#e8eef8"));
		status.setTextSize(16f);
		status.setText("Войди в аккаунт BeatSaver");
		// Zero width with weight 1 lets the status text take the space left after both buttons.
		LinearLayout.LayoutParams st = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		st.gravity = Gravity.CENTER_VERTICAL;
		top.addView(status, st);

		doneButton = new Button(activity);
		doneButton.setText("Готово");
		doneButton.setEnabled(false);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cookie = readCookie();
				if (cookie.isEmpty()) {
					Toast.makeText(getActivity(),
						"Сессия не найдена: сначала войди в аккаунт",
						Toast.LENGTH_LONG).show();
					return;
				}
				hideOverlay(cookie);
			}
		});
		top.addView(doneButton);

		Button cancel = new Button(activity);
		cancel.setText("Отмена");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOverlay("");
			}
		});
		top.addView(cancel);

		root.addView(top, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

		web = new WebView(activity);
		final WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setSupportZoom(false);
		ws.setMediaPlaybackRequiresUserGesture(true);
		web.setWebViewClient(new WebViewClient());
		web.setBackgroundColor(Color.WHITE);
		// Height 0 with weight 1 makes the WebView fill everything below the header row.
		root.addView(web, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		try {
			cm.setAcceptThirdPartyCookies(web, true);
		} catch (Throwable ignored) {
			// Ошибку игнорируем: окно работает и без сторонних cookie.
		}

		activity.addContentView(root, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		overlay = root;

		// Snapshot taken before the page loads, so only a cookie that appears or changes during
		// this window triggers auto-close.
		cookieAtOpen = readCookie();
		autoCloseAt = 0L;
		web.loadUrl(url);
		// A plain post, so the first check runs on the next UI loop pass rather than after
		// POLL_MS.
		handler.post(poll);
		Log.i(TAG, "окно входа открыто: " + url);
	}

	private void hideOverlay(String result) {
		if (finished) {
			return;
		}
		finished = true;
		// Removed first so no further poll is scheduled after the views are torn down.
		handler.removeCallbacks(poll);
		if (overlay != null) {
			ViewGroup parent = (ViewGroup) overlay.getParent();
			if (parent != null) {
				parent.removeView(overlay);
			}
			overlay = null;
		}
		if (web != null) {
			web.stopLoading();
			web.loadUrl("about:blank");
			web.destroy();
			web = null;
		}
		doneButton = null;
		status = null;
		// Writes the in-memory cookie store to persistent storage so the session outlives this
		// process.
		CookieManager.getInstance().flush();
		Log.i(TAG, result.isEmpty() ? "окно входа закрыто без сессии" : "сессия получена");
		// Emitted last, after all views and references are released.
		emit(result);
	}

	private void emit(final String cookie) {
		// Сигнал отправляется в потоке движка.
		runOnHostThread(new Runnable() {
			@Override
			public void run() {
				emitSignal(LOGIN_RESULT, cookie);
			}
		});
	}

	/** Прочитать куку BMSESSIONID из CookieManager, либо пусто. */
	private String readCookie() {
		try {
			// getCookie gives every cookie for the site as one "name=value; name2=value2" string,
			// or null when there are none.
			String all = CookieManager.getInstance().getCookie(SITE_URL);
			if (all == null) {
				return "";
			}
			for (String part : all.split(";")) {
				String p = part.trim();
				int eq = p.indexOf('=');
				// Skips parts with no '=' or an empty name. For "a=1; BMSESSIONID=xyz" the loop
				// returns "xyz"; the value runs from the first '=', so an '=' inside the value is
				// kept.
				if (eq <= 0) {
					continue;
				}
				String name = p.substring(0, eq).trim();
				if (COOKIE_NAME.equals(name)) {
					return p.substring(eq + 1).trim();
				}
			}
		} catch (Throwable t) {
			// Any failure is logged and treated the same as having no session.
			Log.w(TAG, "не удалось прочитать cookie", t);
		}
		return "";
	}
}
