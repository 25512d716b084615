/*
 * LoggerStub: a plain stand-in for the data logger device, so that logrcfg can be tried and tested
 * where no logger is at hand. One process stands in for one logger per id given on the command
 * line: java -cp stubs/target/classes LoggerStub 00:50:C2:00:00:01 00:50:C2:00:00:02
 * It answers discovery and commands on UDP 58324 the way logrcfg expects a logger to, holds each
 * logger's settings and its readers, and sends remote monitor lines where a logger is asked to.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoggerStub
{
  static final int COMMAND_PORT = 58324;
  static final int ANSWER_PORT = 58325;
  static final int MONITOR_PORT = 58323;
  static final List<String> FLAGS = Arrays.asList("OVRD", "SENDCFG", "FORCEUP", "TOOBER", "REBOOT");

  final String id;
  long start = System.currentTimeMillis();
  int answers = 0;
  /** The settings in the order the LOGGER answer lists them; the clock values are filled in then. */
  final Map<String, String> settings = new LinkedHashMap<>();
  final List<Map<String, String>> readers = new ArrayList<>();

  LoggerStub(String id, String ip)
  {
    this.id = id;
    String[][] initial = {
        { "ID", id }, { "FWVER", "2.4.1" }, { "OSVER", "1.9" }, { "UPTIME", "" }, { "STARTTIME", "" },
        { "LOGGERTIME", "" }, { "CFGURL", "http://cfg.example/logger/cfg" },
        { "LOGURL", "http://cfg.example/logger/data" }, { "CRON", "0 * * * *" }, { "CRON1", "30 * * * *" },
        { "USINGCRON", "0 * * * *" }, { "IP", ip }, { "SUB", "255.255.255.0" }, { "GATE", "169.254.58.254" },
        { "DHCP", "169.254.58.254" }, { "DNS1", "169.254.58.254" }, { "DNS2", "" }, { "PRXSV", "" },
        { "PRXPT", "" }, { "PRXAUTH", "" }, { "PPP", "false" }, { "PPP_PHONE", "" }, { "PPP_ID", "" },
        { "PPP_PWD", "" }, { "PPP_DNS1", "" }, { "PPP_DNS2", "" }, { "EXT", "" }, { "BC", "0" },
        { "CMT_CFG", "clear" }, { "REMMON_IP", "" } };
    for (String[] setting : initial)
      settings.put(setting[0], setting[1]);
    String[][] attached = { { "3", "1", "CHANGE" }, { "1", "1", "ALL" }, { "2", "2", "AVERAGE_ALL" } };
    for (String[] reader : attached)
    {
      Map<String, String> r = new LinkedHashMap<>();
      r.put("ID", id.replace(":", "") + "-" + reader[0]);
      r.put("SID", reader[0]);
      r.put("BR", reader[1]);
      r.put("CRON", "*/15 * * * *");
      r.put("POL", reader[2]);
      r.put("VAL", "");
      readers.add(r);
    }
  }

  public static void main(String[] ids) throws IOException
  {
    String ip = InetAddress.getLocalHost().getHostAddress();
    List<LoggerStub> loggers = new ArrayList<>();
    for (String id : ids)
      loggers.add(new LoggerStub(id, ip));
    DatagramSocket socket = new DatagramSocket(COMMAND_PORT);
    Thread monitor = new Thread(() -> monitor(socket, loggers));
    monitor.setDaemon(true);
    monitor.start();
    System.out.println("LoggerStub listening on UDP " + COMMAND_PORT + " for " + loggers.size() + " loggers");
    byte[] buf = new byte[5000];
    for (;;)
    {
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      socket.receive(p);
      String msg = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
      System.out.println("from " + p.getAddress().getHostAddress() + ": " + msg);
      try
      {
        for (LoggerStub logger : loggers)
        {
          if (msg.equals("WCS?"))
            send(socket, logger.id, p.getAddress(), ANSWER_PORT);
          else if (msg.startsWith(logger.id) && logger.command(msg.substring(logger.id.length())))
          {
            send(socket, logger.loggerXml(), p.getAddress(), ANSWER_PORT);
            send(socket, logger.readersXml(), p.getAddress(), ANSWER_PORT);
          }
        }
      }
      catch (RuntimeException e)
      {
        System.out.println(e);
      }
    }
  }

  static synchronized void send(DatagramSocket socket, String text, InetAddress to, int port) throws IOException
  {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    socket.send(new DatagramPacket(data, data.length, to, port));
  }

  /**
   * Carries out the fields of one command. "RDR" fields address the reader named by the ID field;
   * all others address the logger. Returns false when the command asks for a reboot, which gets no
   * answer.
   */
  synchronized boolean command(String cmd)
  {
    Map<String, String> target = settings;
    boolean reboot = false;
    for (String field : cmd.split("&"))
    {
      int eq = field.indexOf('=');
      String key = eq < 0 ? field : field.substring(0, eq);
      String value = eq < 0 ? "" : URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8);
      if (key.equals("RDR"))
        target = null;
      else if (key.equals("ID") && target == null)
        target = readers.stream().filter(r -> r.get("ID").equals(value)).findFirst().orElse(null);
      else if (FLAGS.contains(key))
      {
        System.out.println(id + " flag " + key + "=" + value);
        reboot |= key.equals("REBOOT");
      }
      else if (target != null && target.containsKey(key) && !key.equals("ID"))
        // PPP=auto releases a forced line; with no modem here the dial-up link is then down.
        target.put(key, key.equals("PPP") && value.equals("auto") ? "false" : value);
    }
    if (reboot)
      start = System.currentTimeMillis();
    return !reboot;
  }

  synchronized String loggerXml()
  {
    long now = System.currentTimeMillis();
    settings.put("UPTIME", "" + (now - start));
    settings.put("STARTTIME", "" + start / 1000);
    settings.put("LOGGERTIME", "" + now / 1000);
    return "<LOGGER>" + elements(settings) + "</LOGGER>";
  }

  /** Each answer takes a new reading of every reader. */
  synchronized String readersXml()
  {
    answers++;
    StringBuilder xml = new StringBuilder("<RDRS>");
    for (Map<String, String> r : readers)
    {
      r.put("VAL", String.format("%.1f", 20 + Integer.parseInt(r.get("SID")) + (answers % 10) / 10.0));
      xml.append("<RDR>").append(elements(r)).append("</RDR>");
    }
    return xml.append("</RDRS>").toString();
  }

  static String elements(Map<String, String> values)
  {
    StringBuilder xml = new StringBuilder();
    values.forEach((key, value) -> xml.append('<').append(key).append('>')
        .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
        .append("</").append(key).append('>'));
    return xml.toString();
  }

  /** About once a second, each logger whose REMMON_IP holds an address sends it a monitor line. */
  static void monitor(DatagramSocket socket, List<LoggerStub> loggers)
  {
    for (;;)
    {
      try
      {
        Thread.sleep(1000);
        for (LoggerStub logger : loggers)
        {
          String to, line;
          synchronized (logger)
          {
            to = logger.settings.get("REMMON_IP");
            line = logger.id + " up " + (System.currentTimeMillis() - logger.start) + " ms";
          }
          if (!to.isEmpty())
            send(socket, line, InetAddress.getByName(to), MONITOR_PORT);
        }
      }
      catch (Exception e)
      {
        System.out.println(e);
      }
    }
  }
}
