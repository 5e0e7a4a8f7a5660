/*
 * Exercises SongBeaterSaf through GodotHost. One temporary folder serves as the device's shared
 * storage, and a separate inbox folder holds the map folders to copy. Access comes from answering
 * the folder picker with "pick". copy_result can arrive only after later waits, so untilResult
 * keeps advancing time until it shows up. The tests check the folder summary, which picked folders
 * grant access, the file-manager intent, copy progress, overwriting, deleting the source, refusals
 * and cancelling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SongBeaterSaf's jobs, as the game's script reaches them through the example host. */
@RunWith(RobolectricTestRunner.class)
public class SongBeaterSafTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final GodotHost host = new GodotHost();
	/**
	 * Shared storage; copies land under its Android/data/com.Playito.SongBeater/CustomSongs.
	 */
	private File storage;
	/**
	 * Lies outside shared storage and is passed to the plugin as a plain file path.
	 */
	private File inbox;

	@Before
	public void setUp() throws Exception {
		storage = temp.newFolder("storage");
		inbox = temp.newFolder("inbox");
		host.start(storage);
	}

	private void write(String path, String text) throws Exception {
		File file = new File(inbox, path);
		// Creates any missing parent folders so a path like "A/sub/cover.png" can be written in
		// one call.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	private File copied(String path) {
		return new File(storage, "Android/data/com.Playito.SongBeater/CustomSongs/" + path);
	}

	private void grant() throws Exception {
		host.run("SongBeaterSaf.requestAccess");
		// primary:Android is the only folder the plugin accepts, so this leaves access granted for
		// the copy tests.
		host.run("pick primary:Android");
	}

	/** Runs the line and gives every line printed up to copy_result, which comes last. */
	private List<String> untilResult(String line) throws Exception {
		List<String> out = new ArrayList<>(host.run(line));
		// Up to 200 rounds of 50 ms, about 10 s; it stops at the first printed line that holds
		// copy_result. If none arrives, the list ends without it and the caller's assertions fail.
		for (int i = 0; i < 200 && out.stream().noneMatch(printed -> printed.contains("copy_result")); i++) {
			out.addAll(host.run("wait 50"));
		}
		return out;
	}

	private List<String> copy(String deleteSource) throws Exception {
		// The host splits the line on spaces, so the inbox path and the "true"/"false" flag reach
		// the method as two parameters; the flag is parsed into its boolean.
		return untilResult("SongBeaterSaf.copyToSongBeater " + inbox + " " + deleteSource);
	}

	@Test
	public void folderSummaryCountsMapsAndVisibleFiles() throws Exception {
		write("A/song.ogg", "1");
		write("A/sub/cover.png", "2");
		write("A/.meta", "3");
		write("B/info.dat", "4");
		write(".trash/old.ogg", "5");
		write("loose.txt", "6");
		// A and B are the inbox's only visible folders, and the summary counts 2 maps.
		assertEquals(List.of("= 2 карт · 3 файлов"), host.run("SongBeaterSaf.folderSummary " + inbox));
		// A folder that does not exist gives an empty summary rather than an error.
		assertEquals(List.of("= "), host.run("SongBeaterSaf.folderSummary " + inbox + "/none"));
	}

	@Test
	public void accessIsGrantedForTheAndroidFolderOnly() throws Exception {
		assertEquals(List.of("= false"), host.run("SongBeaterSaf.hasAccess"));
		host.run("SongBeaterSaf.requestAccess");
		Intent picker = host.lastForResult.intent;
		// The request code that pick later hands back to every plugin.
		assertEquals(23297, host.lastForResult.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		// The picker opens at the root of primary storage.
		assertEquals(DocumentsContract.buildDocumentUri(StorageProvider.AUTHORITY, "primary:"),
				picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

		// A name that merely starts with Android is refused.
		assertEquals(List.of("signal SongBeaterSaf.access_result(false, выбрана папка «primary:AndroidX», а нужна «Android» в корне памяти)"),
				host.run("pick primary:AndroidX"));
		// An empty pick answers with a cancelled result and no data.
		assertEquals(List.of("signal SongBeaterSaf.access_result(false, доступ не выдан)"), host.run("pick"));
		assertEquals(List.of("= false"), host.run("SongBeaterSaf.hasAccess"));
		// A folder inside Android is refused too.
		assertEquals(List.of("signal SongBeaterSaf.access_result(false, выбрана папка «primary:Android/media», а нужна «Android» в корне памяти)"),
				host.run("pick primary:Android/media"));
		assertEquals(List.of("= false"), host.run("SongBeaterSaf.hasAccess"));
		assertEquals(List.of("signal SongBeaterSaf.access_result(true, доступ получен: primary:Android)"),
				host.run("pick primary:Android"));
		// accessRoot gives the granted tree's document id.
		assertEquals(List.of("= primary:Android"), host.run("SongBeaterSaf.accessRoot"));

		host.run("SongBeaterSaf.releaseAccess");
		assertEquals(List.of("= false"), host.run("SongBeaterSaf.hasAccess"));
		assertEquals(List.of("= "), host.run("SongBeaterSaf.accessRoot"));
	}

	@Test
	public void fileManagerOpensTheDeepestFolderThatExists() throws Exception {
		new File(storage, "Android/data").mkdirs();
		// Only Android/data exists, since start always makes Android. The intent therefore opens
		// that folder, the deepest one present. "= true" is first because the host puts return
		// values ahead of everything else printed.
		assertEquals(List.of("= true",
				"started content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata"
						+ "#Intent;type=vnd.android.document/directory;launchFlags=0x1;end",
				"signal SongBeaterSaf.file_manager_result(true, Android/data)"),
				host.run("SongBeaterSaf.openSongBeaterFolder"));
		// True here because the host installed the DocumentsUI package.
		assertEquals(List.of("= true"), host.run("SongBeaterSaf.hasFileManager"));
	}

	@Test
	public void copyLandsEveryFileWithRisingProgress() throws Exception {
		// The hidden .cache is skipped, so five files from Expert and one from Short make the
		// total of 6.
		for (String name : List.of("song.ogg", "info.dat", "easy.dat", "hard.dat", "sub/cover.png", ".cache")) {
			write("Expert/" + name, "expert " + name);
		}
		write("Short/song.ogg", "short");
		grant();
		List<String> out = copy("false");

		assertEquals("signal SongBeaterSaf.copy_result(true, 6, 0, перенесено файлов 6 — Song Beater видит эти карты)",
				out.get(out.size() - 1));
		List<String> fileCounts = out.stream()
				.filter(line -> line.startsWith("signal SongBeaterSaf.copy_progress(") && !line.matches(".*(Expert|Short)\\)"))
				.map(line -> line.substring(line.indexOf('(') + 1, line.lastIndexOf(',')))
				.collect(Collectors.toList());
		assertEquals(List.of("1, 6", "2, 6", "3, 6", "4, 6", "5, 6", "6, 6"), fileCounts);
		assertEquals("expert sub/cover.png", Files.readString(copied("Expert/sub/cover.png").toPath()));
		assertEquals("short", Files.readString(copied("Short/song.ogg").toPath()));
		// Hidden entries are not copied, and the source stays because deleteSource is false.
		assertFalse(copied("Expert/.cache").exists());
		assertTrue(new File(inbox, "Expert").isDirectory());
	}

	@Test
	public void secondCopyOverwritesInsteadOfAddingACopy() throws Exception {
		// The first text is longer, so a leftover tail would show if the second copy only wrote
		// over the start.
		write("A/song.ogg", "first, longer version");
		grant();
		copy("false");
		write("A/song.ogg", "second");
		copy("false");
		// One entry only: a taken name would otherwise get " (1)" from StorageProvider.
		assertEquals(List.of("song.ogg"), List.of(copied("A").list()));
		assertEquals("second", Files.readString(copied("A/song.ogg").toPath()));
	}

	@Test
	public void deleteSourceRemovesCopiedMapsAndLeavesHiddenEntries() throws Exception {
		write("A/song.ogg", "a");
		write(".partial/song.ogg", "p");
		grant();
		copy("true");
		assertTrue(copied("A/song.ogg").exists());
		assertFalse(new File(inbox, "A").exists());
		// The hidden .partial folder is neither copied nor removed.
		assertTrue(new File(inbox, ".partial/song.ogg").exists());
	}

	@Test
	public void copyIsRefusedAtOnceWithoutGrantInboxOrMaps() throws Exception {
		// Without a grant the result is printed by the call itself, with no wait needed.
		assertEquals(List.of("signal SongBeaterSaf.copy_result(false, 0, 0, нет доступа к папке Android — сначала выдай его)"),
				host.run("SongBeaterSaf.copyToSongBeater " + inbox + " false"));
		grant();
		assertEquals(List.of("signal SongBeaterSaf.copy_result(false, 0, 0, папка-источник не найдена: " + inbox + "/none)"),
				host.run("SongBeaterSaf.copyToSongBeater " + inbox + "/none false"));
		write("loose.ogg", "not in a map");
		// A loose file is not a map, so there is nothing to move.
		assertEquals(List.of("signal SongBeaterSaf.copy_result(false, 0, 0, во «входящей» папке нет карт для переноса)"),
				copy("false"));
	}

	@Test
	public void cancelStopsTheCopyBetweenFiles() throws Exception {
		// Enough files that the copy is still running when the cancel arrives.
		for (int i = 0; i < 500; i++) {
			write("A/" + i + ".dat", "x");
		}
		grant();
		host.run("SongBeaterSaf.copyToSongBeater " + inbox + " true");
		List<String> out = untilResult("SongBeaterSaf.cancelCopy");
		String result = out.get(out.size() - 1);
		assertTrue(result, result.startsWith("signal SongBeaterSaf.copy_result(false, ") && result.contains("перенос остановлен"));
		// The copy stopped before finishing, so the source map is kept even though deleteSource is
		// true.
		assertTrue(new File(inbox, "A").isDirectory());
	}
}
