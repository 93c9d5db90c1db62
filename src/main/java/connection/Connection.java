package connection;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import com.melmerel.mpserver.MultiplayerService;

import app.negotiation.GameCallback;
import app.negotiation.Negotiator;
import app.negotiation.Participant;

/**
 * The GameCallback a Negotiator reports to: it keeps the service's state up to date and hands
 * each call on to the activity set by setCallback, on the main thread, since the activity's
 * handlers touch views and the Negotiator calls from its own threads.
 */
public class Connection implements GameCallback {

	public final MultiplayerService service;
	public volatile GameCallback callback;
	public final Handler handler = new Handler(Looper.getMainLooper());

	public Connection(MultiplayerService service) {
		this.service = service;
	}

	public void setCallback(GameCallback callback) {
		this.callback = callback;
	}

	public final void post(Consumer<GameCallback> call) {
		handler.post(() -> {
			GameCallback target = callback;
			if (target != null) {
				call.accept(target);
			}
		});
	}

	@Override
	public void onChangeState(Negotiator.State state) {
		service.onStateChanged(state);
		post(c -> c.onChangeState(state));
	}

	@Override
	public void onGameStart(Participant[] participants, String gameKey) {
		post(c -> c.onGameStart(participants, gameKey));
	}

	@Override
	public void onChatMessage(String message) {
		post(c -> c.onChatMessage(message));
	}

	@Override
	public void onGameMessage(String message) {
		post(c -> c.onGameMessage(message));
	}

	@Override
	public void onGameFail(Negotiator.State state, boolean user) {
		post(c -> c.onGameFail(state, user));
	}

	@Override
	public void onError(Exception e) {
		post(c -> c.onError(e));
	}

	@Override
	public void onOpponentLeft() {
		post(c -> c.onOpponentLeft());
	}
}
