/*
 * JMX interface for showing and looking up help, checking readiness and shutting down the remote
 * application.
 */
package com.zentaria.doc.client;

import javax.management.MXBean;

@MXBean
public interface DocRemoteMXBean {
    public void showHelp(final String urlString);
    public String lookUpHelp(final String tag);
	public boolean isReady();
	public void shutdown();
}
