/*
 * Lets a Godot game get a saved Storage Access Framework grant on the primary storage's "Android"
 * folder, copy map folders from a plain file-system inbox into a fixed CustomSongs folder beneath
 * it, and open the system file manager. requestAccess opens the folder picker, and
 * onMainActivityResult saves and checks the grant. No URI is kept in a field: grantedTree finds
 * the grant again in the saved permission list on every call. copyToSongBeater hands copyAll to a
 * single background thread, which reads the inbox through File, writes through DocumentsContract
 * and checks the shared cancelled flag between files. Every outcome reaches Godot as a signal
 * posted to the UI thread.
 */
package com.example.quest3s.saf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Данные Song Beater живут в "Android/data/com.Playito.SongBeater/..." —
 * папке, которую Android спрятал от приложений. Плагин:
 *   1) просит у моддера доступ к папке "Android" через системное окно
 *      выбора папки;
 *   2) переносит карты в папку CustomSongs Song Beater в фоновом потоке,
 *      сообщая прогресс и результат сигналами;
 *   3) проверяет, что выбрана именно "Android" в корне памяти.
 */
public class SongBeaterSaf extends GodotPlugin {

	// Request codes are process-local; pick something unlikely to clash.
	private static final int REQUEST_TREE = 23297;

	/**
	 * Authority of the platform's external storage documents provider, whose document IDs take the
	 * form "volume:path", such as "primary:Android".
	 */
	private static final String AUTHORITY = "com.android.externalstorage.documents";
	// Разрешение должно быть выдано на папку "Android" в корне памяти.
	private static final String ANDROID_DOC_ID = "primary:Android";
	// Куда класть карты: относительно выданной папки "Android".
	private static final String SONG_BEATER_SUBPATH = "data/com.Playito.SongBeater/CustomSongs";
	/**
	 * Path from the storage root, used to open the file manager. SONG_BEATER_SUBPATH is relative
	 * to the granted "Android" folder and is what ensureDir walks.
	 */
	private static final String SONG_BEATER_REL = "Android/" + SONG_BEATER_SUBPATH;

	// Системный файловый менеджер Android (DocumentsUI) и его экран FilesActivity.
	private static final String DOCUMENTS_UI_PACKAGE = "com.android.documentsui";
	private static final String DOCUMENTS_UI_FILES =
			"com.android.documentsui.files.FilesActivity";

	/**
	 * 65536 bytes are copied per read in copyFile.
	 */
	private static final int BUFFER = 64 * 1024;

	/**
	 * Argument order matters to Godot handlers: access_result and file_manager_result carry (ok,
	 * message), copy_result carries (ok, copied, failed, message) and copy_progress carries (done,
	 * total, current name).
	 */
	private static final SignalInfo ACCESS_RESULT =
			new SignalInfo("access_result", Boolean.class, String.class);
	private static final SignalInfo FILE_MANAGER_RESULT =
			new SignalInfo("file_manager_result", Boolean.class, String.class);
	private static final SignalInfo COPY_RESULT =
			new SignalInfo("copy_result", Boolean.class, Integer.class, Integer.class, String.class);
	private static final SignalInfo COPY_PROGRESS =
			new SignalInfo("copy_progress", Integer.class, Integer.class, String.class);

	private static final String TAG = "SongBeaterSaf";

	/**
	 * A single thread, so copy jobs run one after another in the order they were submitted.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Set by cancelCopy and onMainDestroy, read by copyAll and copyTree on the worker thread, and
	 * reset by each copyToSongBeater.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean(false);

	public SongBeaterSaf(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "SongBeaterSaf";
	}

	/**
	 * Lists every signal that the emit helpers at the end of the class send.
	 */
	@Override
	public Set<SignalInfo> getPluginSignals() {
		Set<SignalInfo> signals = new HashSet<>();
		signals.add(ACCESS_RESULT);
		signals.add(COPY_PROGRESS);
		signals.add(COPY_RESULT);
		signals.add(FILE_MANAGER_RESULT);
		return signals;
	}

	// -------------------------------------------------------------------
	// Доступ к папке Android.
	// -------------------------------------------------------------------

	/** Есть ли уже выданный доступ к "Android". Не спрашивает — только читает список. */
	@UsedByGodot
	public boolean hasAccess() {
		// Reads the saved permission list on every call; nothing is cached.
		return grantedTree() != null;
	}

	/** Понятное имя выданной папки для галочки рядом с кнопкой переноса. */
	@UsedByGodot
	public String accessRoot() {
		Uri tree = grantedTree();
		// Gives the tree's document ID, for example "primary:Android", or an empty string when
		// there is no grant.
		return tree == null ? "" : DocumentsContract.getTreeDocumentId(tree);
	}

	/**
	 * Открывает системное окно Android "разрешить приложению доступ к
	 * папке", начиная с корня памяти. Результат придёт в onMainActivityResult.
	 */
	@UsedByGodot
	public void requestAccess() {
		// The activity can be absent, and then the picker cannot start, so the failure is reported
		// through access_result.
		final Activity activity = getActivity();
		if (activity == null) {
			emitAccess(false, "нет активности — окно выбора папки не открыть");
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent;
					// On API 29 and later the picker intent comes from the primary StorageVolume;
					// older releases use the plain tree action.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
						intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
					} else {
						intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					}
					// Starts the picker at the root of primary storage ("primary:" with an empty
					// path), so the "Android" folder is one step away.
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
							DocumentsContract.buildDocumentUri(AUTHORITY, "primary:"));
					// Asks for read, write and persistable grants so that onMainActivityResult can
					// save the returned URI.
					intent.addFlags(
							Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					// The answer comes back to onMainActivityResult under REQUEST_TREE.
					activity.startActivityForResult(intent, REQUEST_TREE);
				} catch (Throwable t) {
					Log.w(TAG, "не удалось открыть выбор папки", t);
					// Any failure becomes a false access_result instead of an exception thrown
					// into Godot.
					emitAccess(false, "система не дала выбрать папку: " + t);
				}
			}
		});
	}

	/** Снять выданный доступ (кнопкой "забыть разрешение"). */
	@UsedByGodot
	public void releaseAccess() {
		Activity activity = getActivity();
		Uri tree = grantedTree();
		if (activity == null || tree == null) {
			return;
		}
		// Once released, grantedTree no longer finds this URI. A failure is only logged and no
		// signal is sent.
		try {
			activity.getContentResolver().releasePersistableUriPermission(tree,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Throwable t) {
			Log.w(TAG, "разрешение не снялось", t);
		}
	}

	@Override
	public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result of the host comes through here, so only the request code sent by
		// requestAccess is handled.
		if (requestCode != REQUEST_TREE) {
			return;
		}
		// The picker was cancelled or returned no URI.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			emitAccess(false, "доступ не выдан");
			return;
		}
		Uri tree = data.getData();
		Activity activity = getActivity();
		if (activity == null) {
			emitAccess(false, "нет активности");
			return;
		}
		try {
			// The grant is saved before the folder is checked. A rejected folder therefore stays
			// granted, but grantedTree skips it because it applies the same isAndroidFolder test.
			activity.getContentResolver().takePersistableUriPermission(tree,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Throwable t) {
			Log.w(TAG, "разрешение не сохранилось", t);
			emitAccess(false, "система не сохранила разрешение: " + t);
			return;
		}
		String rootId;
		try {
			rootId = DocumentsContract.getTreeDocumentId(tree);
		} catch (Throwable t) {
			emitAccess(false, "непонятный ответ системы: " + t);
			return;
		}
		// Accepts "primary:Android" itself only.
		if (!isAndroidFolder(rootId)) {
			emitAccess(false, "выбрана папка «" + rootId + "», а нужна «Android» в корне памяти");
			return;
		}
		emitAccess(true, "доступ получен: " + rootId);
	}

	// -------------------------------------------------------------------
	// Открыть Song Beater / выданную пользователем папку в системном
	// файловом менеджере.
	// -------------------------------------------------------------------

	/** Установлен ли системный файловый менеджер (DocumentsUI). */
	@UsedByGodot
	public boolean hasFileManager() {
		Activity activity = getActivity();
		if (activity == null) {
			return false;
		}
		try {
			// getPackageInfo throws when the package is not installed, so the catch means
			// "absent".
			activity.getPackageManager()
					.getPackageInfo(DOCUMENTS_UI_PACKAGE, 0);
			return true;
		} catch (Throwable t) {
			Log.w(TAG, "системный файловый менеджер не найден", t);
			return false;
		}
	}

	/**
	 * Открыть системный файловый менеджер на самой глубокой существующей
	 * папке из пути относительно корня памяти.
	 *
	 * Возвращает, пытались ли вообще; итог придёт сигналом file_manager_result.
	 * Варианты запуска пробуются по очереди, пока один не сработает.
	 */
	@UsedByGodot
	public boolean openFileManager(String relativePath) {
		final Activity activity = getActivity();
		if (activity == null) {
			emitFileManager(false, "нет активности — файловый менеджер не открыть");
			return false;
		}
		// Resolved on the calling thread before the UI work runs. For example, if only
		// "Android/data" exists of "Android/data/x/CustomSongs", the manager opens "Android/data".
		final String target = deepestExisting(relativePath);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Launch order is the target folder view, then explicit FilesActivity, then the
				// package's launcher intent; null entries, whose builders failed, are skipped.
				Intent[] intents = { folderIntent(target), filesActivityIntent(), documentsIntent() };
				Throwable lastError = null;
				for (Intent intent : intents) {
					if (intent == null) {
						continue;
					}
					try {
						activity.startActivity(intent);
						// The first startActivity that does not throw counts as success. The
						// target path is reported even when a fallback intent was the one that
						// started.
						emitFileManager(true, target);
						return;
					} catch (Throwable t) {
						lastError = t;
						Log.w(TAG, "вариант запуска менеджера не сработал", t);
					}
				}
				// lastError stays null when every intent was null.
				emitFileManager(false, "не удалось открыть системный файловый менеджер: "
						+ lastError);
			}
		});
		// true only means the attempt was scheduled; the real outcome arrives later through
		// file_manager_result.
		return true;
	}

	/** Просмотр папки в DocumentsUI по её адресу в корне памяти. */
	private Intent folderIntent(String relativePath) {
		try {
			// A null or empty path gives "primary:", the storage root.
			Uri uri = DocumentsContract.buildDocumentUri(AUTHORITY,
					"primary:" + (relativePath == null ? "" : relativePath));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return intent;
		} catch (Throwable t) {
			Log.w(TAG, "не собрался адрес папки", t);
			return null;
		}
	}

	/** Явный запуск FilesActivity из com.android.documentsui по полному имени. */
	private Intent filesActivityIntent() {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName(DOCUMENTS_UI_PACKAGE, DOCUMENTS_UI_FILES));
			return intent;
		} catch (Throwable t) {
			Log.w(TAG, "не собрался явный запуск менеджера", t);
			return null;
		}
	}

	/** Стандартный запуск пакета DocumentsUI, как из лаунчера. */
	private Intent documentsIntent() {
		Activity activity = getActivity();
		if (activity == null) {
			return null;
		}
		try {
			// getLaunchIntentForPackage gives null when the package has no launcher entry, and the
			// loop then skips it.
			return activity.getPackageManager().getLaunchIntentForPackage(DOCUMENTS_UI_PACKAGE);
		} catch (Throwable t) {
			Log.w(TAG, "менеджер не найден", t);
			return null;
		}
	}

	/**
	 * Самая глубокая существующая папка из пути относительно корня памяти;
	 * пустая строка, если не нашлось ни одной.
	 */
	private String deepestExisting(String relativePath) {
		String path = relativePath == null ? "" : relativePath;
		// Existence is checked with java.io.File against the external storage root, not through
		// the document provider.
		File root = Environment.getExternalStorageDirectory();
		while (!path.isEmpty()) {
			if (new File(root, path).isDirectory()) {
				return path;
			}
			int slash = path.lastIndexOf('/');
			// Drops the last segment each pass: "a/b/c" becomes "a/b", then "a". A path with no
			// slash or a leading slash becomes empty, which ends the loop.
			path = slash <= 0 ? "" : path.substring(0, slash);
		}
		return "";
	}

	/** Открывает папку, где лежат карты для Song Beater (или ближайшую существующую над ней). */
	@UsedByGodot
	public boolean openSongBeaterFolder() {
		return openFileManager(SONG_BEATER_REL);
	}

	// -------------------------------------------------------------------
	// Перенос скачанных пользователем карт.
	// -------------------------------------------------------------------

	/**
	 * Переносит папки карт из "входящей" папки в CustomSongs Song Beater.
	 * Работа идёт в фоновом потоке; прогресс и итог приходят сигналами.
	 */
	@UsedByGodot
	public void copyToSongBeater(final String inboxPath, final boolean deleteSource) {
		// These checks run on the caller's thread. Failures are reported at once with zero counts
		// and nothing is queued.
		final Uri tree = grantedTree();
		if (tree == null) {
			emitCopy(false, 0, 0, "нет доступа к папке Android — сначала выдай его");
			return;
		}
		final File source = new File(inboxPath == null ? "" : inboxPath);
		if (!source.isDirectory()) {
			emitCopy(false, 0, 0, "папка-источник не найдена: " + inboxPath);
			return;
		}
		// Reset before queuing, so an earlier cancelCopy does not stop the new job.
		cancelled.set(false);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				copyAll(tree, source, deleteSource);
			}
		});
	}

	@UsedByGodot
	public void cancelCopy() {
		// Cancellation is cooperative: it is seen between map folders and between files, and a
		// file already being copied finishes first.
		cancelled.set(true);
	}

	/** Сколько карт и файлов в папке — для подсказки рядом с кнопками. */
	@UsedByGodot
	public String folderSummary(String path) {
		// Only non-hidden top-level subfolders count as maps, and their non-hidden files are
		// counted recursively; loose files in the folder itself are ignored. Two map folders
		// holding 3 and 5 files give "2 карт · 8 файлов".
		File dir = new File(path == null ? "" : path);
		if (!dir.isDirectory()) {
			return "";
		}
		File[] entries = dir.listFiles();
		if (entries == null) {
			return "";
		}
		int maps = 0;
		int files = 0;
		for (File d : entries) {
			if (d.isDirectory() && !d.getName().startsWith(".")) {
				maps++;
				files += countFiles(d);
			}
		}
		return maps + " карт · " + files + " файлов";
	}

	@Override
	public void onMainDestroy() {
		// The flag is set first so a running loop stops at its next check. shutdownNow then
		// interrupts the worker and drops queued jobs.
		cancelled.set(true);
		worker.shutdownNow();
	}

	// -------------------------------------------------------------------
	// Внутреннее.
	// -------------------------------------------------------------------

	/**
	 * Проверяет, что имя документа именно из папки Android, а не из какой-то
	 * соседней — моддер мог выбрать, например, "Documents" вместо "Android".
	 */
	private boolean isAndroidFolder(String documentId) {
		// Only "primary:Android" itself: ensureDir walks SONG_BEATER_SUBPATH from the granted folder,
		// so a folder below it, such as "primary:Android/media", would put the maps elsewhere.
		return documentId != null && documentId.equals(ANDROID_DOC_ID);
	}

	/**
	 * Ищет среди сохранённых разрешений первое с чтением и записью,
	 * которое касается папки "Android".
	 */
	private Uri grantedTree() {
		Activity activity = getActivity();
		if (activity == null) {
			return null;
		}
		List<UriPermission> permissions;
		try {
			// Only grants saved by takePersistableUriPermission appear here. The first grant with
			// read and write, the external storage authority and an "Android" tree ID is returned.
			permissions = activity.getContentResolver().getPersistedUriPermissions();
		} catch (Throwable t) {
			Log.w(TAG, "список разрешений недоступен", t);
			return null;
		}
		for (UriPermission p : permissions) {
			Uri uri = p.getUri();
			if (!p.isReadPermission() || !p.isWritePermission()) {
				continue;
			}
			if (!AUTHORITY.equals(uri.getAuthority())) {
				continue;
			}
			String id;
			try {
				// getTreeDocumentId throws for URIs that are not tree URIs; those grants are
				// skipped.
				id = DocumentsContract.getTreeDocumentId(uri);
			} catch (Throwable t) {
				continue;
			}
			if (isAndroidFolder(id)) {
				return uri;
			}
		}
		return null;
	}

	private void copyAll(Uri tree, File source, boolean deleteSource) {
		Activity activity = getActivity();
		// Runs on the worker thread; the resolver is taken once from the activity at the start of
		// the job.
		ContentResolver cr = activity == null ? null : activity.getContentResolver();
		if (cr == null) {
			emitCopy(false, 0, 0, "нет активности");
			return;
		}
		// A null listing means the folder is unreadable. An empty one continues and ends at the
		// totalFiles check.
		File[] sourceDirs = source.listFiles();
		if (sourceDirs == null) {
			emitCopy(false, 0, 0, "папка-источник пуста");
			return;
		}

		// The pre-count uses the same filter as the copy loop below and is the denominator of
		// every progress signal.
		int totalFiles = 0;
		for (File d : sourceDirs) {
			if (d.isDirectory() && !d.getName().startsWith(".")) {
				totalFiles += countFiles(d);
			}
		}
		if (totalFiles == 0) {
			emitCopy(false, 0, 0, "во «входящей» папке нет карт для переноса");
			return;
		}

		int copied = 0;
		int failed = 0;
		int done = 0;
		try {
			// Creates any missing folders along the CustomSongs path under the granted tree.
			Uri target = ensureDir(cr, tree, SONG_BEATER_SUBPATH);
			if (target == null) {
				emitCopy(false, 0, 0, "не удалось открыть папку CustomSongs");
				return;
			}
			for (File d : sourceDirs) {
				if (cancelled.get()) {
					break;
				}
				if (!d.isDirectory() || d.getName().startsWith(".")) {
					continue;
				}
				// The map folder keeps its source name. An existing folder is reused, so a rerun
				// copies into it again instead of creating a second folder.
				Uri mapDir = findOrCreateDir(cr, tree, target, d.getName());
				if (mapDir == null) {
					// A map folder that cannot be created counts all its files as failed and done,
					// so progress still reaches the total.
					failed += countFiles(d);
					done += countFiles(d);
					emitProgress(done, totalFiles, d.getName());
					continue;
				}
				// counters holds {copied, failed} for this map folder. Afterwards done is
				// recomputed from countFiles: with done 4 and a 3-file folder, the folder emits 5,
				// 6, 7 and then done becomes 7.
				int[] counters = new int[]{ 0, 0 };
				copyTree(cr, tree, d, mapDir, counters, new int[]{ done, totalFiles });
				copied += counters[0];
				failed += counters[1];
				done += countFiles(d);
				emitProgress(done, totalFiles, d.getName());
				// A cancellation during this folder also keeps its source.
				if (deleteSource && counters[1] == 0 && !cancelled.get()) {
					// Удаляем исходник только если перенос этой конкретной
					// папки прошёл без ошибок — до единого файла.
					deleteTree(d);
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "перенос не удался", t);
			// failed + 1 counts the aborting error itself as one failure.
			emitCopy(false, copied, failed + 1, "ошибка переноса: " + t);
			return;
		}

		// Cancellation takes priority in the message, then failures; ok is true only with zero
		// failures and no cancellation.
		String message = cancelled.get()
				? "перенос остановлен: файлов " + copied + ", пропущено " + failed
				: (failed > 0
						? "перенесено файлов " + copied + ", не удалось " + failed
						: "перенесено файлов " + copied + " — Song Beater видит эти карты");
		emitCopy(failed == 0 && !cancelled.get(), copied, failed, message);
	}

	/** Рекурсивно копирует содержимое одной папки карты в папку Song Beater. */
	private void copyTree(ContentResolver cr, Uri tree, File source, Uri targetDir,
			int[] counters, int[] progress) {
		// An unreadable folder adds nothing to either counter.
		File[] entries = source.listFiles();
		if (entries == null) {
			return;
		}
		int done = progress[0];
		int totalFiles = progress[1];
		for (File f : entries) {
			if (cancelled.get()) {
				return;
			}
			String name = f.getName();
			// Hidden entries are skipped, matching countFiles, so totals and copies cover the same
			// files.
			if (name.startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				Uri nested = findOrCreateDir(cr, tree, targetDir, name);
				if (nested == null) {
					// Files under a subfolder that cannot be created count as failed without
					// per-file progress signals; copyAll's per-folder step still accounts for them
					// in done.
					counters[1] += countFiles(f);
					continue;
				}
				copyTree(cr, tree, f, nested, counters, progress);
				done = progress[0];
				continue;
			}
			boolean ok = copyFile(cr, tree, f, targetDir);
			if (ok) {
				counters[0]++;
			} else {
				counters[1]++;
			}
			done++;
			progress[0] = done;
			// One progress signal per copied or failed file, naming that file.
			emitProgress(done, totalFiles, name);
		}
	}

	private boolean copyFile(ContentResolver cr, Uri tree, File source, Uri targetDir) {
		// Если такой файл уже есть (моддер запустил ту же карту второй раз)
		// — перезаписываем его, а не дублируем, чтобы не плодить копии
		// вроде track(1).ogg.
		Uri dest = findFile(cr, tree, targetDir, source.getName());
		try {
			if (dest == null) {
				// A generic binary MIME type is passed and the original file name is used as the
				// display name.
				dest = DocumentsContract.createDocument(cr, targetDir, "application/octet-stream",
						source.getName());
			}
			if (dest == null) {
				return false;
			}
			try (InputStream in = new FileInputStream(source);
					OutputStream out = cr.openOutputStream(dest, "wt")) {
				if (out == null) {
					return false;
				}
				byte[] buffer = new byte[BUFFER];
				int n;
				// read returns -1 at end of file, which ends the loop.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.flush();
			}
			return true;
		} catch (Throwable t) {
			Log.w(TAG, "файл " + source.getName() + " не скопирован", t);
			return false;
		}
	}

	/** Идём по пути CustomSongs, создавая недостающие папки по дороге. */
	private Uri ensureDir(ContentResolver cr, Uri tree, String relativePath) {
		// Starts at the document URI of the tree root. "data/x/CustomSongs" is walked in three
		// lookup-or-create steps; empty parts, such as those from doubled slashes, are skipped.
		Uri current = DocumentsContract.buildDocumentUriUsingTree(tree,
				DocumentsContract.getTreeDocumentId(tree));
		for (String part : relativePath.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			current = findOrCreateDir(cr, tree, current, part);
			if (current == null) {
				return null;
			}
		}
		return current;
	}

	private Uri findOrCreateDir(ContentResolver cr, Uri tree, Uri parent, String name) {
		// Looks for the folder first so existing folders are reused. null means neither the lookup
		// nor createDocument produced a folder.
		Uri found = findChild(cr, tree, parent, name, true);
		if (found != null) {
			return found;
		}
		try {
			return DocumentsContract.createDocument(cr, parent,
					DocumentsContract.Document.MIME_TYPE_DIR, name);
		} catch (Throwable t) {
			Log.w(TAG, "папка " + name + " не создалась", t);
			return null;
		}
	}

	private Uri findFile(ContentResolver cr, Uri tree, Uri parent, String name) {
		return findChild(cr, tree, parent, name, false);
	}

	/** Ищет дочерний документ по имени; с wantDir подходят только папки. */
	private Uri findChild(ContentResolver cr, Uri tree, Uri parent, String name, boolean wantDir) {
		// Children are listed through the tree URI using the parent's document ID. The projection
		// order fixes the column indexes 0 (ID), 1 (name) and 2 (MIME) read below.
		Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
				DocumentsContract.getDocumentId(parent));
		Cursor cursor = null;
		try {
			cursor = cr.query(childrenUri,
					new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID,
							DocumentsContract.Document.COLUMN_DISPLAY_NAME,
							DocumentsContract.Document.COLUMN_MIME_TYPE },
					null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String childName = cursor.getString(1);
				String mime = cursor.getString(2);
				// Scans every child with an exact, case-sensitive name compare; with wantDir, a
				// file of the same name is passed over.
				if (!name.equals(childName)) {
					continue;
				}
				if (!wantDir || DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
					return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
				}
			}
		} catch (Throwable t) {
			// A query failure is logged and treated as "not found", so findOrCreateDir then tries
			// to create the folder.
			Log.w(TAG, "не удалось прочитать содержимое папки", t);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static int countFiles(File dir) {
		// An unreadable folder counts as 0. Hidden entries, including whole hidden folders, are
		// not counted; a folder holding a.ogg, .meta and sub/b.png counts 2.
		File[] entries = dir.listFiles();
		if (entries == null) {
			return 0;
		}
		int count = 0;
		for (File f : entries) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			count += f.isDirectory() ? countFiles(f) : 1;
		}
		return count;
	}

	private static void deleteTree(File dir) {
		// Children are deleted before the folder itself because File.delete does not remove a
		// folder that still has entries. Unlike countFiles, hidden entries are included here.
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (File f : entries) {
				if (f.isDirectory()) {
					deleteTree(f);
				} else {
					//noinspection ResultOfMethodCallIgnored
					f.delete();
				}
			}
		}
		//noinspection ResultOfMethodCallIgnored
		dir.delete();
	}

	private void emitFileManager(final boolean ok, final String message) {
		Log.i(TAG, "файловый менеджер: ok=" + ok + " (" + message + ")");
		// Every emit helper posts to the UI thread, so signals raised by the worker thread all
		// reach Godot from a single thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emitSignal(FILE_MANAGER_RESULT, ok, message);
			}
		});
	}

	private void emitAccess(final boolean ok, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emitSignal(ACCESS_RESULT, ok, message);
			}
		});
	}

	/**
	 * Called once per file, so each file posts its own UI-thread runnable.
	 */
	private void emitProgress(final int done, final int total, final String currentName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emitSignal(COPY_PROGRESS, done, total, currentName);
			}
		});
	}

	private void emitCopy(final boolean ok, final int copied, final int failed, final String message) {
		// The result is logged as well as signalled.
		Log.i(TAG, "перенос: ok=" + ok + " файлов=" + copied + " ошибок=" + failed + " (" + message + ")");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emitSignal(COPY_RESULT, ok, copied, failed, message);
			}
		});
	}
}
