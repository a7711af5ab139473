/*
 * Bridges an oRis process and a BeanShell interpreter through two message channels, each over TCP
 * or UDP. `main` parses the arguments, opens the channels in `_init`, and then loops in
 * `_waitCommands`: it reads a script from `_fromORis`, evaluates it, and writes the printed result
 * back. Java code can call into oRis the other way through `eval` on `_toORis`. Java objects are
 * handed to oRis as integer ids, counted in `_objects` by `ref`/`unref` and looked up with
 * `access`. Errors are written to the shared `_console`, so `_console` must be set before anything
 * that can fail is called.
 */
import bsh.Interpreter;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.Socket;
import java.util.Hashtable;

public class oRisJava 
{

  private static boolean _init(String oRisInterface, boolean udp, String host, int portTo, int portFrom)
  {
    boolean ok = true;
    try
    {
      _oRisInterface = oRisInterface;
      // In UDP mode each channel sends a greeting datagram first; that datagram tells the peer
      // which address and port the socket sends from.
      if (udp)
      {
        _fromORis = new UDPInOut(host, portTo);
        _fromORis.writeString("oRis to Java");
        _toORis = new UDPInOut(host, portFrom);
        _toORis.writeString("Java to oRis");
      }
      else
      {
        // In TCP mode both channels connect to `portTo`, and `portFrom` is not used.
        _fromORis = new TCPInOut(host, portTo);
        _toORis = new TCPInOut(host, portTo);
      }
      
      _inter = new Interpreter();
      _objects = new Hashtable();
      _booleanClass = Boolean.class;
      _stringClass = String.class;
    }
    catch(Throwable t)
    {
      manageError(t);
      ok = false;
    }
    return(ok);
  }

  /**
   * Turns an evaluation result into the text sent back. Null gives "", Boolean gives "1" or "0",
   * and arrays recurse element by element. For example, an `Object[]` holding `true`, "a" and
   * `null` gives "[1,a,]".
   */
  private static String _printResult(Object obj)
  {
    String res;
    
    if (obj == null) res = "";
    else
    {
      Class objClass = obj.getClass();
      if (objClass.isArray())
      {
        String array = "[";
        int arrayLength = Array.getLength(obj);
        for (int i = 0; i < arrayLength; i++) 
        {
          if (i != 0) array = array + ",";
          array = array + _printResult(Array.get(obj, i));
        }
        array = array + "]";
        return(array); 
      }
      else if (objClass == _booleanClass) res = (((Boolean)obj).booleanValue()) ?"1" :"0";
      else if (objClass == _stringClass) res = (String)obj;
      else res = obj.toString();
    }
    return(res);
  }

  /**
   * Handles one request/reply round. It returns false only when reading, writing or something else
   * outside the evaluation fails, which ends the loop in `main`. An evaluation error still sends
   * an empty reply, so the peer is not left waiting.
   */
  private static boolean _waitCommands()
  {
    boolean ok = true;
    try
    {
      String cmd = ""; 
      try
      {
        cmd = _fromORis.readString();
      }
      catch(IOException o)
      {
        ok = false;
      }
      
      if (ok)
      {
        String res;
        try
        {
          Object o = _inter.eval(cmd);
          res = _printResult(o);
        }
        catch(Throwable t)
        {
          res = "";
          manageError(t);
        }
                
        try
        {
          _fromORis.writeString(res);
          Thread.yield();
        }
        catch(IOException o)
        {
          ok = false;
        }
      }
    }
    catch(Throwable t)
    {
      manageError(t);
      ok = false;
    }
    return(ok);
  }

  /**
   * Returns the object registered under `id` by `ref`, or null if that id is not registered.
   */
  public static Object access(int id)
  {
    synchronized(_objects)
    {
      Integer key = new Integer(id);
      ObjectRef objRef = (ObjectRef)_objects.get(key);
      if (objRef != null) return(objRef.ref);
      return(null);
    }
  }

  /**
   * Sends a script to oRis and blocks for its reply. The lock on `_toORis` keeps each write/read
   * pair together when several threads call in. Any failure returns "".
   */
  public static String eval(String s)
  {
    synchronized(_toORis)
    {
      String res;
      try
      {
        _toORis.writeString(s);
        res = _toORis.readString();
      }
      catch(Throwable t)
      {
        res = "";
        manageError(t);
      }
      return(res);
    }
  }

  /**
   * Returns 0 when the reply does not parse as a number, for example after `eval` returned "" on
   * error.
   */
  public static double floatEval(String s)
  {
    try
    {
      return(Double.parseDouble(eval(s)));
    }
    catch(Throwable t)
    {
      manageError(t);
    }
    return(0);
  }

  public static int intEval(String s)
  {
    try
    {
      return(Integer.parseInt(eval(s)));
    }
    catch(Throwable t)
    {
      manageError(t);
    }
    return(0);
  }

  /**
  * @param args the command line arguments
  */
  public static void main(String args[]) 
  {
    String   oRisInterface = "";
    String   host = "";
    int      portTo = -1;
    int      portFrom = -1;
    boolean  ok = true;
    boolean  udp = false;
    boolean  console = false;
    
    try
    {
      // A missing argument or a non-numeric port throws here, and the catch below turns that into
      // the usage message.
      oRisInterface = args[0];
      if (args[1].equals("UDP")) udp = true;
      else if (args[1].equals("TCP")) udp = false;
      else ok = false;
    
      if (ok)
      {
        if (udp)
        {
          host = args[2];
          portTo = new Integer(args[3]).intValue();
          portFrom = new Integer(args[4]).intValue();
          if (args.length > 5) console = new Boolean(args[5]).booleanValue();
        }
        else
        {
          host = args[2];
          portTo = new Integer(args[3]).intValue();
          if (args.length > 4) console = new Boolean(args[4]).booleanValue();
        }
      }
    }
    catch(Throwable t)
    {
      ok = false;
    }
    
    // Created even on bad arguments, because the usage text and errors are printed through it.
    _console = new JavaConsole(console);
    if (console)
    {
      _console.setSize(300, 200);
      _console.show();
    }
    if (ok)
    {      
      _console.print("oRisJava: Initializing connection to oRis ");
      if (udp) _console.println("(" + host + ":" + portTo + "/" + portFrom + ")");
      else _console.println("(" + host + ":" + portTo + ")");
      if (_init(oRisInterface, udp, host, portTo, portFrom))
      {                

        _console.println("Initialization ok");

        while (_waitCommands()); 

        _console.print("oRisJava: Connection closed to oRis ");
        if (udp) _console.println("(" + host + ":" + portTo + "/" + portFrom + ")");
        else _console.println("(" + host + ":" + portTo + ")");
      }
      else
      {
        _console.print("oRisJava: Can't connect to oRis ");
        if (udp) _console.println("(" + host + ":" + portTo + "/" + portFrom + ")");
        else _console.println("(" + host + ":" + portTo + ")");
      }
    }
    else
    {
      _console.println("usage: java oRisJava <oRisInterface> TCP <hostname> <portnumber> [console(true/false)]");
      _console.println("       java oRisJava <oRisInterface> UDP <hostname> <portnumber_to> <portnumber_from> [console(true/false)]");
    }
    // Exits with status 0 on every path, including failures.
    System.exit(0);
  }

  public static void manageError(Throwable t)
  {
    _console.println(t.toString());
  }

  /**
   * Registers `obj` through `ref`, which adds one to its count, then asks oRis to run a snippet on
   * the `_oRisInterface` object that passes that id. The oRis reply is returned as text.
   */
  public static String oRisRef(Object obj)
  {
    return(eval("Object " + _oRisInterface + "::execute{return(oRisRef(" + ref(obj) + ",false));}"));
  }

  public static void print(String s) { _console.print(s); }

  public static void println(String s) { _console.println(s); }

  /**
   * Uses the identity hash as the id. If that key already holds a different object, it tries the
   * next integers in turn. For example, if hash 42 is taken by another object, 43 is checked next.
   * Registering an already-known object adds one to its count instead of adding an entry. Null
   * gets 0 and is not stored.
   */
  public static int ref(Object obj)
  {
    synchronized(_objects)
    {
      if (obj != null)
      {
        int id = System.identityHashCode(obj);
        Integer key = new Integer(id);
        ObjectRef objRef = (ObjectRef)_objects.get(key);
        while ((objRef != null) && (objRef.ref != obj))
        {
          key = new Integer(++id);
          objRef = (ObjectRef)_objects.get(key);
        }
        if (objRef == null) _objects.put(key, new ObjectRef(obj));
        else objRef.nbRefs++;
        return(id);
      }
      return(0);
    }
  }

  /**
   * Ids that are not registered are ignored. An entry is dropped only when its count reaches zero,
   * so each `ref` needs one matching `unref`.
   */
  public static void unref(int id)
  {
    synchronized(_objects)
    {
      Integer key = new Integer(id);
      ObjectRef objRef = (ObjectRef)_objects.get(key);
      if (objRef != null)
      {
        objRef.nbRefs--;
        if (objRef.nbRefs == 0)
        {
          objRef.ref = null;
          _objects.remove(key);
        }
      }
    }
  }

  private interface InOut 
  {

    public String readString() throws IOException;

    public void writeString(String s) throws IOException;

  }

  private static class TCPInOut implements InOut 
  {

    public TCPInOut(String host, int portNumber) throws IOException
    {
      _socket = new Socket(host, portNumber);
      _in = new DataInputStream(_socket.getInputStream());
      _out = new java.io.DataOutputStream(_socket.getOutputStream());
    }

    /**
     * Message format: a 4-byte length that counts the trailing zero byte, then the bytes, then
     * that zero byte. The length minus one is read as text, and the terminator is discarded.
     */
    public String readString() throws IOException
    {
      byte data[] = new byte[_in.readInt() - 1];
      _in.readFully(data);
      _in.readByte();/* 0 final */
      return(new String(data));
    }
    
    public void writeString(String str) throws IOException
    {
      // `writeBytes` sends only the low byte of each char, so `str.length()` matches the byte
      // count for the length prefix.
      _out.writeInt(str.length() + 1);
      _out.writeBytes(str);
      _out.writeByte(0);/* \0 final */
    }
    private DataInputStream _in;
    private java.net.Socket _socket;
    private java.io.DataOutputStream _out;
  }
  
  private static class UDPInOut implements InOut 
  {

    public UDPInOut(String host, int portNumber) throws IOException
    {
      _host = java.net.InetAddress.getByName(host);
      _port = portNumber;
      // One buffer per channel is shared by receive and send. Including the terminator, an
      // outgoing string must fit its 65535 bytes, otherwise the copy or the zero write throws.
      _buffer = new byte[65535];
      _socket = new java.net.DatagramSocket();
    }

    public String readString() throws IOException 
    {
      java.net.DatagramPacket dpac = new java.net.DatagramPacket(_buffer, _buffer.length);
      _socket.receive(dpac);
      // Drops the final byte of the datagram, the zero terminator the sender appends.
      return(new String(dpac.getData(), 0, dpac.getLength() - 1));
    }
    
    public void writeString(String str) throws IOException
    {
      byte data[] = str.getBytes();
      int length = data.length;
        
      System.arraycopy(data, 0, _buffer, 0, length);
      _buffer[length] = 0; // \0 final
      // envoi du paquet
      java.net.DatagramPacket dpac = new java.net.DatagramPacket(_buffer, 0, length + 1, _host, _port);
      _socket.send(dpac);
    }

    private byte _buffer[];
    private java.net.InetAddress _host;
    private int _port;
    private java.net.DatagramSocket _socket;
  }
 
  private static class ObjectRef 
  {
    /**
     * Number of outstanding `ref` calls for `ref`; it starts at 1 because an entry is only created
     * by a first `ref`.
     */
    public int nbRefs = 1;
    public Object ref;

    public ObjectRef(Object obj)
    {
      ref = obj;
    }
  }

  private static String _oRisInterface;
  private static InOut _fromORis;
  private static InOut _toORis;
  private static Interpreter _inter;
  /**
   * Maps Integer ids to `ObjectRef`; every access is synchronized on this table.
   */
  private static Hashtable _objects;
  private static Class _booleanClass;
  private static Class _stringClass;

  private static JavaConsole _console;
}
