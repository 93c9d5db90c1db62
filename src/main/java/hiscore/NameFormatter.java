package hiscore;

/**
 * Checks and tidies player names: at most 16 characters of letters, digits, spaces and - _ . ?
 */
public class NameFormatter {
	public static final int MAX_LENGTH = 16;

	public boolean isValid(String name) {
		if (name == null || name.trim().length() == 0 || name.trim().length() > MAX_LENGTH) {
			return false;
		}
		for (char c : name.trim().toCharArray()) {
			if (!isAllowed(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Trims the name, joins runs of spaces, turns other characters into '?' and
	 * cuts it to 16 characters; a blank name becomes "Player".
	 */
	public String format(String name) {
		StringBuilder sb = new StringBuilder();
		for (char c : name.trim().replaceAll("\\s+", " ").toCharArray()) {
			sb.append(isAllowed(c) ? c : '?');
		}
		String result = sb.length() > MAX_LENGTH ? sb.substring(0, MAX_LENGTH).trim() : sb.toString();
		return result.length() == 0 ? "Player" : result;
	}

	public final boolean isAllowed(char c) {
		return Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.' || c == '?';
	}
}
