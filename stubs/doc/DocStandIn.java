/*
 * Stand-in for the Documentation application, a host program that is not part of this project.
 * Started by the launcher "doc" beside it as: doc <ini option> <ini file> <port> <user> <secret>.
 * It takes the ini file's -D lines as its settings, serves its DocRemoteMXBean over JMX to the
 * given user, looks help pages up on disk and writes what it would show to its log.
 */
import com.zentaria.doc.client.DocRemoteMXBean;
import com.zentaria.doc.client.DocRemoteProvider;
import com.zentaria.util.usermanager.PasswordEncoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class DocStandIn implements DocRemoteMXBean {

    private volatile boolean ready = false;

    public static void main(final String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            final int equals = line.indexOf('=');
            if (line.startsWith("-D") && equals > 2) {
                System.setProperty(line.substring(2, equals), line.substring(equals + 1).replace("\"", ""));
            }
        }
        final int port = Integer.parseInt(args[2]);
        final String user = args[3];
        final String secret = args[4];
        final Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            final String[] given = credentials instanceof String[] ? (String[]) credentials : new String[0];
            if (given.length != 2 || !user.equals(given[0])
                    || !secret.equals(new String(PasswordEncoder.INSTANCE.encode(given[1].toCharArray())))) {
                throw new SecurityException("Invalid credentials");
            }
            return new Subject(true, Set.of(new JMXPrincipal(user)), Set.of(), Set.of());
        });
        System.setProperty("java.rmi.server.hostname", "localhost");
        LocateRegistry.createRegistry(port);
        final DocStandIn application = new DocStandIn();
        final MBeanServer server = MBeanServerFactory.newMBeanServer();
        server.registerMBean(application, DocRemoteProvider.getObjectName());
        final JMXServiceURL url = new JMXServiceURL(DocRemoteProvider.buildServiceUrl("localhost", port));
        JMXConnectorServerFactory.newJMXConnectorServer(url, env, server).start();
        application.ready = true;
        System.out.println("Serving on port " + port);
    }

    public boolean isReady() {
        return ready;
    }

    public String lookUpHelp(final String tag) {
        final String root = System.getProperty("cs.docsource", System.getProperty("cs.docroot"));
        try (Stream<Path> files = Files.walk(Paths.get(root))) {
            return files.filter(file -> file.getFileName().toString().equals(tag + ".html"))
                    .findFirst().map(file -> file.toUri().toString()).orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    public void showHelp(final String urlString) {
        System.out.println(urlString == null ? "Showing the help desk" : "Showing " + urlString);
    }

    public void shutdown() {
        System.out.println("Shutting down");
        // Exits a moment later, so that this call still returns to the client.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignore) {   }
            System.exit(0);
        }).start();
    }
}
