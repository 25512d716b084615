/*
 * Discovers data loggers on the local network by UDP broadcast, shows the configuration each one
 * returns as XML in an AWT window, and sends setting changes back to it. A scan broadcasts a query
 * and lists every responder. Choosing one sends a command that starts with the logger's reply
 * text, and the XML datagrams that come back are fed to the inner MinML2 parser, whose callbacks
 * add the info, config and per-device tab components directly. Every edit goes through one of the
 * listeners, which builds a query-string command, sends it to the same logger and redraws from the
 * reply. Panels, the selected logger's identifier and its IP address live in outer fields shared
 * by scan, parser, listeners and a background thread that prints monitor datagrams from that
 * address.
 */
import info.clearthought.layout.TableLayout;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.co.wilson.xml.MinML2;

public class logrcfg
{

  /**
   * Margins in pixels, used as the outer columns and rows of the layout tables below.
   */
  int hborder = 10;
  int vborder = 5;

  /**
   * TableLayout sizes: the first array lists column widths and the second row heights, and
   * TableLayout.FILL takes whatever space is left. Top rows are 0 status, 1 logger list (resized
   * after each scan), 2 logger info, 3 config, 4 the "Attached Devices" caption and 5 the device
   * tabs.
   */
  double top_size[][] = {
      { hborder, 50, 550, TableLayout.FILL, hborder },
      { 25, 20, 90, 250, 20, TableLayout.FILL, vborder }
  };

  /**
   * Logger list grid: column 1 holds the logger text, column 2 its IP button and column 5 the
   * monitor text area. Rows are inserted at run time, one per responder plus a header.
   */
  double loggers_panel_size[][] = {
      { hborder, 130, 110, 1, 10, TableLayout.FILL },
      { vborder, 16, TableLayout.FILL }
  };

  double logger_info_size[][] = {
      { hborder, 150, 300, hborder, 150, 300, hborder, TableLayout.FILL },
      { vborder, 15, 15, 15, 15, 20 }
  };

  /**
   * Config grid. The parser places fields by these indexes, for example "2, 6" is column 2 (140
   * wide) of row 6.
   */
  double logger_config_size[][] = {
      { hborder, 130, 140, 170, hborder, 130, 140, 170, hborder, TableLayout.FILL },
      { vborder, 18, 18, 18, 18, 20, 18, 18, 4, 18, 4, 18, 18, 1, vborder, 18, 18 }
  };

  double reset_panel_size[][] = {
      { 150, 150, 150 },
      { 20 }
  };

  double device_config_size[][] = {
      { hborder, 60, 400, 20, 60, 100, hborder },
      { vborder, 20, 20, 20, vborder }
  };

  /**
   * Choices in each device's policy combo box. The selected string is appended unchanged to the
   * POL command.
   */
  static final String policies[] = {
      "ALL",
      "POSCHANGE",
      "NEGCHANGE",
      "CHANGE",
      "AVERAGE_ALL",
      "AVERAGE_CHANGE",
      "DELTA_ALL",
      "DELTA_CHANGE"
  };

  /**
   * Indexes into status_strings, so the two arrays must stay in the same order.
   */
  static final int STATUS_NOTHING = 0;
  static final int STATUS_SEARCHING = 1;
  static final int STATUS_NOTHING_FOUND = 2;
  static final int STATUS_GETTING_CONFIG = 3;
  static final int STATUS_SETTING_CONFIG = 4;
  static final int STATUS_SENDING_RESET = 5;
  static final int STATUS_BAD_CONFIG = 6;


  /**
   * Labels of the currently selected logger row, painted red and reset to black when another
   * logger is chosen.
   */
  Label last_label1 = null;
  Label last_label2 = null;
  int status = STATUS_NOTHING;
  private Panel status_panel;
  /**
   * Created on the first showConfig and then reused, so their ticked state survives each refresh
   * of the display.
   */
  private Checkbox override_checkbox = null;
  private Checkbox send_device_config_checkbox = null;
  static final String status_strings[] = {
      "",
      "Searching for loggers - please wait",
      "Timed out without finding anything...",
      "Getting Logger Configuration - please wait",
      "Setting Logger Configuration - please wait",
      "Resetting logger - please refresh later",
      "Could not read the logger configuration"
  };

  /**
   * Filled by the parser when SUB, GATE, DNS1 and DNS2 elements arrive, and read by
   * CWTextListenerIP when the IP field is submitted.
   */
  public JTextField subnet_text_field = null;
  public JTextField gateway_text_field = null;
  public JTextField dns1_text_field = null;
  public JTextField dns2_text_field = null;

  static logrcfg theApp;
  CWButtonListener button_listener;
  CWTextListener text_listener;
  CWTextListenerIP text_listener_ip;
  CWPolicyListener policy_listener;

  Frame main_window;
  /**
   * Tab of the device panel last edited. It is restored after the reply redraws the tabs and is -1
   * after an edit outside the tabs.
   */
  int selected_tab_index = 0;

  Button bfind;
  GridBagConstraints c;
  FlowLayout fl;

  TableLayout top_layout;
  Panel loggers_panel = null;
  /**
   * Device ID of the RDR block being parsed. It is taken from its ID element and embedded in that
   * device's commands.
   */
  String lastid = null;
  TextArea mon_screen = null;
  /**
   * Number of responders in the last scan. It sizes the list row and the monitor text area's span.
   */
  int num_loggers = 0;
  /**
   * Short ID of the device being parsed, used as its slot in device_panels. It is 0 when the text
   * is not a number.
   */
  int short_id = 0;

  Panel logger_info_panel = null;
  Panel logger_config_panel = null;
  JTabbedPane devices_config_panel = null;
  /**
   * One slot per short ID (128 in all). Tabs are added in slot order after parsing.
   */
  Panel[] device_panels = null;
  String[] device_panel_names = null;
  
  /**
   * A single parser instance reused for every config reply. Its ops flags carry over from one
   * parse to the next.
   */
  xmlParser theparser;
  remmon remote_monitor = null;
  /**
   * Set from the IP element of the last config. remmon shows only datagrams sent from this
   * address.
   */
  String current_ip_addr = null;

  /**
   * macaddr is the reply text of the selected logger and starts every command sent. ipaddr is the
   * address of the last responder in a scan.
   */
  String macaddr, ipaddr;

  /**
   * Static entry point. The instance is kept in theApp and all further work happens in AWT
   * callbacks and the monitor thread.
   */
  public static void main(String[] args)
  {
    theApp = new logrcfg();
    theApp.init();
  }

  /**
   * Listeners and the parser are created before any window content, because the scan and the
   * parser attach them to the components they build.
   */
  public void init()
  {
    
    button_listener = new CWButtonListener();
    text_listener = new CWTextListener();
    text_listener_ip = new CWTextListenerIP();
    policy_listener = new CWPolicyListener();

    theparser = new xmlParser();

    main_window = new Frame("CWC Datalogger Configuration Utility - version 0.15");
    main_window.addWindowListener(new WindowHandler());
    // Places the window at a quarter of the screen from the top left, sized to a third of the
    // screen. pack() later resizes it to its contents.
    Dimension screenSize = main_window.getToolkit().getScreenSize();
    main_window.setBounds((screenSize.width) / 4, (screenSize.height) / 4,
	screenSize.width / 3, screenSize.height / 3);

    top_layout = new TableLayout(top_size);
    main_window.setLayout(top_layout);

    bfind = new Button("Rescan");
    bfind.addActionListener(button_listener);
    bfind.setActionCommand("find");
    main_window.add(bfind, "1, 1");

    
    status_panel = new Panel();
    status_panel.setBackground(Color.yellow);
    main_window.add(status_panel, "1, 0, 3, 0");
    

    // Runs the first scan at start-up, so the window opens already searching.
    findloggers();
  } // init


  // find loggers using UDP broadcast
  private void findloggers()
  {
    // Replies are read into this 50-byte buffer. A longer datagram is cut to 50 bytes by
    // DatagramPacket.
    byte[] buf = new byte[50];
    num_loggers = 0;

    // A rescan drops every panel from the previous scan and config, so a stale logger cannot stay
    // on screen.
    if (loggers_panel != null)
      main_window.remove(loggers_panel);

    if (logger_info_panel != null)
      main_window.remove(logger_info_panel);

    if (logger_config_panel != null)
      main_window.remove(logger_config_panel);

    if (devices_config_panel != null)
      main_window.remove(devices_config_panel);

    TableLayout tl = new TableLayout(loggers_panel_size);
    loggers_panel = new Panel(tl);
    loggers_panel.setBackground(Color.lightGray);

    // show the user what's up

    setStatus(STATUS_SEARCHING);
    // Shows the window with the searching status before the blocking network wait below.
    main_window.pack();
    main_window.show();

    // now, broadcast a packet and see if we get an answer
    byte[] greeting = "WCS?".getBytes();

    try
    {

      InetAddress inetaddr = InetAddress.getByName("255.255.255.255");

      DatagramPacket dgp = new DatagramPacket(greeting,
	  greeting.length, inetaddr, 58324);

      // The query is sent from port 58324 and answers are read on 58325 through a second socket.
      DatagramSocket dgs = new DatagramSocket(58324);

      DatagramSocket dgs2 = openReplySocket(dgs);
      // After 2 seconds without a datagram, receive throws InterruptedIOException
      // (SocketTimeoutException), which ends the listening loop.
      dgs2.setSoTimeout(2000);

      boolean found = false;
      InetAddress new_ip_address;

      DatagramPacket dgp2 = new DatagramPacket(buf, buf.length);
      int row = 1;

      try
      {
	dgs.send(dgp);


	// listen for a while to see if anybody has answered

	try
	{
	  // The loop has no exit condition: it only ends by the timeout or another IOException, so a
	  // scan always takes at least 2 seconds after the last answer.
	  for (;;)
	  {

	    dgs2.receive(dgp2);

	    int packet_length = dgp2.getLength();
	    new_ip_address = dgp2.getAddress();
	    String msgstr = new String(buf, 0, packet_length);
	    System.out.println(msgstr);

            // Overwritten by every reply, so after a scan macaddr holds the text of the last
            // responder. That is the one used when exactly one logger answered.
            macaddr = msgstr;
	    ipaddr = new_ip_address.getHostAddress();
	    
	    num_loggers++;

	    cwButton bcw;
	    // Button text is the sender's IP. label1 shows the reply text beside it, and label2 holds
	    // the IP for highlighting.
	    bcw = new cwButton(msgstr, ipaddr, ipaddr);
	    bcw.addActionListener(button_listener);
	    System.out.println("adding action command: config " + msgstr);
	    // The reply text rides in the action command after "config ", so the listener can recover
	    // it with substring(7).
	    bcw.setActionCommand("config " + msgstr);
	    // Each logger is added at row 1 and then insertRow(1, 16) pushes it and every earlier row
	    // down one. The newest responder therefore ends up at the top of the list.
	    loggers_panel.add(bcw.label1, "1, 1");
	    loggers_panel.add(bcw, "2, 1");
            found = true;
            tl.insertRow(row, 16);
	  } // for
	} catch (java.io.InterruptedIOException ie)
	{
	  if (found == false)
	  {
	    setStatus(STATUS_NOTHING_FOUND);

	    System.out.println("Timed out and found no loggers!");
	  }
	  else
	  {
	    // Header labels also go in row 1 and are pushed to row 2 by the 20-pixel insert, freeing
	    // row 1 for the title. With 2 loggers the rows become title 1, header 2, loggers 3 and 4.
	    Label l;
	    l = new Label("MAC Address:");
	    System.out.println("label font is: " + l.getFont());
	    loggers_panel.add(l, "1, 1");
	    loggers_panel.add(new Label("IP Address:"), "2, 1");
            tl.insertRow(row, 20);
	    loggers_panel.add(new Label("Found the following loggers:"), "1, 1, 3, 1");
	  }
	} catch (java.io.IOException ie)
	{
	  System.out.println(ie);
	}

      } catch (java.io.IOException ie)
      {
	System.out.println(ie);
      }

      // Only reached after send and receive errors are caught above. A failure while opening
      // either socket jumps to the outer catches instead.
      dgs.close();
      dgs2.close();

    } catch (java.net.SocketException e)
    {
      System.out.println(e);
    } catch (java.net.UnknownHostException e)
    {
      System.out.println(e);
    }
    
    // NOTE!! this assumes 20 point rows, plus 60 for the header and margins!!
    top_layout.setRow(1, (num_loggers * 20) + 60);
    main_window.add(loggers_panel, "2, 1, 3, 1");
    main_window.pack();
    main_window.setVisible(true);
    
    // With exactly one responder its config is fetched at once. With several, the user picks one
    // by its button.
    if (num_loggers == 1) {
      // get the config for this
      setStatus(STATUS_GETTING_CONFIG);
      // A null command sends macaddr alone, without a command suffix.
      getConfig(null);
    }
    else
      setStatus(STATUS_NOTHING);


    System.out.println("loggers panel is " + loggers_panel.getWidth() + " wide and " +
	loggers_panel.getHeight() + " high");

  } // findloggers

  // Opens the reply socket on 58325. If that port is busy, the command socket dgs is released, so
  // that a later scan or command can bind it again.
  private DatagramSocket openReplySocket(DatagramSocket dgs) throws java.net.SocketException
  {
    try
    {
      return new DatagramSocket(58325);
    } catch (java.net.SocketException e)
    {
      dgs.close();
      throw e;
    }
  } // openReplySocket

  private void getConfig(String cmd)
  {
    System.out.println("Sending command: " + cmd);
    sendCmd(cmd, true);
  } // getConfig


  private void sendCmd(String cmd)
  {
    sendCmd(cmd, false);
  } // sendcmd
  

  /**
   * Broadcasts macaddr followed directly by cmd, with no separator, to port 58324. Only when
   * getconfig is true does it wait for config datagrams and hand them to showConfig. Without
   * getconfig the sockets are closed right after sending and no reply is read.
   */
  private void sendCmd(String cmd, boolean getconfig)
  {
    Vector readers = new Vector();
    int num_packets = 0;


    // now, send a packet and get the config

    byte[] greeting;
  
    // Only getConfig(null) from a single-logger scan takes this branch.
    if (cmd == null)
    {
      System.out.println("macaddr: " + macaddr);
      greeting = macaddr.getBytes();
    }
    else
      greeting = (macaddr + cmd).getBytes();

    System.out.println("sending: " + new String(greeting));

    try 
    {

      InetAddress inetaddr = InetAddress.getByName("255.255.255.255");

      DatagramPacket dgp = new DatagramPacket(greeting,
	  greeting.length, inetaddr, 58324);

      DatagramSocket dgs = new DatagramSocket(58324);
    
      DatagramSocket dgs2 = openReplySocket(dgs);
      // Config replies get 5 seconds of silence before the collection is taken as complete.
      dgs2.setSoTimeout(5000);
    
    
      try
      {
	dgs.send(dgp);
      
	if (getconfig)
	{
    	// there may be multiple datagrams, so we go until we time out...

	  try
	  {
	    for (;;)
	    {
	      // A fresh buffer is needed for each datagram because ByteArrayInputStream reads the
	      // given array directly. Reusing one buffer would overwrite readers already queued.
	      byte[] buf = new byte[5000];
	      DatagramPacket dgp2 = new DatagramPacket(buf, buf.length);
              
	      dgs2.receive(dgp2);
	      num_packets++;
	      System.out.println("receiving a config datagram");
	      ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, dgp2.getLength());
	      readers.add(new BufferedReader(new InputStreamReader(bais)));
	    } // forever

	  }  catch (java.io.InterruptedIOException ie)
	  {
	    // Zero datagrams shows the "nothing found" status and leaves the current display as it is.
	    if (num_packets == 0)
	    {
	      setStatus(STATUS_NOTHING_FOUND);
	      System.out.println("Timed out and found no loggers!");
	    }
	    else
	    {
	      setStatus(STATUS_NOTHING);
	      System.out.println("Received " + num_packets + " packets");
	      showConfig(readers);
	    }
	  } // get config

	} // getconfig true

      } catch ( java.io.IOException e)        {
	System.out.println(e);
      } finally
      {
        // also when showConfig fails, so that later commands can bind these ports
        dgs.close();
        dgs2.close();
      }

    } catch ( java.net.SocketException e)
    {
      System.out.println(e);
    } catch ( java.net.UnknownHostException e)
    {
      System.out.println(e);
    }

  } // sendCmd


  private void removeConfigDisplay()
  {
    if (logger_info_panel != null)
      main_window.remove(logger_info_panel);

    if (logger_config_panel != null)
      main_window.remove(logger_config_panel);

    if (devices_config_panel != null)
      main_window.remove(devices_config_panel);
  }


  /**
   * Rebuilds the info, config and device tab panels from the collected XML readers. Empty panels
   * are created first because the parser's callbacks add components straight into
   * logger_info_panel, logger_config_panel and device_panels. The panels are attached to the
   * window only after every reader parsed.
   */
  private void showConfig(Vector configdata)
  {

    removeConfigDisplay();
    
    logger_info_panel = new Panel(new TableLayout(logger_info_size));
    // Basic info
    logger_info_panel.add(new Label("Logger Information"), "1, 1, 2, 1, l, b");

    Panel logger_ops_buttons_panel;
    logger_ops_buttons_panel = new Panel(new TableLayout(reset_panel_size));

    // These commands contain "REBOOT", so the button listener sends them through sendCmd without
    // waiting for a reply.
    Button reset_logger_button = new Button("Reset");
    reset_logger_button.addActionListener(button_listener);
    reset_logger_button.setActionCommand("LOGGER=&LOGGER&TOOBER=yes&REBOOT=yes");
    logger_ops_buttons_panel.add(reset_logger_button, "0, 0");

    Button blastheap_button = new Button("Reset - blast heap");
    blastheap_button.addActionListener(button_listener);
    blastheap_button.setActionCommand("LOGGER=&LOGGER&TOOBER=heap&REBOOT=heap");
    logger_ops_buttons_panel.add(blastheap_button, "1, 0");

    Button blastall_button = new Button("Reset - blast all");
    blastall_button.addActionListener(button_listener);
    blastall_button.setActionCommand("LOGGER=&LOGGER&TOOBER=all&REBOOT=all");
    logger_ops_buttons_panel.add(blastall_button, "2, 0");

    logger_info_panel.add(logger_ops_buttons_panel, "1, 5, 3, 5");

    // Force Upload has no "REBOOT", so it goes through getConfig and the display is redrawn from
    // the logger's answer.
    Button fu_button = new Button("Force Upload");
    logger_info_panel.add(fu_button, "4, 5");
    fu_button.setActionCommand("LOGGER=&LOGGER&FORCEUP=1");
    fu_button.addActionListener(button_listener);

    if (override_checkbox == null)
      override_checkbox = new Checkbox("Override Server", false);
    logger_info_panel.add(override_checkbox, "5, 5");

    if (send_device_config_checkbox == null)
      send_device_config_checkbox = new Checkbox("Send Dev. Cfg.", false);
    logger_info_panel.add(send_device_config_checkbox, "4, 1");

    // config portion of the display

    logger_config_panel = new Panel(new TableLayout(logger_config_size));

    // first config row
    logger_config_panel.add(new Label("Upload Configuration:"), "1, 1, 2, 1, l, b");

    logger_config_panel.add(new Label("Network Configuration (WARNING: use only only " +
	"to set static IP!!)"), "1, 5, 5, 5, l, b");

    logger_config_panel.setBackground(Color.lightGray);

    Button commit_button = new Button("Commit");
    logger_config_panel.add(commit_button, "6, 5, l, c");
    commit_button.setActionCommand("LOGGER=&LOGGER&CMT_CFG=1&CMT_CFG=commit");
    commit_button.addActionListener(button_listener);

    Button uncommit_button = new Button("Uncommit");
    logger_config_panel.add(uncommit_button, "6, 5, r, c");
    uncommit_button.setActionCommand("LOGGER=&LOGGER&CMT_CFG=clear");
    uncommit_button.addActionListener(button_listener);

    // The monitor thread and its text area are created only once. The text area spans column 5 of
    // the loggers panel from row 1 to num_loggers + 2, and is added again after a Rescan replaces
    // that panel.
    if (remote_monitor == null)
    {
      mon_screen = new TextArea();
      remote_monitor = new remmon();
      remote_monitor.start();
    }
    // After a rescan loggers_panel is a new object, so this test re-adds the existing text area to
    // it. With 2 loggers the span is "5, 1, 5, 4".
    if (mon_screen.getParent() != loggers_panel)
    {
      int row = num_loggers + 2;
      String span = "5, 1, 5, " + row;
      loggers_panel.add(mon_screen, span);
    }


    devices_config_panel = new JTabbedPane();
    // Cleared on every showConfig so that devices from a previous config do not come back as tabs.
    device_panels = new Panel[128];
    device_panel_names = new String[128];
    for (int i = 0; i < device_panels.length; i++)
      device_panels[i] = null;
      
    try
    {
    /* parse it with xmlparser! */

      Enumeration e = configdata.elements();
      BufferedReader sr;

      // Each datagram is parsed as its own document, in arrival order, with the same parser.
      while (e.hasMoreElements())
      {
	sr = (BufferedReader) (e.nextElement());
	theparser.parse(sr);
      }

      // Tab order follows short ID rather than the order devices appear in the XML.
      for (int i = 0; i < device_panels.length; i++)
      {
	if (device_panels[i] != null)
	{
	  devices_config_panel.addTab(device_panel_names[i], null, device_panels[i], "Select device ID");
	}
      }

      // whole bunch of stuff coming out of logger.xml will get handled
      // in the parser.

      // parser does it all!! the show
      main_window.add(logger_info_panel, "1, 2, 3, 2");
      main_window.add(logger_config_panel, "1, 3, 3, 3");

      main_window.add(new Label("Attached Devices:"), "1, 4, 3, 4");
      main_window.add(devices_config_panel, "1, 5, 3, 5");
      main_window.pack();
      // The saved tab index is restored only if it names a tab (it is -1 after a field outside the
      // device tabs) and the new config still has that many tabs.
      if (selected_tab_index >= 0 && devices_config_panel.getTabCount() > selected_tab_index)
      {
	System.out.println("selecting tab index " + selected_tab_index);
	devices_config_panel.setSelectedIndex(selected_tab_index);
      }
      main_window.show();
      setStatus(STATUS_NOTHING);

    } catch (IOException e)      {
      System.out.println(e);
      setStatus(STATUS_BAD_CONFIG);
    } catch (SAXException e)      {
      System.out.println(e);
      setStatus(STATUS_BAD_CONFIG);
    }

  } // showConfig

  /**
   * newstatus must be one of the STATUS_ constants, 0 to 6, since it indexes status_strings
   * directly. The panel is cleared first so only one message is shown at a time.
   */
  private void setStatus(int newstatus)
  {
    System.out.println("New Status: " + status_strings[newstatus]);
    status = newstatus;
    status_panel.removeAll();

    ColoredLabel l = new ColoredLabel(status_strings[status], Color.red);
    status_panel.add(l, "1, 0, 3, 0, c, c");

    status_panel.show();
    main_window.show();

  }


  class WindowHandler extends WindowAdapter
  {

    public void windowClosing(WindowEvent e)
    {
      if (e.getID() == WindowEvent.WINDOW_CLOSING)
      {
	// System.exit is needed because the monitor thread stays blocked in receive and would
	// otherwise keep the program running.
	main_window.dispose();
	System.exit(0);
      }
    }
  } // WindowHandler

  class ColoredLabel extends Label
  {
    public ColoredLabel(String text, Color color)
    {
      super(text);
      setForeground(color);
    }
  }

  /**
   * Routes every button by its action command: "find" rescans, "config ..." selects a logger, any
   * command containing "REBOOT" is sent without a reply, and everything else is sent through
   * getConfig so the display refreshes.
   */
  class CWButtonListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {

      String command = e.getActionCommand();
      if (command.equals("find"))
      {
	findloggers();
      }
      else if (command.startsWith("config"))
      {

	// The old config panels are removed before the request, so an unanswered request leaves only
	// the list and the status.
	if (logger_info_panel != null)
	  main_window.remove(logger_info_panel);

	if (logger_config_panel != null)
	  main_window.remove(logger_config_panel);

	if (devices_config_panel != null)
	  main_window.remove(devices_config_panel);

        // Only the previously selected row is reset to black, so at most one row is red.
        if (last_label1 != null)
          last_label1.setForeground(Color.black);

        if (last_label2 != null)
          last_label2.setForeground(Color.black);

        cwButton b = (cwButton) e.getSource();
        last_label1 = b.label1;
        last_label2 = b.label2;


        last_label1.setForeground(Color.red);
        last_label2.setForeground(Color.red);

	// get the config
	macaddr = command.substring(7);
	setStatus(STATUS_GETTING_CONFIG);
	if (send_device_config_checkbox != null &&
	    send_device_config_checkbox.getState() == true)
	  getConfig("LOGGER=&LOGGER&SENDCFG=1");
	else
	  getConfig("LOGGER=&LOGGER");
      }
      else if (command.indexOf("REBOOT") != -1)
      {
	// reboot command. call sendCmd, not getconfig
	setStatus(STATUS_SENDING_RESET);
	removeConfigDisplay();
	sendCmd(command);
      }
      else
      {
        setStatus(STATUS_SETTING_CONFIG);
        // Flags are appended in this order, for example
        // "LOGGER=&LOGGER&CMT_CFG=clear&OVRD=1&SENDCFG=1" when both boxes are ticked.
        if (override_checkbox.getState() == true)
          command += "&OVRD=1";
        if (send_device_config_checkbox.getState() == true)
          command += "&SENDCFG=1";
	getConfig(command);
      }
      System.out.println(command);
    }
    
  }; // CWButtonListener

  /**
   * Handles Enter in text fields built by makeTextField. The field's action command is the command
   * prefix, and the field's text is appended to it.
   */
  class CWTextListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {

      String command = e.getActionCommand();
      JTextField tf = (JTextField) e.getSource();
      // Fields in the config panel are not device tabs, so this yields -1 and no tab is reselected
      // after the refresh.
      selected_tab_index = devices_config_panel.indexOfComponent(tf.getParent());


      // The text is URL-encoded, for example "0 * * * *" becomes "0+*+*+*+*". Unlike the button
      // listener, this listener adds OVRD but never SENDCFG.
      command += URLEncoder.encode(tf.getText());

      System.out.println(command);

      setStatus(STATUS_SETTING_CONFIG);
      if (override_checkbox.getState() == true)
	getConfig(command + "&OVRD=1");
      else
	getConfig(command);

    }
  };


  /**
   * Handles Enter in the IP field only. The subnet, gateway and DNS fields have no listener, so
   * their edits are sent only when the IP is submitted.
   */
  class CWTextListenerIP implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      // send the whole network configuration along with the new IP address
      JTextField tf = (JTextField) e.getSource();
      String ipa = tf.getText();

      String ipsub = subnet_text_field.getText();
      String gate = gateway_text_field.getText();
      String dns1 = dns1_text_field.getText();
      String dns2 = dns2_text_field.getText();

      selected_tab_index = devices_config_panel.indexOfComponent(tf.getParent());
      setStatus(STATUS_SETTING_CONFIG);
      // These values are sent as typed, without URL encoding, in the order SUB, GATE, DNS1, DNS2
      // and then IP.
      getConfig("LOGGER=&LOGGER&SUB=" + ipsub +
	  "&GATE=" + gate +
	  "&DNS1=" + dns1 +
	  "&DNS2=" + dns2 +
	  "&IP=" + ipa);
    }
  };


  /**
   * Handles a policy change. The combo's action command already holds "RDR=&RDR&ID=<device
   * id>&POL=", so only the chosen policy is appended.
   */
  class CWPolicyListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {

      String command = e.getActionCommand();
      JComboBox cb = (JComboBox) e.getSource();
      selected_tab_index = devices_config_panel.indexOfComponent(cb.getParent());


      String selection = (String) cb.getSelectedItem();

      command += selection;

      System.out.println(command);
      setStatus(STATUS_SETTING_CONFIG);
      getConfig(command);

    }
  };

  /**
   * A list button that carries its row's labels so the button listener can recolour them when it
   * is clicked.
   */
  class cwButton extends Button
  {
    public Label label1;
    public Label label2;

    public cwButton(String s1, String s2, String bname)
    {
      super(bname);
      label1 = new Label(s1);
      label2 = new Label(s2);
    }
    
  } // cwButton

  /**
   * SAX handler that turns the logger's XML into widgets. It tracks which element names are open
   * and acts on text only when an element closes, using the combination of open elements to decide
   * what to build.
   */
  class xmlParser extends MinML2
  {

    /* XML parsing support */

    public String[] op_strgs = {
	"NONE",
	"TIME",
	"CRON",
	"CRON1",
	"POL",
	"ID",
	"SID",
	"RDR",
	"RDRS",
	"LOGGER",
	"LOGURL",
	"CFGURL",
	"DOWNLOAD",
	"REBOOT",
	"STATUS",
	"PPP_PHONE",
	"PPP_ID",
	"PPP_PWD",
        "PPP_DNS1",
        "PPP_DNS2",
	"SENDCFG",
	"USINGCRON",
	"IP",
	"SUB",
	"GATE",
	"DNS1",
	"DNS2",
        "DHCP",
	"PRXSV",
	"PRXPT",
	"UPTIME",
	"STARTTIME",
	"LOGGERTIME",
	"FWVER",
	"OSVER",
	"BR",
	"REMMON_IP",
	"VAL",
        "S",
	"EXT",
	"CMT_CFG",
        "BC",
	"PRXAUTH",
	"PPP",
    };
    
    /**
     * Each value is the index of the same name in op_strgs. Adding a name requires both arrays to
     * grow in step.
     */
    static public final int NONE = 0;

    static public final int TIME = 1;
    static public final int CRON = 2;
    static public final int CRON1 = 3;
    static public final int POL = 4;
    static public final int ID = 5;
    static public final int SID = 6;
    static public final int RDR = 7;
    static public final int RDRS = 8;
    static public final int LOGGER = 9;
    static public final int LOGURL = 10;
    static public final int CFGURL = 11;
    static public final int DOWNLOAD = 12;
    static public final int REBOOT = 13;
    static public final int STATUS = 14;
    static public final int PPP_PHONE = 15;
    static public final int PPP_ID = 16;
    static public final int PPP_PWD = 17;
    static public final int PPP_DNS1 = 18;
    static public final int PPP_DNS2 = 19;
    static public final int SENDCFG = 20;
    static public final int USINGCRON = 21;
    static public final int IP = 22;
    static public final int SUB = 23;
    static public final int GATE = 24;
    static public final int DNS1 = 25;
    static public final int DNS2 = 26;
    static public final int DHCP = 27;
    static public final int PRXSV = 28;
    static public final int PRXPT = 29;
    static public final int UPTIME = 30;
    static public final int STARTTIME = 31;
    static public final int LOGGERTIME = 32;
    static public final int FWVER = 33;
    static public final int OSVER = 34;
    static public final int BR = 35;
    static public final int REMMON_IP = 36;
    static public final int VAL = 37;
    static public final int S = 38; 
    static public final int EXT = 39; 
    static public final int CMT_CFG= 40; 
    static public final int BC = 41; 
    static public final int PRXAUTH= 42; 
    static public final int PPP= 43; 
    
    /**
     * One flag per element name, true while an element of that name is open. A flag records
     * whether an element is open, not how many with that name are nested.
     */
    boolean[] ops;
    /**
     * Text collected since the most recent tag. It is reset at every start tag, after every end
     * tag and in setOp.
     */
    String xmlchars = null;
    Hashtable op_labels;
    Panel device_panel = null;

    /**
     * Maps each name to its index, so ops has exactly as many flags as op_strgs has names.
     */
    public xmlParser()
    {
      op_labels = new Hashtable();
      for (int i = 0; i < op_strgs.length; i++)
	op_labels.put(op_strgs[i], new Integer(i));

      ops = new boolean[op_labels.size()];
      clearOps();
    }

    /**
     * Returns the element's index, or -1 for a name not in op_strgs, in which case no flag
     * changes. Collected text is discarded either way.
     */
    public int setOp(String opname, boolean newvalue)
    {
      int result = -1;
      Integer opindex;
      if ((opindex = (Integer) op_labels.get(opname)) != null)
      {
	result = opindex.intValue();
	ops[result] = newvalue;
      }
      xmlchars = null;
      return result;
    }

    public void clearOps()
    {
      for (int i = 0; i < ops.length; i++)
	ops[i] = false;
    }

    public void startElement(String uri, String localName,
	String qName, Attributes atts) {
      setOp(localName, true);
      xmlchars = null;
    }

    /**
     * Text is handled before the element's own flag is cleared, so the closing element still
     * counts as open while its value is placed. An empty element gets "" instead of null, so later
     * string calls and parsing have a value.
     */
    public void endElement(String uri, String localName, String qName)
    {
      if (xmlchars == null)
	xmlchars = "";
      doCharacters(localName);
      setOp(localName, false);
    } 

    /**
     * SAX may split one text run into several calls, so the pieces are concatenated.
     */
    public void characters(char[] ch, int start, int length)
    {
      String addstr = new String(ch, start, length);
      if (xmlchars == null)
	xmlchars = addstr;
      else
	xmlchars = xmlchars.concat(addstr);
    }

    /**
     * Places one element's text according to the open flags. Inside LOGGER but outside TIME, info
     * elements go to the info panel and everything else to the config panel. Inside RDR, values go
     * to the current device panel. Anything else is ignored.
     */
    public boolean doCharacters(String element_name)
    {
      boolean result = true;

      if (ops[LOGGER])
      {

	if (!ops[TIME])
	{
	  /* Basic Info */
	  if (ops[LOGGERTIME] ||
	      ops[STARTTIME] ||
	      ops[FWVER] ||
	      ops[OSVER] ||
	      ops[ID] ||
              ops[UPTIME])
	  {
	    if (ops[ID])
	    {
	      logger_info_panel.add(new Label("ID: "), "1, 2");
	      logger_info_panel.add(new Label(xmlchars), "2, 2");
	    }

            if (ops[UPTIME])
            {
              String label = "Up Time: ";
              try {
                // Divides by 3,600,000, treating the value as milliseconds: "7200000" gives 2.0
                // hours. Non-numeric text adds neither label.
                float uptime_hours = Float.parseFloat(xmlchars) / (60.0f * 60.0f * 1000.0f);
                logger_info_panel.add(new Label(label), "4, 4");
                logger_info_panel.add(new Label(uptime_hours + " hours"), "5, 4");
              } catch (NumberFormatException e)
              {
              }
            }

	    if (ops[STARTTIME])
	    {
	      String label = "Last reset time: ";
	      try {
		// Treats the value as seconds since 1970: "60" becomes 60000 ms and is shown as 1 Jan 1970
		// 00:01:00 GMT. Non-numeric text is shown as it came.
		long tstamp = Long.parseLong(xmlchars) * 1000;
		xmlchars = new Date(tstamp).toGMTString();
	      } catch (NumberFormatException e) { }

	      logger_info_panel.add(new Label(label), "4, 3");
	      logger_info_panel.add(new Label(xmlchars), "5, 3");
	    }
	    if (ops[LOGGERTIME])
	    {
	      String label = "Logger Internal Time: ";

	      try {
		long tstamp = Long.parseLong(xmlchars) * 1000;
		xmlchars = new Date(tstamp).toGMTString();
	      } catch (NumberFormatException e) { }
	      logger_info_panel.add(new Label(label), "1, 4");
	      logger_info_panel.add(new Label(xmlchars), "2, 4");
	    }
	    if (ops[OSVER])
	    {
	      logger_info_panel.add(new Label("OS version: "), "4, 2");
	      logger_info_panel.add(new Label(xmlchars), "5, 2");
	    }
	    if (ops[FWVER])
	    {
	      logger_info_panel.add(new Label("Firmware Version: "), "1, 3");
	      logger_info_panel.add(new Label(xmlchars), "2, 3");

	    }
	  } 

	  // First line of actual config info
	
	  else // ID and other operations here added in loop
	  {
	    // upload URLs

	    if (ops[CFGURL])
	    {
	      logger_config_panel.add(new Label("Config URL:"), "1, 2");
	      // The field's action command is the command prefix, so pressing Enter sends the prefix
	      // plus the encoded new text.
	      logger_config_panel.add(makeTextField(xmlchars, 50, "LOGGER=&LOGGER&CFGURL="), "2, 2, 3, 2, l, c");
	    }

	    if (ops[LOGURL])
	    {
	      logger_config_panel.add(new Label("Data URL:"), "1, 3");
	      logger_config_panel.add(makeTextField(xmlchars, 50, "LOGGER=&LOGGER&LOGURL="), "2, 3, 3, 3, l, c");
	    }



	    if (ops[CRON])
	    {
	      logger_config_panel.add(new Label("Upload schedule 1:"), "5, 2");
	      // pass the basic command on to the listener to keep things
	      // logically in one place.
	      logger_config_panel.add(makeTextField(xmlchars, 50, "LOGGER=&LOGGER&CRON="), "6, 2, 7, 2, l, c");
	    }
	    if (ops[CRON1])
	    {
	      logger_config_panel.add(new Label("Upload schedule 2:"), "5, 3");
	      logger_config_panel.add(makeTextField(xmlchars, 50, "LOGGER=&LOGGER&CRON1="), "6, 3, 7, 3, l, c");
	    }
	    if (ops[USINGCRON])
	    {
	      logger_config_panel.add(new Label("Current schedule:"), "5, 4");
	      logger_config_panel.add(makeTextField(xmlchars, 50, "LOGGER=&LOGGER&USINGCRON="), "6, 4, 7, 4, l, c");
	    }


	    // ethernet - phone

	    if (ops[IP])
	    {
	      String labelstr = "IP Adr / Subnet:";
              // Records the logger's address for the monitor thread's source filter.
              current_ip_addr = xmlchars;
	      logger_config_panel.add(new Label(labelstr), "1, 6");

	      JTextField tf = new JTextField(xmlchars, 20);
	      // The IP field uses the network listener, so submitting it sends IP, subnet, gateway and
	      // both DNS values together.
	      tf.addActionListener(text_listener_ip);
	      logger_config_panel.add(tf, "2, 6, left, c");
	    }

	    if (ops[SUB])
	    {
	      subnet_text_field = new JTextField(xmlchars, 20);
	      logger_config_panel.add(subnet_text_field, "3, 6, left, c");
	    }

	    if (ops[GATE])
	    {
	      logger_config_panel.add(new Label("Gateway IP:"), "5, 6");
	      gateway_text_field = new JTextField(xmlchars, 20);
	      logger_config_panel.add(gateway_text_field, "6, 6, left, c");
	    }

	    if (ops[DHCP])
	    {
	      logger_config_panel.add(new Label("DHCP Server:"), "5, 7");
	      logger_config_panel.add(new Label(xmlchars),"6, 7, left, c");
	    }

	    if (ops[DNS1])
	    {
	      logger_config_panel.add(new Label("DNS Servers:"), "1, 7");
	      dns1_text_field = new JTextField(xmlchars, 20);
	      logger_config_panel.add(dns1_text_field, "2, 7, l, c");
	    }
	    if (ops[DNS2])
	    {
	      dns2_text_field = new JTextField(xmlchars, 20);
	      logger_config_panel.add(dns2_text_field, "3, 7, l, c");
	    }

	    if (ops[PRXSV])
	    {
	      logger_config_panel.add(new Label("Proxy Server / Port:"), "1, 9");
	      logger_config_panel.add(makeTextField(xmlchars, 8, "LOGGER=&LOGGER&PRXSV="), "2, 9, l, c");
	    }

	    if (ops[PRXPT])
	    {
	      logger_config_panel.add(makeTextField(xmlchars, 3, "LOGGER=&LOGGER&PRXPT="), "2, 9, r, c");
	    }

            if (ops[PRXAUTH])
            {
              logger_config_panel.add(new Label("Proxy Auth:"), "5, 9, l, c");
	      logger_config_panel.add(makeTextField(xmlchars, 10, "LOGGER=&LOGGER&PRXAUTH="), "6, 9, f, c");
            }

            if (ops[PPP_PHONE])
            {
              logger_config_panel.add(makeTextField(xmlchars, 9, "LOGGER=&LOGGER&PPP_PHONE="),
                  "2, 12, l, c");
            }


	    // ppp dial

            if (ops[PPP])
            {
              // Only the four values yes, no, true and false add controls. The first two offer
              // "Release" (PPP=auto), and the last two offer forcing phone or Ethernet.
              if (xmlchars.equals("yes")) {
                logger_config_panel.add(new Label("Comm: Only Phone"), "1, 11");
                Button commbut = new Button("Release");
                logger_config_panel.add(commbut, "2, 11, l, c");
                commbut.setActionCommand("LOGGER=&LOGGER&PPP=auto");
                commbut.addActionListener(button_listener);
              }
              else if (xmlchars.equals("no")) {
                logger_config_panel.add(new Label("Comm: Only Ethernet"), "1, 11");
                Button commbut = new Button("Release");
                logger_config_panel.add(commbut, "2, 11, l, c");
                commbut.setActionCommand("LOGGER=&LOGGER&PPP=auto");
                commbut.addActionListener(button_listener);
              }
              else if (xmlchars.equals("true")) {
                
                logger_config_panel.add(new Label("Comm: Phone"), "1, 11");
                Button commbut = new Button("Phone Only");
                logger_config_panel.add(commbut, "2, 11, l, c");
                commbut.setActionCommand("LOGGER=&LOGGER&PPP=yes");
                commbut.addActionListener(button_listener);
                commbut = new Button("Ethernet Only");
                logger_config_panel.add(commbut, "3, 11, l, c");
                commbut.setActionCommand("LOGGER=&LOGGER&PPP=no");
                commbut.addActionListener(button_listener);
              }
              else if (xmlchars.equals("false")) {
                logger_config_panel.add(new Label("Comm: Ethernet"), "1, 11");
                Button commbut = new Button("Phone Only");
                logger_config_panel.add(commbut, "2, 11, l, c");
                commbut.setActionCommand("LOGGER=&LOGGER&PPP=yes");
                commbut.addActionListener(button_listener);
                commbut = new Button("Ethernet Only");
                logger_config_panel.add(commbut, "3, 11, l, c");
                commbut.setActionCommand("LOGGER=&LOGGER&PPP=no");
                commbut.addActionListener(button_listener);
                
              }
            }


	    if (ops[PPP_ID])
	    {
	      logger_config_panel.add(new Label("Phone # / ID / PWD:"), "1, 12");
	      logger_config_panel.add(makeTextField(xmlchars, 7, "LOGGER=&LOGGER&PPP_ID="), "3, 12, l, c");
	    }

	    if (ops[PPP_PWD])
	    {
	      logger_config_panel.add(makeTextField(xmlchars, 7, "LOGGER=&LOGGER&PPP_PWD="), "3, 12, r, c");
	    }

	    if (ops[PPP_DNS1])
	    {
	      logger_config_panel.add(new Label("Dialup DNS servers:"), "5, 12");
	      logger_config_panel.add(makeTextField(xmlchars, 8, "LOGGER=&LOGGER&PPP_DNS1="), "6, 12, l, c");
	    }
	    if (ops[PPP_DNS2])
	    {
	      logger_config_panel.add(makeTextField(xmlchars, 8, "LOGGER=&LOGGER&PPP_DNS2="), "7, 12, l, c");
	    }


            if (ops[EXT])
            {
              logger_config_panel.add(new Label("Extension Config:"), "1, 16");
              logger_config_panel.add(makeTextField(xmlchars, 50, "LOGGER=&LOGGER&EXT="), "2, 16, 3, 16, l, c");
            }

            if (ops[BC])
            {
              logger_config_panel.add(new Label("Enable Broadcast:"), "5, 16");
              logger_config_panel.add(makeTextField(xmlchars, 30, "LOGGER=&LOGGER&BC="), "6, 16, l, c");
            }

            if (ops[CMT_CFG])
            {
              logger_config_panel.add(new Label("Cfg Committed: " + xmlchars), "5, 5");
            }

	    // remote monitor

	    if (ops[REMMON_IP])
	    {
	      String labelstr = "Remote Monitor IP:";
	      Panel remmon_panel = new Panel();

	      Button new_button = new Button(labelstr);
	      new_button.addActionListener(button_listener);
	      // The button asks the logger to send monitor output to this machine's own address. If
	      // the local host cannot be resolved, the button keeps its label as its command.
	      try {
		new_button.setActionCommand("LOGGER=&LOGGER&REMMON_IP=" +
		    InetAddress.getLocalHost().getHostAddress());
	      } catch (Exception e) { System.out.println(e); }

	      logger_config_panel.add(new_button, "1, 15");

	      new_button = new Button("Cancel Remote Monitor");
	      new_button.addActionListener(button_listener);
	      // An empty REMMON_IP value clears the monitor address. Note that this button is added at
	      // "3, 15" after the text field.
	      new_button.setActionCommand("LOGGER=&LOGGER&REMMON_IP=");
	      logger_config_panel.add(makeTextField(xmlchars, 10, "LOGGER=&LOGGER&REMMON_IP="),
		  "2, 15");
	      logger_config_panel.add(new_button, "3, 15");
	    }

	  } // ID, etc
	}

      } // LOGGER
      else if (ops[RDR])
      {
	// ID must come before the other fields of a device, since it creates the panel they are added
	// to and sets lastid for their commands.
	if (ops[ID])
        {
	  // start a new panel
	  device_panel = new Panel(new TableLayout(device_config_size));

	  lastid = xmlchars;
        }

        // Either SID or S sets the short ID. It must precede POL to decide the tab slot, and
        // non-numeric text gives 0.
        if (ops[SID] || ops[S])
        {

	  try
	  {
	    short_id = Integer.parseInt(xmlchars);
	  }
	  catch (NumberFormatException e)
	  {
	    short_id = 0;
	  }

	  device_panel.add(new Label("Short ID:"), "4, 1");
	  device_panel.add(new Label(xmlchars), "5, 1");

	}


        if (ops[BR])
        {
	  device_panel.add(new Label("Branch:"), "4, 2");
	  device_panel.add(new Label(xmlchars), "5, 2");
	}

	if (ops[CRON])
	{
	  device_panel.add(new Label("Schedule:"), "1, 1, left, top");
	  device_panel.add(makeTextField(xmlchars, 50, "RDR=&RDR&ID=" + lastid + "&CRON="), "2, 1, left, c");
	}

	if (ops[POL])
	{
	  device_panel.add(new Label("Policy:"), "1, 2");
	  device_panel.add(makePolicySelector(xmlchars,
		"RDR=&RDR&ID=" + lastid + "&POL="), "2, 2, left, c");
          // register the device panel under its short ID
          if (short_id > 0 && short_id < device_panels.length)
          {
            device_panels[short_id] = device_panel;
            device_panel_names[short_id] = lastid;
          }

	}

        // VAL after POL still shows, because the slot holds a reference to the same panel object.
        if (ops[VAL])
        {
	  device_panel.add(new Label("Value:"), "1, 3");
	  device_panel.add(new Label(xmlchars), "2, 3");
        }


      }
      // Cleared so the next element's text does not inherit this value.
      xmlchars = null;
      return result;

    } // doCharacters

    private JTextField makeTextField(String val, int maxlen, String command)
    {
      JTextField tf = new JTextField(val, maxlen);
      tf.setActionCommand(command);
      tf.addActionListener(text_listener);

      return tf;
    }

    private JComboBox makePolicySelector(String def_val, String command)
    {
      JComboBox jcmb = new JComboBox(policies);
      // The default is selected before the listener is attached, so building the combo sends no
      // command.
      jcmb.setSelectedItem(def_val);
      jcmb.setActionCommand(command);
      jcmb.addActionListener(policy_listener);

      return jcmb;
    }



  }; // xmlParser

  /**
   * Background receiver started once by showConfig. It listens on port 58323 and appends each
   * datagram's text to mon_screen when the sender is the logger whose IP came from the last
   * config.
   */
  class remmon extends Thread
  {
    boolean cont = true;
    DatagramSocket dgs = null;
    DatagramPacket dgp = null;

    public void run()
    {
      cont = true;
      System.out.println("Starting up dgreceive!!");
      byte[] buf = new byte[500];

      // The buffer and packet are shared by every receive, and the length is read from the packet
      // for each message.
      try {
	dgs = new DatagramSocket(58323);
	dgp = new DatagramPacket(buf, buf.length);
	while (cont)
	{

	  dgs.receive(dgp);
	  String ip = dgp.getAddress().getHostAddress();
	  String msg = new String(dgp.getData(), 0, dgp.getLength());
          // Datagrams from other addresses are dropped. Before any config sets current_ip_addr,
          // nothing matches.
          if (ip.equals(current_ip_addr)) {
            mon_screen.append(msg + "\n");
          }

	}

      } catch (IOException ioe)
      {
	System.out.println("remmon exception!!");
	System.out.println(ioe);
      }
      if (dgs != null)
	dgs.close();

    } // run

    /**
     * Closing the socket makes the blocked receive throw, which ends run. The flag alone would
     * only stop the loop after the next datagram.
     */
    public void quit()
    {
      if (dgs != null)
	dgs.close();
      cont = false;
    }
  }; // remmon
}
