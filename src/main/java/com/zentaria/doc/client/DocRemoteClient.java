package com.zentaria.doc.client;

import com.zentaria.util.exceptions.FlException;

import java.lang.reflect.UndeclaredThrowableException;

/** \if PUBLIC_DOCUMENTATION \~English
		This class defines client interaction with the ZENTARIA Documentation application.
	    \~ \endif
 */
public class DocRemoteClient {

    /** \if PUBLIC_DOCUMENTATION \~English
     * Show the help topic with the input URL.
     * @param url The target help URL.
     * \~ \endif */
    public static void showHelp(final String url) {
        // Connects, starting the documentation application if no proxy exists yet, and blocks
        // until it reports ready.
        DocRemoteMXBean remote = getRemote(false);
        if (remote != null && remote.isReady()) {
            remote.showHelp(url);
        }
    }


	/**
	 * Throws FlException if the proxy can't be obtained. Other throwables are wrapped with the
	 * configuration message key.
	 */
	private static DocRemoteMXBean getRemote(boolean launch) {
        DocRemoteMXBean bean = null;
        try {
            bean = DocRemoteProvider.getInstance().getProxy(launch);
        } catch (Throwable t) {
            if (t instanceof FlException) {
                throw (FlException)t;
            } else {
                throw new FlException("Remote_doc_client_not_supported_for_the_current_configuration",t);
            }
        }
        return bean;
    }

    /** \if PUBLIC_DOCUMENTATION \~English
     * Show the help desk on top of all other windows.
     * \~ \endif */
    public static void showHelpDesk() {
        // A null URL is what brings up the help desk without a specific topic.
        showHelp(null);
    }

    /** \if PUBLIC_DOCUMENTATION \~English
     * Get the URL to the needed help topic.  Returns <code>null</code> if the
     * ZENTARIA Documentation application is not ready.
     * @param searchTerm Term specifying kind of help needed.
     * @return The URL to the needed help topic.  
     * \~ \endif */
    public static String lookUpHelp(final String searchTerm) {
        DocRemoteMXBean remote = getRemote(false);
        // Returns null rather than throwing when the remote side is not ready.
        return remote != null && remote.isReady() ? remote.lookUpHelp(searchTerm) : null;
    }

	public static void shutdown() {
		try {
			// With launch set and no proxy yet, connectProxy returns null, so shutdown never
			// starts the application just to stop it.
			DocRemoteMXBean remote = getRemote(true);
			if (remote != null) {
				remote.shutdown();
			}
		} catch (UndeclaredThrowableException ute) {
			// ignore
		} finally {
			// Always dropped, so the next help request builds a fresh connection.
			DocRemoteProvider.getInstance().clearProxy();
		}
	}
}
