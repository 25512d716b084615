import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A very primitive TCP proxy server.  This Java class accepts incoming TCP connection 
 * requests on one port and proxies that traffic as a TCP client to another port on another 
 * (or the same) machine.  Don't let the simple implementation fool you.  This approach will 
 * actually proxy any kind of TCP-based client-server connection, not just HTTP.
 * 
 * At start up, this proxy server also looks to see if it has any messages on it's UDP socket.
 * If it gets a message on it's UDP socket, it resends that message to another java program
 * listening on a different UDP port.
 */
public class LoggerProxyServer {
  private static final int UDP_LISTEN_PORT = 58328;
  private static final int UDP_SENDTO_PORT = 58329;
  
  // The running instance, created by main()
  public static LoggerProxyServer theApp = null;
  
  public static void main(String[] args) throws IOException {
    // Default values for the arguments
    String host = "remote-host.example"; // default remote host
    int remoteport = 80; // default - the main HTTP port
    int localport = 8080; 
    
    // Print the usage text and stop.
    if ( (args.length > 3) || 
        (((args.length == 1) && (args[0].equals("-help")))) ) {
      System.out.println("usage: java LoggerProxyServer " +
        "<localport> <<remoteport> <<host_ip>>>");
      return;
    }

    // The cases fall through on purpose, so three arguments also parse the remote and local ports.
    // For example, "9000 81 h" gives localport 9000, remoteport 81 and host h.
    switch (args.length) {
    case 3:
      host = args[2];
    case 2:
      try {
        remoteport = Integer.parseInt(args[1]);
      }
      catch (NumberFormatException e) {
        System.out.println("Bad remote port: " + args[1]);
      }
    case 1:
      try {
        localport = Integer.parseInt(args[0]);
      }
      catch (NumberFormatException e) {
        System.out.println("Bad local port: " + args[0]);
      }
      break;
    default:
      break;
    }

    // create the singleton class
    theApp = new LoggerProxyServer();
    
    System.out.println("Starting proxy for " + host +
              ":" + remoteport + " on port " + localport);
    
    // run the main function of the singleton class
    theApp.runServer(host, remoteport, localport);
  }

  /**
   * Start listening on a TCP port.
   */
  public void runServer(String host, int remoteport, int localport) 
    throws IOException {
    // Start a UDPMon to resend messages
    UDPMon udpmon = new UDPMon(this);
    // The UDP monitor runs in its own thread, so a UDP failure does not stop the TCP proxy.
    udpmon.start();
    
    // Create a ServerSocket to listen for connections with
    ServerSocket ss = new ServerSocket(localport);
    
    // The loop never ends. A failed accept is logged and the next connection is awaited.
    while (true) {
      Socket client = null;
      try {
        // Wait for a connection on the local port - blocking call
        client = ss.accept();
        
        // When we get a connection, spawn a proxy thread in another thread and wait for 
        // next connection
        new proxyThread(this, client, host, remoteport).start();
      } 
      catch (IOException e) {
        System.err.println(e);
      }
    }
  }
  
  /**
   * There is one thread per accepted client. The request buffer is used only by the
   * client-to-server thread, and the reply buffer only by this thread, so neither buffer is
   * shared.
   */
  static class proxyThread extends Thread {
    Socket client;
    String host;
    int remoteport;
    byte[] request;
    byte[] reply;
    
    private final LoggerProxyServer server;
    
    public proxyThread(LoggerProxyServer server, Socket client, String host, int remoteport) {
      this.server = server;
      request = new byte[1024];
      reply = new byte[4096];
      System.out.println("New proxy thread to " + host + ":" + remoteport);
      this.client = client;
      this.host = host;
      this.remoteport = remoteport;
    }
    
    public void run() {
      Socket proxyclient = null;
      try {
        final InputStream from_client = client.getInputStream();
        final OutputStream to_client = client.getOutputStream();
        
        // The other side of the proxy - TCP connection to actual server
        try {
          proxyclient = new Socket(host, remoteport);
        }
        catch (IOException e) {
          // Inform the client something went wrong
          PrintWriter fail = new PrintWriter(to_client);
          // The error text is sent to the client before its socket is closed.
          fail.print("Proxy server cannot connect to " + host + ":" + 
                remoteport + ":\n" + e + "\n");
          fail.flush();
          client.close();
          return;
        }
        
        // Get server streams.
        final InputStream from_server = proxyclient.getInputStream();
        final OutputStream to_server = proxyclient.getOutputStream();
        final Socket server_socket = proxyclient;
        
        // a thread to read the client's requests and pass them to the
        // server. A separate thread for asynchronous.
        Thread t = new Thread() {
          public void run() {
            int bytes_read;
            try {
              // A return of -1 means the client finished sending. Only the bytes actually read are
              // forwarded.
              while ((bytes_read = from_client.read(request)) != -1) {
                to_server.write(request, 0, bytes_read);
                to_server.flush();
              }
            } 
            catch (IOException e) {
            }
            
            try {
              server_socket.shutdownOutput();
            } 
            catch (IOException e) {
            }
          }
        };
        t.start();
        
        // Meanwhile, in the main thread, read the server's responses
        // and pass them back to the client. This will be done in
        // parallel with the above thread reading client requests.
        try {
          int bytes_read;
          // This runs until the server closes. Closing the client streams afterwards also ends the
          // other thread's blocking read.
          while ((bytes_read = from_server.read(reply)) != -1) {
            to_client.write(reply, 0, bytes_read);
            to_client.flush();
          }
        }
        catch (IOException e) {
        }
        
        // The server closed its connection to us, so we close our
        // connection to our client.
        to_client.close();
      }
      catch (IOException e) {
        System.err.println(e);
      } 
      finally {
        // Both sockets are closed on every path, including after an early failure.
        try {
          if (client != null) {
            client.close();
          }
          if (proxyclient != null) {
            proxyclient.close();
          }
        }
        catch (IOException e) {
        }
      }
    }
  }
  
  static class UDPMon extends Thread {
    private DatagramSocket dgsrcv = null;
    private DatagramSocket dgsxmit = null;
    private boolean keepalive = true;
    
    private final LoggerProxyServer server;
    
    UDPMon(LoggerProxyServer server) {
      this.server = server;
    }
    
    public void run() {
      System.out.println("Starting UDPmon");
      try {
        // This is the fixed listening port. If it cannot be opened, only this monitor stops.
        dgsrcv = new DatagramSocket(UDP_LISTEN_PORT);
        // The send socket is not bound to a fixed port.
        dgsxmit = new DatagramSocket();
      }
      catch(Exception e) {
        System.out.println(e);
        return;
      }
      System.out.println("opened UDP socket");
      // Datagrams longer than 1024 bytes are cut to this size on receive.
      byte[] buf = new byte[1024];
      while (keepalive == true) {
        try {
          DatagramPacket packet = new DatagramPacket(buf, buf.length);
          System.out.println("waiting for UDP packet");
          dgsrcv.receive(packet);
          System.out.println("received UDP packet");
          // The bytes are decoded with the default charset, for logging only.
          String s = new String(buf, 0, packet.getLength());
          System.out.println(s);
          System.out.println("Forwarding UDP packet");
          
          // Resend the datagram to the local program listening
          // on UDP port 58329.
          InetAddress addr = InetAddress.getLocalHost();
          // The raw bytes are forwarded, not the decoded string. Using getLength() keeps stale
          // bytes out: a 100-byte packet followed by a 20-byte one sends only 20 bytes the second
          // time.
          DatagramPacket udppkt = new DatagramPacket(buf, packet.getLength(), addr, UDP_SENDTO_PORT);
          dgsxmit.send(udppkt);
        } catch (Exception e) {
          System.out.println(e);
          // Any error ends the monitor permanently.
          keepalive = false;
        }
      }
      
      if (dgsxmit != null) {
        dgsxmit.close();
        dgsxmit = null;
      }
      if (dgsrcv != null) {
        dgsrcv.close();
        dgsrcv = null;
      }
      System.out.println("BYE!!");
    }
  }
}
