/*
 * An in-memory SQLite audio table that stands in for MediaStore, keyed by the id at the end of the
 * URI.
 */
package cat.xoriguer.musica.stubs;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Substitut (stub) del proveïdor multimèdia d'Android, que Robolectric no té: la taula d'àudio
 * de MediaStore (autoritat "media") sobre SQLite, amb les columnes que llegeix l'app. Només per a
 * les proves; no va dins l'app.
 */
public class ProveidorMedia extends ContentProvider {

    /** L'acció de la pantalla de consentiment que obre la petició d'esborrat. */
    public static final String CONSENTIMENT = "cat.xoriguer.musica.stubs.CONSENTIMENT_ESBORRAT";

    private SQLiteDatabase bd;

    @Override
    public boolean onCreate() {
        bd = SQLiteDatabase.create(null);
        bd.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
                + " album TEXT, album_id INTEGER, album_artist TEXT, duration INTEGER, _data TEXT,"
                + " track INTEGER, year INTEGER, date_added INTEGER, _size INTEGER, mime_type TEXT,"
                + " _display_name TEXT, is_music INTEGER DEFAULT 1, genre TEXT, relative_path TEXT)");
        return true;
    }

    /** L'id d'una cançó a l'URI (…/audio/media/<id>), o null per a la taula sencera. */
    private static String id(Uri uri) {
        String darrer = uri.getLastPathSegment();
        return darrer != null && darrer.matches("\\d+") ? darrer : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projeccio, String seleccio, String[] arguments, String ordre) {
        String id = id(uri);
        if (id != null) {
            seleccio = "_id = ?" + (seleccio != null ? " AND (" + seleccio + ")" : "");
            String[] tots = new String[1 + (arguments != null ? arguments.length : 0)];
            tots[0] = id;
            if (arguments != null) System.arraycopy(arguments, 0, tots, 1, arguments.length);
            arguments = tots;
        }
        return bd.query("audio", projeccio, seleccio, arguments, null, null, ordre);
    }

    @Override
    public Uri insert(Uri uri, ContentValues valors) {
        return ContentUris.withAppendedId(uri, bd.insert("audio", null, valors));
    }

    @Override
    public int delete(Uri uri, String seleccio, String[] arguments) {
        String id = id(uri);
        // A URI without an id deletes nothing and the selection is ignored, whereas MediaStore
        // deletes the rows that match it.
        return id == null ? 0 : bd.delete("audio", "_id = ?", new String[] { id });
    }

    @Override
    public int update(Uri uri, ContentValues valors, String seleccio, String[] arguments) {
        // Always reports 0 rows and changes nothing, whereas MediaStore updates the matching rows.
        return 0;
    }

    /** Una columna de la cançó de l'URI, o null. */
    private String columna(Uri uri, String nom) {
        try (Cursor c = query(uri, new String[] { nom }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return id(uri) != null ? columna(uri, "mime_type") : null;
    }

    /** El fitxer que diu la columna _data. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String cami = id(uri) != null ? columna(uri, "_data") : null;
        if (cami == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(cami), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** MediaStore.createDeleteRequest: la petició de consentiment per a les cançons donades. */
    @Override
    public Bundle call(String metode, String argument, Bundle extres) {
        if (!"create_delete_request".equals(metode)) return null;
        Intent consentiment = new Intent(CONSENTIMENT);
        consentiment.setClipData(extres.getParcelable("clip_data"));
        Bundle resposta = new Bundle();
        resposta.putParcelable("result", PendingIntent.getActivity(getContext(), 0, consentiment,
                PendingIntent.FLAG_IMMUTABLE));
        return resposta;
    }
}
