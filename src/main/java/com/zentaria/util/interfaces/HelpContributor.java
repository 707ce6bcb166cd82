package com.zentaria.util.interfaces;

/**
 * What a host program calls to show its help.
 */
public interface HelpContributor {
    public void showHelp(final String url);
    public void showHelpDesk();
    public String lookUpHelp(final String searchTerm);
    public void shutdown();
}
