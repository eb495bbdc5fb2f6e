package com.bribevio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A phone's content provider for tests (call log, contacts): rows per URI path, queried with "col=?" selections joined
 * by AND. Register with {@link #on(String)}.
 */
public class TableProvider extends ContentProvider {
	public final Map<String, List<ContentValues>> tables = new HashMap<>();

	/** Serves this authority from a new provider. */
	public static TableProvider on(String authority) {
		TableProvider provider = new TableProvider();
		ShadowContentResolver.registerProviderInternal(authority, provider);
		return provider;
	}

	public List<ContentValues> rows(Uri uri) {
		return tables.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
	}

	private static boolean matches(ContentValues row, String selection, String[] args) {
		if (selection == null) {
			return true;
		}
		String[] parts = selection.split("(?i) AND ");
		for (int i = 0; i < parts.length; i++) {
			String column = parts[i].replace("=?", "").trim();
			Object value = row.get(column);
			if (value == null || !value.toString().equals(args[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<ContentValues> rows = rows(uri);
		if (projection == null) {
			projection = rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			if (matches(row, selection, args)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = rows(uri);
		ContentValues row = new ContentValues(values);
		row.put("_id", rows.size() + 1);
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		List<ContentValues> rows = rows(uri);
		int before = rows.size();
		rows.removeIf(row -> matches(row, selection, args));
		return before - rows.size();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
