/*
 * Runs on its own thread and keeps a change-listener session with the auth server. It registers
 * with START_LISTENING, then repeatedly sends WAIT_FOR_EVENT carrying the returned listener id. It
 * registers again when the server forgets that id or after repeated failures. The thread ends when
 * registering throws or returns an error.
 */
package de.galvevel.workbench.datasource;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.auth.AuthControlRequestPayload;
import de.galvevel.datasqill.entity.auth.AuthControlResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.datasource.config.AuthServerClient;

import java.util.HashSet;
import java.util.Set;

public class ChangeEventClient implements Runnable {
	private Set<String> topicKeySet = new HashSet<>();
	private Long changeListenerID = null;
	private AuthServerClient authServerClient;

	@Override
	public void run() {
		int numberOfTry;

		// Each pass of the outer loop is one registration; leaving the inner loop starts a new
		// registration.
		while (true) {
			AuthControlRequestPayload authControlRequestPayload = AuthControlRequestPayload.empty();
			ServerResponse serverResponse;

			try {
				authServerClient = AuthServerClient.getInstance();
				serverResponse = authServerClient.execute(new ServerRequest(ServerCommand.START_LISTENING, authControlRequestPayload));
			} catch (DatasqillException err) {
				// A transport failure while registering ends run, and so the thread.
				break;
			}
			AuthControlResponsePayload authControlResponsePayload = payloadOrEmpty(serverResponse);
			changeListenerID = authControlResponsePayload.getChangeListenerId();
			DatasqillErrorID datasqillErrorID = errorId(serverResponse);
			if (datasqillErrorID != null && datasqillErrorID != DatasqillErrorID.ERR_NO_ERROR) {
				break;
			}
			numberOfTry = 0;
			// Allows four failed waits in a row (counter 0 to 3); the fifth raises the counter to
			// 4 and triggers a re-registration.
			while (numberOfTry <= 3) {
				authControlRequestPayload = AuthControlRequestPayload.empty();
				authControlRequestPayload.setChangeListenerId(changeListenerID);
				try {
					serverResponse = authServerClient.execute(new ServerRequest(ServerCommand.WAIT_FOR_EVENT, authControlRequestPayload));
					datasqillErrorID = errorId(serverResponse);
					// The server no longer knows this listener id, so register again straight
					// away.
					if (datasqillErrorID == DatasqillErrorID.ERR_CTL_UNKNOWN_CHANGE_LISTENOR_ID) {
						break;	// Restart
					}
					if (datasqillErrorID == DatasqillErrorID.ERR_CTL_TIME_OUT) {
						// A timeout is a normal end of a wait, so the failure counter resets and
						// waiting goes on.
						numberOfTry = 0;
						continue;
					}
					if (datasqillErrorID != null && datasqillErrorID != DatasqillErrorID.ERR_NO_ERROR) {
						numberOfTry++;
					}
				} catch (DatasqillException err) {
					// After an exception, the following waits in this round send a null listener
					// id.
					changeListenerID = null;
					numberOfTry++;
				}
			}
		}
	}

	/**
	 * The set already ignores duplicates, so adding an existing key has no effect.
	 */
	public void addChangeEvent(String topicKey) {
		if (!topicKeySet.contains(topicKey)) {
			topicKeySet.add(topicKey);
		}
	}

	public void removeChangeEvent(String topicKey) {
		if (topicKeySet.contains(topicKey)) {
			topicKeySet.remove(topicKey);
		}
	}

	/**
	 * Returns null when there is no response or no error object, and callers treat null like
	 * ERR_NO_ERROR.
	 */
	private static DatasqillErrorID errorId(ServerResponse response) {
		if (response == null || response.getDatasqillError() == null) {
			return null;
		}
		return response.getDatasqillError().getDatasqillErrorID();
	}

	/**
	 * Never returns null: a missing response, a missing payload or a parse failure all give an
	 * empty payload, whose listener id is then stored.
	 */
	private static AuthControlResponsePayload payloadOrEmpty(ServerResponse response) {
		if (response == null) {
			return new AuthControlResponsePayload();
		}
		try {
			AuthControlResponsePayload payload = response.getPayload(AuthControlResponsePayload.class);
			return payload != null ? payload : new AuthControlResponsePayload();
		} catch (Exception e) {
			return new AuthControlResponsePayload();
		}
	}
}
