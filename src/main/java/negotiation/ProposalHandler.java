package negotiation;

import app.negotiation.Participant;

/**
 * Matches players of similar strength: an opponent is accepted when its rating stars differ from
 * the local player's by at most the given number.
 */
public class ProposalHandler {

	public final Participant local;
	public final int maxStarDifference;

	public ProposalHandler(Participant local, int maxStarDifference) {
		this.local = local;
		this.maxStarDifference = maxStarDifference;
	}

	public boolean accepts(Participant other) {
		return Math.abs(other.getStars() - local.getStars()) <= maxStarDifference;
	}
}
