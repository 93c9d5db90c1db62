/*
 * Callbacks that the game session and its connection call to report moves, skipped or quitting
 * players, player info, chat text and game end.
 */
package game.reversi;

public interface GameListener {

	public void onMoveApplied(Move move, boolean allowComputerIfLocalPlayer);

	public void onMoveCompleted(Move move, boolean multi);

	public void onPlayerQuit(Player quitPlayer, String reason);

	public void onGameEnded();

	public void onPlayersUpdated();

	public void onPlayerMessage(Player player, String message);

	public void onPlayerSkipped(Player skippedPlayer);

}
