/*
 * Blocks an outdated install. comprova starts a background thread that reads a JSON map of minimum
 * version codes from the address in the manifest meta-data. It compares the entry for app with the
 * installed version code. Only when the installed code is lower does it post a dialog to the main
 * thread that cannot be cancelled. The dialog's one button opens the store listing for the package
 * and then finishes the activity. Any failure in the fetch yields 0, and any failure reading the
 * installed version yields Long.MAX_VALUE, so errors never show the dialog.
 */
package cat.xoriguer.musica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Actualització obligatòria: demana al servei d'actualitzacions la versió mínima
 * permesa de l'app i, si la instal·lada és més antiga, atura l'app darrere d'un
 * diàleg que només porta a la fitxa de la botiga.
 */
final class XoriguerObliga {

    /** Meta-data del manifest amb l'adreça del servei d'actualitzacions. */
    static final String ADRECA = "cat.xoriguer.obliga.url";

    /**
     * Only static helpers; the class is never instantiated.
     */
    private XoriguerObliga() {}

    static void comprova(Activity activitat, String app) {
        // La lectura de xarxa va fora del fil principal; el diàleg, al principal.
        new Thread(() -> {
            // The comparison is strict. With a minimum of 5, installed 5 returns here; the dialog
            // appears only for installed 4 or lower.
            if (versioMinima(activitat, app) <= versioInstallada(activitat)) return;
            activitat.runOnUiThread(() -> {
                // Només mentre l'activitat és viva.
                if (activitat.isFinishing() || activitat.isDestroyed()) return;
                // The dialog is not cancellable, so its only way out is the button, which always
                // ends with finish.
                new AlertDialog.Builder(activitat)
                        .setTitle("Cal actualitzar l'app")
                        .setMessage("Aquesta versió ja no es pot fer servir. Instal·la'n la darrera per continuar.")
                        .setCancelable(false)
                        .setPositiveButton("Actualitza", (dialeg, boto) -> {
                            // The store intent may have no handler. The exception is swallowed so
                            // that finish below still runs.
                            try {
                                activitat.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + activitat.getPackageName())));
                            } catch (Exception ignorat) {
                                // Sense botiga, l'app es tanca igualment.
                            }
                            activitat.finish();
                        })
                        .show();
            });
        }).start();
    }

    /**
     * La versió mínima permesa per a l'app, del JSON {"app": versionCode} del servei. Si el servei
     * no respon, respon una altra cosa o no anomena l'app, 0: res no diu que la versió és massa vella.
     */
    private static long versioMinima(Context context, String app) {
        HttpURLConnection con = null;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String adreca = meta != null ? meta.getString(ADRECA) : null;
            // Without the meta-data entry no request is made, and the result is 0, which never
            // blocks.
            if (adreca == null) return 0;
            con = (HttpURLConnection) new URL(adreca).openConnection();
            // Five-second limits on connecting and on each read keep the background thread from
            // waiting indefinitely.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return 0;
            ByteArrayOutputStream cos = new ByteArrayOutputStream();
            try (InputStream entrada = con.getInputStream()) {
                byte[] tros = new byte[4096];
                // The loop stops when read returns -1 at end of stream.
                for (int n; (n = entrada.read(tros)) > 0; ) cos.write(tros, 0, n);
            }
            // optLong gives 0 when the key is missing or not a number. For example, a reply naming
            // only another app leaves this app unblocked.
            return new JSONObject(cos.toString("UTF-8")).optLong(app, 0);
        } catch (Exception e) {
            return 0;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static long versioInstallada(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older levels read the int versionCode field.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // This is the largest possible value, so no minimum can exceed it and the dialog stays
            // hidden.
            return Long.MAX_VALUE;
        }
    }
}
