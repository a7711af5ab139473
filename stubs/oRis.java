// A plain stand-in for the oRis host program, which can't be had here; it runs no oRis code.
// It binds, starts oRisJava as a child process and plays the host's part of its protocol:
// each line of standard input is sent as one Java statement and its answer printed on a line,
// and each call back from oRisJava is printed and answered with its own text.
// Usage: java -cp "target/classes:target/lib/*" stubs/oRis.java TCP <port> [true|false]
//        java -cp "target/classes:target/lib/*" stubs/oRis.java UDP <portTo> <portFrom> [true|false]
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class oRis
{

  public static void main(String args[]) throws Exception
  {
    boolean udp = args[0].equals("UDP");
    int nbPorts = udp ? 2 : 1;
    List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"), "oRisJava", "oRisHost", args[0], "localhost"));
    Channel commands;
    Channel callbacks;
    Process child;
    Socket session = null;
    if (udp)
    {
      DatagramSocket to = new DatagramSocket(Integer.parseInt(args[1]));
      DatagramSocket from = new DatagramSocket(Integer.parseInt(args[2]));
      cmd.add("" + to.getLocalPort());
      cmd.add("" + from.getLocalPort());
      child = _start(cmd, args, nbPorts);
      commands = new UDPChannel(to);
      callbacks = new UDPChannel(from);
      commands.read(); /* "oRis to Java" */
      callbacks.read(); /* "Java to oRis" */
    }
    else
    {
      ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
      cmd.add("" + server.getLocalPort());
      child = _start(cmd, args, nbPorts);
      session = server.accept();
      commands = new TCPChannel(session);
      callbacks = new TCPChannel(server.accept());
    }

    Thread callbackServer = new Thread(() ->
    {
      try
      {
        while (true)
        {
          String request = callbacks.read();
          System.out.println("callback: " + request);
          callbacks.write(request);
        }
      }
      catch(IOException e) {}
    });
    callbackServer.setDaemon(true);
    callbackServer.start();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null)
    {
      commands.write(line);
      System.out.println(commands.read());
    }

    if (udp) child.destroy();
    else session.close();
    int status = child.waitFor();
    System.exit(udp ? 0 : status);
  }

  private static Process _start(List<String> cmd, String args[], int nbPorts) throws IOException
  {
    if (args.length > nbPorts + 1) cmd.add(args[nbPorts + 1]);
    return(new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.INHERIT)
      .redirectError(ProcessBuilder.Redirect.INHERIT).start());
  }

  private interface Channel
  {

    public String read() throws IOException;

    public void write(String s) throws IOException;

  }

  /* int length + 1, the bytes, a 0 byte: as oRisJava's TCPInOut reads and writes them */
  private static class TCPChannel implements Channel
  {

    public TCPChannel(Socket socket) throws IOException
    {
      _in = new DataInputStream(socket.getInputStream());
      _out = new DataOutputStream(socket.getOutputStream());
    }

    public String read() throws IOException
    {
      byte data[] = new byte[_in.readInt() - 1];
      _in.readFully(data);
      _in.readByte();
      return(new String(data));
    }

    public void write(String s) throws IOException
    {
      byte data[] = s.getBytes();
      _out.writeInt(data.length + 1);
      _out.write(data);
      _out.writeByte(0);
      _out.flush();
    }

    private DataInputStream _in;
    private DataOutputStream _out;
  }

  /* the bytes and a 0 byte, answered to where the last datagram came from */
  private static class UDPChannel implements Channel
  {

    public UDPChannel(DatagramSocket socket)
    {
      _socket = socket;
    }

    public String read() throws IOException
    {
      DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
      _socket.receive(packet);
      _peer = packet.getSocketAddress();
      return(new String(packet.getData(), 0, packet.getLength() - 1));
    }

    public void write(String s) throws IOException
    {
      byte data[] = (s + "\0").getBytes();
      _socket.send(new DatagramPacket(data, data.length, _peer));
    }

    private DatagramSocket _socket;
    private SocketAddress _peer;
  }
}
