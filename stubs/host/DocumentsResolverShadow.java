/*
 * Stand-in for the device's content resolver, as far as a DocumentsProvider needs it: Robolectric
 * hands the 5-argument query to the provider's same overload, which a DocumentsProvider refuses; a
 * device passes it on in the Bundle form. Named by shadows= in robolectric.properties.
 */
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class DocumentsResolverShadow extends ShadowContentResolver {
	@Implementation
	@Override
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		ContentProvider provider = getProvider(uri);
		if (provider instanceof DocumentsProvider) {
			return provider.query(uri, projection,
					ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
		}
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
