package de.galvevel.workbench.domain;

import de.datasqill.entity.domain.Domain;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

/**
 * Global domain service is resposible to provide a list of Domains depending on special app state.
 */
@Component
public class DomainService {
	private static final Logger LOGGER = Logger.getLogger(DomainService.class.getName());

	/**
	 * Loads all domains defined in the Config catalog.
	 *
	 * <p>Without auth server, loading errors are logged and a default domain is
	 * returned if no domain could be loaded.
	 *
	 * @return list of domains
	 * @throws Exception on errors while loading with auth server
	 */
	public List<Domain> loadDomains() throws Exception {

		// With the auth server, load errors reach the caller and an empty list is returned as is.
		if(ConfigModel.getInstance().useAuthServer()) {
			// AuthServer — full list from Config catalog.
			return new ArrayList<>(ConfigModel.getConfigCatalog().listDomains());
		} else {
			List<Domain> domains = new ArrayList<>();
			try {
				domains.addAll(ConfigModel.getConfigCatalog().listDomains());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error loading domains from Config catalog", e);
			}
			// Without the auth server, errors are only logged. An empty result is replaced by one
			// default domain with id 1, so the list is never empty.
			if (domains.isEmpty()) {
				domains.add(new Domain(1L, "DWH", "DWH", null, false, "DWH", null, null));
			}
			return domains;
		}
	}
}
