/*
 * Each test but the last starts a fresh JVM through _host and _run, which run stubs/oRis.java with
 * the statements on standard input and return the merged console text. That host program starts
 * oRisJava as its child and sends it each input line as one statement. It prints each answer on
 * its own line and prints and echoes each callback with a "callback: " prefix. Port "0" lets the
 * system pick free ports. The console test instead runs JavaConsole.main in this JVM and reads its
 * window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.Test;

/* Runs oRisJava as the README starts it: through stubs/oRis.java, or on its own; JavaConsole's demo in this JVM. */
public class oRisJavaTest
{

  @Test
  public void answersStatementsOverTCP() throws Exception
  {
    String out = _host("TCP", "1 + 2\n\"hello\"\n3 > 2\nnew int[][] {{1, 2}, {3}}\nnull\nint x = 5;\nx * 2\n");
    // A true comparison answers 1, while null and the declaration answer empty lines.
    assertTrue(out, out.contains("Initialization ok\n3\nhello\n1\n[[1,2],[3]]\n\n\n10\n"));
  }

  @Test
  public void answersStatementsAndCallsOverUDP() throws Exception
  {
    String out = _host("UDP", "1 + 2\noRisJava.eval(\"ping\")\n");
    // The callback's echoed text "ping" becomes the statement's answer.
    assertTrue(out, out.contains("Initialization ok\n3\ncallback: ping\nping\n"));
  }

  @Test
  public void callsBackIntoTheHost() throws Exception
  {
    String out = _host("TCP", "oRisJava.intEval(\"41\") + 1\noRisJava.floatEval(\"2.5\") * 2\noRisJava.intEval(\"abc\")\n");
    // The host echoes "abc", parsing it fails, the exception text is printed and the answer is 0.
    assertTrue(out, out.contains("callback: 41\n42\ncallback: 2.5\n5.0\ncallback: abc\n"
      + "java.lang.NumberFormatException: For input string: \"abc\"\n0\n"));
  }

  @Test
  public void keepsObjectsUnderHandlesUntilTheLastUnref() throws Exception
  {
    String out = _host("TCP", "Object o = new StringBuffer(\"kept\");\nint id = oRisJava.ref(o);\n"
      + "oRisJava.ref(o) == id\noRisJava.unref(id);\noRisJava.access(id)\noRisJava.unref(id);\noRisJava.access(id)\n");
    // The second ref of the same object returns the same id, hence 1; after one of the two unrefs
    // access still yields "kept", after the second it answers an empty line.
    assertTrue(out, out.contains("Initialization ok\n\n\n1\n\nkept\n\n\n"));
  }

  @Test
  public void sendsTheHostAReferenceToAnObject() throws Exception
  {
    String out = _host("TCP", "Object o = new Object();\nint id = oRisJava.ref(o);\n"
      + "oRisJava.oRisRef(o).equals(\"Object oRisHost::execute{return(oRisRef(\" + id + \",false));}\")\n");
    // The handle id varies from run to run, so only digits are required.
    assertTrue(out, out.matches("(?s).*\ncallback: Object oRisHost::execute\\{return\\(oRisRef\\(\\d+,false\\)\\);\\}\n1\n.*"));
  }

  @Test
  public void printsToStandardOutputOrToTheWindow() throws Exception
  {
    String statements = "oRisJava.print(\"a\");\noRisJava.println(\"b\");\n1\n";
    String out = _host("TCP", statements, "false");
    assertTrue(out, out.contains("Initialization ok\na\nb\n\n1\n"));
    out = _host("TCP", statements, "true");
    // With "true" the printed text goes to the window, so standard output holds only the three
    // answers.
    assertEquals("\n\n1\n", out);
  }

  @Test
  public void servesTheNextStatementAfterOneThatFails() throws Exception
  {
    String out = _host("TCP", "foo(\n1 + 1\n");
    // Whatever the error text, it mentions "foo(", and the next statement is still answered.
    assertTrue(out, out.matches("(?s).*foo\\(.*\n\n2\n.*"));
  }

  @Test
  public void reportsTheEndAndStartErrors() throws Exception
  {
    String out = _host("TCP", "");
    // Empty input makes the host close the session at once; oRisJava must report it and still exit
    // with status 0.
    assertTrue(out, out.matches("(?s).*Initialization ok\noRisJava: Connection closed to oRis \\(localhost:\\d+\\)\n"));

    int port;
    // The port is bound and then released, so nothing listens on it when oRisJava tries to
    // connect.
    try (ServerSocket free = new ServerSocket(0))
    {
      port = free.getLocalPort();
    }
    out = _run("", "oRisJava", "me", "TCP", "localhost", "" + port);
    assertTrue(out, out.endsWith("oRisJava: Can't connect to oRis (localhost:" + port + ")\n"));

    String usage = "usage: java oRisJava <oRisInterface> TCP <hostname> <portnumber> [console(true/false)]\n";
    assertTrue(_run("", "oRisJava").startsWith(usage));
    // "TCPIP" is no known protocol, so it gets the usage text, as missing arguments do.
    assertTrue(_run("", "oRisJava", "me", "TCPIP", "localhost", "1").startsWith(usage));
  }

  @Test
  public void consoleDemoShowsBonjourAndACount() throws Exception
  {
    JavaConsole.main(new String[0]);
    for (java.awt.Frame frame : java.awt.Frame.getFrames())
    {
      if (frame instanceof JavaConsole && frame.isShowing())
      {
        JScrollPane pane = (JScrollPane)((JavaConsole)frame).getContentPane().getComponent(0);
        String expected = "Bonjour\n";
        // Expected text is "Bonjour" followed by 0 through 199, one per line.
        for (int i = 0; i < 200; i++) expected = expected + i + "\n";
        assertEquals(expected, ((JTextArea)pane.getViewport().getView()).getText());
        frame.dispose();
        return;
      }
    }
    fail("no console window");
  }

  private static String _host(String protocol, String statements, String... console) throws Exception
  {
    List<String> args = new ArrayList<String>(List.of("stubs/oRis.java", protocol, "0"));
    // UDP takes two ports, for the two directions.
    if (protocol.equals("UDP")) args.add("0");
    args.addAll(Arrays.asList(console));
    return(_run(statements, args.toArray(new String[0])));
  }

  /* runs java with the README's class path; it must end by itself, with status 0 */
  private static String _run(String input, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
      "-cp", "target/classes:target/lib/*"));
    cmd.addAll(Arrays.asList(args));
    File out = File.createTempFile("oRisJava", ".out");
    out.deleteOnExit();
    // Standard error is merged so error messages appear in the returned text.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    try (OutputStream in = p.getOutputStream())
    {
      // Closing standard input ends the host's reading loop, which makes it shut oRisJava down.
      in.write(input.getBytes());
    }
    boolean ended = p.waitFor(60, TimeUnit.SECONDS);
    // On timeout the host's children are killed first, so that the oRisJava process does not
    // outlive the host.
    if (!ended) p.descendants().forEach(ProcessHandle::destroyForcibly);
    p.destroyForcibly();
    String text = Files.readString(out.toPath());
    // The output is read before the checks so that a failure shows it.
    assertTrue(text, ended);
    assertEquals(text, 0, p.exitValue());
    return(text);
  }
}
