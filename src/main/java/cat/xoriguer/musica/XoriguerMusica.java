/*
 * Connects the web layer to Android media as a Capacitor plugin. It reads audio rows from
 * MediaStore into track objects, deletes tracks by whichever route suits the SDK level, and copies
 * playback state and button labels into static fields of ServeiMusica, starting or updating that
 * service. Actions reported by ServeiMusica, and audio URIs the app is opened with, go back to the
 * web as "accio" and "obre" events. Deletion state (pendentEsborra, restaEsborra) is shared by
 * elimina, esborraUnAUn and the result callback registered in load, so load must have run before
 * any deletion is launched.
 */
package cat.xoriguer.musica;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Connector de música: escaneja la música del dispositiu, l'esborra,
 * passa l'estat al servei de reproducció i en notifica les accions a la web.
 */
@CapacitorPlugin(
    name = "XoriguerMusica",
    permissions = {
        @Permission(alias = "audio", strings = { Manifest.permission.READ_MEDIA_AUDIO }),
        @Permission(alias = "emmagatzematge", strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
        @Permission(alias = "notificacions", strings = { Manifest.permission.POST_NOTIFICATIONS }),
        @Permission(alias = "escriure", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class XoriguerMusica extends Plugin {

    private String aliasMusica() {
        // On API 33 and later, music access is granted through READ_MEDIA_AUDIO; earlier levels
        // use READ_EXTERNAL_STORAGE. Both the check in permis and the answer in permisFet go
        // through this alias.
        return Build.VERSION.SDK_INT >= 33 ? "audio" : "emmagatzematge";
    }

    @Override
    public void load() {
        // The launcher is registered once, while the plugin loads. Both the API 30+ delete request
        // and the API 29 per-item confirmation reuse it, and both share the callback below.
        llancaEsborra = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            resultat -> {
                // The pending call is taken and cleared before it is answered. A later or
                // unexpected result then finds null and cannot resolve the same call twice.
                PluginCall pendent = pendentEsborra;
                pendentEsborra = null;
                if (pendent == null) return;
                boolean ok = resultat.getResultCode() == Activity.RESULT_OK;
                // On API 29, a confirmed result means the user allowed the one item that threw.
                // Deletion then resumes with the remaining ids, starting from that item. In every
                // other case, cancelling resolves with ok false instead of rejecting.
                if (ok && Build.VERSION.SDK_INT == 29 && restaEsborra != null) {
                    esborraUnAUn(pendent, restaEsborra);
                } else {
                    JSObject r = new JSObject();
                    r.put("ok", ok);
                    pendent.resolve(r);
                }
            }
        );

        // ServeiMusica calls this static listener with an action and a value. Passing true to
        // notifyListeners keeps the event if no web listener is attached yet.
        ServeiMusica.oient = (accio, valor) -> {
            JSObject data = new JSObject();
            data.put("accio", accio);
            data.put("valor", valor);
            notifyListeners("accio", data, true);
        };
    }

    // ---------- Permisos ----------

    @PluginMethod
    public void permis(PluginCall call) {
        // If access is already granted, the call resolves at once and no prompt is shown.
        if (getPermissionState(aliasMusica()) == PermissionState.GRANTED) {
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
            return;
        }
        // With nomesMira set, the call only checks. A missing grant resolves ok false and the user
        // is never asked.
        if (call.getBoolean("nomesMira", false)) {
            JSObject r = new JSObject();
            r.put("ok", false);
            call.resolve(r);
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // Notifications are requested together with audio, but permisFet judges only the audio
            // alias. A refused notification permission still gives ok true.
            requestPermissionForAliases(new String[] { "audio", "notificacions" }, call, "permisFet");
        } else {
            requestPermissionForAlias("emmagatzematge", call, "permisFet");
        }
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void permisFet(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ok", getPermissionState(aliasMusica()) == PermissionState.GRANTED);
        call.resolve(r);
    }

    // ---------- Escaneig ----------

    @PluginMethod
    public void escaneja(PluginCall call) {
        // With tots false, only IS_MUSIC rows are queried and short tracks are dropped. The
        // default minimum is 20000 ms, which is 20 s.
        boolean tots = call.getBoolean("tots", false);
        int minDurada = call.getInt("minDurada", 20000);
        // The query and the row loop run on a new thread, and the call is resolved or rejected
        // from that thread.
        new Thread(() -> {
            try {
                JSArray canons = new JSArray();
                ContentResolver cr = getContext().getContentResolver();
                android.database.Cursor c = cr.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    tots ? null : MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null
                );
                // A null cursor is answered with an empty list, not an error.
                if (c == null) { call.resolve(new JSObject().put("cancons", canons)); return; }
                try {
                    // getColumnIndex returns -1 for a column the cursor lacks. Every read below
                    // checks for that and falls back to a default, except the id read.
                    int iId = c.getColumnIndex(MediaStore.Audio.Media._ID);
                    int iTitol = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int iArtista = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    int iAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                    int iIdAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                    int iArtAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ARTIST);
                    int iDurada = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    int iCamin = c.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int iPista = c.getColumnIndex(MediaStore.Audio.Media.TRACK);
                    int iAny = c.getColumnIndex(MediaStore.Audio.Media.YEAR);
                    int iAfegit = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
                    int iMida = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
                    int iMime = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
                    int iNom = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                    int iGenere = c.getColumnIndex("genre");
                    int iRelatiu = c.getColumnIndex("relative_path");
                    while (c.moveToNext()) {
                        long durada = iDurada >= 0 ? c.getLong(iDurada) : 0;
                        // A duration of 0 counts as unknown, so the track is kept. With minDurada
                        // 20000, a 15000 ms track is skipped, while 0 ms and 25000 ms tracks are
                        // kept.
                        if (!tots && durada > 0 && durada < minDurada) continue;
                        JSObject o = new JSObject();
                        o.put("id", c.getLong(iId));
                        o.put("titol", textColumna(c, iTitol));
                        o.put("artista", textColumna(c, iArtista));
                        o.put("album", textColumna(c, iAlbum));
                        o.put("albumId", iIdAlbum >= 0 ? c.getLong(iIdAlbum) : -1L);
                        o.put("artistaAlbum", textColumna(c, iArtAlbum));
                        // Milliseconds become seconds for the web, so 215000 becomes 215.0.
                        o.put("durada", durada / 1000.0);
                        String camin = textColumna(c, iCamin);
                        o.put("cami", camin);
                        // Carpeta del camí o, si no n'hi ha, la ruta relativa.
                        String carpeta = "";
                        // The folder is the parent of the absolute DATA path when one exists.
                        // Otherwise it is relative_path with its trailing slashes removed, so
                        // "Music/Album/" becomes "Music/Album".
                        if (!camin.isEmpty()) {
                            File pare = new File(camin).getParentFile();
                            if (pare != null) carpeta = pare.getAbsolutePath();
                        } else if (iRelatiu >= 0) {
                            carpeta = textColumna(c, iRelatiu).replaceAll("/+$", "");
                        }
                        o.put("carpeta", carpeta);
                        // TRACK packs the disc into its thousands. For example, 2005 gives pista 5
                        // and disc 2, and 7 gives pista 7 and disc 0.
                        o.put("pista", iPista >= 0 ? c.getInt(iPista) % 1000 : 0);
                        o.put("disc", iPista >= 0 ? c.getInt(iPista) / 1000 : 0);
                        o.put("any", iAny >= 0 ? c.getInt(iAny) : 0);
                        // DATE_ADDED is in seconds and is multiplied to milliseconds, so 1000
                        // becomes 1000000.
                        o.put("afegit", iAfegit >= 0 ? c.getLong(iAfegit) * 1000L : 0L);
                        o.put("mida", iMida >= 0 ? c.getLong(iMida) : 0L);
                        o.put("tipus", textColumna(c, iMime));
                        o.put("nom", textColumna(c, iNom));
                        o.put("genere", textColumna(c, iGenere));
                        canons.put(o);
                    }
                } finally {
                    c.close();
                }
                call.resolve(new JSObject().put("cancons", canons));
            } catch (Exception e) {
                call.reject("No s'ha pogut llegir la música: " + e.getMessage());
            }
        }).start();
    }

    private static String textColumna(android.database.Cursor c, int i) {
        // A missing column, a null value and the "<unknown>" placeholder all become "", so the web
        // never receives null here.
        if (i < 0) return "";
        String s = c.getString(i);
        return (s == null || "<unknown>".equals(s)) ? "" : s;
    }

    // ---------- Esborratge ----------

    private PluginCall pendentEsborra;
    // The launcher created in load. Using it before load has run would fail on null.
    private ActivityResultLauncher<IntentSenderRequest> llancaEsborra;
    // The ids still to delete after an API 29 confirmation, including the one that needed
    // approval. It is null on the API 30+ route, so that result resolves directly.
    private List<Long> restaEsborra;

    @PluginMethod
    public void elimina(PluginCall call) {
        // A missing or non-numeric ids array throws while it is read, and is rejected as "ids". An
        // empty array is rejected in the same way.
        List<Long> ids = new ArrayList<>();
        try {
            JSONArray arr = call.getArray("ids");
            for (int i = 0; i < arr.length(); i++) ids.add(arr.getLong(i));
        } catch (Exception e) { call.reject("ids"); return; }
        if (ids.isEmpty()) { call.reject("ids"); return; }

        // On API 30 and later, every URI goes into one system confirmation. The outcome is
        // delivered to the callback in load.
        if (Build.VERSION.SDK_INT >= 30) {
            List<Uri> uris = new ArrayList<>();
            for (long id : ids) {
                uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
            }
            try {
                PendingIntent pi = MediaStore.createDeleteRequest(getContext().getContentResolver(), uris);
                // The call is stored before launching so the callback can answer it. A second
                // elimina before that result arrives replaces the stored call.
                pendentEsborra = call;
                restaEsborra = null;
                llancaEsborra.launch(new IntentSenderRequest.Builder(pi.getIntentSender()).build());
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
            return;
        }
        // Android 9 i anterior: cal el permís WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT <= 28
                && getPermissionState("escriure") != PermissionState.GRANTED) {
            // Up to API 28, deleting needs the write permission first. The ids are parsed again in
            // permisEscriure once it is answered.
            requestPermissionForAlias("escriure", call, "permisEscriure");
            return;
        }
        // This line is reached on API 29, or on API 28 and below once write access is held.
        esborraUnAUn(call, ids);
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void permisEscriure(PluginCall call) {
        // A refused write permission resolves ok false rather than rejecting.
        if (getPermissionState("escriure") != PermissionState.GRANTED) {
            call.resolve(new JSObject().put("ok", false));
            return;
        }
        List<Long> ids = new ArrayList<>();
        try {
            JSONArray arr = call.getArray("ids");
            for (int i = 0; i < arr.length(); i++) ids.add(arr.getLong(i));
        } catch (Exception e) { /* ja validat abans del permís */ }
        esborraUnAUn(call, ids);
    }

    // Deletes ids in list order and stops at the first failure. Rows deleted before that failure
    // stay deleted. On API 29, a RecoverableSecurityException pauses the loop for user approval,
    // and the callback in load calls this method again with the rest of the list.
    private void esborraUnAUn(PluginCall call, List<Long> ids) {
        ContentResolver cr = getContext().getContentResolver();
        for (int i = 0; i < ids.size(); i++) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ids.get(i));
            try {
                String camin = null;
                // Up to API 28, the file path is read before the row is deleted, because it can no
                // longer be looked up afterwards.
                if (Build.VERSION.SDK_INT <= 28) {
                    android.database.Cursor cu = cr.query(uri,
                        new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
                    if (cu != null) {
                        try { if (cu.moveToFirst()) camin = cu.getString(0); }
                        finally { cu.close(); }
                    }
                }
                // The file is removed by path only when the provider deleted no row and a path was
                // found.
                if (cr.delete(uri, null, null) == 0 && camin != null) {
                    new File(camin).delete();
                }
            } catch (SecurityException e) {
                if (Build.VERSION.SDK_INT == 29 && e instanceof RecoverableSecurityException) {
                    pendentEsborra = call;
                    // The list is copied from index i, so the item that threw is retried first
                    // after approval. For example, if the second of four ids throws, the last
                    // three are saved.
                    restaEsborra = new ArrayList<>(ids.subList(i, ids.size()));
                    RecoverableSecurityException rse = (RecoverableSecurityException) e;
                    llancaEsborra.launch(new IntentSenderRequest.Builder(
                        rse.getUserAction().getActionIntent().getIntentSender()).build());
                    return;
                }
                call.reject(e.getMessage());
                return;
            } catch (Exception e) {
                call.reject(e.getMessage());
                return;
            }
        }
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    // ---------- Servei de reproducció ----------

    @PluginMethod
    public void estat(PluginCall call) {
        // The web sends times in seconds, and they are stored in milliseconds. A posicio of
        // 12.3456 becomes 12346, and missing albumId and id become -1.
        ServeiMusica.titol = call.getString("titol", "");
        ServeiMusica.artista = call.getString("artista", "");
        ServeiMusica.album = call.getString("album", "");
        ServeiMusica.albumId = call.getData().optLong("albumId", -1);
        ServeiMusica.idCanco = call.getData().optLong("id", -1);
        ServeiMusica.posicio = Math.round(call.getData().optDouble("posicio", 0) * 1000);
        ServeiMusica.durada = Math.round(call.getData().optDouble("durada", 0) * 1000);
        ServeiMusica.reproduint = call.getBoolean("reproduint", false);
        ServeiMusica.velocitat = (float) call.getData().optDouble("velocitat", 1);

        // A running service is only refreshed. When none is running, one is started only while
        // playing, so a paused state never starts the service.
        ServeiMusica s = ServeiMusica.actiu;
        try {
            if (s != null) {
                s.actualitza();
            } else if (ServeiMusica.reproduint) {
                Intent i = new Intent(getContext(), ServeiMusica.class).setAction(ServeiMusica.A_ESTAT);
                // From API 26, a background start must go through startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(i);
                else getContext().startService(i);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void textos(PluginCall call) {
        // Each label keeps its current value when its key is absent, so the web can send only the
        // labels it changes.
        ServeiMusica.txtAnterior = call.getString("anterior", ServeiMusica.txtAnterior);
        ServeiMusica.txtPlay = call.getString("play", ServeiMusica.txtPlay);
        ServeiMusica.txtPausa = call.getString("pausa", ServeiMusica.txtPausa);
        ServeiMusica.txtSeguent = call.getString("seguent", ServeiMusica.txtSeguent);
        ServeiMusica.txtTanca = call.getString("tanca", ServeiMusica.txtTanca);
        call.resolve();
    }

    @PluginMethod
    public void atura(PluginCall call) {
        ServeiMusica s = ServeiMusica.actiu;
        // The flag is cleared even when no service is running, so a later estat call must say it
        // is playing before a service is started.
        ServeiMusica.reproduint = false;
        if (s != null) s.atura();
        call.resolve();
    }

    // ---------- Fitxers obribles ----------

    @PluginMethod
    public void info(PluginCall call) {
        String u = call.getString("uri", "");
        // Always resolves with the uri and the display name. Title, artist, album and duration are
        // added only when the retriever can read the source, and fields already set stay if a
        // later step throws.
        new Thread(() -> {
            JSObject o = new JSObject();
            Uri uri = Uri.parse(u);
            o.put("uri", u);
            o.put("nom", nomDe(uri));
            android.media.MediaMetadataRetriever mm = new android.media.MediaMetadataRetriever();
            try {
                mm.setDataSource(getContext(), uri);
                o.put("titol", sensNul(mm.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE)));
                o.put("artista", sensNul(mm.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST)));
                o.put("album", sensNul(mm.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM)));
                String durada = mm.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                // METADATA_KEY_DURATION is a millisecond string, so "183000" becomes 183.0. A
                // missing value gives 0.
                o.put("durada", durada != null ? Long.parseLong(durada) / 1000.0 : 0);
            } catch (Exception ignorat) {
                // Sense metadades: es retornen només l'uri i el nom.
            } finally {
                // release is called whether or not extraction succeeded, and its own failure is
                // ignored so the call still resolves.
                try { mm.release(); } catch (Exception ignorat) { }
            }
            call.resolve(o);
        }).start();
    }

    private static String sensNul(String s) { return s == null ? "" : s; }

    /** Nom de visualització d'un content:// rebut per obrir-se com a fitxer. */
    private String nomDe(Uri uri) {
        try {
            // Asks the provider for OpenableColumns.DISPLAY_NAME. With no cursor, no row or an
            // exception, the last path segment is used instead; for a URI ending in "/audio/42"
            // that is "42". A row whose name is null gives "".
            android.database.Cursor c = getContext().getContentResolver().query(
                uri, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) return sensNul(c.getString(0));
                } finally {
                    c.close();
                }
            }
        } catch (Exception ignorat) { }
        String seg = uri.getLastPathSegment();
        return seg == null ? "" : seg;
    }

    private static Uri uriDe(Intent intent) {
        // Only ACTION_VIEW intents yield a URI. Launcher starts and any other action give null.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        return intent.getData();
    }

    /** L'àudio amb què s'ha obert l'app, si n'hi ha. */
    @PluginMethod
    public void inicial(PluginCall call) {
        JSObject o = new JSObject();
        // The URI comes from the intent the activity was started with. When there is none, the
        // call resolves with an empty object.
        Uri uri = uriDe(getActivity().getIntent());
        if (uri != null) {
            o.put("uri", uri.toString());
            // Es buida l'Intent perquè l'uri només es lliuri una vegada.
            getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        }
        call.resolve(o);
    }

    /** Obertura en calent (amb l'app ja oberta). */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Uri uri = uriDe(intent);
        // BridgeActivity hi passa també l'Intent d'arrencada, que ja lliura inicial.
        if (uri == null || intent == getActivity().getIntent()) return;
        JSObject data = new JSObject();
        data.put("uri", uri.toString());
        // The event is kept until a listener takes it, so an audio file opened while the page is
        // still loading is not lost.
        notifyListeners("obre", data, true);
    }
}
