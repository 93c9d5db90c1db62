package app.negotiation;

/**
 * A message between players: a negotiation command, a chat line or a game message, sent as the
 * kind's name, a space and the text. A body in no such form parses with a null kind.
 */
public class ControlMessage {

	public enum Kind {
		CONTROL, CHAT, GAME
	}

	public final Kind kind;
	public final String text;

	public ControlMessage(Kind kind, String text) {
		this.kind = kind;
		this.text = text;
	}

	public static ControlMessage parse(String body) {
		if (body != null) {
			int space = body.indexOf(' ');
			String head = space < 0 ? body : body.substring(0, space);
			for (Kind kind : Kind.values()) {
				if (kind.name().equals(head)) {
					return new ControlMessage(kind, space < 0 ? "" : body.substring(space + 1));
				}
			}
		}
		return new ControlMessage(null, body);
	}

	public Kind getKind() {
		return kind;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return kind + " " + text;
	}
}
