package chat;

/**
 * Handed to each Participant by MainActivity.connectMultiplayer; chat lines themselves reach the
 * game through GameCallback.onChatMessage, so it holds nothing yet.
 */
public class ChatListener {
}
