/*
 * Tests of the page-facing calls through Pagina. They cover the music permission (check or
 * request), the audio Uri the app was launched or reopened with, and the file chooser that
 * TriaAmbArxius installs. The chooser tests register an activity in the TriaAmbArxius.ARXIUS
 * package with a matching GET_CONTENT filter. They then pass FileChooserParams built by input and
 * collect what the page receives in Triats.
 */
package cat.xoriguer.musica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.getcapacitor.JSObject;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** permis, els fitxers oberts amb l'app (inicial i "obre") i el selector de fitxers. */
@RunWith(RobolectricTestRunner.class)
public class PaginaTest {

    /**
     * A Uri under another app's authority, used as the launch intent's data.
     */
    private static final Uri AUDIO = Uri.parse("content://cat.altra.app/fitxers/canco.mp3");

    @Test
    public void permisMiraODemanaElPermisDeMusica() throws Exception {
        Pagina p = Pagina.obre();
        ShadowActivity activitat = shadowOf(p.activitat);
        JSObject nomesMira = new JSObject().put("nomesMira", true);
        // nomesMira only checks: it reports false before any grant and makes no permission
        // request.
        assertFalse(p.crida("permis", nomesMira).getJSObject("data").getBool("ok"));
        assertNull(activitat.getLastRequestedPermission());

        String crida = p.envia("permis", null);
        // The request is made asynchronously, so the test waits for it.
        assertTrue(Pagina.quan(10000, () -> activitat.getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest peticio = activitat.getLastRequestedPermission();
        // The audio and notification permissions are requested together.
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS },
                peticio.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Audio is granted (0) and notifications denied (-1), yet ok is true, so the result
        // depends on audio alone.
        p.activitat.onRequestPermissionsResult(peticio.requestCode, peticio.requestedPermissions, new int[] { 0, -1 });
        assertTrue(p.espera(crida).getJSObject("data").getBool("ok"));
        assertTrue(p.crida("permis", nomesMira).getJSObject("data").getBool("ok"));
    }

    @Test
    public void lAudioAmbQueSObreLAppArribaUnaVegadaILesAltresPerObre() throws Exception {
        Intent veure = new Intent(Intent.ACTION_VIEW).setDataAndType(AUDIO, "audio/mpeg");
        Pagina p = Pagina.obre(veure);
        // inicial returns the launch Uri once; the second call has no uri.
        assertEquals(AUDIO.toString(), p.crida("inicial", null).getJSObject("data").getString("uri"));
        assertFalse(p.crida("inicial", null).getJSObject("data").has("uri"));

        // La d'arrencada ja l'ha lliurada inicial: "obre" no la repeteix.
        String obre = p.escolta("obre");
        // Calling inicial after addListener checks that the launch Uri is not also sent as an obre
        // event.
        p.crida("inicial", null);
        assertFalse(p.teResposta(obre));

        Uri altre = Uri.parse("content://cat.altra.app/fitxers/altra.ogg");
        // A new VIEW intent with audio data arrives as an obre event carrying its uri.
        p.controlador.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(altre, "audio/ogg"));
        assertEquals(altre.toString(), p.espera(obre).getJSObject("data").getString("uri"));
        // A SEND intent does not count as opening a file, so no event follows.
        p.controlador.newIntent(new Intent(Intent.ACTION_SEND).setData(altre));
        assertFalse(p.teResposta(obre));
    }

    /** El que la WebView passa en prémer un <input type="file">. */
    private static WebChromeClient.FileChooserParams input(String accept, int mode) {
        // Only the mode and accept types vary; createIntent gives an openable GET_CONTENT for any
        // type.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[] { accept }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }
        };
    }

    /** Els URI que rep la pàgina. */
    private static final class Triats implements ValueCallback<Uri[]> {
        Uri[] uris;
        /**
         * Tells a callback delivered with null apart from no callback at all.
         */
        boolean rebut;
        @Override public void onReceiveValue(Uri[] valor) { uris = valor; rebut = true; }
    }

    @Test
    public void elSelectorDArxiusTriaElsFitxersDeLaPagina() {
        // The filter matches openable GET_CONTENT for any type, so the client finds this activity
        // and targets its package.
        ComponentName arxius = new ComponentName(TriaAmbArxius.ARXIUS, "cat.xoriguer.arxius.Tria");
        IntentFilter filtre = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filtre.addCategory(Intent.CATEGORY_DEFAULT);
        filtre.addCategory(Intent.CATEGORY_OPENABLE);
        try { filtre.addDataType("*/*"); } catch (IntentFilter.MalformedMimeTypeException e) { throw new AssertionError(e); }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(arxius);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(arxius, filtre);

        Pagina p = Pagina.obre();
        WebChromeClient client = shadowOf(p.web).getWebChromeClient();
        ShadowActivity activitat = shadowOf(p.activitat);
        Uri u1 = Uri.parse("content://cat.xoriguer.arxius/1");
        Uri u2 = Uri.parse("content://cat.xoriguer.arxius/2");

        Triats diversos = new Triats();
        // The accept value is one comma-separated string. The intent gets it split into two types,
        // with .mp3 mapped to audio/mpeg, and multiple mode sets EXTRA_ALLOW_MULTIPLE.
        assertTrue(client.onShowFileChooser(p.web, diversos,
                input(".mp3,audio/ogg", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        Intent tria = activitat.getNextStartedActivityForResult().intent;
        assertEquals(TriaAmbArxius.ARXIUS, tria.getPackage());
        assertEquals(Intent.ACTION_GET_CONTENT, tria.getAction());
        assertArrayEquals(new String[] { "audio/mpeg", "audio/ogg" }, tria.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(tria.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several results come back as ClipData items, and the page receives them in order.
        Intent dos = new Intent();
        ClipData clip = ClipData.newRawUri(null, u1);
        clip.addItem(new ClipData.Item(u2));
        dos.setClipData(clip);
        activitat.receiveResult(tria, Activity.RESULT_OK, dos);
        assertArrayEquals(new Uri[] { u1, u2 }, diversos.uris);

        Triats un = new Triats();
        client.onShowFileChooser(p.web, un, input("audio/ogg", WebChromeClient.FileChooserParams.MODE_OPEN));
        tria = activitat.getNextStartedActivityForResult().intent;
        // A single type goes into the intent type, and no multiple flag is set.
        assertEquals("audio/ogg", tria.getType());
        assertFalse(tria.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A single result comes back as the intent data.
        activitat.receiveResult(tria, Activity.RESULT_OK, new Intent().setData(u1));
        assertArrayEquals(new Uri[] { u1 }, un.uris);

        Triats cancel = new Triats();
        client.onShowFileChooser(p.web, cancel, input("audio/ogg", WebChromeClient.FileChooserParams.MODE_OPEN));
        // A cancel still answers the callback, with null.
        activitat.receiveResult(activitat.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancel.rebut);
        assertNull(cancel.uris);
    }

    @Test
    public void senseArxiusTriaElSelectorPerDefecte() {
        // No ARXIUS activity is registered here, so the intent carries no package and the system
        // picks the handler.
        Pagina p = Pagina.obre();
        shadowOf(p.web).getWebChromeClient().onShowFileChooser(p.web, new Triats(),
                input("audio/ogg", WebChromeClient.FileChooserParams.MODE_OPEN));
        Intent tria = shadowOf(p.activitat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, tria.getAction());
        assertNull(tria.getPackage());
    }
}
