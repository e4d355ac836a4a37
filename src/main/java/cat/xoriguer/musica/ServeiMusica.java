/*
 * Foreground media service that mirrors playback state, held in static fields, into a MediaSession
 * and a media notification. It turns session callbacks, notification button intents, headphone
 * unplugging and audio focus changes into string commands for the static listener. Other code sets
 * the static fields and then starts the service or calls actualitza on the live instance;
 * onStartCommand handles the button action and republishes. While playing, actualitza also asks
 * for audio focus and holds a wake lock. atura gives both back, removes the notification and stops
 * the service, and onDestroy releases the session and the receiver.
 */
package cat.xoriguer.musica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;

/** Servei en primer pla que mostra la notificació i la sessió multimèdia de la
  * reproducció. Les accions dels botons, dels auriculars i del focus auditiu
  * es passen a l'[oient].
  */
public class ServeiMusica extends Service {

	/**
	 * The action strings come back to onStartCommand from the notification buttons; an action that
	 * is not handled there, such as A_ESTAT, only triggers a republish.
	 */
	static final String A_PLAY = "cat.xoriguer.musica.PLAY", A_PAUSA = "cat.xoriguer.musica.PAUSA", A_SEGUENT = "cat.xoriguer.musica.SEGUENT", A_ANTERIOR = "cat.xoriguer.musica.ANTERIOR", A_TANCA = "cat.xoriguer.musica.TANCA", A_ESTAT = "cat.xoriguer.musica.ESTAT", CANAL = "musica";

	/**
	 * The same id is used by startForeground and by notify, so both replace one notification.
	 */
	static final int ID_NOTI = 4401;
	/** Receptor de les accions del servei. */
	interface Oient { void accio(String cmd, double nombre); }
	/**
	 * Because the field is volatile, a listener set on one thread is seen by the others.
	 */
	static volatile Oient oient;

	/** La instància viva del servei, o null si no n'hi ha cap. */
	static volatile ServeiMusica actiu;

	// Estat de la cançó que es mostra a la notificació i a la sessió.
	static String titol = "";
	/**
	 * albumId of -1 means there is no cover to load. durada and posicio are passed in milliseconds
	 * to the metadata and the playback state.
	 */
	static String artista = "";
	static String album = "";
	static long albumId = -1L;
	static long idCanco = -1L;
	static long durada;
	static long posicio;
	static boolean reproduint;
	/**
	 * The speed is reported only while playing; when paused the session is given speed 0.
	 */
	static float velocitat = 1.0F;

	// Textos dels botons de la notificació.
	static String txtAnterior = "Previous";
	/**
	 * The labels are read on every rebuild, so reassigning them takes effect at the next
	 * actualitza.
	 */
	static String txtPausa = "Pause";
	static String txtPlay = "Play";
	static String txtSeguent = "Next";
	static String txtTanca = "Close";

	/**
	 * Binding is not supported; the service is only started.
	 */
	@Override public IBinder onBind(Intent i) { return null; }

	/** Passa una comanda a l'oient, si n'hi ha.
	      * @param cmd El nom de la comanda
	      * @param nombre El valor que acompanya la comanda
	      */
	static void envia(String cmd, double nombre) {
		// The field is read once so the null check and the call use the same listener.
		Oient o = oient;
		if (o != null) o.accio(cmd, nombre);
	}

	/**
	 * Runs cover art results and, from API 26, focus changes on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Bitmap caratula;

	/**
	 * Holds the album id whose cover is loaded. Starting at -2 differs from every id, including
	 * -1, so the first actualitza always starts a load.
	 */
	private long caratulaDe = -2;

	private boolean enPrimerPla = false;

	private boolean tincFocus = false;

	/**
	 * Set only when a transient loss paused playback, so a later focus gain resumes only in that
	 * case.
	 */
	private boolean pausatPerFocus = false;
	/** Hora de la darrera petició de focus. */
	private long horaFocus = 0;

	private AudioManager am;

    // Pausa quan es desconnecten els auriculars.
    private final BroadcastReceiver soroll = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			// Only sent while playing, so unplugging while paused sends no extra pause.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && reproduint)
				envia("pausa", 0);
		}
	};

	private PowerManager.WakeLock wake;

	@Override public void onCreate() {
		super.onCreate();
		actiu = this;
		am = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Channels exist from API 26; low importance with no sound keeps the frequent updates
		// silent.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel ca = new NotificationChannel(CANAL,
				"Música", NotificationManager.IMPORTANCE_LOW); // sense so
			ca.setShowBadge(false);
			ca.setSound(null, null);
			getSystemService(NotificationManager.class).createNotificationChannel(ca);
		}

		// Seek positions are turned from milliseconds into seconds, for example 90500 becomes
		// 90.5; fast forward and rewind send +10 and -10.
		sessio = new MediaSession(this, "XoriguerMusica");
		sessio.setCallback(new MediaSession.Callback() {
			@Override public void onPlay() { envia("play", 0); }
			@Override public void onPause() { envia("pausa", 0); }
			@Override public void onSkipToNext() { envia("seguent", 0); }
			@Override public void onSkipToPrevious() { envia("anterior", 0); }
			@Override public void onStop() { envia("pausa", 0); }
			@Override public void onSeekTo(long ms) { envia("posicio", ms / 1000.0); }
			@Override public void onFastForward() { envia("avanca", 10); }
			@Override public void onRewind() { envia("avanca", -10); }
		});
		// Obre l'app en tocar la sessió.
		Intent obrir = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		sessio.setSessionActivity(PendingIntent.getActivity(this, 0, obrir,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		sessio.setActive(true);

		wake = ((PowerManager) getSystemService(POWER_SERVICE))
			.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XoriguerMusica:reproduccio");
		// The lock is not reference counted, so one release frees it no matter how many times
		// actualitza acquired it.
		wake.setReferenceCounted(false);

		IntentFilter f = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// The RECEIVER_NOT_EXPORTED flag exists from API 33 and stops other apps from delivering
		// to this receiver.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(soroll, f, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(soroll, f);
	}
	

	@Override public int onStartCommand(Intent intent, int flags, int id) {
		String a = intent != null ? intent.getAction() : null;
		
		if (A_PLAY.equals(a)) envia("play", 0);
		else if (A_PAUSA.equals(a)) envia("pausa", 0);
		else if (A_SEGUENT.equals(a)) envia("seguent", 0);
		else if (A_ANTERIOR.equals(a)) envia("anterior", 0);
		
		else if (A_TANCA.equals(a)) { 
		// Atura el servei.
			envia("pausa", 0);
			// Sends the pause before "tancat" and then stops. Returning here skips actualitza, so
			// the removed notification is not posted again.
			envia("tancat", 0);
			atura();
			return START_NOT_STICKY;
			
		}
		// Any other or missing action, including a null intent, only republishes the current
		// state.
		actualitza();
		return START_NOT_STICKY;
	}

	private PendingIntent pi(String acc, int rc) {
		// Each button uses its own request code (2–6, and 9 for delete), so their PendingIntents
		// stay separate.
		Intent i = new Intent(this, ServeiMusica.class).setAction(acc);
		return PendingIntent.getService(this, rc, i,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private Notification.Action accio(int icona, String txt, String acc, int rc) {
		return new Notification.Action.Builder(Icon.createWithResource(this, icona),
			txt, pi(acc, rc)).build();
	}

	void actualitza() {
		// A new load starts only when the album changes. If the album goes from 12 to 15 and then
		// to 20 before the load for 15 finishes, caratulaDe is 20, so the bitmap for 15 is
		// dropped. The repaint that follows finds a matching id and starts no new load.
		if (caratulaDe != albumId) {
			caratulaDe = albumId;
			caratula = null;
			final long id = albumId;
			final long canco = idCanco;
			// La caràtula es carrega en segon pla i després es torna a pintar.
			new Thread(() -> {
				// Asks for a 512-pixel cover; a negative id skips the lookup and leaves the art
				// null.
				File f =  id >= 0 ? ServidorMusica.caratula(this, String.valueOf(id), canco, 512) : null;
				final Bitmap b = f != null ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
				handler.post(() -> {
					if (caratulaDe == id) { caratula = b; actualitza(); }
				});
			}).start();
		}

		MediaMetadata.Builder md = new MediaMetadata.Builder()
			.putString(MediaMetadata.METADATA_KEY_TITLE, titol)
			.putString(MediaMetadata.METADATA_KEY_ARTIST, artista)
			.putString(MediaMetadata.METADATA_KEY_ALBUM, album)
			.putLong(MediaMetadata.METADATA_KEY_DURATION, durada);
		if (caratula != null) md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, caratula);
		sessio.setMetadata(md.build());
		// The action mask lists every control that the session callback handles.
		sessio.setPlaybackState(new PlaybackState.Builder()
			.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT |
				PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP |
				PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_FAST_FORWARD |
				PlaybackState.ACTION_REWIND | PlaybackState.ACTION_PLAY_PAUSE)
			.setState(reproduint ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, posicio,
				reproduint ? velocitat : 0f)
			.build());

		Notification.Builder n = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CANAL)
			: new Notification.Builder(this);
		Intent obrir = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The notification is ongoing only while playing. When paused it can be swiped away, and
		// the delete intent then closes the service like the Close button. The compact view shows
		// previous, play or pause, and next.
		n.setSmallIcon(R.drawable.ic_stat_musica)
			.setContentTitle(titol)
			.setContentText(artista)
			.setSubText(album)
			.setLargeIcon(caratula)
			.setOngoing(reproduint)
			.setShowWhen(false)
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.setContentIntent(PendingIntent.getActivity(this, 1, obrir,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
			.setDeleteIntent(pi(A_TANCA, 9))
			.addAction(accio(R.drawable.ic_anterior, txtAnterior, A_ANTERIOR, 2))
			.addAction(reproduint ? accio(R.drawable.ic_pausa, txtPausa, A_PAUSA, 3)
				: accio(R.drawable.ic_play, txtPlay, A_PLAY, 4))
			.addAction(accio(R.drawable.ic_seguent, txtSeguent, A_SEGUENT, 5))
			.addAction(accio(R.drawable.ic_tanca, txtTanca, A_TANCA, 6))
			.setStyle(new Notification.MediaStyle().setMediaSession(sessio.getSessionToken())
				.setShowActionsInCompactView(0, 1, 2));
		// From API 31 the foreground notification is shown without the usual delay.
		if (Build.VERSION.SDK_INT >= 31) n.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);

		Notification noti = n.build();
		try {
			// startForeground runs while playing or on the first publish; after that, a paused
			// update only refreshes the notification.
			if (reproduint || !enPrimerPla) {
				if (Build.VERSION.SDK_INT >= 29)
					startForeground(ID_NOTI, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
				else startForeground(ID_NOTI, noti);
				enPrimerPla = true;
				
			} else 
				// En pausa només s'actualitza la notificació.
				getSystemService(NotificationManager.class).notify(ID_NOTI, noti);
		} catch (Exception e) {
			// If startForeground throws, the notification is still posted; a second failure is
			// ignored.
			try { getSystemService(NotificationManager.class).notify(ID_NOTI, noti); } catch (Exception ignorat) {}
		}

		
		// demanaFocus returns at once while focus is held. Each acquire resets the 6-hour timeout.
		if (reproduint) {
			demanaFocus();
			wake.acquire(6L * 3600 * 1000); // caduca sola al cap de 6 h
		} else if (wake.isHeld()) {
			wake.release();
		}
	}

	private AudioFocusRequest peticioFocus;

	private final AudioManager.OnAudioFocusChangeListener focus = canvi -> {
		// A loss within 1500 ms of a request only clears tincFocus. For example, with a request at
		// 10000 ms and a loss at 10800 ms, the 800 ms gap does not pause, and the next actualitza
		// while playing asks again.
		if (SystemClock.elapsedRealtime() - horaFocus < 1500 && canvi == AudioManager.AUDIOFOCUS_LOSS) {
			// Una pèrdua just després de demanar el focus no pausa.
			tincFocus = false;
			return;
		}
		switch (canvi) {
			case AudioManager.AUDIOFOCUS_LOSS:
				tincFocus = false;
				// A permanent loss clears the flag, so a later gain does not resume on its own.
				pausatPerFocus = false;
				if (reproduint) envia("pausa", 0);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (reproduint) { pausatPerFocus = true; envia("pausa", 0); }
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Ducking sends "abaixa" 1; a focus gain sends 0 to restore the volume.
				envia("abaixa", 1);
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				tincFocus = true;
				envia("abaixa", 0);
				if (pausatPerFocus) { pausatPerFocus = false; envia("play", 0); }
				break;
		}
	};

    /** Demana el focus auditiu si encara no el tenim. */
	private void demanaFocus() {
		if (tincFocus) return;
		horaFocus = SystemClock.elapsedRealtime();
		int resultat;
		if (Build.VERSION.SDK_INT >= 26) {
			// The request is built once and kept, so atura abandons the same object.
			if (peticioFocus == null) {
				peticioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build())
					.setOnAudioFocusChangeListener(focus, handler)
					.setWillPauseWhenDucked(false)
					.build();
			}
			resultat = am.requestAudioFocus(peticioFocus);
		} else {
			resultat = am.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		// Anything other than granted leaves tincFocus false, so the next actualitza while playing
		// asks again.
		tincFocus = resultat == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	private MediaSession sessio;

	void atura() {
		// Each release step is wrapped in its own try, so a failure in one does not stop the rest.
		try { if (wake.isHeld()) wake.release(); } catch (Exception ignorat) {}
		try {
			if (Build.VERSION.SDK_INT >= 26 && peticioFocus != null) am.abandonAudioFocusRequest(peticioFocus);
			else am.abandonAudioFocus(focus);
		} catch (Exception ignorat) {}
		tincFocus = false;
		// Also removes the notification, since STOP_FOREGROUND_REMOVE is used.
		stopForeground(STOP_FOREGROUND_REMOVE);
		enPrimerPla = false;
		stopSelf();
	}

	@Override public void onTaskRemoved(Intent rootIntent) {
		// Si no estem reproduint, aturem.
		if (!reproduint) atura();
		super.onTaskRemoved(rootIntent);
	}

	@Override public void onDestroy() {
		actiu = null;
		// The try keeps an unregister failure from skipping the session release.
		try { unregisterReceiver(soroll); } catch (Exception ignorat) {}
		try { if (wake.isHeld()) wake.release(); } catch (Exception ignorat) {}
		sessio.setActive(false);
		sessio.release();
		super.onDestroy();
	}
}
