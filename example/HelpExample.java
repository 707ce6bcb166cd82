/*
 * Example: shows help as a host program does. Looks up each term given on the command line,
 * shows each topic found, shows the help desk and shuts the Documentation application down.
 * Run it from the launch folder, the one that holds the launcher (see the README).
 */
import com.zentaria.doc.client.DocRemoteClientContributor;
import com.zentaria.util.interfaces.HelpContributor;

public class HelpExample {

    public static void main(final String[] args) {
        final HelpContributor help = new DocRemoteClientContributor();
        for (String term : args) {
            final String url = help.lookUpHelp(term);
            System.out.println(term + ": " + url);
            if (url != null) {
                help.showHelp(url);
            }
        }
        help.showHelpDesk();
        help.shutdown();
        // The ping thread would otherwise keep the program alive until its next check.
        System.exit(0);
    }
}
