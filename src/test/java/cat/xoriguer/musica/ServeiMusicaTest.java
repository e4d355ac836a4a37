/*
 * Robolectric tests for ServeiMusica, driven the way the page drives it. Pagina sends "estat" with
 * a playing song, which asks Android to start the service; sona() takes the recorded start intent
 * and runs the service through a ServiceController. The tests then check the foreground
 * notification, the media session contents and the audio focus request, and follow the actions
 * that come back to the page. sona() fills the pagina and servei fields, so prem() and the
 * teardown must only run after it has been called. The static ServeiMusica.actiu and reproduint
 * are reset after each test.
 */
package cat.xoriguer.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServeiMusicaTest.Sessio.class)
public class ServeiMusicaTest {

    /** La sessió multimèdia del sistema: aquí només desa el que el servei hi posa. */
    @Implements(MediaSession.class)
    public static class Sessio extends ShadowMediaSession {
        MediaMetadata metadades;
        PlaybackState estat;
        MediaSession.Callback callback;

        @Implementation protected void setMetadata(MediaMetadata m) { metadades = m; }
        @Implementation protected void setPlaybackState(PlaybackState e) { estat = e; }
        /**
         * The handler is ignored, so the test calls the stored callback directly on its own
         * thread.
         */
        @Implementation protected void setCallback(MediaSession.Callback c, Handler h) { callback = c; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Pagina pagina;
    private ServiceController<ServeiMusica> servei;

    @After
    public void tanca() {
        // Skipped when no service is alive, for example after the atura test has already destroyed
        // its own.
        if (ServeiMusica.actiu != null) servei.destroy();
        // Cleared so a flag left by one test does not carry into the next.
        ServeiMusica.reproduint = false;
    }

    /**
     * A position of 12.5 and a duration of 200 are in seconds: the session is expected to show
     * 12500 ms and 200000 ms.
     */
    private static JSObject canco(boolean reproduint) {
        return new JSObject().put("titol", "Cançó").put("artista", "Artista").put("album", "Disc")
                .put("albumId", -1).put("id", 7).put("posicio", 12.5).put("durada", 200)
                .put("reproduint", reproduint);
    }

    /** La pàgina passa l'estat d'una cançó que sona i Android arrenca el servei que s'ha demanat. */
    private ServeiMusica sona() {
        if (pagina == null) pagina = Pagina.obre();
        assertTrue(pagina.crida("estat", canco(true)).getBool("success"));
        // Robolectric only records startService calls, so the test takes the intent from the
        // recorded queue and starts the service itself.
        Intent inici = shadowOf(app).getNextStartedService();
        assertEquals(ServeiMusica.class.getName(), inici.getComponent().getClassName());
        // Start id 1 is used here; later button presses reuse the same controller with start id 2.
        servei = Robolectric.buildService(ServeiMusica.class, inici).create().startCommand(0, 1);
        return servei.get();
    }

    private static List<String> titols(Notification n) {
        List<String> t = new ArrayList<>();
        for (Notification.Action a : n.actions) t.add(a.title.toString());
        return t;
    }

    /** Un botó de la notificació torna al servei per onStartCommand. */
    private void prem(Notification n, int boto) {
        // The button's PendingIntent wraps a plain intent, which is sent back through
        // onStartCommand as a tap would do. The index follows the button order checked in the
        // first test: 2 is next and 3 is close.
        servei.withIntent(shadowOf(n.actions[boto].actionIntent).getSavedIntent()).startCommand(0, 2);
    }

    private Sessio sessio(ServeiMusica s) {
        // Reads the service's private "sessio" field and returns its shadow, which is Sessio
        // because of the @Config above.
        return Shadow.extract(ReflectionHelpers.getField(s, "sessio"));
    }

    /** El següent esdeveniment "accio" que rep la pàgina: "accio valor". */
    private String accio(String escolta) {
        JSObject d = pagina.espera(escolta).getJSObject("data");
        return d.getString("accio") + " " + d.optDouble("valor");
    }

    @Test
    public void estatAmbUnaCancoQueSonaPosaElServeiEnPrimerPla() {
        ServeiMusica s = sona();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(ServeiMusica.ID_NOTI, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("Cançó", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artista", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Disc", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        // Index 1 is the play/pause slot, which the pause check below relies on.
        assertEquals(List.of(ServeiMusica.txtAnterior, ServeiMusica.txtPausa, ServeiMusica.txtSeguent,
                ServeiMusica.txtTanca), titols(n));

        Sessio sessio = sessio(s);
        assertEquals("Cançó", sessio.metadades.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(200000, sessio.metadades.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING, sessio.estat.getState());
        assertEquals(12500, sessio.estat.getPosition());
        AudioManager am = app.getSystemService(AudioManager.class);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
                shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());

        // En pausa, la notificació mostra play en lloc de pausa.
        assertTrue(pagina.crida("estat", canco(false)).getBool("success"));
        // The updated notification is looked up in NotificationManager by ID_NOTI.
        Notification pausa = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ServeiMusica.ID_NOTI);
        assertEquals(ServeiMusica.txtPlay, titols(pausa).get(1));
        assertEquals(PlaybackState.STATE_PAUSED, sessio.estat.getState());
    }

    @Test
    public void textosCanviaLesParaulesDelsBotonsIConservaLesQueFalten() {
        ServeiMusica s = sona();
        // Captured before "textos", because that call can change the static texts. "seguent" is
        // not sent, so its old word must remain.
        String seguent = ServeiMusica.txtSeguent;
        assertTrue(pagina.crida("textos", new JSObject().put("anterior", "Anterior").put("pausa", "Pausa")
                .put("tanca", "Tanca")).getBool("success"));
        // A new "estat" rebuilds the notification with the new words.
        assertTrue(pagina.crida("estat", canco(true)).getBool("success"));
        assertEquals(List.of("Anterior", "Pausa", seguent, "Tanca"), titols(shadowOf(s).getLastForegroundNotification()));
    }

    @Test
    public void lesAccionsArribenALaPagina() {
        pagina = Pagina.obre();
        // Una acció enviada abans que la pàgina escolti es guarda fins que n'hi ha cap.
        ServeiMusica.envia("play", 0);
        ServeiMusica s = sona();
        Notification n = shadowOf(s).getLastForegroundNotification();
        String escolta = pagina.escolta("accio");
        assertEquals("play 0.0", accio(escolta));

        prem(n, 2);
        assertEquals("seguent 0.0", accio(escolta));
        // 90500 ms arrives at the page in seconds, as 90.5.
        sessio(s).callback.onSeekTo(90500);
        assertEquals("posicio 90.5", accio(escolta));
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast is delivered on the main looper and needs an idle pass to reach the
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pausa 0.0", accio(escolta));

        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("pausa 0.0", accio(escolta));
        // Regaining focus yields two events in order: "abaixa", then "play".
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("abaixa 0.0", accio(escolta));
        assertEquals("play 0.0", accio(escolta));

        // The close button pauses, reports "tancat" and stops the service.
        prem(n, 3);
        assertEquals("pausa 0.0", accio(escolta));
        assertEquals("tancat 0.0", accio(escolta));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void aturaParaElServeiIEsborraLaMarcaDeReproduccio() {
        ServeiMusica s = sona();
        assertTrue(pagina.crida("atura", null).getBool("success"));
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(ServeiMusica.reproduint);
        servei.destroy();
        assertNull(ServeiMusica.actiu);

        // With no service running, "atura" must still clear the flag.
        ServeiMusica.reproduint = true;
        assertTrue(pagina.crida("atura", null).getBool("success"));
        assertFalse(ServeiMusica.reproduint);
    }
}
