/*
 * Stand-in for the device's storage documents provider (com.android.externalstorage.documents),
 * which Robolectric lacks: the document "primary:<path>" is that file or folder under
 * Environment.getExternalStorageDirectory(). Only what SongBeaterSaf's calls reach is there: listing
 * children, creating a folder or file (a taken name gets " (1)" as on a device), opening for
 * writing and the child check.
 */
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves documents named "primary:<path>" from files under shared storage; queryRoots throws here,
 * where the device's provider lists its roots.
 */
public class StorageProvider extends DocumentsProvider {
	static final String AUTHORITY = "com.android.externalstorage.documents";
	private static final String PRIMARY = "primary:";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		throw new UnsupportedOperationException("not reached by the plugins");
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection);
		addRow(cursor, documentId, file(documentId));
		return cursor;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
			throws FileNotFoundException {
		MatrixCursor cursor = new MatrixCursor(projection);
		File[] children = file(parentDocumentId).listFiles();
		if (children == null) {
			throw new FileNotFoundException(parentDocumentId);
		}
		for (File child : children) {
			addRow(cursor, childId(parentDocumentId, child.getName()), child);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
			throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName)
			throws FileNotFoundException {
		boolean dir = Document.MIME_TYPE_DIR.equals(mimeType);
		File parent = file(parentDocumentId);
		int dot = dir ? -1 : displayName.lastIndexOf('.');
		String base = dot > 0 ? displayName.substring(0, dot) : displayName;
		String extension = dot > 0 ? displayName.substring(dot) : "";
		File made = new File(parent, displayName);
		for (int n = 1; made.exists(); n++) {
			made = new File(parent, base + " (" + n + ")" + extension);
		}
		try {
			if (dir ? made.mkdir() : made.createNewFile()) {
				return childId(parentDocumentId, made.getName());
			}
		} catch (IOException e) {
			// Reported below, like any folder or file that could not be made.
		}
		throw new FileNotFoundException("cannot create " + made);
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		return documentId.startsWith(childId(parentDocumentId, ""));
	}

	private static File file(String documentId) throws FileNotFoundException {
		if (!documentId.startsWith(PRIMARY)) {
			throw new FileNotFoundException(documentId);
		}
		return new File(Environment.getExternalStorageDirectory(), documentId.substring(PRIMARY.length()));
	}

	private static String childId(String parentDocumentId, String name) {
		return parentDocumentId + (parentDocumentId.endsWith(":") ? "" : "/") + name;
	}

	/**
	 * Fills only the ID, name and MIME type, where the device's provider also gives size,
	 * last-modified time and flags.
	 */
	private static void addRow(MatrixCursor cursor, String documentId, File file) {
		cursor.newRow()
				.add(Document.COLUMN_DOCUMENT_ID, documentId)
				.add(Document.COLUMN_DISPLAY_NAME, file.getName())
				.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
	}
}
