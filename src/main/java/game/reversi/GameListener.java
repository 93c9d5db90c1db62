package game.reversi;

public interface GameListener {

	public void onMoveApplied(Move move, boolean allowComputerIfLocalPlayer);

	public void onMoveUndone(Move move, boolean undoStepped);

	public void onPlayerQuit(Player quitPlayer, String reason);

	public void onGameEnded();

	public void onPlayersUpdated();

	public void onPlayerLeft(Player leavePlayer, String reason);

	public void onPlayerSkipped(Player skippedPlayer);

}
