/*
 * Embeds a PDF viewer that is loaded by reflection in a frame, and lets the user pick files to
 * show in it. open turns a chosen file into a URL string, hands it to the viewer and shows it in
 * the text field. dispose releases the viewer before the frame. If the viewer class cannot be
 * loaded or created, a warning is logged and the frame still gets its text field, but pdfPanelComp
 * stays null.
 */
package com.evtator.client.uisupport.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class PDFPanelTest extends JFrame implements ActionListener {

	private static Logger logger = Logger.getLogger(WebBrowserTest.class.getName());
	private JTextField urlTextField;
	private PDFPanelInterface pdfPanelComp;
	private JPanel pdfPanel;
	/**
	 * Static, so every frame of this class shares the last browsed directory.
	 */
	private static File currentDirectory = new File(System.getProperty("user.home"));

	/**
	 *  Constructor for PDFPanelTest.
	 *
	 */
	public PDFPanelTest() {
		super("PDF Panel");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		try {
			Class<?> clazz = Class.forName("com.evtator.macsupport.MacPDFPanel");
			pdfPanelComp = (PDFPanelInterface) clazz.newInstance();
			pdfPanel = new JPanel(new BorderLayout());
			pdfPanel.add(pdfPanelComp.asComponent());
			pdfPanel.setFocusable(true);
			getContentPane().add(pdfPanel);

			// Runs later on the event queue, so the first open happens after urlTextField, which
			// open writes to, has been created.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					open(new File("/Users/jdoe/Desktop/docs/ch01.pdf"));
				}
			});
			pdfPanel.requestFocusInWindow();
			
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}

		urlTextField = new JTextField(20);
		urlTextField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				CSFileChooser chooser = new CSFileChooser(currentDirectory);
				int result = chooser.showOpenDialog(PDFPanelTest.this);
				if (result == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					open(file);
				}
				// The directory is stored even when the dialog is cancelled.
				currentDirectory = chooser.getCurrentDirectory();
			}
		});
		getContentPane().add(urlTextField, BorderLayout.NORTH);
		
	}

	public void actionPerformed(ActionEvent e) { }

	public void open(File file) {
		
		try {
			// For example, /tmp/a.pdf becomes file:/tmp/a.pdf. Any exception is printed and
			// swallowed, which leaves the text field unchanged.
			URL url = file.toURI().toURL();
			pdfPanelComp.open(url.toString());
			urlTextField.setText(url.toString());
		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	public static void test() {
		PDFPanelTest frame = new PDFPanelTest();
		frame.setSize(800, 800);
		frame.setVisible(true);
	}

	
	public void dispose() {
		// the PDF panel is missing if it could not be created
		if (pdfPanelComp != null) {
			pdfPanelComp.dispose();
		}
		super.dispose();
	}

}
