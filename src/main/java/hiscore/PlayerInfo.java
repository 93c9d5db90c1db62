/*
 * Holds a player's identity and profile fields for the hiscore requests; the name setters turn a
 * null or empty name into the placeholder "Player".
 */
package hiscore;

public class PlayerInfo {
	public long userId;
	public String name;
	public String sessionKey;
	public String country;
	public String extraInfo;
	public PlayerInfo(long userId, String name, String sessionKey, String country, String extraInfo) {
		this.userId = userId;
		setName(name);
		this.sessionKey = sessionKey;
		this.country = country;
		this.extraInfo = extraInfo;
	}
	public String getCountry() {
		return country;
	}
	public String getExtraInfo() {
		return extraInfo;
	}
	public long getUserId() {
		return userId;
	}
	public String getName() {
		return name;
	}
	/**
	 * A name equal to "Player", ignoring case and surrounding spaces, counts as no name, so a
	 * defaulted player returns false.
	 */
	public boolean hasName() {
		return !name.trim().equalsIgnoreCase("Player");
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setName(String name) {
    	if (name == null || name.length() == 0) {
    		this.name = "Player";
    	} else {
    		// Surrounding whitespace is trimmed, so " Ann " is stored as "Ann".
    		this.name = name.trim();
    	}
	}

	public void setNameFormatted(String name, boolean justQuestionMarks) {
    	if (name == null || name.length() == 0) {
    		this.name = "Player";
    	} else {
    		this.name = new NameFormatter().format(name);
    	}
	}
}
