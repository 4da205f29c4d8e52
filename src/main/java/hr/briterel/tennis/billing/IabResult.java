/*
 * Holds a response code and a message; for any code other than OK, the message gets a readable
 * name of the code appended, so getMessage can be shown or logged as it is.
 */
package hr.briterel.tennis.billing;

/**
 * Outcome of a billing call: the store's response code (or a negative code for
 * failures on the helper's side) and a message fit for the user.
 */
public class IabResult {

	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		// For example, code 1 with "Purchase not completed" gives "Purchase not completed (user
		// canceled)", while an OK message is kept unchanged.
		this.message = response == IabHelper.OK ? message : message + " (" + describe(response) + ")";
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult " + response + ": " + message;
	}

	private static String describe(int response) {
		switch (response) {
		case IabHelper.USER_CANCELED: return "user canceled";
		case IabHelper.SERVICE_UNAVAILABLE: return "service unavailable";
		case IabHelper.BILLING_UNAVAILABLE: return "billing unavailable";
		case IabHelper.ITEM_UNAVAILABLE: return "item unavailable";
		case IabHelper.DEVELOPER_ERROR: return "developer error";
		case IabHelper.ERROR: return "error";
		case IabHelper.ITEM_ALREADY_OWNED: return "item already owned";
		case IabHelper.ITEM_NOT_OWNED: return "item not owned";
		case IabHelper.REMOTE_EXCEPTION: return "remote exception";
		case IabHelper.BAD_RESPONSE: return "bad response";
		case IabHelper.VERIFICATION_FAILED: return "signature verification failed";
		case IabHelper.SEND_INTENT_FAILED: return "send intent failed";
		case IabHelper.UNKNOWN_ERROR: return "unknown error";
		// Codes without a name appear as a number: 42 gives "response 42".
		default: return "response " + response;
		}
	}
}
