package app.utils.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is initialized from the src files containing java properties.
 * It is a singleton, that has in-memory all the application properties.
 */
public class AppConfig {

    private static AppConfig instance;

    private static List<String> sourceFileLocations = List.of(
            "config/application.properties");

    private CompositeConfiguration configs = new CompositeConfiguration();

    private static Properties contextParamsOverride = new Properties();

    private static Logger LOG = LoggerFactory.getLogger(AppConfig.class);

    private AppConfig() throws ConfigurationException {
        // system properties and environment variables come first, then the config files
        configs.addConfiguration(new SystemConfiguration());
        configs.addConfiguration(new EnvironmentConfiguration());
        if (sourceFileLocations != null) {
            // A null list, left by setConfigFileLocation with no arguments, means only system
            // properties and environment variables are used.
            sourceFileLocations.forEach(sourceFileLocation -> addConfigsFromFile(configs, sourceFileLocation));
        }
    }

    /**
     * A missing file or resource is skipped without a log entry. A file that fails to parse is
     * logged and skipped, so startup goes on with the remaining sources.
     */
    public static void addConfigsFromFile(CompositeConfiguration configs, String sourceFileLocation) {
        try {
            Path filePath = Path.of(sourceFileLocation);
            if (Files.exists(filePath)) {
                configs.addConfiguration(new Configurations().properties(filePath.toFile()));
            } else {
                // try to find resource
                URL url = Thread.currentThread().getContextClassLoader().getResource(sourceFileLocation);
                if (url != null) {
                    configs.addConfiguration(new Configurations().properties(url));
                }
            }
        } catch (ConfigurationException e) {
            LOG.error("Failed to retrieve configs from file '{}'", sourceFileLocation, e);
        }
    }

    public static void setConfigFileLocation(String... fileLocations) {
        if (fileLocations != null && fileLocations.length > 0) {
            // This only takes effect when the instance is next built, either on first use or
            // through reload().
            sourceFileLocations = List.of(fileLocations);
        } else {
            sourceFileLocations = null;
        }
    }

    /**
     * This method adds a param that overrides the context params.
     */
    public static void addContextParamProperty(Object key, Object value) {
        contextParamsOverride.put(key, value);
    }

    /**
     * @return the contextParamsOverride
     */
    public static Properties getContextParamsOverride() {
        // This returns the shared live object, so callers see later additions and can also change
        // it.
        return contextParamsOverride;
    }

    /**
     * Gets the instance of the appconfig - and inits the values for the object
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            try {
                instance = new AppConfig();
            } catch (ConfigurationException e) {
                throw new RuntimeException("Failed to initialize AppConfig singleton instance", e);
            }
        }
        return instance;
    }

    /**
     * Use with care !!
     */
    public static void reload() {
        // Dropping the instance rebuilds it from the current file list and a fresh read of system
        // properties and environment.
        instance = null;
        getInstance();
    }

    public CompositeConfiguration getConfigs() {
        return configs;
    }

    public String getConfig(String name) {
        // This reads through getInstance() rather than this, so an instance held from before a
        // reload() still sees the reloaded values.
        return getInstance().getConfigs().getString(name);
    }

    public int getIntConfig(String name) {
        // With no default, a missing key raises an exception instead of returning 0.
        return getInstance().getConfigs().getInt(name);
    }

    public int getIntConfig(String name, int defaultValue) {
        return getInstance().getConfigs().getInt(name, defaultValue);
    }

    /**
     * This is derived from the server config.
     * 
     * @param endpointFromContextFile endpoint whose scheme, host and port are replaced by the server config
     * @return the resulting address
     * @throws URISyntaxException
     */
    public String getServerConfigAddress(String endpointFromContextFile) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile);
        uriBuilder.setScheme(AppConfig.getInstance().getConfig("server.protocol"));
        uriBuilder.setHost(AppConfig.getInstance().getConfig("server.host"));
        uriBuilder.setPort(AppConfig.getInstance().getIntConfig("server.port"));
        return uriBuilder.build().toString();
    }

    /**
     * This is derived from the server config.
     * 
     * @param endpointFromContextFile endpoint whose scheme, host and port are replaced by the server config
     * @return the resulting URI
     * @throws URISyntaxException
     */
    public URI getServerConfigURI(String endpointFromContextFile) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile);
        uriBuilder.setScheme(AppConfig.getInstance().getConfig("server.protocol"));
        uriBuilder.setHost(AppConfig.getInstance().getConfig("server.host"));
        uriBuilder.setPort(AppConfig.getInstance().getIntConfig("server.port"));
        return uriBuilder.build();
    }

}
