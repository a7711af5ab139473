/**
 * Displays text output either in its own window or on standard output, chosen once by the
 * constructor flag. When graphic, `initComponents` builds a scrolling, read-only text area, and
 * every `print`/`println` overload appends to it. When not graphic, the same overloads forward to
 * `System.out`. Each overload checks `_graphic` before touching `jTextArea1`, because in
 * non-graphic mode the widgets are never created and stay null.
 */
public class JavaConsole extends javax.swing.JFrame
{

  /** Creates new form JavaConsole */
  public JavaConsole(boolean graphic)
  {
    _graphic = graphic;
    // In non-graphic mode nothing is built or packed, so the frame stays empty and only the
    // `System.out` branches of the print methods work.
    if (graphic)
    {
        initComponents ();
        pack ();
    }

  }

  /** Exit the Application */
  final void exitForm(java.awt.event.WindowEvent evt)
  {
    System.exit (0);
  }


  /**
   * Builds the text area inside a scroll pane and places it in the centre of the frame; closing
   * the window ends the whole process through `exitForm`.
   */
  private void initComponents()//GEN-BEGIN:initComponents
  {
    jScrollPane1 = new javax.swing.JScrollPane();
    jTextArea1 = new javax.swing.JTextArea();

    setTitle("oRis/Java output console");
    addWindowListener(new java.awt.event.WindowAdapter()
    {
      public void windowClosing(java.awt.event.WindowEvent evt)
      {
        exitForm(evt);
      }
    });

    jScrollPane1.setDoubleBuffered(true);
    // The area is read-only, so text changes only through the append calls below.
    jTextArea1.setEditable(false);
    jTextArea1.setFont(new java.awt.Font("Times New Roman", java.awt.Font.ITALIC, 12));
    jScrollPane1.setViewportView(jTextArea1);

    getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

  }//GEN-END:initComponents


  /**
   * @param args the command line arguments
   */
  public static void main(String args[])
  {
     // Demonstration run: a 300×200 window showing a greeting and then the numbers 0 to 199,
     // enough lines to need scrolling.
     JavaConsole console = new JavaConsole(true);
     console.setSize(300, 200);
     console.show();
     console.println("Bonjour");
     for (int i = 0; i < 200; i++)
     {
       console.println(i);
     }
  }

  /**
   * The `print` overloads append text with no line break; the `println` overloads below add `\n`
   * in the text area or call `System.out.println`.
   */
  public void print(char c)
  {
    if (_graphic)
    {
      jTextArea1.append(String.valueOf(c));
    }
    else System.out.print(c);
  }

  public void print(float o)
  {
    if (_graphic)
    {
      jTextArea1.append(new Float(o).toString());
    }
    else System.out.print(o);
  }

  public void print(int o)
  {
    if (_graphic)
    {
      jTextArea1.append(new Integer(o).toString());
    }
    else System.out.print(o);
  }

  public void print(long o)
  {
    if (_graphic)
    {
      jTextArea1.append(new Long(o).toString());
    }
    else System.out.print(o);
  }

  public void print(String o)
  {
    if (_graphic) jTextArea1.append(o);
    else System.out.print(o);
  }


  public void print(boolean o)
  {
    if (_graphic)
    {
      jTextArea1.append(new Boolean(o).toString());
    }
    else System.out.print(o);
  }

  public void println(char c)
  {
    if (_graphic)
    {
      jTextArea1.append(String.valueOf(c) + "\n");
    }
    else System.out.println(c);
  }

  public void println(float o)
  {
    if (_graphic)
    {
      jTextArea1.append(new Float(o).toString() + "\n");
    }
    else System.out.println(o);
  }

  public void println(int o)
  {
    if (_graphic)
    {
      jTextArea1.append(new Integer(o).toString() + "\n");
    }
    else System.out.println(o);
  }

  public void println(long o)
  {
    if (_graphic)
    {
      jTextArea1.append(new Long(o).toString() + "\n");
    }
    else System.out.println(o);
  }

  public void println(String o)
  {
    if (_graphic) jTextArea1.append(o + "\n");
    else System.out.println(o);
  }

  public void println(boolean o)
  {
    if (_graphic)
    {
      jTextArea1.append(new Boolean(o).toString() + "\n");
    }
    else System.out.println(o);
  }

  /**
   * Fixed by the constructor; when false, `jScrollPane1` and `jTextArea1` remain null.
   */
  private boolean                _graphic = false;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JTextArea   jTextArea1;
}
