/*
 * A small Swing window for sending Apple events by hand: three text fields supply the event class,
 * event ID and creator code. The button sends the event on a new thread and prints the reply's
 * direct parameter to standard output, showing any exception's stack trace in the lower text area.
 * The class also implements AppleEventHandler by printing the direct parameter of an event passed
 * to it. Its main method does not open the window; it loads the native library and prints the
 * process serial numbers returned by two native lookups for the same identifier and version.
 */
package com.evtator.client.support.mac;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppleEventTest extends javax.swing.JFrame implements AppleEventHandler
{
    private boolean isUTF16;
    
    /** Creates new form AppleEventTest */
    public AppleEventTest(boolean isUTF16)
    {
        this.isUTF16 = isUTF16;
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        jScrollPane1 = new javax.swing.JScrollPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jTextArea2 = new javax.swing.JTextArea();
        jTextField1 = new javax.swing.JTextField();
        jTextField2 = new javax.swing.JTextField();
        jTextField3 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();

        // With a null layout, every component below needs explicit setBounds, or it gets no size
        // and is not shown.
        getContentPane().setLayout(null);

        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                exitForm(evt);
            }
        });

        setSize(400, 500);
        jScrollPane1.setViewportView(jTextArea1);

        getContentPane().add(jScrollPane1);
        jScrollPane1.setBounds(20, 50, 360, 160);

        jScrollPane2.setViewportView(jTextArea2);

        getContentPane().add(jScrollPane2);
        jScrollPane2.setBounds(20, 250, 360, 160);

        // The three fields are read in order as event class, event ID and creator code when the
        // button is pressed.
        jTextField1.setText("core");
        getContentPane().add(jTextField1);
        jTextField1.setBounds(20, 20, 78, 22);

        jTextField2.setText("getd");
        getContentPane().add(jTextField2);
        jTextField2.setBounds(110, 20, 78, 22);

        jTextField3.setText("InDn");
        getContentPane().add(jTextField3);
        jTextField3.setBounds(200, 20, 78, 22);

        jButton1.setText("send AE");
        jButton1.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButton1ActionPerformed(evt);
            }
        });

        getContentPane().add(jButton1);
        jButton1.setBounds(290, 10, 81, 29);

        pack();
    }//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButton1ActionPerformed
    {//GEN-HEADEREND:event_jButton1ActionPerformed
        // A separate thread keeps the Swing event thread free while send waits for the reply.
        new Thread()
        {
            public void run()
            {
                try
                {
                    String eventClass = jTextField1.getText();
                    String eventID = jTextField2.getText();
                    String creatorCode = jTextField3.getText();
                    AppleEvent ae = new AppleEvent(eventClass, eventID, creatorCode, isUTF16);
                    // The -1 timeout goes to the native send unchanged.
                    ae.send(-1);
                    // "----" is the key read as the reply's direct parameter.
                    System.out.println("Result: "+ae.getParameterString("----"));
                }
                catch (Exception e)
                {
                    StringWriter s = new StringWriter();
                    e.printStackTrace(new PrintWriter(s));
                    jTextArea2.setText(s.toString());
                }
                
            }
        }.start();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void exitForm(java.awt.event.WindowEvent evt)//GEN-FIRST:event_exitForm
    {//GEN-HEADEREND:event_exitForm
        // Closing the window ends the whole JVM.
        System.exit(0);
    }//GEN-LAST:event_exitForm
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextArea jTextArea2;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    private javax.swing.JTextField jTextField3;
    // End of variables declaration//GEN-END:variables

    public short handleEvent(AppleEvent event, String eventClass, String eventID)
    {
        try
        {
            System.out.println(event.getParameterString("----"));
        }
        catch(Exception e)
        {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            jTextArea2.setText(s.toString());
        }
        // Returns 0 even when reading the parameter failed; the error only shows up in the text
        // area.
        return 0;
    }
    
    public static void main(String [] args) throws Exception
    {
        // The library must be loaded before the native AppleEvent call on the next line, because
        // AppleEvent, unlike CocoaUtil, has no static loader of its own.
        MacNative.loadNativeLib();
        long psn1 = AppleEvent.getProcessSerialNumber2("com.adobe.InCopy", "5");
        long psn2 = CocoaUtil.getProcessSerialNumber("com.adobe.InCopy", "5");
        System.err.println("Incopy psn1: " + psn1 + ", psn2: " + psn2);
    }
}
