package app.negotiation;

public class NegotiationException extends Exception {

	public NegotiationException(String message) {
		super(message);
	}

	public NegotiationException(Throwable cause) {
		super(cause);
	}
}
