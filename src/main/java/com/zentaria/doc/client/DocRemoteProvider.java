/*
 * Keeps one JMX proxy to the documentation application, starting that application when no proxy
 * exists and connecting to it over RMI on a local port. getProxy leads to connectProxy, which
 * calls connect; connect picks a free port, creates one-time credentials, launches the application
 * through a patched copy of its INI file and polls until the JMX connector opens. The cached
 * proxy, its connector and the ready flag are shared under this singleton's lock, while a
 * background ping thread periodically re-checks readiness through the same connectProxy and stops
 * itself when the link breaks.
 */
package com.zentaria.doc.client;

import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.LauncherArgs;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.logger.FlLogger;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.preferences.PreferenceStore;
import com.zentaria.util.usermanager.PasswordEncoder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.SSLServerSocketFactory;

public class DocRemoteProvider {

    static {
        // Runs once at class initialization, removing both properties for all later readers in
        // this JVM.
        System.clearProperty("cs.root");
        System.clearProperty("fl.root");
    }
        
    /**
     * Resolved once at class load; the INI file and the launch command are both taken from this
     * directory.
     */
    private final static String launchDir = SystemUtil.getLaunchDir();
	
    private final static int DEFAULT_JMX_PORT = 8201;
    private final static int PASSWORD_LENGTH = 32;
    private final static String launchAttemptsProperty = System.getProperty("cs.docremote.launchattempts","75");
    private static int maxLaunchAttempts = 75;
    static {
    	// Digit-only values are floored at 25, so "10" gives 25 and "100" gives 100; any other
    	// value, or one too large for an int, leaves the default of 75.
    	if (launchAttemptsProperty.matches("\\d+")) {
    		try {
    			maxLaunchAttempts = Math.max(Integer.parseInt(launchAttemptsProperty),25);
    		} catch (Throwable ignore) {  }
    	}
    }
    
    
    private static DocRemoteProvider instance = null;

    static synchronized DocRemoteProvider getInstance() {
        if (instance == null) {
            instance = new DocRemoteProvider();
        }
        return instance;
    }

    /**
     * The cached proxy, shared by callers and the ping thread; null means the next plain getProxy
     * call will start and connect to the application.
     */
    private DocRemoteMXBean remoteProxy = null;
    /**
     * Kept only so that the next connect can close it before opening a new one.
     */
    private JMXConnector connector = null;
    /**
     * Set once the proxy has reported ready, so a broken call can tell a proxy that died from one
     * whose application is still starting.
     */
    private boolean proxyConnected = false;
	private static final String pingIntervalProperty = System.getProperty("cs.docremote.ping.interval","30"); // in seconds
	
	private static final int POLL_INTERVAL_MS = 1000;
	private static final long MILLIS_PER_SECOND = 1000;
	private static long pingIntervalMillis = MILLIS_PER_SECOND * 30;

	static {
    	// A value of "0" yields an interval of 0, which makes startPing do nothing; with the
    	// default of 30 the ping thread checks every 30 seconds.
    	if (pingIntervalProperty.matches("\\d+")) {
    		try {
    			pingIntervalMillis = Long.parseLong(pingIntervalProperty)*MILLIS_PER_SECOND;
    		} catch (Throwable ignore) { }
    	}
	}
	
	/**
	 * INACTIVE means no ping thread, ACTIVE means one is running, and STOPPING means it has been
	 * asked to exit but has not yet reset the state.
	 */
	private enum Ping {
		INACTIVE,
		ACTIVE,
		STOPPING
	}
	private volatile Ping pingState = Ping.INACTIVE;
    
    private DocRemoteProvider() {   }


    synchronized DocRemoteMXBean getProxy() {
        return getProxy(false);
    }

    /**
     * With launch true, as DocRemoteClient.shutdown passes, a missing proxy gives null rather than
     * starting the application.
     */
    synchronized DocRemoteMXBean getProxy(boolean launch) {
    	return connectProxy(launch, false);
    }
    
    // If launch or pinging is set and no proxy exists, returns null, as it does for launch once a
    // dead proxy is dropped; otherwise connects (starting the application if needed) and waits
    // until the remote side is ready.
    private synchronized DocRemoteMXBean connectProxy(boolean launch, boolean pinging) {
        if ((launch || pinging) && remoteProxy == null) return null;
        boolean isReady = false;
        // Each pass either builds a proxy or asks it for readiness, so a new proxy needs at least
        // two passes; the loop ends only when isReady returns true or an exit path returns.
        while (!isReady) {
        	try {
        		if (remoteProxy == null) {
        			final MBeanServerConnection conn = connect();
                    if (conn == null) {
                        throw new FlException("Failed_to_launch_the_ZENTARIA_Documentation_application");
                    }
                    // Creating the proxy does not contact the remote side; its first remote call
                    // is the isReady on the next pass.
                    remoteProxy = JMX.newMBeanProxy(conn, getObjectName(), DocRemoteMXBean.class);
        		} else {
	        		isReady = remoteProxy.isReady();
	        		if (isReady && !pinging) {
	        			proxyConnected = true;
	        			// startPing returns early if a ping is active or still stopping, so repeated
	        			// readiness checks start at most one thread.
	        			startPing();
	        		}
        		}
        	} catch (Throwable t) {
        		// Remote failures surface from the proxy as UndeclaredThrowableException and are
        		// treated as a broken or not-yet-ready link.
        		if (t instanceof UndeclaredThrowableException) {
        			if (pinging) {
        				// the connection was broken during pinging
        				pingState = Ping.STOPPING; // stop the ping
        				return null;
        			}
        			if (proxyConnected) {
        				// dead proxy, discard it
        				remoteProxy = null;
        				proxyConnected = false;
        				deactivatePing();
        				// shutdown: the application is gone, so launch none just to stop it
        				if (launch) return null;
        			}
        			// Pauses about 500 ms before retrying while still holding the provider's lock,
        			// so other callers and the ping thread wait too.
        			Thread thisThread = Thread.currentThread();
					synchronized (thisThread) {
						try { thisThread.wait(500); } catch (InterruptedException ignore) {   }
					}
        		} else if (t instanceof RuntimeException) {
        			// Unchecked failures, such as the FlException thrown above when launching
        			// fails, propagate to the caller.
        			throw (RuntimeException)t;
        		} else if (t instanceof Error) {
        			throw (Error)t;
        		}
        	}
        }
        return remoteProxy;
    }

	/**
	 * Drops only the proxy; the connector, proxyConnected and the ping state stay as they are, and
	 * the connector is closed on the next connect.
	 */
	synchronized void clearProxy() {
		remoteProxy = null;
	}

    private MBeanServerConnection connect() throws MalformedURLException, InterruptedException {
        MBeanServerConnection connection = null;
        
        final boolean requireCredentials = true;
        final String host = "localhost";
        // Probes upward from the configured port; if 8201 is taken and 8202 is free, 8202 is used
        // for both the launch arguments and the service URL.
        final int jmxPort = findFreePort(getJmxPort());
        final String serviceUrl = buildServiceUrl(host, jmxPort);
        final JMXServiceURL url = new JMXServiceURL(serviceUrl);
        String user = null;
        String secret = null;
        String password = null;
        Map<String, Object> env = null;
        if (connector != null) {
            // the previous connection is no longer used, so release it before opening a new one
            try { connector.close(); } catch (IOException ignore) {   }
        }
		
	if (requireCredentials) {
            user = "docRemoteProvider";
	    // A fresh password per launch: the client keeps the plain form for its credentials and
	    // passes only the encoded form to the application.
	    password = SystemUtil.generateRandomPassword(PASSWORD_LENGTH);
            secret = new String(PasswordEncoder.INSTANCE.encode(password.toCharArray()));
            env = new HashMap<String, Object>(1);
            env.put(JMXConnector.CREDENTIALS, new String[]{ user, password });
            // A check period of 0 turns off the RMI connector's own periodic connection check
            // while pinging is enabled.
            if (pingIntervalMillis > 0) {
	    		    env.put("jmx.remote.x.client.connection.check.period", 0L);
	    	}
	}

	int launchAttempts = 0;
	boolean connected = false;
	IOException exception = null;
        // True only means the process was started, not that its JMX server is listening, hence the
        // polling below.
        final boolean launchedZENTARIA = launchApplication(jmxPort, user, secret);
	if (launchedZENTARIA) {
	    	Thread thisThread = Thread.currentThread();
		synchronized(thisThread) {
			// Post-increment leaves launchAttempts equal to the number of the successful try; with
			// the default of 75 and a 1000 ms wait after each failure, polling gives up after
			// about 75 seconds.
			while (connection == null && launchAttempts++ < maxLaunchAttempts) {
				try {
					connector = JMXConnectorFactory.connect(url, env);
					connection = connector.getMBeanServerConnection();
					connected = true;
				} catch (IOException e) {
					exception = e;
					thisThread.wait(POLL_INTERVAL_MS);
				}
			}
		}

	}
	if (launchedZENTARIA && connected) {
		FlLogger.info("Successfully connected to remote doc client on attempt " + launchAttempts + ".");
	} else if (!connected) {
		FlLogger.error("Failed to connect to ZENTARIA Documentation application.",exception);
	}
        return connection;
    }

    public static ObjectName getObjectName() {
        ObjectName name = null;
        try {
            name = new ObjectName("com.zentaria.doc:type=DocRemote");
        } catch (MalformedObjectNameException e) {  }
        return name;
    }

    public static String buildServiceUrl(final String host, final int jmxPort) {
        return "service:jmx:rmi:///jndi/rmi://" + host + ":" + jmxPort + "/jmxrmi";
    }

    private static boolean launchApplication(final int jmxPort,
                                        final String user,
                                        final String secret) {
    	boolean result = false;
    
	final String iniFile = patchIniFile(new File(launchDir,"comsoldoc.ini"),
	                                    (user == null) ? jmxPort : -1);
	if (iniFile != null && new File(iniFile).canRead()) {
            try {
                final StringBuilder builder = new StringBuilder();
                // Each launcher argument is escaped and joined with spaces, followed by the INI
                // option, whose name differs between Windows and other systems.
                for (String arg : LauncherArgs.getLaunchCommand("doc", launchDir)) {
                    builder.append(SystemUtil.escapePath(arg)).append(' ');
                }
                builder.append(SystemUtil.isWindows() ? "--launcher.ini" : "-comsolinifile").append(' ').append(SystemUtil.escapePath(iniFile));
                if (user != null) {
                    builder.append(' ');
                    builder.append(jmxPort).append(' ');
                    builder.append(user).append(' ');
                    builder.append(secret);
                }
                final String command = builder.toString();
                // The single-string exec splits the command on whitespace, and the started process
                // is not waited for.
                Runtime.getRuntime().exec(command);
                result = true;
            } catch (IOException e) {
            	FlLogger.error("Failed to launch ZENTARIA Documentation application.",e);
            }
        }
        return result;
    }
    
    private static int findFreePort(final int start) {
        int result = start;
        int i = 0;
        final int maxAttempts = 100;
        while (i < maxAttempts) {
            try {
                    // A port counts as free if a server socket can be bound to it and closed;
                    // after 100 busy ports the method returns -1.
                    final ServerSocket socket = SSLServerSocketFactory.getDefault().createServerSocket(result);
                    socket.close();
                    return result;
            } catch (IOException e) {
                result++;
                i++;
            }
        }
        return -1;
    }

    private static int getJmxPort() {
        // A non-numeric cs.docjmxport value makes parseInt throw NumberFormatException.
        return System.getProperty("cs.docjmxport") != null ?
                Integer.parseInt(System.getProperty("cs.docjmxport")) : DEFAULT_JMX_PORT;
    }

	/**
	 * Returns the path of a temporary copy of the original INI file with extra -D lines appended,
	 * or null if copying or writing fails.
	 */
	private static String patchIniFile(final File original, final int jmxPort) {
		String result = null;
		try {
			result = SystemUtil.createTempFile(".ini").getAbsolutePath();
			FlFileUtil.copyFile(original, new File(result));
            final List<String> args = new ArrayList<String>();
            args.add("-Dcs.prefsdir="+SystemUtil.escapePath(SystemUtil.getSettingsDirName()));
            args.add("-Dcs.docroot="+SystemUtil.escapePath(SystemUtil.getDocRoot()));
			final File zentariaPrefs = new File(SystemUtil.getSettingsDirName(),"zentaria.prefs");
			final Properties prefProps = zentariaPrefs.canRead() ? PreferenceStore.getInstance().loadProperties(zentariaPrefs) : null;
			// The cs.docsource system property overrides help.source.location from zentaria.prefs.
			// If neither is set, no line is added.
			final String docSource = System.getProperty("cs.docsource", prefProps != null ? prefProps.getProperty("help.source.location") : null);
			if (docSource != null) {
	            args.add("-Dcs.docsource="+docSource);
			}
			// These lines enable unauthenticated, non-SSL JMX on the given port and are added only
			// when launchApplication passes a port, that is, when no user is given.
			if (jmxPort > -1) {
				args.add("-Dcom.sun.management.jmxremote=");
				args.add("-Dcom.sun.management.jmxremote.port="+jmxPort);
				args.add("-Dcom.sun.management.jmxremote.authenticate=false");
				args.add("-Dcom.sun.management.jmxremote.ssl=false");
			}
			FlFileUtil.appendLines(new File(result), args.toArray(new String[args.size()]));
		} catch (IOException e) {
			System.err.println("Failed to patch comsoldoc INI-file '" + original +"'.");
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	private void deactivatePing() {
		// Only an active ping is told to stop; INACTIVE stays as is so a later startPing can still
		// start a thread.
		if (pingState == Ping.ACTIVE) {
			pingState = Ping.STOPPING;
		}
	}

	private void startPing() {
		// An interval of 0 disables pinging entirely, and an ACTIVE or STOPPING state means a
		// thread already exists.
		if (pingIntervalMillis == 0 || pingState != Ping.INACTIVE) {
			return;
		}
		pingState = Ping.ACTIVE;
		Thread pingThread = new Thread() {
			@Override
			public void run() {
				try {
					long counter = 0;
					Thread thisThread = Thread.currentThread();
					synchronized (thisThread) {
						while (pingState != Ping.STOPPING) {
							try {
								thisThread.wait(POLL_INTERVAL_MS);
								// With a 30-second interval the counter reaches 30 after about 30
								// one-second waits, triggering one readiness check and restarting
								// the count.
								if (++counter % (pingIntervalMillis/MILLIS_PER_SECOND) == 0) {
									counter = 0;
									// In pinging mode connectProxy returns null if the proxy was
									// dropped or the link broke, which ends this thread; it also
									// blocks while another caller holds the provider's lock.
									DocRemoteMXBean proxy = connectProxy(true, true);
									if (proxy == null || !proxy.isReady()) {
										break;
									}
								}
							} catch (InterruptedException stop) {
								// ping stopped
								pingState = Ping.STOPPING;
							}
						}
					}
				} finally {
					// Resetting to INACTIVE on every exit, including breaks and exceptions, lets
					// the next ready check start a fresh thread.
					pingState = Ping.INACTIVE;
				}
			}
		};
		pingThread.start();
	}
}
