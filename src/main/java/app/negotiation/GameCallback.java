package app.negotiation;

/**
 * What a Negotiator reports: its state, the start of a game, the messages of a game, the
 * failure of a negotiation, errors and an opponent leaving.
 */
public interface GameCallback {

	void onChangeState(Negotiator.State state);

	void onGameStart(Participant[] participants, String gameKey);

	void onChatMessage(String message);

	void onGameMessage(String message);

	/**
	 * @param user true when the opponent refused, false when the negotiation timed out
	 */
	void onGameFail(Negotiator.State state, boolean user);

	void onError(Exception e);

	void onOpponentLeft();
}
