package de.galvevel.workbench.datasource.config;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.security.jwt.DsJWTPayload;
import de.datasqill.security.token.Token;
import de.datasqill.serverinterface.ServiceClient;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;

import java.util.List;

/**
 * Singleton mit dem {@link de.datasqill.serverinterface.ServiceClient} auf den Authserver.
 * <p>
 * Lazy-Init: Der ServiceClient wird erst beim ersten {@link #execute(ServerRequest)}
 * erzeugt. Control-Endpoint und Token-URL kommen aus {@link ConfigModel}.
 */
public final class AuthServerClient {
	/**
	 * Created when the class loads; only the service client and token inside are created lazily.
	 */
	private static final AuthServerClient INSTANCE = new AuthServerClient();

	/**
	 * Sperre fuer die Lazy-Initialisierung von {@code serviceClient}/{@code token}.
	 */
	private final Object controlLock = new Object();

	/**
	 * Der Service Client (lazy).
	 */
	private ServiceClient serviceClient;

	/**
	 * Token, um JWT vom Authserver zu erhalten.
	 */
	private Token token;

	private AuthServerClient() {
	}

	public static AuthServerClient getInstance() {
		return INSTANCE;
	}

	/**
	 * Fuehrt einen Request am Authserver aus.
	 *
	 * @param request ein request
	 * @return liefert das Ergebnis
	 */
	public ServerResponse execute(final ServerRequest request) throws DatasqillException {
		synchronized (controlLock) {
			// Checked under the lock so that concurrent first calls create exactly one client and
			// one token.
			if (this.serviceClient == null) {
				final String authserverControlEndpoint = ConfigModel.getInstance().getAuthControlUrl();
				if (authserverControlEndpoint == null || authserverControlEndpoint.isEmpty()) {
					// Thrown before any field is set, so the client stays null and the next call
					// reads the configuration again.
					throw new DatasqillException(DatasqillErrorID.ERR_MISSING_AUTH_SERVER_URL,
							"auth control service", "Service Request",
							"AuthServerClient");
				}
				// The token is assigned before the client, so a non-null client always comes with
				// a token.
				this.token = new Token(ConfigModel.getInstance().getAuthTokenUrl());
				this.serviceClient = new ServiceClient(List.of(authserverControlEndpoint), "auth control service");
			}
		}
		// The request runs outside the lock, so parallel requests are not serialized; both fields
		// are written only once, inside the lock.
		return this.serviceClient.execute(request, this.token.getToken());
	}

	/**
	 * Der Token als String
	 *
	 * @return den Token
	 */
	public String getTokenString(final Token token) throws DatasqillException {
		// Works on the token passed in, not on the one created in execute.
		return getTokenString(token, false);
	}

	/**
	 * Der Token als String
	 *
	 * @param force dass ein neuer Token angefordert wird
	 * @return den Token
	 */
	public String getTokenString(final Token token, final boolean force) throws DatasqillException {
		return token.getToken(force);
	}

	/**
	 * Das JWT-Payload des uebergebenen Tokens.
	 *
	 * @return das Payload
	 */
	public DsJWTPayload getJwtPayload(final Token token) throws DatasqillException {
		return token.get();
	}
}
