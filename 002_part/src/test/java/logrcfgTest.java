/*
 * Runs GUI tests against a single logrcfg started once through its main, finding AWT and Swing
 * components by walking container trees and firing their events directly. Every test shares the
 * static app, and the methods run in name order, so each step depends on the state left by earlier
 * ones. l1 scans, l2 opens a logger's panels, l3 to l6 change settings on them, l7 resets the
 * logger and removes the panels, and l8 rescans and reopens the logger. The status text and
 * component contents are read back after each event, because the event's listeners have already
 * run when the event call returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.net.NetworkInterface;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives one logrcfg, started through its own main, against the two stand-in loggers that
 * stubs/lognet starts. logrcfg broadcasts, so it must run inside the namespace lgpc.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class logrcfgTest
{
  /**
   * The logger id expected from discovery; both discovered loggers report LOGGER_IP.
   */
  static final String LOGGER = "00:50:C2:00:00:01";
  static final String LOGGER_IP = "169.254.58.2";
  /**
   * Set once in start and shared by every test.
   */
  static logrcfg app;

  @BeforeClass
  public static void start() throws Exception
  {
    // Fails at once with a hint when the lgpc0 interface is missing, instead of timing out on
    // broadcasts.
    assertNotNull("run inside the namespace lgpc (stubs/lognet up, see the README)",
        NetworkInterface.getByName("lgpc0"));
    logrcfg.main(new String[0]);
    app = logrcfg.theApp;
  }

  /**
   * Depth-first collection in component order, with a parent placed before its children.
   */
  static <T extends Component> List<T> all(Container c, Class<T> type)
  {
    List<T> found = new ArrayList<>();
    for (Component child : c.getComponents())
    {
      if (type.isInstance(child))
        found.add(type.cast(child));
      // A matching container is both collected and searched, so nested matches are also found.
      if (child instanceof Container)
        found.addAll(all((Container) child, type));
    }
    return found;
  }

  /**
   * Returns null for other component types, so they never match a caption.
   */
  static String text(Component c)
  {
    if (c instanceof Label)
      return ((Label) c).getText();
    if (c instanceof Button)
      return ((Button) c).getLabel();
    if (c instanceof JTextComponent)
      return ((JTextComponent) c).getText();
    return null;
  }

  /** The component placed right after the label or button with this text. */
  static Component after(Container c, String caption)
  {
    Component[] children = c.getComponents();
    // Stops one short of the end so that i + 1 stays in range; only direct children of c are
    // searched.
    for (int i = 0; i < children.length - 1; i++)
      if ((children[i] instanceof Label || children[i] instanceof Button) && caption.equals(text(children[i])))
        return children[i + 1];
    throw new AssertionError("no " + caption);
  }

  /**
   * Returns the first button with this label in depth-first order.
   */
  static Button button(Container c, String label)
  {
    for (Button b : all(c, Button.class))
      if (b.getLabel().equals(label))
        return b;
    throw new AssertionError("no button " + label);
  }

  static void press(Button b)
  {
    // dispatchEvent delivers the action synchronously, so the listeners have finished when press
    // returns.
    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
  }

  static String status()
  {
    // The status panel holds the one ColoredLabel, the current status.
    return all(app.main_window, logrcfg.ColoredLabel.class).get(0).getText();
  }

  /**
   * An empty status afterwards means that the query produced no error message.
   */
  static void showLogger(String id)
  {
    for (logrcfg.cwButton b : all(app.loggers_panel, logrcfg.cwButton.class))
      if (b.label1.getText().equals(id))
        press(b);
    assertEquals("", status());
  }

  static boolean hasLabel(Container c, String text)
  {
    return all(c, Label.class).stream().anyMatch(l -> l.getText().equals(text));
  }

  @Test
  public void l1FindsLoggersAndRescans()
  {
    // The second pass presses Rescan and must find the same two loggers.
    for (int scan = 0; scan < 2; scan++)
    {
      if (scan > 0)
        press(app.bfind);
      List<String> found = new ArrayList<>();
      for (logrcfg.cwButton b : all(app.loggers_panel, logrcfg.cwButton.class))
        found.add(b.label1.getText() + " " + b.getLabel());
      // Sorting makes the check independent of the order in which answers arrive.
      found.sort(null);
      assertEquals(List.of(LOGGER + " " + LOGGER_IP, "00:50:C2:00:00:02 " + LOGGER_IP), found);
    }
  }

  @Test
  public void l1TimesOutForUnknownLogger()
  {
    // An inner cwButton built by hand with an id that no logger answers to, so the query can only
    // time out.
    logrcfg.cwButton b = app.new cwButton("00:50:C2:00:00:99", LOGGER_IP, LOGGER_IP);
    b.setActionCommand("config 00:50:C2:00:00:99");
    b.addActionListener(app.button_listener);
    press(b);
    assertEquals("Timed out without finding anything...", status());
  }

  @Test
  public void l2ShowsConfiguration() throws Exception
  {
    showLogger(LOGGER);
    Panel info = app.logger_info_panel;
    assertEquals(LOGGER, text(after(info, "ID: ")));
    assertEquals("2.4.1", text(after(info, "Firmware Version: ")));
    assertEquals("1.9", text(after(info, "OS version: ")));
    assertTrue(text(after(info, "Up Time: ")).endsWith(" hours"));
    // The logger's clock started before this test, so its last reset lies before its own time.
    SimpleDateFormat gmt = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    // Both dates use the "d MMM yyyy HH:mm:ss GMT" form, parsed in GMT with a US locale.
    long reset = gmt.parse(text(after(info, "Last reset time: "))).getTime();
    long now = gmt.parse(text(after(info, "Logger Internal Time: "))).getTime();
    // The logger's reported time must lie within a minute of this machine's clock.
    assertTrue(Math.abs(System.currentTimeMillis() - now) < 60000);
    assertTrue(reset < now);
    assertEquals("http://cfg.example/logger/cfg", text(after(app.logger_config_panel, "Config URL:")));
    // The device tabs come in short-ID order, from short ID 1.
    assertEquals(3, app.devices_config_panel.getTabCount());
    // Tab titles are the reader IDs: the logger id without colons, followed by the short ID.
    assertArrayEquals(new String[] { "0050C2000001-1", "0050C2000001-2", "0050C2000001-3" },
        new String[] { app.devices_config_panel.getTitleAt(0), app.devices_config_panel.getTitleAt(1),
            app.devices_config_panel.getTitleAt(2) });
  }

  @Test
  public void l3EnterSendsFieldUrlEncoded()
  {
    // Depends on l2 having shown this logger's config panel.
    JTextField url = (JTextField) after(app.logger_config_panel, "Config URL:");
    url.setText("http://cfg.example/a b&c=1");
    url.postActionEvent();
    assertEquals("", status());
    assertEquals("http://cfg.example/a b&c=1", text(after(app.logger_config_panel, "Config URL:")));
  }

  @Test
  public void l4IpSendsNetworkSettings()
  {
    // The subnet is not sent by itself; pressing Enter in the IP field sends it with the IP.
    app.subnet_text_field.setText("255.255.0.0");
    ((JTextField) after(app.logger_config_panel, "IP Adr / Subnet:")).postActionEvent();
    assertEquals("255.255.0.0", app.subnet_text_field.getText());
    assertEquals(LOGGER_IP, text(after(app.logger_config_panel, "IP Adr / Subnet:")));
  }

  @Test
  public void l5ChangesDeviceAndKeepsItsTab()
  {
    Panel device = (Panel) app.devices_config_panel.getComponentAt(1);
    all(device, JComboBox.class).get(0).setSelectedItem("DELTA_CHANGE");
    // Changing the selection rebuilds the tabs, so the panel is fetched again instead of reusing
    // the old reference.
    device = (Panel) app.devices_config_panel.getComponentAt(1);
    // The rebuild must leave the same tab, index 1, selected.
    assertEquals(1, app.devices_config_panel.getSelectedIndex());
    assertEquals("DELTA_CHANGE", all(device, JComboBox.class).get(0).getSelectedItem());

    // The first text field on the device panel holds its schedule.
    JTextField schedule = all(device, JTextField.class).get(0);
    schedule.setText("5 * * * *");
    schedule.postActionEvent();
    device = (Panel) app.devices_config_panel.getComponentAt(1);
    assertEquals(1, app.devices_config_panel.getSelectedIndex());
    assertEquals("5 * * * *", all(device, JTextField.class).get(0).getText());
  }

  @Test
  public void l6Buttons()
  {
    // Commit and Uncommit refresh the config panel, whose committed label must show the new state.
    press(button(app.logger_config_panel, "Commit"));
    assertTrue(hasLabel(app.logger_config_panel, "Cfg Committed: commit"));
    press(button(app.logger_config_panel, "Uncommit"));
    assertTrue(hasLabel(app.logger_config_panel, "Cfg Committed: clear"));

    // Kept so that a replaced panel can be detected after Force Upload.
    Panel before = app.logger_config_panel;
    press(button(app.logger_info_panel, "Force Upload"));
    assertEquals("", status());
    assertTrue(before != app.logger_config_panel);

    // Phone Only and Release switch the Comm label between the forced phone line and Ethernet.
    assertTrue(hasLabel(app.logger_config_panel, "Comm: Ethernet"));
    press(button(app.logger_config_panel, "Phone Only"));
    assertTrue(hasLabel(app.logger_config_panel, "Comm: Only Phone"));
    press(button(app.logger_config_panel, "Release"));
    assertTrue(hasLabel(app.logger_config_panel, "Comm: Ethernet"));
  }

  @Test
  public void l7ResetRemovesConfigDisplay()
  {
    press(button(app.logger_info_panel, "Reset"));
    assertEquals("Resetting logger - please refresh later", status());
    // After a reset, all three panels are detached from the window.
    assertNull(app.logger_info_panel.getParent());
    assertNull(app.logger_config_panel.getParent());
    assertNull(app.devices_config_panel.getParent());
  }

  @Test
  public void l8RemoteMonitor() throws Exception
  {
    // A Rescan replaces the loggers panel, which must show the monitor again.
    press(app.bfind);
    // The reset in l7 removed the logger display, so the logger is opened again.
    showLogger(LOGGER);
    assertTrue(app.mon_screen.isShowing());
    press(button(app.logger_config_panel, "Remote Monitor IP:"));
    // Monitor lines arrive about once a second; this waits up to 5 s, 50 times 100 ms.
    for (int i = 0; i < 50 && !app.mon_screen.getText().contains(LOGGER + " up "); i++)
      Thread.sleep(100);
    assertTrue(app.mon_screen.getText(), app.mon_screen.getText().contains(LOGGER + " up "));

    press(button(app.logger_config_panel, "Cancel Remote Monitor"));
    assertEquals("", text(after(app.logger_config_panel, "Remote Monitor IP:")));
    String shown = app.mon_screen.getText();
    // 2.5 s covers more than two monitor intervals, so an unchanged screen shows that sending has
    // stopped.
    Thread.sleep(2500);
    assertEquals(shown, app.mon_screen.getText());
  }

  @Test
  public void l9ClosingTheWindowEndsTheProgram()
  {
    // A one-element array lets the anonymous SecurityManager record the exit status.
    int[] exit = { -1 };
    // Every other permission is allowed; an exit records its status and throws, so the test JVM
    // keeps running.
    System.setSecurityManager(new SecurityManager()
    {
      public void checkPermission(Permission p)
      {
      }

      public void checkExit(int status)
      {
        exit[0] = status;
        throw new SecurityException("exit " + status);
      }
    });
    try
    {
      app.main_window.dispatchEvent(new WindowEvent(app.main_window, WindowEvent.WINDOW_CLOSING));
    }
    catch (SecurityException e)
    {
    }
    finally
    {
      // Removes the manager even when the close throws, so later code can exit normally.
      System.setSecurityManager(null);
    }
    assertEquals(0, exit[0]);
    // The window must be disposed as well as the exit requested with status 0.
    assertFalse(app.main_window.isDisplayable());
  }
}
