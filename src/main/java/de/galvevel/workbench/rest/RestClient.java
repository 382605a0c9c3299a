package de.galvevel.workbench.rest;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.security.client.WebClient;
import de.datasqill.security.client.WebClientDiscovery;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.Configuration;

import java.util.logging.Logger;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.springframework.stereotype.Component;

@Component
public class RestClient {
	private static final Logger LOGGER = Logger.getLogger(RestClient.class.getName());

	private Client client;

	@Inject
	private WebClientDiscovery webClientDiscovery;

	public RestClient() {
		LOGGER.config("Constructor called");
	}

	/**
	 * The null check makes a second call keep the existing client instead of building another one
	 * that would never be closed.
	 */
	@PostConstruct
	public void init() {
		LOGGER.config("init called");
		if (this.client == null) {
			// The provider uses the shared project ObjectMapper, so requests and responses use the
			// same JSON settings as the rest of the application.
			JacksonJaxbJsonProvider contextResolver = new JacksonJaxbJsonProvider(JsonMapper.objectMapper(), null);
			final Configuration clientConfig = new ClientConfig(contextResolver);
			this.client = ClientBuilder.newClient(clientConfig);
			// Connect timeout in milliseconds: 5000 means that giving up on an unreachable host
			// takes 5 seconds.
			this.client.property("jersey.config.client.connectTimeout", 5000);
		}
	}

	@PreDestroy
	public void close() {
		LOGGER.info("closing RestClient...");
		if (this.client != null) {
			this.client.close();
		}
	}

	/**
	 * Executes the given serverRequest using the given DbConnection.
	 * Multiple rest-urls can be found in the given DbConnection; the first working one is used.
	 * @param dbConnection connection providing the rest-urls
	 * @param serverRequest to be send to server
	 * @return ServerResponse server response
	 * @throws DatasqillException if no working rest-url was found
	 */
	private ServerResponse requestPost(DbConnection dbConnection, ServerRequest serverRequest) throws DatasqillException {
		// Every call looks up a working URL again from the connection's list, so one URL failing
		// does not stop later requests.
		WebClient webClient = this.webClientDiscovery.getFirstWorkingRestUrl(dbConnection.getRestUrls(), "gui");
		if (webClient == null) {
			DatasqillError datasqillError = new DatasqillError(DatasqillErrorID.ERR_REST_CONNECTION_ERROR,
					"gui",
					"datasqill webclient", "requestPost","No working rest url found. Checked: " + dbConnection.getRestUrls());
			throw new DatasqillException(datasqillError);
		}
		return webClient.execute(serverRequest);
	}

	/**
	 * Executes request with rest-client and does not throw server-exceptions during request.
	 * Server-exception is converted to DatasqillError and returned in ServerResponse.
	 * @param db connection providing the rest-urls
	 * @param serverRequest to be send to server
	 * @return ServerResponse server response
	 */
	public ServerResponse requestWithCatchServerException(DbConnection db, ServerRequest serverRequest) {
		// Starts from an empty response so that a thrown exception can still be returned as an
		// error inside a response. This method never throws DatasqillException.
		ServerResponse serverResponse = new ServerResponse();
		try {
			serverResponse = request(db, serverRequest);
			// Logs and shows a dialog for errors the server reported. The response is returned
			// unchanged either way.
			ResponseErrorHandler.hasErrorOnServerOccurredWithLogAndDialog(serverResponse);
		} catch (DatasqillException e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, e);
			serverResponse.setDatasqillError(e.getDatasqillError());
		}
		return serverResponse;
	}

	/**
	 * Executes the given serverRequest using the given DbConnection.
	 * Throws server-exceptions during request.
	 * @param db connection providing the rest-urls
	 * @param serverRequest to be send to server
	 * @return ServerResponse server response
	 * @throws JsonProcessingException
	 * @throws DatasqillException if the request failed or the server reported an error
	 */
	public ServerResponse requestWithThrowServerException(DbConnection db, ServerRequest serverRequest) throws JsonProcessingException, DatasqillException {
		ServerResponse serverResponse = request(db, serverRequest);
		if (serverResponse.hasErrorOnServerOccurred()) {
			// A structured error from the server is passed on as it is. Otherwise a generic error
			// is built from the message and, when present, the server stack trace.
			if (serverResponse.getDatasqillError() != null) {
				throw new DatasqillException(serverResponse.getDatasqillError());
			} else {
				String detailMessage = null;
				if (serverResponse.getError() != null && serverResponse.getError().getStackTraceAsString() != null) {
					detailMessage = "Server StackTrace:\n" + serverResponse.getError().getStackTraceAsString();
				}
				DatasqillError datasqillError = new DatasqillError(DatasqillErrorID.ERR_UNKNOWN,
						"gui",
						"Request " + serverRequest.getCommand(), this.getClass().getSimpleName() + ".requestWithThrowServerException()", detailMessage);
				// The server's own error text becomes the message; the stack trace only goes into
				// the detail.
				datasqillError.setMessage(serverResponse.getErrorMessage());
				throw new DatasqillException(datasqillError);
			}
		}
		return serverResponse;
	}

	/**
	 * Executes request with rest-client.
	 * @param db connection providing the rest-urls
	 * @param serverRequest to be send to server
	 * @return ServerResponse server response
	 * @throws DatasqillException if no working rest-url was found
	 */
	public ServerResponse request(DbConnection db, ServerRequest serverRequest) throws DatasqillException {
		return requestPost(db, serverRequest);
	}

}
