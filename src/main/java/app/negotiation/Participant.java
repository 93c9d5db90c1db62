package app.negotiation;

import java.util.Arrays;
import java.util.List;

import chat.ChatListener;
import negotiation.ProposalHandler;

/**
 * A player in the lobby. Its name, used as room nickname and login resource, carries the player's
 * data: "userId|stars|rating|appVersion|gameModes|nickname", the game modes comma separated.
 * Participants rank by user id.
 */
public class Participant implements Comparable<Participant> {

	public static final String SEPARATOR = "|";

	public final long userId;
	public final String nickname;
	public final int stars;
	public final int rating;
	public final String gameTypes;
	public final String appVersion;
	public ChatListener chatListener;
	public ProposalHandler proposalHandler;

	public Participant(long userId, String nickname, int stars, int rating, String gameTypes, String appVersion) {
		this.userId = userId;
		this.nickname = nickname;
		this.stars = stars;
		this.rating = rating;
		this.gameTypes = gameTypes;
		this.appVersion = appVersion;
	}

	/**
	 * The participant a name encodes, or null when the name is not one.
	 */
	public static Participant fromName(String name) {
		if (name == null) {
			return null;
		}
		String[] f = name.split("\\|", 6);
		if (f.length != 6) {
			return null;
		}
		try {
			return new Participant(Long.parseLong(f[0]), f[5], Integer.parseInt(f[1]), Integer.parseInt(f[2]),
					f[4], f[3]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getName() {
		return userId + SEPARATOR + stars + SEPARATOR + rating + SEPARATOR + appVersion + SEPARATOR + gameTypes
				+ SEPARATOR + nickname;
	}

	public String getNickname() {
		return nickname;
	}

	public long getUserId() {
		return userId;
	}

	public int getRating() {
		return rating;
	}

	public int getStars() {
		return stars;
	}

	public long getRank() {
		return userId;
	}

	public final List<String> modes() {
		return Arrays.asList(gameTypes.split(","));
	}

	/**
	 * The first of this participant's game modes that the other one also plays, or null.
	 */
	public String computeGameKey(Participant other) {
		for (String mode : modes()) {
			if (mode.length() > 0 && other.modes().contains(mode)) {
				return mode;
			}
		}
		return null;
	}

	/**
	 * Whether a game with the other participant may be negotiated: with a proposal handler, only
	 * when it accepts the other's stars.
	 */
	public boolean isAcceptable(Participant other) {
		return other != null && (proposalHandler == null || proposalHandler.accepts(other));
	}

	public void setChatListener(ChatListener chatListener) {
		this.chatListener = chatListener;
	}

	public void setProposalHandler(ProposalHandler proposalHandler) {
		this.proposalHandler = proposalHandler;
	}

	/**
	 * The game's id: the lowest app version among the players, so both sides use only what both
	 * know.
	 */
	public static String extractGameKey(Participant[] participants) {
		String key = null;
		for (Participant p : participants) {
			if (key == null || p.appVersion.compareTo(key) < 0) {
				key = p.appVersion;
			}
		}
		return key;
	}

	@Override
	public int compareTo(Participant other) {
		return Long.compare(getRank(), other.getRank());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Participant && ((Participant) o).userId == userId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(userId);
	}

	@Override
	public String toString() {
		return nickname + "#" + userId;
	}
}
