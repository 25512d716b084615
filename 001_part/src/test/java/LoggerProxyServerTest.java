/*
 * Tests LoggerProxyServer from outside by starting its main on a daemon thread and talking to it
 * over loopback sockets. The cases cover TCP forwarding in both directions, the reply sent when
 * the remote end is down, UDP relaying with per-datagram length, and the -help path, which must
 * return. freePort supplies ports, startProxy launches the server, and ask retries the connection
 * until the proxy listens. Proxies started by earlier tests keep running, so each test uses fresh
 * ports, except the fixed UDP ports in p3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Each test starts LoggerProxyServer the way a user does, through main(args), on 127.0.0.1.
 */
public class LoggerProxyServerTest
{
  static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  /**
   * Binding port 0 lets the OS pick an unused port; the socket is closed on return, so the proxy
   * can bind that port afterwards.
   */
  static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK))
    {
      return s.getLocalPort();
    }
  }

  /** Runs main on a daemon thread, since runServer never returns. */
  static void startProxy(String... args)
  {
    // Runnable cannot throw checked exceptions, so an IOException from main is rethrown unchecked
    // and ends only this thread.
    Thread t = new Thread(() -> {
      try
      {
        LoggerProxyServer.main(args);
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
    });
    // As a daemon thread, the never-ending proxy does not keep the JVM alive after the tests
    // finish.
    t.setDaemon(true);
    t.start();
  }

  /** Connects to the proxy once it listens, sends the request and reads the answer up to end of stream. */
  static String ask(int localport, String request) throws Exception
  {
    return ask(localport, request, false);
  }

  static String ask(int localport, String request, boolean halfClose) throws Exception
  {
    // A refused connection means the proxy is not listening yet; tries 0 to 51 give 52 attempts
    // with about 5.1 s of sleeps before the error is rethrown.
    for (int tries = 0; ; tries++)
    {
      try (Socket s = new Socket(LOOPBACK, localport))
      {
        // If the proxy never closes its side, the read fails after 5 s instead of hanging the
        // test.
        s.setSoTimeout(5000);
        s.getOutputStream().write(request.getBytes());
        // Shutting down output sends end of stream, so a far end that reads everything can finish
        // its read while this socket still reads the answer.
        if (halfClose)
          s.shutdownOutput();
        return new String(s.getInputStream().readAllBytes());
      }
      catch (java.net.ConnectException e)
      {
        if (tries > 50)
          throw e;
        Thread.sleep(100);
      }
    }
  }

  @Test
  public void p1ProxiesBothWays() throws Exception
  {
    int localport = freePort();
    try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK))
    {
      // Serves exactly two connections, matching the two ask calls below.
      Thread answer = new Thread(() -> {
        // The first client keeps its side open; the second half-closes after its request.
        for (int i = 0; i < 2; i++)
          try (Socket s = server.accept())
          {
            // The first client never half-closes, so only a line can be read; reading all bytes
            // would block until the connection closes.
            String request = i == 0 ? new BufferedReader(new InputStreamReader(s.getInputStream())).readLine()
                : new String(s.getInputStream().readAllBytes());
            s.getOutputStream().write(("got " + request).getBytes());
          }
          catch (IOException e)
          {
          }
      });
      answer.start();
      // Arguments are local port, remote port, then remote host.
      startProxy("" + localport, "" + server.getLocalPort(), "127.0.0.1");
      assertEquals("got hello server", ask(localport, "hello server\n"));
      assertEquals("got half closed", ask(localport, "half closed", true));
    }
  }

  @Test
  public void p2UnreachableRemoteIsReported() throws Exception
  {
    int localport = freePort();
    // Nothing listens on this second free port, so the proxy's connect is refused.
    int remoteport = freePort();
    startProxy("" + localport, "" + remoteport, "127.0.0.1");
    // An empty request suffices, because the proxy answers with its error text and closes.
    String reply = ask(localport, "");
    assertTrue(reply, reply.startsWith("Proxy server cannot connect to 127.0.0.1:" + remoteport));
  }

  @Test
  public void p3RelaysDatagramsWithTheirLength() throws Exception
  {
    startProxy("" + freePort(), "" + freePort(), "127.0.0.1");
    // The receiving socket binds the fixed port 58329 on all addresses, while the sender uses any
    // free loopback port.
    try (DatagramSocket out = new DatagramSocket(0, LOOPBACK); DatagramSocket in = new DatagramSocket(58329))
    {
      // Wait until the relay listens: probes sent before that are lost.
      in.setSoTimeout(200);
      boolean relayed = false;
      // At most 50 probes with a 200 ms receive timeout each, about 10 s in all.
      for (int tries = 0; tries < 50 && !relayed; tries++)
      {
        send(out, "probe");
        relayed = receive(in) != null;
      }
      assertTrue("the relay never forwarded a probe", relayed);
      // Drains any late probe copies so that the next receive sees the test's own datagram.
      while (receive(in) != null)
        ;
      in.setSoTimeout(5000);
      // Sending 23 bytes and then 5 checks that each datagram is relayed with its own length,
      // without trailing bytes left over from the longer one.
      send(out, "a longer first datagram");
      assertArrayEquals("a longer first datagram".getBytes(), receive(in));
      send(out, "short");
      assertArrayEquals("short".getBytes(), receive(in));
    }
  }

  static void send(DatagramSocket out, String text) throws IOException
  {
    // Using the character count as the byte count holds here because the texts are ASCII.
    out.send(new DatagramPacket(text.getBytes(), text.length(), LOOPBACK, 58328));
  }

  static byte[] receive(DatagramSocket in) throws IOException
  {
    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
    try
    {
      in.receive(p);
    }
    catch (SocketTimeoutException e)
    {
      return null;
    }
    // Trims the 2048-byte buffer to the received length so that the arrays can be compared
    // exactly.
    return Arrays.copyOf(p.getData(), p.getLength());
  }

  /**
   * If -help started the server loop instead of returning, the 10 s timeout would fail the test.
   */
  @Test(timeout = 10000)
  public void p4HelpPrintsUsageAndReturns() throws Exception
  {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try
    {
      LoggerProxyServer.main(new String[] { "-help" });
    }
    finally
    {
      // Restores stdout even if main throws, so later output is not swallowed.
      System.setOut(stdout);
    }
    assertTrue(printed.toString(), printed.toString().startsWith("usage: java LoggerProxyServer"));
  }
}
