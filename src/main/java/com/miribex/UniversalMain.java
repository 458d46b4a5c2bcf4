/*
 * Prints a startup banner, reads the "mode" option from the command-line arguments, and passes the
 * unchanged argument array to the main method of the server or client that mode names. With no
 * mode given it falls back to "help"; help, or any unrecognised mode, prints the list of modes and
 * returns.
 */
package com.miribex;

import com.miribex.client.MiribexClient;
import com.miribex.server.DistributedRegistry;
import com.miribex.server.WebAccessServer;
import com.miribex.server.MiribexTabletServer;
import com.miribex.store.raft.RaftProcessManager;
import com.miribex.util.Attributes;
import com.miribex.util.ConfigHandler;

/**
 The Universal Main class.
*/

public class UniversalMain
{

	/**
	 Start a Miribex instance based on the supplied command line arguments.
	 @param args The command line arguments.
	 */

	public static void main(String[] args)
		throws Exception

	{
		System.out.println("************************************************************");
		System.out.println("                      "+Attributes.getTitle());
		System.out.println("Copyright "+Attributes.getCopyright()+" All Rights Reserved.");
		if (Attributes.getURL() != null)
		{
			System.out.println("Please visit "+Attributes.getURL()+" for more information.");
		}
		System.out.println("Version: "+Attributes.getVersion());
		System.out.println("************************************************************");
		System.out.println();

		// The parsed config is used here only to read the mode; the chosen entry point receives
		// the raw args and must parse them itself.
		ConfigHandler config = ConfigHandler.buildConfigFromArgs("UniversalMain", args);

		String mode = config.getString("mode", MODE_HELP);

		// Help is matched case-sensitively while the other modes ignore case, so "-mode HELP" is
		// announced as starting, then reported as not understood, before the mode list prints.
		if (mode.equals(MODE_HELP))
		{
			System.out.println("This JAR file can start in multiple modes using the '-mode' command line switch");
		}
		else
		{
			System.out.println("Miribex starting with mode '"+mode+"'");
		}

		// Each matched mode returns right after delegating, so the mode list below prints only
		// when nothing matched.
		if (mode.equalsIgnoreCase("store") || mode.equalsIgnoreCase("storage"))
		{
			MiribexTabletServer.main(args);
			return;
		}
		if (mode.equalsIgnoreCase("registry"))
		{
			DistributedRegistry.main(args);
			return;
		}
		if (mode.equalsIgnoreCase("realtime"))
		{
			RaftProcessManager.main(args);
			return;
		}
		if (mode.equalsIgnoreCase("console") || mode.equalsIgnoreCase("client"))
		{
			MiribexClient.main(args);
			return;
		}
		if (mode.equalsIgnoreCase("web"))
		{
			WebAccessServer.main(args);
			return;
		}
		if (! mode.equals(MODE_HELP))
		{
			System.out.println("Did not understand mode '"+mode+"'");
		}

		System.out.println();
		System.out.println("Mode options are:");
		System.out.println();
		System.out.println("    -mode help          : print this help");
		System.out.println("    -mode registry      : start the Miribex Registry");
		System.out.println("    -mode store         : start a Miribex Storage Node");
		System.out.println("    -mode realtime      : start a Miribex Realtime Node");
		System.out.println("    -mode console       : start a Miribex Console Client");
		System.out.println("    -mode web           : start a Miribex Web Client");
		System.out.println();
	}

	private static final String MODE_HELP = "help";

}
