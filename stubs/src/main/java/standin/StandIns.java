/* Stand-in of the datasqill server's installation (a server that commands other machines; not rebuilt): starts the
   repository database (H2 over TCP) and the datasqill server stand-in in one process. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import de.galvevel.workbench.crypto.AES;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * Starts the stand-ins: H2 as a TCP server on localhost holding the repository database "datasqill" (created with
 * the shipped schema when new, then seeded at every start), and the datasqill server stand-in on HTTP.
 * <p>
 * Settings (argument, else system property, else default): {@code --h2-port=} / {@code standin.h2.port} (9092),
 * {@code --server-port=} / {@code standin.server.port} (18080), {@code --data-dir=} / {@code standin.data.dir}
 * (target/standin-data), {@code --auth-port=} / {@code standin.auth.port} (17473, the auth server stand-in),
 * {@code --db-password=} / {@code standin.db.password} (empty, as the program's defaults: the password of the database
 * user datasqill_repository, given to it when the database is created; the seed's environments carry it AES-encrypted,
 * as the program reads them).
 */
public final class StandIns {

    private static final Logger LOGGER = Logger.getLogger(StandIns.class.getName());

    public static final String DB_NAME = "datasqill";
    public static final String DB_USER = "datasqill_repository";
    /** The database user's password when the settings give none. */
    public static final String DB_PASSWORD = "";
    private static final String SCHEMA_RESOURCE = "/db/repository-schema.sql";
    private static final String SEED_RESOURCE = "/standin/seed.sql";
    /** The stand-in server's own tables (CREATE ... IF NOT EXISTS), run at every start when present. */
    private static final String[] STANDIN_TABLES = { "/standin/artifact-tables.sql", "/standin/project-tables.sql" };

    private final Server h2Server;
    private final DatasqillServerStandIn datasqillServer;
    private final StompEndpoint stompEndpoint;
    private AuthServerStandIn authServer;

    private StandIns(Server h2Server, DatasqillServerStandIn datasqillServer, StompEndpoint stompEndpoint) {
        this.h2Server = h2Server;
        this.datasqillServer = datasqillServer;
        this.stompEndpoint = stompEndpoint;
    }

    public static void main(String[] args) throws Exception {
        StandIns standIns = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(standIns::stop));
        new CountDownLatch(1).await();
    }

    /**
     * Starts the stand-ins with the given settings (see the class comment); port 0 picks a free port.
     *
     * @param args settings as {@code --name=value}
     * @return the running stand-ins
     * @throws Exception if a server or the database cannot be started
     */
    public static StandIns start(String... args) throws Exception {
        int h2Port = Integer.parseInt(setting(args, "h2-port", "standin.h2.port", "9092"));
        int serverPort = Integer.parseInt(setting(args, "server-port", "standin.server.port", "18080"));
        Path dataDir = Path.of(setting(args, "data-dir", "standin.data.dir", "target/standin-data")).toAbsolutePath();
        String dbPassword = setting(args, "db-password", "standin.db.password", DB_PASSWORD);

        Files.createDirectories(dataDir);
        if (!Files.exists(dataDir.resolve(DB_NAME + ".mv.db"))) {
            createDatabase(dataDir, dbPassword);
        }
        Server h2Server = Server.createTcpServer("-tcpPort", Integer.toString(h2Port), "-baseDir", dataDir.toString())
                .start();
        String jdbcUrl = "jdbc:h2:tcp://localhost:" + h2Server.getPort() + "/" + DB_NAME + ";SCHEMA=DATASQILL_REPOSITORY";
        DatasqillServerStandIn datasqillServer = new DatasqillServerStandIn(0, jdbcUrl, DB_USER, dbPassword);
        StompEndpoint stompEndpoint = new StompEndpoint(serverPort, datasqillServer.getPort());
        try (Connection conn = DriverManager.getConnection(jdbcUrl, DB_USER, dbPassword)) {
            String seed = resource(SEED_RESOURCE)
                    .replace("@H2_PORT@", Integer.toString(h2Server.getPort()))
                    .replace("@SERVER_PORT@", Integer.toString(stompEndpoint.getPort()))
                    .replace("@DB_PASSWORD@", new AES().encrypt(dbPassword));
            for (String tables : STANDIN_TABLES) {
                if (StandIns.class.getResource(tables) != null) {
                    RunScript.execute(conn, new StringReader(resource(tables)));
                }
            }
            RunScript.execute(conn, new StringReader(seed));
        }
        LOGGER.info("Repository database: jdbc:h2:tcp:localhost:" + h2Server.getPort() + "/" + DB_NAME
                + ";AUTOCOMMIT=false;SCHEMA=DATASQILL_REPOSITORY (user " + DB_USER + ", data in " + dataDir + ")");
        LOGGER.info("datasqill server stand-in: http://localhost:" + stompEndpoint.getPort() + "/");
        StandIns standIns = new StandIns(h2Server, datasqillServer, stompEndpoint);
        standIns.authServer = new AuthServerStandIn(
                Integer.parseInt(setting(args, "auth-port", "standin.auth.port", "17473")), jdbcUrl, DB_USER, dbPassword);
        LOGGER.info("auth server stand-in: http://localhost:" + standIns.authServer.getPort());
        return standIns;
    }

    /** @return the TCP port of the repository database */
    public int getH2Port() {
        return h2Server.getPort();
    }

    /** @return the HTTP port of the datasqill server stand-in */
    public int getServerPort() {
        return stompEndpoint.getPort();
    }

    /** @return the HTTP port of the auth server stand-in (the settings' "auth" URL: http://localhost:port) */
    public int getAuthPort() {
        return authServer.getPort();
    }

    /** Stops the servers. */
    public void stop() {
        authServer.stop();
        stompEndpoint.stop();
        datasqillServer.stop();
        h2Server.stop();
    }

    /** Creates the database file with the shipped schema; the creating user becomes its administrator. */
    private static void createDatabase(Path dataDir, String dbPassword) throws SQLException, IOException {
        String url = "jdbc:h2:" + dataDir.resolve(DB_NAME);
        try (Connection conn = DriverManager.getConnection(url, DB_USER, dbPassword)) {
            RunScript.execute(conn, new StringReader(resource(SCHEMA_RESOURCE)));
        }
        LOGGER.info("Created the repository database in " + dataDir);
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = StandIns.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Resource not on the class path: " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String setting(String[] args, String name, String property, String defaultValue) {
        for (String arg : args) {
            if (arg.startsWith("--" + name + "=")) {
                return arg.substring(name.length() + 3);
            }
        }
        return System.getProperty(property, defaultValue);
    }
}
