import org.junit.After;

/** A test that starts the applet in a TestHost; the host's window is closed after each test. */
public abstract class HostedTest
	{
	TestHost host;

	@After
	public void close()
		{
		TestHost.gate = null;
		if (host != null)
			host.stop();
		}
	}
