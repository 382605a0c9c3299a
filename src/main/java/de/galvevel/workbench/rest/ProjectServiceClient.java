/*
 * Sends project save, project read and project element lookup requests to the server through the
 * injected RestClient, each wrapped in a ServerRequest payload. Save and element lookup use
 * requestWithCatchServerException, so a failed connection comes back as an error inside the
 * response instead of a thrown DatasqillException. readProject uses the plain request call, which
 * throws when no working rest url is found. Callers learn of a server error from an exception in
 * save, from the failOnError flag in readProject, or from a null list out of getProjectElements.
 */
package de.galvevel.workbench.rest;

import com.fasterxml.jackson.core.type.TypeReference;

import de.galvevel.datasqill.entity.project.ReadProjectElementsByProjectIdRequestPayload;
import de.galvevel.datasqill.entity.project.ReadProjectRequestPayload;
import de.galvevel.datasqill.entity.project.SaveProjectRequestPayload;
import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.datasqill.repository.dsproject.ProjectElement;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectEntity;

import jakarta.inject.Inject;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProjectServiceClient {

	@Inject
	private RestClient restClient;

	public DsProject save(ProjectEntity projectEntity) throws Exception {
		DsProject project = projectEntity.toProject();
		ServerRequest serverRequest = new ServerRequest(new SaveProjectRequestPayload(project));
		ServerResponse serverResponse = restClient.requestWithCatchServerException(projectEntity.getDbConnection(), serverRequest);
		// The catching request call has already logged a connection failure and shown a dialog for
		// it; here any error recorded in the response becomes a plain Exception carrying the
		// server's message.
		if (serverResponse.hasErrorOnServerOccurred()) {
			throw new Exception("Save project failed.\n" + serverResponse.getError().getErrorMessage());
		}
		return (DsProject) serverResponse.getPayload(DsProject.class);
	}

	public DsProject readProject(Long projectId, TransDbConnection transDbConnection, boolean failOnError) throws Exception {
		ServerRequest serverRequest = new ServerRequest(new ReadProjectRequestPayload(projectId, null));
		ServerResponse serverResponse = restClient.request(transDbConnection, serverRequest);
		String serverErrorMessage = null;
		// With failOnError false, a server error is not raised, so the payload of the failed
		// response is returned whatever it holds.
		if (serverResponse.hasErrorOnServerOccurred() && failOnError) {
			serverErrorMessage = serverResponse.getErrorMessage();
			throw new Exception("Read project failed.\n" + serverErrorMessage);
		}
		return (DsProject) serverResponse.getPayload(DsProject.class);
	}

	public List<ProjectElement> getProjectElements(Long projectId, LocalDateTime editTimeStamp, DbConnection dbConnection) throws Exception {
		List<ProjectElement> elements = null;
		ReadProjectElementsByProjectIdRequestPayload payload = new ReadProjectElementsByProjectIdRequestPayload(projectId, editTimeStamp);
		ServerRequest serverRequest = new ServerRequest(payload);
		ServerResponse serverResponse = restClient.requestWithCatchServerException(dbConnection, serverRequest);
		// On any error the result stays null rather than an empty list, so callers must check for
		// null.
		if (!serverResponse.hasErrorOnServerOccurred()) {
			// The anonymous TypeReference keeps the generic element type, so the payload is read
			// as a list of ProjectElement.
			elements = serverResponse.getPayload(new TypeReference<List<ProjectElement>>() { });
		}
		return elements;
	}
}
