/*
 * Robolectric tests of the version check made by XoriguerObliga when the page opens. A local HTTP
 * server serves a JSON of versions, and the manifest meta-data key XoriguerObliga.ADRECA is
 * pointed at it. A "musica" value of 2 must raise a non-cancellable dialog that sends the user to
 * the store and finishes the activity. A value of 1, or a server that never answers, must show no
 * dialog.
 */
package cat.xoriguer.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class XoriguerObligaTest {

    private HttpServer servidor;
    /**
     * Released once a response has been sent. This lets a test prove the check actually ran before
     * it treats a missing dialog as "no warning".
     */
    private final CountDownLatch servit = new CountDownLatch(1);

    @After
    public void atura() {
        if (servidor != null) servidor.stop(0);
    }

    /** El servei d'actualitzacions, a l'adreça de bucle local, i el manifest hi apunta. */
    private void serveix(String json) throws Exception {
        // Port 0 makes the system pick a free port, which is read back from the server address for
        // the URL.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/versions.json", intercanvi -> {
            byte[] cos = json.getBytes(StandardCharsets.UTF_8);
            intercanvi.sendResponseHeaders(200, cos.length);
            intercanvi.getResponseBody().write(cos);
            intercanvi.close();
            servit.countDown();
        });
        servidor.start();
        apunta("http://127.0.0.1:" + servidor.getAddress().getPort() + "/versions.json");
    }

    private static void apunta(String adreca) {
        // Edits the meta-data of the package info Robolectric holds, so code that reads the
        // manifest sees the test address.
        Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("cat.xoriguer.musica").applicationInfo.metaData;
        meta.putString(XoriguerObliga.ADRECA, adreca);
    }

    /** El diàleg que mostra la comprovació, si n'hi ha cap en el temps donat. */
    private static AlertDialog dialeg(long ms) {
        // The condition is given to Pagina.quan with the time limit. The dialog is read again
        // afterwards, so null means none was shown.
        Pagina.quan(ms, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unaVersioMassaVellaAturaLAppDarrereDUnDialeg() throws Exception {
        serveix("{\"musica\": 2, \"altra\": 9}");
        Pagina p = Pagina.obre();
        AlertDialog d = dialeg(10000);
        assertNotNull(d);
        // Not cancellable, so the positive button is the only way out.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the work posted by the click before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=cat.xoriguer.musica",
                shadowOf(p.activitat).getNextStartedActivity().getDataString());
        assertTrue(p.activitat.isFinishing());
    }

    @Test
    public void laVersioMinimaIgualNoDiuRes() throws Exception {
        serveix("{\"musica\": 1}");
        Pagina.obre();
        assertTrue(servit.await(10, TimeUnit.SECONDS));
        // Waits another 500 ms after the server answered, in case the dialog comes late.
        assertNull(dialeg(500));
    }

    @Test
    public void unServeiQueNoResponNoDiuRes() throws Exception {
        int port;
        // The socket closes at once, so nothing listens on that port and the connection fails.
        try (ServerSocket lliure = new ServerSocket(0)) { port = lliure.getLocalPort(); }
        apunta("http://127.0.0.1:" + port + "/versions.json");
        Pagina.obre();
        assertNull(dialeg(1000));
    }
}
