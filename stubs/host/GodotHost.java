/*
 * Example host: does the Godot engine's part for the two plugins and no more. It creates an
 * activity, finds the plugins by the manifest's org.godotengine.plugin.v2.* meta-data, builds each
 * with (Godot), calls their @UsedByGodot methods by name, forwards Back, activity results and the
 * activity's end, and prints every signal. It also sets up what a device has and Robolectric lacks:
 * the storage documents provider (StorageProvider), the primary storage volume and the DocumentsUI
 * package. The login site is not rebuilt: the script's "cookie" sets what a login would set.
 * Run alone: mvn -q test -Dtest=GodotHost -Dscript=<file> [-Dstorage=<dir>]; the commands are in
 * README.md.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class GodotHost {
	private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";
	private static final String LOGIN_SITE = "https://beatsaver.com";
	/** How far `wait` moves the main looper's clock before the worker thread gets the same real time. */
	private static final long WAIT_STEP_MS = 10L;

	public Activity activity;
	/** The plugins by name, as the script's Engine.get_singleton finds them. */
	public final Map<String, GodotPlugin> plugins = new TreeMap<>();
	/** The activity last started for a result: the one that `pick` answers. */
	public IntentForResult lastForResult;
	private final List<String> output = new ArrayList<>();
	private int toasts;

	/** Runs the script named by -Dscript, printing each line and what followed it. */
	@Test
	public void runScript() throws Exception {
		String storage = System.getProperty("storage");
		start(storage == null ? Files.createTempDirectory("storage").toFile() : new File(storage));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			for (String printed : run(line)) {
				System.out.println(printed);
			}
		}
	}

	/** Lays out the device with storage as its shared storage, then registers the plugins. */
	public void start(File storage) throws Exception {
		// A device's shared storage always holds the Android folder.
		new File(storage, "Android").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProviderInfo provider = new ProviderInfo();
		provider.authority = StorageProvider.AUTHORITY;
		provider.exported = true;
		provider.grantUriPermissions = true;
		provider.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		provider.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(StorageProvider.class).create(provider);
		shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("emulated", storage, "Internal storage", UserHandle.of(0), "mounted")
						.setIsPrimary(true).setIsEmulated(true).build());
		PackageInfo documentsUi = new PackageInfo();
		documentsUi.packageName = "com.android.documentsui";
		shadowOf(activity.getPackageManager()).installPackage(documentsUi);

		Godot godot = new Godot(activity, (plugin, signal, args) -> {
			collect();
			output.add("signal " + plugin + "." + signal + "("
					+ Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")");
		});
		Bundle meta = activity.getPackageManager()
				.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		for (String key : meta.keySet()) {
			if (key.startsWith(PLUGIN_PREFIX)) {
				GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key))
						.getConstructor(Godot.class).newInstance(godot);
				plugins.put(plugin.getPluginName(), plugin);
			}
		}
	}

	/** Runs one script line and gives what it printed. */
	public List<String> run(String line) throws Exception {
		String[] words = line.split(" ");
		String rest = line.substring(words[0].length()).trim();
		switch (words[0]) {
			case "wait":
				for (long waited = 0; waited < Long.parseLong(rest); waited += WAIT_STEP_MS) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WAIT_STEP_MS));
					Thread.sleep(WAIT_STEP_MS);
				}
				break;
			case "back":
				for (GodotPlugin plugin : plugins.values()) {
					output.add(plugin.getPluginName() + ".onMainBackPressed = " + plugin.onMainBackPressed());
				}
				break;
			case "destroy":
				for (GodotPlugin plugin : plugins.values()) {
					plugin.onMainDestroy();
				}
				break;
			case "cookie":
				CookieManager.getInstance().setCookie(LOGIN_SITE, rest);
				break;
			case "tap":
				// A disabled button takes no tap, as on a device.
				View button = findView(TextView.class, rest);
				if (button.isEnabled()) {
					button.performClick();
				}
				break;
			case "pick":
				Intent answer = rest.isEmpty() ? null
						: new Intent().setData(DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, rest));
				for (GodotPlugin plugin : plugins.values()) {
					plugin.onMainActivityResult(lastForResult.requestCode,
							rest.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
				}
				break;
			default:
				call(words);
		}
		shadowOf(Looper.getMainLooper()).idle();
		collect();
		List<String> printed = new ArrayList<>(output);
		output.clear();
		return printed;
	}

	/** The first shown view of that type, with that text when text is not null. */
	public <T extends View> T findView(Class<T> type, String text) {
		ArrayDeque<View> views = new ArrayDeque<>(List.of(activity.getWindow().getDecorView()));
		while (!views.isEmpty()) {
			View view = views.poll();
			if (type.isInstance(view) && view.isShown()
					&& (text == null || text.equals(((TextView) view).getText().toString()))) {
				return type.cast(view);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					views.add(((ViewGroup) view).getChildAt(i));
				}
			}
		}
		throw new IllegalArgumentException("no shown " + type.getSimpleName() + " " + text);
	}

	private void call(String[] words) throws Exception {
		int dot = words[0].indexOf('.');
		GodotPlugin plugin = dot < 0 ? null : plugins.get(words[0].substring(0, dot));
		for (Method method : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
			if (method.isAnnotationPresent(UsedByGodot.class) && method.getName().equals(words[0].substring(dot + 1))) {
				Class<?>[] types = method.getParameterTypes();
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String arg = i + 1 < words.length ? words[i + 1] : "";
					args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(arg)
							: types[i] == int.class ? (Object) Integer.parseInt(arg) : arg;
				}
				Object value = method.invoke(plugin, args);
				if (method.getReturnType() != void.class) {
					output.add(0, "= " + value);
				}
				return;
			}
		}
		throw new IllegalArgumentException("unknown command: " + words[0]);
	}

	/** Notes the activities started and a toast shown since the last look. */
	private void collect() {
		for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
			if (started.requestCode >= 0) {
				lastForResult = started;
			}
			output.add("started " + started.intent.toUri(0));
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			output.add("toast " + ShadowToast.getTextOfLatestToast());
		}
	}
}
