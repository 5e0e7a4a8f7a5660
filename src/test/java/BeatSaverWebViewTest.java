/*
 * Drives BeatSaverWebView only through GodotHost script lines, each run returning what it printed:
 * signals, "= value" returns and toasts. The tests cover the login window's lifecycle. Opening
 * loads the login page or a given URL. A session cookie set after opening ends the login by
 * itself. A session that already existed waits for Done. Leaving without a login emits one empty
 * login_result. The session value is picked out of all the site's cookies.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BeatSaverWebView's jobs, as the game's script reaches them through the example host. */
@RunWith(RobolectricTestRunner.class)
public class BeatSaverWebViewTest {
	/**
	 * The line GodotHost prints for the toast shown when Done is tapped with an empty session.
	 */
	private static final String NO_SESSION = "toast Сессия не найдена: сначала войди в аккаунт";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * JUnit builds a new test instance for each test method, so every test gets a fresh host,
	 * activity and cookie state.
	 */
	private final GodotHost host = new GodotHost();

	@Before
	public void setUp() throws Exception {
		// Makes the temporary folder the device's shared storage, creates the activity and builds
		// both plugins from the manifest meta-data.
		host.start(temp.getRoot());
	}

	@Test
	public void loginClosesItselfOnceTheSessionAppears() throws Exception {
		host.run("BeatSaverWebView.openLogin");
		WebView web = host.findView(WebView.class, null);
		assertEquals("https://beatsaver.com/login", shadowOf(web).getLastLoadedUrl());
		// A second openLogin while the window is shown prints nothing and loads the new URL into
		// the same WebView that findView returned.
		assertEquals(List.of(), host.run("BeatSaverWebView.openLogin https://beatsaver.com/maps"));
		assertEquals("https://beatsaver.com/maps", shadowOf(web).getLastLoadedUrl());

		// A cookie other than BMSESSIONID does not end the login.
		host.run("cookie theme=dark");
		host.run("cookie BMSESSIONID=s1");
		// The session appeared after opening, so within the 2500 ms wait the window closes itself
		// and the signal carries the cookie's value.
		assertEquals(List.of("signal BeatSaverWebView.login_result(s1)"), host.run("wait 2500"));
		assertEquals(List.of("= false"), host.run("BeatSaverWebView.isLoginOpen"));
		// The login already ended, so the activity's end emits nothing more.
		assertEquals(List.of(), host.run("destroy"));
	}

	@Test
	public void aSessionFromBeforeOpeningWaitsForDone() throws Exception {
		host.run("cookie BMSESSIONID=old");
		host.run("BeatSaverWebView.openLogin");
		// The session predates opening, so waiting ends nothing and the window stays until Done is
		// tapped.
		assertEquals(List.of(), host.run("wait 2500"));
		assertEquals(List.of("= true"), host.run("BeatSaverWebView.isLoginOpen"));
		assertEquals(List.of("signal BeatSaverWebView.login_result(old)"), host.run("tap Готово"));
	}

	@Test
	public void doneWithoutSessionShowsToastAndKeepsTheWindow() throws Exception {
		host.run("BeatSaverWebView.openLogin");
		// Done stays disabled while there is no session at all.
		assertEquals(List.of(), host.run("tap Готово"));
		// With an old session present, Done becomes enabled; clearing the cookie's value
		// afterwards makes the tap show the toast instead of emitting.
		host.run("BeatSaverWebView.closeLogin");
		host.run("cookie BMSESSIONID=old");
		host.run("BeatSaverWebView.openLogin");
		host.run("cookie BMSESSIONID=");
		assertEquals(List.of(NO_SESSION), host.run("tap Готово"));
		assertEquals(List.of("= true"), host.run("BeatSaverWebView.isLoginOpen"));
	}

	@Test
	public void leavingWithoutLoginEmitsEmptyOnce() throws Exception {
		// With no window open, both plugins leave Back to the game.
		assertEquals(List.of("BeatSaverWebView.onMainBackPressed = false", "SongBeaterSaf.onMainBackPressed = false"),
				host.run("back"));
		// Each of the three ways of leaving emits the empty result once; the closeLogin that
		// follows prints nothing, which shows it is not sent twice.
		for (String leave : List.of("tap Отмена", "BeatSaverWebView.closeLogin", "destroy")) {
			host.run("BeatSaverWebView.openLogin");
			assertEquals(leave, List.of("signal BeatSaverWebView.login_result()"), host.run(leave));
			assertEquals(List.of(), host.run("BeatSaverWebView.closeLogin"));
		}
		host.run("BeatSaverWebView.openLogin");
		// With the window open, Back closes it with the empty result and BeatSaverWebView takes
		// the press.
		assertEquals(List.of("signal BeatSaverWebView.login_result()", "BeatSaverWebView.onMainBackPressed = true",
				"SongBeaterSaf.onMainBackPressed = false"), host.run("back"));
	}

	@Test
	public void currentCookiePicksTheSessionAmongOthers() throws Exception {
		// Without any cookie the value is an empty string.
		assertEquals(List.of("= "), host.run("BeatSaverWebView.currentCookie"));
		host.run("cookie a=1");
		// The value keeps everything after its pair's first '=', and the cookies on either side
		// are skipped.
		host.run("cookie BMSESSIONID=x=y");
		host.run("cookie z=2");
		assertEquals(List.of("= x=y"), host.run("BeatSaverWebView.currentCookie"));
	}
}
