/*
 * Robolectric tests for XoriguerMusica's library calls (escaneja, elimina, info) and for the local
 * server that the WebView client answers under /_xmusica_/. Before each test a ProveidorMedia is
 * created under the media authority, then MainActivity is opened through Pagina and the plugin is
 * driven with JSON messages. Each song is a 100-byte file holding bytes 0 to 99, so served ranges
 * can be checked against bytes(de, fins). Two shadows extend Robolectric: Retriever returns
 * embedded pictures per data source, and Imatge records whether a cover file is readable before
 * compression ends.
 */
package cat.xoriguer.musica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;

import cat.xoriguer.musica.stubs.ProveidorMedia;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** escaneja, elimina, info i el servidor local, sobre el substitut del proveïdor multimèdia. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BibliotecaTest.Retriever.class, BibliotecaTest.Imatge.class})
public class BibliotecaTest {

    /** El ShadowMediaMetadataRetriever de Robolectric, amb la imatge incrustada d'un fitxer. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * Keyed by the same DataSource that setDataSource builds from context and uri. A source
         * with no entry yields null, which acts as a file without a picture.
         */
        static final Map<DataSource, byte[]> IMATGES = new HashMap<>();
        /**
         * Remembered at setDataSource so that getEmbeddedPicture knows which file was opened.
         */
        private DataSource font;

        @Implementation
        @Override
        protected void setDataSource(Context context, Uri uri) {
            font = DataSource.toDataSource(context, uri);
            // Calling the parent keeps the metadata and exceptions registered with addMetadata and
            // addException in effect.
            super.setDataSource(context, uri);
        }

        @Implementation
        protected byte[] getEmbeddedPicture() { return IMATGES.get(font); }
    }

    /** El Bitmap de Robolectric, que anota si la caràtula ja es pot servir abans d'acabar d'escriure-la. */
    @Implements(Bitmap.class)
    public static class Imatge extends ShadowLegacyBitmap {
        /**
         * Once any compress call sees a non-empty target file, the flag stays true for the rest of
         * the run.
         */
        static boolean visibleAbansDAcabar;

        @Implementation
        @Override
        protected boolean compress(Bitmap.CompressFormat format, int qualitat, OutputStream sortida) {
            boolean fet = super.compress(format, qualitat, sortida);
            // The cached path the server is expected to use for album 33 at size 64, matching the
            // request in elServidorDonaLesCaratulesIEnRecordaLaFalta.
            File arxiu = new File(RuntimeEnvironment.getApplication().getCacheDir(), "caratules/album33_64.jpg");
            // If the final file already has bytes while compress is still writing, another request
            // could read a half-written cover; the test asserts this never happens.
            visibleAbansDAcabar |= arxiu.length() > 0;
            return fet;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Pagina pagina;

    @Before
    public void obre() {
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        media.packageName = "com.android.providers.media";
        // The provider must exist under the media authority before the activity opens, so that
        // MediaStore queries from the plugin reach it.
        Robolectric.buildContentProvider(ProveidorMedia.class).create(media);
        pagina = Pagina.obre();
    }

    private Uri afegeix(ContentValues v) {
        // Inserts go straight to the stub provider; the returned Uri ends in the new row id, which
        // id() reads.
        return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** Una cançó de música d'un fitxer de 100 bytes (0, 1, … 99). */
    private Uri canco(String nom, long durada) throws IOException {
        // The file sits under Music/Rock, so escaneja reports that folder as carpeta.
        File f = new File(app.getFilesDir(), "Music/Rock/" + nom);
        f.getParentFile().mkdirs();
        byte[] dades = new byte[100];
        // Byte i holds the value i, so any served range can be compared with bytes(de, fins).
        for (int i = 0; i < dades.length; i++) dades[i] = (byte) i;
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(dades); }
        ContentValues v = new ContentValues();
        v.put("title", "Títol " + nom);
        // A placeholder artist that escaneja is expected to turn into an empty string.
        v.put("artist", "<unknown>");
        v.put("album", "Disc");
        v.put("album_id", 33);
        v.put("album_artist", "Grup");
        v.put("duration", durada);
        v.put("_data", f.getAbsolutePath());
        // A combined disc and track value: the test expects 2005 to give disc 2 and pista 5.
        v.put("track", 2005);
        v.put("year", 1999);
        // Given in seconds; escaneja reports it in milliseconds, as 1700000000000.
        v.put("date_added", 1700000000);
        v.put("_size", 100);
        v.put("mime_type", "audio/ogg");
        v.put("_display_name", nom);
        v.put("genre", "Rock");
        return afegeix(v);
    }

    private static long id(Uri uri) { return ContentUris.parseId(uri); }

    private WebResourceResponse demana(String ruta, String rang) {
        Map<String, String> capcaleres = new HashMap<>();
        if (rang != null) capcaleres.put("Range", rang);
        return shadowOf(pagina.web).getWebViewClient().shouldInterceptRequest(pagina.web,
                IniciTest.peticio("https://localhost" + ruta, capcaleres));
    }

    private static byte[] cos(WebResourceResponse r) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        r.getData().transferTo(o);
        return o.toByteArray();
    }

    private static byte[] bytes(int de, int fins) {
        // Both ends are inclusive, so bytes(10, 19) has 10 elements.
        byte[] b = new byte[fins - de + 1];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (de + i);
        return b;
    }

    @Test
    public void escanejaTornaLesCanconsAmbTotsElsCampsIFiltra() throws Exception {
        // Four rows: one music file, one flagged as not music, one five seconds long, and one with
        // unknown duration and only a relative path.
        Uri musica = canco("a.ogg", 215000);
        ContentValues noMusica = new ContentValues();
        noMusica.put("is_music", 0);
        noMusica.put("duration", 300000);
        afegeix(noMusica);
        ContentValues curta = new ContentValues();
        curta.put("duration", 5000);
        afegeix(curta);
        ContentValues desconeguda = new ContentValues();
        desconeguda.put("duration", 0);
        desconeguda.put("relative_path", "Music/Jazz/");
        Uri sensDurada = afegeix(desconeguda);

        org.json.JSONArray llista = pagina.crida("escaneja", null).getJSObject("data").getJSONArray("cancons");
        // The default scan keeps the music file and the row with duration 0, dropping the is_music
        // 0 row and the short one.
        assertEquals(2, llista.length());
        JSONObject a = llista.getJSONObject(0);
        assertEquals(id(musica), a.getLong("id"));
        assertEquals("Títol a.ogg", a.getString("titol"));
        assertEquals("", a.getString("artista"));
        assertEquals("Disc", a.getString("album"));
        assertEquals(33, a.getLong("albumId"));
        assertEquals("Grup", a.getString("artistaAlbum"));
        // 215000 ms becomes 215.0 seconds.
        assertEquals(215.0, a.getDouble("durada"), 0);
        assertEquals(new File(app.getFilesDir(), "Music/Rock/a.ogg").getAbsolutePath(), a.getString("cami"));
        assertEquals(new File(app.getFilesDir(), "Music/Rock").getAbsolutePath(), a.getString("carpeta"));
        assertEquals(5, a.getInt("pista"));
        assertEquals(2, a.getInt("disc"));
        assertEquals(1999, a.getInt("any"));
        assertEquals(1700000000000L, a.getLong("afegit"));
        assertEquals(100, a.getLong("mida"));
        assertEquals("audio/ogg", a.getString("tipus"));
        assertEquals("a.ogg", a.getString("nom"));
        assertEquals("Rock", a.getString("genere"));
        JSONObject b = llista.getJSONObject(1);
        assertEquals(id(sensDurada), b.getLong("id"));
        // Without _data, the folder comes from relative_path with its trailing slash dropped.
        assertEquals("Music/Jazz", b.getString("carpeta"));

        // tots turns the filters off, so all four rows return.
        assertEquals(4, pagina.crida("escaneja", new JSObject().put("tots", true))
                .getJSObject("data").getJSONArray("cancons").length());
    }

    @Test
    public void eliminaDemanaElConsentimentIRebutjaUnaLlistaBuida() throws Exception {
        // With no ids, or with an empty array, the call fails instead of asking for consent.
        assertFalse(pagina.crida("elimina", null).getBool("success"));
        assertFalse(pagina.crida("elimina", new JSObject().put("ids", new JSArray())).getBool("success"));

        long a = id(canco("a.ogg", 215000));
        long b = id(canco("b.ogg", 215000));
        ShadowActivity activitat = shadowOf(pagina.activitat);
        // One round accepts the system consent and one rejects it; the result decides the ok flag.
        for (int resultat : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
            // Captured before sending, so the wait below detects this round's request rather than
            // the previous one.
            ShadowActivity.IntentSenderRequest abans = activitat.getLastIntentSenderRequest();
            String crida = pagina.envia("elimina", new JSObject().put("ids", new JSArray(List.of(a, b))));
            // The request is issued asynchronously, so the test polls until a new one appears.
            assertTrue(Pagina.quan(10000, () -> activitat.getLastIntentSenderRequest() != abans));
            Intent consentiment = shadowOf(app).getNextStartedActivity();
            assertEquals(ProveidorMedia.CONSENTIMENT, consentiment.getAction());
            // Both ids go into one consent request, as two clip items.
            assertEquals(2, consentiment.getClipData().getItemCount());
            // Delivering the result by requestCode through the activity result registry stands in
            // for the user's answer.
            pagina.activitat.getActivityResultRegistry().dispatchResult(
                    activitat.getLastIntentSenderRequest().requestCode, resultat, null);
            assertEquals(resultat == Activity.RESULT_OK, pagina.espera(crida).getJSObject("data").getBool("ok"));
        }
    }

    @Test
    public void aAndroid9EliminaEsborraUnaAUna() throws Exception {
        long a = id(canco("a.ogg", 215000));
        long b = id(canco("b.ogg", 215000));
        long c = id(canco("c.ogg", 215000));
        // At API 28 deletion relies on the storage write permission instead of a consent request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 only around the call and restored in finally, so later code sees
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertTrue(pagina.crida("elimina", new JSObject().put("ids", new JSArray(List.of(a, c))))
                    .getJSObject("data").getBool("ok"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        org.json.JSONArray queden = pagina.crida("escaneja", new JSObject().put("tots", true))
                .getJSObject("data").getJSONArray("cancons");
        // Only b remains, which shows a and c were each deleted.
        assertEquals(1, queden.length());
        assertEquals(b, queden.getJSONObject(0).getLong("id"));
    }

    @Test
    public void infoDonaLesMetadadesDUnAudio() throws Exception {
        Uri uri = canco("a.ogg", 215000);
        DataSource font = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(font, MediaMetadataRetriever.METADATA_KEY_TITLE, "Títol");
        ShadowMediaMetadataRetriever.addMetadata(font, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artista");
        ShadowMediaMetadataRetriever.addMetadata(font, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Disc");
        // Given in milliseconds; info reports 61.5 seconds.
        ShadowMediaMetadataRetriever.addMetadata(font, MediaMetadataRetriever.METADATA_KEY_DURATION, "61500");
        JSObject info = pagina.crida("info", new JSObject().put("uri", uri.toString())).getJSObject("data");
        assertEquals(uri.toString(), info.getString("uri"));
        assertEquals("a.ogg", info.getString("nom"));
        assertEquals("Títol", info.getString("titol"));
        assertEquals("Artista", info.getString("artista"));
        assertEquals("Disc", info.getString("album"));
        assertEquals(61.5, info.getDouble("durada"), 0);

        // Un fitxer que no es pot llegir només dona l'uri i el nom.
        Uri altre = canco("b.ogg", 215000);
        // addException makes the retriever throw for this source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, altre), new IllegalArgumentException());
        JSObject sense = pagina.crida("info", new JSObject().put("uri", altre.toString())).getJSObject("data");
        assertEquals(2, sense.length());
        assertEquals("b.ogg", sense.getString("nom"));
    }

    @Test
    public void elServidorDonaLAudioPerRangs() throws Exception {
        long a = id(canco("a.ogg", 215000));
        // Without Range the server answers 200, the stored mime type, Content-Length 100 and the
        // whole file.
        WebResourceResponse tot = demana("/_xmusica_/audio/" + a, null);
        assertEquals(200, tot.getStatusCode());
        assertEquals("audio/ogg", tot.getMimeType());
        assertEquals("100", tot.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(bytes(0, 99), cos(tot));

        // An explicit range gets 206 with inclusive bounds in Content-Range.
        WebResourceResponse tros = demana("/_xmusica_/audio/" + a, "bytes=10-19");
        assertEquals(206, tros.getStatusCode());
        assertEquals("bytes 10-19/100", tros.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(bytes(10, 19), cos(tros));

        // A suffix range of -30 means the last 30 bytes: 100 - 30 = 70, giving 70-99.
        WebResourceResponse cua = demana("/_xmusica_/audio/" + a, "bytes=-30");
        assertEquals("bytes 70-99/100", cua.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(bytes(70, 99), cos(cua));

        // A start past the 100-byte end cannot be satisfied, hence 416.
        assertEquals(416, demana("/_xmusica_/audio/" + a, "bytes=200-").getStatusCode());
    }

    @Test
    public void elServidorNomesDonaURIsDAltresApps() throws Exception {
        Uri uri = canco("a.ogg", 215000);
        // A content Uri from the media provider, which belongs to another package, is served in
        // full.
        WebResourceResponse altra = demana("/_xmusica_/uri?u=" + Uri.encode(uri.toString()), null);
        assertEquals(200, altra.getStatusCode());
        assertArrayEquals(bytes(0, 99), cos(altra));

        // Un proveïdor del mateix paquet de l'app, amb les mateixes cançons.
        ProviderInfo propi = new ProviderInfo();
        // A second ProveidorMedia registered under the app's own package and added to the package
        // manager, so the server can tell that this authority belongs to the app.
        propi.authority = "cat.xoriguer.musica.fitxers";
        propi.packageName = app.getPackageName();
        propi.name = ProveidorMedia.class.getName();
        Robolectric.buildContentProvider(ProveidorMedia.class).create(propi);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(propi);
        canco("b.ogg", 215000);
        String uriPropi = "content://cat.xoriguer.musica.fitxers/audio/1";
        // The same kind of data through the app's own provider is refused with 404, as is the
        // file: Uri below.
        assertEquals(404, demana("/_xmusica_/uri?u=" + Uri.encode(uriPropi), null).getStatusCode());
        String fitxer = Uri.fromFile(new File(app.getFilesDir(), "Music/Rock/a.ogg")).toString();
        assertEquals(404, demana("/_xmusica_/uri?u=" + Uri.encode(fitxer), null).getStatusCode());
    }

    @Test
    public void elServidorDonaLesCaratulesIEnRecordaLaFalta() throws Exception {
        Uri amb = canco("a.ogg", 215000);
        Uri sense = canco("b.ogg", 215000);
        // A real 64x64 JPEG becomes the embedded picture of a; b gets none.
        BufferedImage imatge = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(imatge, "jpg", jpg);
        Retriever.IMATGES.put(DataSource.toDataSource(app, amb), jpg.toByteArray());

        // c names the song to read the cover from and m the size; the cache file name combines
        // album and size.
        WebResourceResponse caratula = demana("/_xmusica_/caratula/album33?c=" + id(amb) + "&m=64", null);
        assertEquals(200, caratula.getStatusCode());
        assertEquals("image/jpeg", caratula.getMimeType());
        assertTrue(new File(app.getCacheDir(), "caratules/album33_64.jpg").exists());
        // Una altra petició, sense pany, no pot trobar el fitxer a mig escriure.
        assertFalse(Imatge.visibleAbansDAcabar);

        // b has no picture, so the server answers 404 and remembers the miss.
        assertEquals(404, demana("/_xmusica_/caratula/album34?c=" + id(sense), null).getStatusCode());
        // Mentre la marca és fresca, no es torna a buscar.
        Retriever.IMATGES.put(DataSource.toDataSource(app, sense), jpg.toByteArray());
        // A picture registered after the miss is not seen; the answer is still 404.
        assertEquals(404, demana("/_xmusica_/caratula/album34?c=" + id(sense), null).getStatusCode());
    }
}
