package connection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.melmerel.mpserver.MultiplayerService;
import com.melmerel.othello.MainActivity;
import com.melmerel.othello.R;

/**
 * The multiplayer service's one notification. A tap opens MainActivity with the notification's
 * action (<package>.CONNECTED, .PROPOSE, .ACCEPT), or with none.
 */
public class Notifier {

	public static final int NOTIFICATION_ID = R.string.multiplayer_service;

	public final MultiplayerService service;
	public final NotificationManager manager;
	public String text;
	public String action;
	public int defaults;
	public int flags;
	public Uri sound;

	public Notifier(MultiplayerService service) {
		this.service = service;
		this.manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Shows the text, replacing what was shown before.
	 *
	 * @param sound played with it, or null for none
	 */
	public void show(String text, String action, int defaults, int flags, Uri sound) {
		this.text = text;
		this.action = action;
		this.defaults = defaults;
		this.flags = flags;
		this.sound = sound;
		manager.notify(NOTIFICATION_ID, buildNotification());
	}

	/**
	 * The notification being shown, or null when none is.
	 */
	public Notification buildNotification() {
		if (text == null) {
			return null;
		}
		Intent intent = new Intent(service, MainActivity.class);
		intent.setAction(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel's sound is fixed when it is made, so each sound has a channel of its own.
			String channelId = sound == null ? "multiplayer" : "multiplayer-" + sound;
			NotificationChannel channel = new NotificationChannel(channelId,
					service.getString(R.string.multiplayer_service),
					sound == null ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
			channel.setSound(sound, sound == null ? null : new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(service, channelId);
		} else {
			builder = new Notification.Builder(service);
		}
		Notification notification = builder
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(service.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setDefaults(defaults)
				.setSound(sound)
				.build();
		notification.flags |= flags;
		return notification;
	}

	/**
	 * Removes the notification shown.
	 */
	public void dismiss() {
		manager.cancel(NOTIFICATION_ID);
		text = null;
	}

	public void cancelAll() {
		manager.cancelAll();
		text = null;
	}
}
