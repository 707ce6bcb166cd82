package com.zentaria.doc.client;

import com.zentaria.util.interfaces.HelpContributor;

/** \if PUBLIC_DOCUMENTATION \~English
 * This class is a contributor wrapper for the {@link DocRemoteClient} class.
 * @see com.zentaria.doc.client.DocRemoteClient   
 * \~ \endif
 */
public class DocRemoteClientContributor implements HelpContributor {

    /**
     * Holds no state; every method delegates to the static DocRemoteClient.
     */
    public DocRemoteClientContributor() { }

    /** \if PUBLIC_DOCUMENTATION \~English
     * Show the help topic with the input URL.
     * @see com.zentaria.doc.client.DocRemoteClient
     * \~ \endif */
    public void showHelp(final String url) {
        DocRemoteClient.showHelp(url);
    }

    /** \if PUBLIC_DOCUMENTATION \~English
     * Show the help desk on top of all other windows.
     * @see com.zentaria.doc.client.DocRemoteClient
     * \~ \endif */
    public void showHelpDesk() {
        DocRemoteClient.showHelpDesk();
    }

    /** \if PUBLIC_DOCUMENTATION \~English
     * Find and return a help topic to match the search term.
     * @param searchTerm Help Document contribution tag to match.
     * @return Help topic matching the search term.
     * @see com.zentaria.doc.client.DocRemoteClient
     * \~ \endif */
    public String lookUpHelp(final String searchTerm) {
        // May be null when the documentation application is not ready.
        return DocRemoteClient.lookUpHelp(searchTerm);
    }

    /** \if PUBLIC_DOCUMENTATION \~English
     * Shut down (quit) the ZENTARIA Documentation application.
     * @see com.zentaria.doc.client.DocRemoteClient
     * \~ \endif */
    public void shutdown() {
        // Has no effect on the remote side unless a proxy is already held.
        DocRemoteClient.shutdown();
    }
}
