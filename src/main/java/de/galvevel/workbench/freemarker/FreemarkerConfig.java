package de.galvevel.workbench.freemarker;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.Version;

import java.io.Writer;
import java.util.logging.Logger;

/**
 * Holds and lazily creates the Freemarker {@link Configuration}.
 */
public final class FreemarkerConfig {

	private static final Logger LOGGER = Logger.getLogger(FreemarkerConfig.class.getName());

	/** The actual Freemarker configuration. */
	private static volatile Configuration CONFIG;

	/**
	 * Private Constructor needed for static methods only
	 */
	private FreemarkerConfig() {
	}

	/**
	 * Returns the currently used configuration object. When the config object is requested for the first time, it is created on the fly.
	 *
	 * @return The actual configuration
	 */
	public static Configuration getConfiguration() {
		/**
		 * Lazy load configuration object
		 */
		if (CONFIG == null) {
			// Only the first callers reach this lock. The field is volatile and is assigned only
			// after every setting is applied, so no thread sees a half-built configuration.
			synchronized (FreemarkerConfig.class) {
				// Checked again because another thread may have created the configuration while
				// this one waited for the lock. Without this check, two configurations could be
				// built.
				if (CONFIG == null) {
					/**
					 * Create configuration object now
					 */
					Configuration cfg = new Configuration(new Version("2.3.32"));
					/**
					 * We want to use the square bracket tag syntax
					 */
					cfg.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX);
					/**
					 * Default Encoding for reading template files
					 */
					cfg.setDefaultEncoding("UTF-8");
					/**
					 * Also apply this encoding when merging the output
					 */
					cfg.setOutputEncoding("UTF-8");
					/**
					 * How to handle exceptions
					 */
					cfg.setTemplateExceptionHandler((TemplateException exception, Environment environment, Writer out) -> {
						/**
						 * In case of an error simply log the exception. The template is most likely broken so we don't write anything to the output
						 */
						LOGGER.severe("Type=FREEMARKER-ERROR\n" + exception.getMessage());
					});
					/**
					 * We want to load the templates from the "templates" directory of the context class loader
					 */
					cfg.setClassLoaderForTemplateLoading(Thread.currentThread().getContextClassLoader(), "templates");
					/**
					 * Now everything is set
					 */
					CONFIG = cfg;
				}
			}
		}
		return CONFIG;
	}

	/**
	 * Returns the requested template
	 *
	 * @param name The name of the template to be returned
	 * @return The requested template
	 * @throws Exception If either the config was not loaded correctly or the template name is invalid
	 */
	public static Template getTemplate(final String name) throws Exception {
		// The first call creates the configuration. Names resolve under the "templates" folder of
		// the context class loader.
		return getConfiguration().getTemplate(name);
	}
}
