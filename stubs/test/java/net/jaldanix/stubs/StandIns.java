// Starts and stops every stand-in server at once, on 127.0.0.1: the HermesDDS web service, the PC gateway and
// Google's sign-in service (the start example and tests that want everything use it). State lives under dataRoot.
package net.jaldanix.stubs;

import java.io.File;

public class StandIns {
	private static HermesDdsServer s_hermesDds;
	private static GatewayServer s_gateway;
	private static SignInServer s_signIn;

	public static void startAll(File dataRoot) throws Exception {
		s_hermesDds = HermesDdsServer.start(new File(dataRoot, "hermesdds"));
		s_gateway = GatewayServer.start(new File(dataRoot, "gateway"), new File(dataRoot, "hermesdds"));
		s_signIn = SignInServer.start();
	}

	public static void stopAll() throws Exception {
		s_signIn.stop();
		s_gateway.stop();
		s_hermesDds.stop();
	}
}
