/*
 * Supplies the auth token string, either a string set explicitly with setTokenString, which takes
 * precedence, or one fetched from a Token built by openAuth.
 */
package de.galvevel.workbench.datasource;

import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.security.jwt.DsJWTPayload;
import de.datasqill.security.token.Token;

public class JwtClient {

	/**
	 * The shared instance starts with no Token, so openAuth or setTokenString must run before
	 * getTokenString.
	 */
	private static final JwtClient instance = new JwtClient();
	
	private Token token = null;
	private String tokenString = null;

	private JwtClient() {
	}

	/**
	 * Create a JWTClient.
	 */
	public JwtClient(String tokenUrl) throws DatasqillException {
		openAuth(tokenUrl);
	}
	
	public static JwtClient getInstance() {
		return instance;
	}
	
	public void openAuth(String tokenUrl) throws DatasqillException {
		token = new Token(tokenUrl);
	}

	public void setTokenString(String token) {
		this.tokenString = token;
	}

	public String getTokenString(boolean force) throws DatasqillException {
		if (tokenString != null) {
			return tokenString;
		}
		return token.getToken(force);
	}
	
	public DsJWTPayload getJwtPayload() throws DatasqillException {
		if (token != null) {
			// Returns null until openAuth has created a Token.
			return token.get();
		}
		return null;
	}

}
