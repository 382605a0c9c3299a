/*
 * Picks the SQL formatter, either the embedded SqlInFormFormatter or an external process. Both
 * constructors call initialize. It loads stored formatter options and the provider setting from
 * the master data source when one was given, then chooses a formatter. Failures along the way are
 * logged and lead to the embedded formatter. The provider setting is either a bare provider name
 * or a JSON object whose keys may sit at the top level or under 'external', and top-level values
 * win. getFormatter then returns the chosen formatter.
 */
package de.galvevel.workbench.gui.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sqlinform.api.OptionsApi;

import de.galvevel.workbench.datasource.MasterDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

public class SqlFormatterConfig {

    private static Logger LOGGER = Logger.getLogger(SqlFormatterConfig.class.getName());
    private static final String FORMATTER_LABEL = "Format";
    /**
     * Applied whenever a timeout is missing, unparsable, zero or negative.
     */
    private static final long DEFAULT_TIMEOUT_MS = 10_000;

    /**
     * initialize loads the stored options into this object before it builds the embedded formatter
     * from it.
     */
    private OptionsApi options;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private MasterDataSource masterDataSource;
    private Formatter formatter;

    /**
     * With no data source, no stored settings are read and the embedded formatter with fresh
     * options is chosen.
     */
    public SqlFormatterConfig() {
        options = new OptionsApi();

        initialize();
    }

    public SqlFormatterConfig(MasterDataSource masterDataSource) {
        this.options = new OptionsApi();
        this.masterDataSource = Objects.requireNonNull(masterDataSource, "masterDataSource");

        initialize();
    }

    /**
     * Does nothing once a formatter is set, so repeated calls keep the first choice.
     */
    public void initialize() {
        if (formatter == null) {
            Formatter embeddedFormatter = null;
            try {
                initializeEmbeddedOptions();
                embeddedFormatter = new SqlInFormFormatter(options, FORMATTER_LABEL);

                ProviderConfig providerConfig = loadProviderConfig();
                formatter = initializeProviderFormatter(providerConfig, embeddedFormatter);
            } catch (Exception e) {
                LOGGER.severe("Formatter could not be initialized. " + e.getMessage() + ". Using default.");
            }

            // Reached when loading or selection threw, possibly before the embedded formatter
            // existed; it is built here from whatever options were loaded, so a formatter is
            // always set when initialize returns normally.
            if (formatter == null) {
                if (embeddedFormatter == null) {
                    embeddedFormatter = new SqlInFormFormatter(options, FORMATTER_LABEL);
                }
                formatter = embeddedFormatter;
            }
        }
    }

    private void initializeEmbeddedOptions() throws Exception {
        if (masterDataSource == null) {
            return;
        }

        String configValue = masterDataSource.readConfigValue("GUI", "CONFIG", "FORMATTER", "SQL");
        if (configValue == null) {
            LOGGER.warning("No formatter config found. Using default.");
            return;
        }

        // A non-empty returned id is treated as a read error and only logged; initialization
        // continues.
        String errorId = options.json2Table(configValue);
        if (errorId != null && !errorId.isEmpty()) {
            LOGGER.warning("Error reading formatter config: " + errorId + ". Using default.");
        }
    }

    private Formatter initializeProviderFormatter(ProviderConfig providerConfig, Formatter embeddedFormatter) {
        // Any provider other than 'external' gets the embedded formatter; a name that is neither
        // 'embedded' nor empty is also logged, e.g. 'Docker' is lower-cased to 'docker' and
        // reported as unknown.
        if (!providerConfig.isExternal()) {
            if (!providerConfig.isEmbedded() && !providerConfig.provider().isEmpty()) {
                LOGGER.warning("Unknown formatter provider '%s'. Using embedded formatter.".formatted(providerConfig.provider()));
            }
            return embeddedFormatter;
        }

        if (providerConfig.command() == null || providerConfig.command().isBlank()) {
            LOGGER.warning("External formatter provider configured without command. Using embedded formatter.");
            return embeddedFormatter;
        }

        try {
            // Settings that this constructor rejects with IllegalArgumentException are caught
            // below and fall back to the embedded formatter.
            Formatter externalFormatter = new ExternalProcessFormatter(
                    providerConfig.command(),
                    providerConfig.args(),
                    providerConfig.timeoutMs(),
                    FORMATTER_LABEL,
                    providerConfig.inputChannel(),
                    providerConfig.outputChannel()
            );

            // fallbackToEmbedded, true by default, wraps the external formatter so a runtime
            // failure is retried with the embedded one.
            if (!providerConfig.fallbackToEmbedded()) {
                return externalFormatter;
            }
            return new FallbackFormatter(externalFormatter, embeddedFormatter);
        } catch (IllegalArgumentException e) {
            LOGGER.warning("Invalid external formatter configuration: " + e.getMessage() + ". Using embedded formatter.");
            return embeddedFormatter;
        }
    }

    /**
     * A missing data source, an empty setting and any read error all yield the default embedded
     * provider.
     */
    private ProviderConfig loadProviderConfig() {
        if (masterDataSource == null) {
            return ProviderConfig.defaultEmbedded();
        }

        try {
            String providerConfigValue = masterDataSource.readConfigValue("GUI", "CONFIG", "FORMATTER", "PROVIDER");
            if (providerConfigValue == null || providerConfigValue.isBlank()) {
                return ProviderConfig.defaultEmbedded();
            }
            return parseProviderConfig(providerConfigValue);
        } catch (Exception e) {
            LOGGER.warning("Could not read formatter provider config: " + e.getMessage() + ". Using embedded formatter.");
            return ProviderConfig.defaultEmbedded();
        }
    }

    private ProviderConfig parseProviderConfig(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return ProviderConfig.defaultEmbedded();
        }

        String trimmedValue = rawValue.trim();
        // Non-JSON text is the provider name alone, with no command; so the plain value 'external'
        // is rejected later for lacking a command and the embedded formatter is used.
        if (!trimmedValue.startsWith("{")) {
            return ProviderConfig.fromProviderString(trimmedValue);
        }

        try {
            JsonNode root = objectMapper.readTree(trimmedValue);
            JsonNode externalNode = root.path("external");

            // Each setting comes from the top level first, then from 'external';
            // {"provider":"external","external":{"command":"cmd"}} yields command 'cmd', a 10000
            // ms timeout and fallback true.
            String provider = readString(root, "provider", "embedded");
            String command = firstNonBlank(readString(root, "command", null), readString(externalNode, "command", null));
            long timeoutMs = readLong(root, "timeoutMs", readLong(externalNode, "timeoutMs", DEFAULT_TIMEOUT_MS));
            boolean fallbackToEmbedded = readBoolean(root, "fallbackToEmbedded", readBoolean(externalNode, "fallbackToEmbedded", true));

            // args comes whole from one place: a top-level args key, even an empty or non-array
            // one, hides external.args.
            JsonNode argsNode = root.has("args") ? root.path("args") : externalNode.path("args");
            List<String> args = readStringList(argsNode);

            ExternalProcessFormatter.InputChannel inputChannel;
            ExternalProcessFormatter.OutputChannel outputChannel;
            // An invalid channel name discards the whole JSON setting, not just the channel, and
            // the embedded default is returned.
            try {
                inputChannel = ExternalProcessFormatter.parseInputChannel(
                        firstNonBlank(readString(root, "input", null), readString(externalNode, "input", null))
                );
                outputChannel = ExternalProcessFormatter.parseOutputChannel(
                        firstNonBlank(readString(root, "output", null), readString(externalNode, "output", null))
                );
            } catch (IllegalArgumentException e) {
                LOGGER.warning("Invalid formatter I/O configuration: " + e.getMessage() + ". Using embedded formatter.");
                return ProviderConfig.defaultEmbedded();
            }

            return new ProviderConfig(provider, command, args, timeoutMs, fallbackToEmbedded, inputChannel, outputChannel);
        } catch (Exception e) {
            LOGGER.warning("Could not parse formatter provider config JSON: " + e.getMessage() + ". Using embedded formatter.");
            return ProviderConfig.defaultEmbedded();
        }
    }

    /**
     * Missing, null or blank values give the default; other values come back in asText form, so
     * the number 5 becomes '5'.
     */
    private static String readString(JsonNode node, String fieldName, String defaultValue) {
        if (node == null || node.isMissingNode()) {
            return defaultValue;
        }

        JsonNode valueNode = node.path(fieldName);
        if (valueNode.isMissingNode() || valueNode.isNull()) {
            return defaultValue;
        }

        String value = valueNode.asText();
        return value == null || value.isBlank() ? defaultValue : value;
    }

    /**
     * Accepts a JSON number or a numeric string such as '5000'; other text gives the default.
     * ProviderConfig later replaces a non-positive result with 10000.
     */
    private static long readLong(JsonNode node, String fieldName, long defaultValue) {
        if (node == null || node.isMissingNode()) {
            return defaultValue;
        }

        JsonNode valueNode = node.path(fieldName);
        if (valueNode.isMissingNode() || valueNode.isNull()) {
            return defaultValue;
        }

        if (valueNode.isNumber()) {
            return valueNode.asLong(defaultValue);
        }

        try {
            return Long.parseLong(valueNode.asText());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Accepts a JSON boolean or text; any text other than 'true' in any letter case parses as
     * false, so 'yes' turns the fallback off.
     */
    private static boolean readBoolean(JsonNode node, String fieldName, boolean defaultValue) {
        if (node == null || node.isMissingNode()) {
            return defaultValue;
        }

        JsonNode valueNode = node.path(fieldName);
        if (valueNode.isMissingNode() || valueNode.isNull()) {
            return defaultValue;
        }

        if (valueNode.isBoolean()) {
            return valueNode.asBoolean(defaultValue);
        }

        String value = valueNode.asText();
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Non-array input gives an empty list; JSON null entries are skipped and others kept as text,
     * so ["-a", null, 3] gives '-a' and '3'.
     */
    private static List<String> readStringList(JsonNode node) {
        List<String> values = new ArrayList<>();
        if (node == null || node.isMissingNode() || !node.isArray()) {
            return values;
        }

        for (JsonNode item : node) {
            if (item == null || item.isNull()) {
                continue;
            }
            values.add(item.asText());
        }

        return values;
    }

    /**
     * Returns fallback even when it is null or blank too.
     */
    private static String firstNonBlank(String preferred, String fallback) {
        if (preferred != null && !preferred.isBlank()) {
            return preferred;
        }
        return fallback;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    private record ProviderConfig(
            String provider,
            String command,
            List<String> args,
            long timeoutMs,
            boolean fallbackToEmbedded,
            ExternalProcessFormatter.InputChannel inputChannel,
            ExternalProcessFormatter.OutputChannel outputChannel
    ) {
        /**
         * Normalizes every instance: provider trimmed and lower-cased, a blank command set to
         * null, args copied into an immutable list, a non-positive timeout set to 10000 ms, and
         * null channels set to stdin and stdout.
         */
        private ProviderConfig {
            provider = provider == null ? "" : provider.trim().toLowerCase(Locale.ROOT);
            command = command == null || command.isBlank() ? null : command.trim();
            args = args == null ? List.of() : List.copyOf(args);
            timeoutMs = timeoutMs <= 0 ? DEFAULT_TIMEOUT_MS : timeoutMs;
            inputChannel = inputChannel == null ? ExternalProcessFormatter.InputChannel.STDIN : inputChannel;
            outputChannel = outputChannel == null ? ExternalProcessFormatter.OutputChannel.STDOUT : outputChannel;
        }

        static ProviderConfig defaultEmbedded() {
            return new ProviderConfig(
                    "embedded",
                    null,
                    List.of(),
                    DEFAULT_TIMEOUT_MS,
                    true,
                    ExternalProcessFormatter.InputChannel.STDIN,
                    ExternalProcessFormatter.OutputChannel.STDOUT
            );
        }

        static ProviderConfig fromProviderString(String provider) {
            return new ProviderConfig(
                    provider,
                    null,
                    List.of(),
                    DEFAULT_TIMEOUT_MS,
                    true,
                    ExternalProcessFormatter.InputChannel.STDIN,
                    ExternalProcessFormatter.OutputChannel.STDOUT
            );
        }

        boolean isExternal() {
            return "external".equals(provider);
        }

        boolean isEmbedded() {
            return "embedded".equals(provider);
        }
    }

    /**
     * Sends format calls to the primary formatter; on a RuntimeException it logs the failure and
     * formats the same input with the fallback. The label always comes from the primary.
     */
    private static class FallbackFormatter implements Formatter {

        private final Formatter primaryFormatter;
        private final Formatter fallbackFormatter;

        private FallbackFormatter(Formatter primaryFormatter, Formatter fallbackFormatter) {
            this.primaryFormatter = primaryFormatter;
            this.fallbackFormatter = fallbackFormatter;
        }

        @Override
        public String getLabel() {
            return primaryFormatter.getLabel();
        }

        @Override
        public String format(String code) {
            try {
                return primaryFormatter.format(code);
            } catch (RuntimeException e) {
                LOGGER.warning("External formatter failed: " + e.getMessage() + ". Falling back to embedded formatter.");
                return fallbackFormatter.format(code);
            }
        }
    }
}
