/*
 * Serves audio bytes and cover images to the WebView under the "/_xmusica_/" path: respon picks
 * the route, audio streams a content URI honouring a single "Range" header, and caratula returns a
 * cached JPEG. Covers are built by bitmap, written to the app cache by caratulaSenseCau, and
 * guarded per cache name by the shared PANYS lock map, so concurrent requests for one cover
 * produce it only once. A cover that cannot be found leaves a ".no" marker that suppresses new
 * attempts for three days. Any other path under the prefix, or any exception while handling one,
 * becomes an empty 404 response.
 */
package cat.xoriguer.musica;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Sirve los bytes de audio y las carátulas a la WebView por una ruta propia
 * ("/_xmusica_/"). El audio llega con soporte de peticiones por rangos,
 * como pide el <audio>.
 */
final class ServidorMusica {

    /**
     * Matches a single range with either end optional, such as "bytes=100-", "bytes=-200" or
     * "bytes=100-199"; several ranges separated by commas do not match and the full file is
     * served.
     */
    private static final java.util.regex.Pattern RANG =
            java.util.regex.Pattern.compile("bytes=(\\d*)-(\\d*)");

    private ServidorMusica() {}

    /**
     * Punto de entrada desde la WebView. Devuelve la respuesta si la petición
     * es nuestra, o null para que siga su curso normal (recursos de la app).
     */
    static WebResourceResponse respon(Context context, WebResourceRequest petició) {
        Uri enllaç = petició.getUrl();
        String ruta = enllaç.getPath();
        // Returning null lets the WebView load every other path normally.
        if (ruta == null || !ruta.startsWith("/_xmusica_/")) return null;
        try {
            if (ruta.startsWith("/_xmusica_/audio/")) {
                // An id that is not a number throws NumberFormatException, which the catch below
                // turns into a 404.
                long id = Long.parseLong(ruta.substring("/_xmusica_/audio/".length()));
                return audio(context, ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), petició);
            }
            if (ruta.equals("/_xmusica_/uri")) {
                Uri uri = Uri.parse(enllaç.getQueryParameter("u"));
                if (!esContingutExtern(context, uri)) return buit(404);
                return audio(context, uri, petició);
            }
            if (ruta.startsWith("/_xmusica_/caratula/")) {
                String clau = ruta.substring("/_xmusica_/caratula/".length());
                String idStr = enllaç.getQueryParameter("c");
                String midaStr = enllaç.getQueryParameter("m");
                // The size is clamped to 64..1024 pixels: m=2000 gives 1024, m=10 gives 64, and no
                // "m" gives 512; a non-numeric value throws and yields a 404.
                int mida = midaStr != null ? Math.max(64, Math.min(1024, Integer.parseInt(midaStr)))
                        : 512;
                // Without a "c" parameter the audio id is -1, for which bitmap returns null, so
                // only an already cached cover can be served.
                File jpg = caratula(context, clau, idStr != null ? Long.parseLong(idStr) : -1, mida);
                if (jpg == null) return buit(404);
                Map<String, String> capçaleres = new HashMap<>();
                capçaleres.put("Cache-Control", "max-age=86400");
                capçaleres.put("Access-Control-Allow-Origin", "*");
                return new WebResourceResponse("image/jpeg", null, 200, "OK", capçaleres,
                        new FileInputStream(jpg));
            }
        } catch (Exception ignorat) {
            return buit(404);
        }
        return buit(404);
    }

    /** Només URIs content:// d'un proveïdor que no sigui de la pròpia app. */
    private static boolean esContingutExtern(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return false;
        String autoritat = uri.getAuthority();
        if (autoritat == null) return false;
        android.content.pm.ProviderInfo proveidor =
                context.getPackageManager().resolveContentProvider(autoritat, 0);
        // True when no provider resolves the authority or when the provider belongs to another
        // package.
        return proveidor == null || !context.getPackageName().equals(proveidor.packageName);
    }

    /**
     * Empty body; the reason phrase is "Not Found" for 404 and "Error" for any other code, such as
     * 416.
     */
    private static WebResourceResponse buit(int codi) {
        return new WebResourceResponse("text/plain", "utf-8", codi,
                codi == 404 ? "Not Found" : "Error", new HashMap<>(),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Sirve un archivo de audio, respetando el «Range» para que el
     * <audio> del WebView pueda mover la barra y cargar por trozos.
     */
    private static WebResourceResponse audio(Context context, Uri uri,
                                             WebResourceRequest petició) throws IOException {
        ContentResolver cr = context.getContentResolver();
        AssetFileDescriptor afd = cr.openAssetFileDescriptor(uri, "r");
        if (afd == null) return buit(404);
        long mida = afd.getLength();
        // getLength can be unknown (negative), so the descriptor's stat size is used instead.
        if (mida < 0) mida = afd.getParcelFileDescriptor().getStatSize();
        String mime = cr.getType(uri);
        if (mime == null || !mime.contains("/")) mime = "audio/mpeg";

        long inici = 0;
        long fi = mida - 1;
        boolean parcial = false;
        String rang = null;
        for (Map.Entry<String, String> h : petició.getRequestHeaders().entrySet()) {
            // Header names are compared ignoring case; if several "range" entries exist the last
            // one wins.
            if ("range".equalsIgnoreCase(h.getKey())) rang = h.getValue();
        }
        // With an unknown or zero size the range is ignored and the stream is served whole,
        // without a length.
        if (rang != null && mida > 0) {
            java.util.regex.Matcher m = RANG.matcher(rang.trim());
            if (m.matches()) {
                parcial = true;
                if (!m.group(1).isEmpty()) {
                    inici = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) fi = Math.min(fi, Long.parseLong(m.group(2)));
                } else if (!m.group(2).isEmpty()) {
                    // A suffix range counts back from the end: with mida 1000, "bytes=-200" gives
                    // inici 800 and fi 999, served as "bytes 800-999/1000" with 200 bytes.
                    long sufix = Long.parseLong(m.group(2));
                    inici = Math.max(0, mida - sufix);
                }
            }
        }
        // A start beyond the end gives 416: with mida 1000, "bytes=1200-" leaves inici 1200 above
        // fi 999, and "bytes=500-100" sets fi to 100.
        if (inici > fi && mida > 0) {
            afd.close();
            return buit(416);
        }
        FileInputStream fis = afd.createInputStream();
        // The channel position is absolute in the underlying file, so the descriptor's start
        // offset is added to the requested start.
        if (inici > 0) fis.getChannel().position(afd.getStartOffset() + inici);
        // -1 marks an unknown length, in which case no Content-Length is sent and the stream is
        // not capped.
        long llarg = mida > 0 ? (fi - inici + 1) : -1;
        InputStream cos = new BufferedInputStream(
                llarg >= 0 ? new Limitat(fis, llarg) : fis, 262144);
        Map<String, String> capçaleres = new HashMap<>();
        capçaleres.put("Accept-Ranges", "bytes");
        capçaleres.put("Cache-Control", "no-cache");
        capçaleres.put("Access-Control-Allow-Origin", "*");
        if (llarg >= 0) capçaleres.put("Content-Length", String.valueOf(llarg));
        if (parcial) {
            capçaleres.put("Content-Range", "bytes " + inici + "-" + fi + "/" + mida);
            return new WebResourceResponse(mime, null, 206, "Partial Content", capçaleres, cos);
        }
        return new WebResourceResponse(mime, null, 200, "OK", capçaleres, cos);
    }

    // ===================== CARÁTULAS =====================

    private static final java.util.concurrent.ConcurrentHashMap<String, Object> PANYS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Characters other than letters, digits, '_' and '-' become '_', so the key cannot leave the
     * cache directory: "a/b.c" at size 512 gives "a_b_c_512".
     */
    static File caratula(Context context, String clau, long idAudio, int mida) {
        // Characters other than letters, digits, '_' and '-' become '_', so the key cannot leave
        // the cache directory: "a/b.c" at size 512 gives "a_b_c_512".
        String safe = clau.replaceAll("[^0-9A-Za-z_-]", "_") + "_" + mida;
        File dir = new File(context.getCacheDir(), "caratules");
        File arxiu = new File(dir, safe + ".jpg");
        // Fast path without a lock; a zero-length file is treated as absent.
        if (arxiu.exists() && arxiu.length() > 0) return arxiu;
        // One lock object per cache name, so different covers are built in parallel while repeated
        // requests for one cover wait.
        Object panys = PANYS.computeIfAbsent(safe, k -> new Object());
        synchronized (panys) {
            return caratulaSenseCau(context, dir, safe, idAudio, mida);
        }
    }

    private static File caratulaSenseCau(Context context, File dir, String safe,
                                         long idAudio, int mida) {
        if (!dir.exists()) dir.mkdirs();
        File arxiu = new File(dir, safe + ".jpg");
        File marca = new File(dir, safe + ".no");
        // Checked again under the lock, since another thread may have finished the same cover
        // while this one waited.
        if (arxiu.exists() && arxiu.length() > 0) return arxiu;
        // A ".no" marker younger than three days (259,200,000 ms) makes the lookup return null
        // without decoding again.
        if (marca.exists() && (System.currentTimeMillis() - marca.lastModified()) < 3L * 86400000L)
            return null;
        Bitmap bm = bitmap(context, idAudio, mida);
        if (bm == null) {
            try {
                // setLastModified restarts the three-day period when the marker already exists.
                marca.createNewFile();
                marca.setLastModified(System.currentTimeMillis());
            } catch (IOException ignorat) {
            }
            return null;
        }
        // Written to a temporary file and renamed only when complete, so the unlocked fast path
        // never serves a cover that is still being written or that failed halfway.
        File temporal = new File(dir, safe + ".tmp");
        try (FileOutputStream sortida = new FileOutputStream(temporal)) {
            // JPEG at quality 88; a failed compression leaves no ".jpg", so the next request tries
            // again.
            if (!bm.compress(Bitmap.CompressFormat.JPEG, 88, sortida)) return null;
        } catch (IOException e) {
            return null;
        }
        return temporal.renameTo(arxiu) ? arxiu : null;
    }

    /** Miniatura del sistema (API 29+) o, si no, la imatge incrustada, reduïda a la mida. */
    static Bitmap bitmap(Context context, long idAudio, int mida) {
        // Negative ids come from requests without a "c" parameter.
        if (idAudio < 0) return null;
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idAudio);
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            try {
                // On API 29 and later the system thumbnail is tried first, and the embedded
                // picture is only read when it throws.
                return context.getContentResolver().loadThumbnail(uri, new Size(mida, mida), null);
            } catch (Exception ignorat) {
                // Si falla, es prova amb la imatge incrustada.
            }
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(context, uri);
            byte[] dades = mmr.getEmbeddedPicture();
            if (dades == null) return null;
            BitmapFactory.Options mesura = new BitmapFactory.Options();
            mesura.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(dades, 0, dades.length, mesura);
            int divisor = 1;
            // Halves the decode size while both sides stay at or above mida: a 3000x3000 picture
            // at 512 gives divisor 4 and a 750x750 bitmap.
            while (mesura.outWidth / (divisor * 2) >= mida
                    && mesura.outHeight / (divisor * 2) >= mida) divisor *= 2;
            BitmapFactory.Options opcions = new BitmapFactory.Options();
            opcions.inSampleSize = divisor;
            Bitmap bm = BitmapFactory.decodeByteArray(dades, 0, dades.length, opcions);
            // Rescales only when a side exceeds 1.5 times mida: 4000x1000 at 512 keeps divisor 1,
            // then factor 0.128 gives 512x128.
            if (bm != null && (bm.getWidth() > mida * 1.5 || bm.getHeight() > mida * 1.5)) {
                float factor = (float) mida / Math.max(bm.getWidth(), bm.getHeight());
                bm = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * factor),
                        Math.round(bm.getHeight() * factor), true);
            }
            return bm;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                mmr.release();
            }
            catch (Exception ignorat) {
            }
        }
    }

    /** Limita un flux a un nombre de bytes (per retallar un rang). */
    private static final class Limitat extends java.io.FilterInputStream {
        /**
         * Bytes still allowed before reads report end of stream.
         */
        private long restants;

        Limitat(InputStream dins, long llarg) {
            super(dins);
            this.restants = llarg;
        }

        @Override
        public int read() throws IOException {
            if (restants <= 0) return -1;
            int b = super.read();
            if (b >= 0) restants--;
            return b;
        }

        @Override
        public int read(byte[] b, int inici, int nombre) throws IOException {
            if (restants <= 0) return -1;
            // The request is capped at restants, so no byte past the end of the range is read from
            // the file.
            int n = super.read(b, inici, (int) Math.min(nombre, restants));
            if (n > 0) restants -= n;
            return n;
        }

        @Override
        public int available() throws IOException {
            // Also capped, so callers are not told more bytes are available than the range allows.
            return (int) Math.min(super.available(), restants);
        }
    }
}
