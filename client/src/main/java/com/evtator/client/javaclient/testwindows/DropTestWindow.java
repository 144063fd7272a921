/*
 * Frame with a read-only text area that accepts drops and reports, for every data flavor of the
 * dropped Transferable, its name, MIME type, representation class, actual data class and contents.
 * While a drag is over the area a cue rectangle is set and painted as a double border. Each drop
 * appends its report after a separator line. Contents are dumped by type: streams, byte arrays and
 * byte buffers as hex plus text decoded with the charset taken from the MIME type; char buffers,
 * char arrays and readers as text; anything else through toString.
 */
package com.evtator.client.javaclient.testwindows;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.util.DesktopRenderingHints;
import com.evtator.client.uisupport.application.AbstractWindow;
import com.evtator.client.uisupport.application.FrameImpl;
import com.evtator.client.uisupport.application.WindowImpl;
import com.evtator.client.uisupport.dnd.DropContainer;
import com.evtator.client.uisupport.util.RestoreManager;
import com.evtator.support.util.HexDump;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DropTestWindow extends AbstractWindow {

	public static final String WINDOW_KEY = "drop-test";
	private DropTextArea textArea;


	/** Create a new Drop Test Window */
	public DropTestWindow() {
		super(WINDOW_KEY);
	}


	@Override
	protected WindowImpl createWindowComponent() {
		return new FrameImpl(this);
	}

	@Override
	protected void init(Map<String, Object> properties) {
		setTitle("Drop Test");
		JPanel mainPanel = getMainPane();
		textArea = new DropTextArea();
		textArea.setEditable(false);
		mainPanel.add(new JScrollPane(textArea), BorderLayout.CENTER);
	}


	/** Drop container showing the dropped mime-types in a text area. */
	private final class DropTextArea extends JTextArea implements DropContainer {

		/** Holds the rectangle that should be painted around us while DnD is in progress */
		private Rectangle cueRectangle;

		/** Used for restoring the areas we've painted on in the previous pass */
		private final RestoreManager restoreManager;

		DropTextArea() {
			super();
			// The restore manager is bound to this component and is handed each new cue rectangle
			// during a drag.
			this.restoreManager = new RestoreManager(this);
		}

		public JComponent getComponent() {
			return this;
		}

		public Point getActualDropLocation(Transferable data, Rectangle b, Point dropPoint) {
			// Always returns null.
			return null;
		}

		/** DnD entered, abs or current location is at <code>x, y</code> */
		public void handleDrag(int x, int y) {
			// A location with both coordinates negative clears the cue; any other location cues
			// the whole bounds of the component.
			if (x < 0 && y < 0) {
				cueRectangle = null;
			} else {
				cueRectangle = getBounds();
			}
			restoreManager.restore(cueRectangle);
		}

		public boolean handleDrop(Transferable transferable, int x, int y, int action, int modifiers) {
			// Dump the data of all mime-types contained in the transferable
			StringBuilder buf = new StringBuilder(textArea.getText());
			// Earlier reports are kept, and a separator goes only between successive drops.
			if (buf.length() > 0) {
				buf.append("\n\n----------------------\n\n");
			}
			// Each flavor is handled on its own: any Throwable for one flavor is written as a
			// stack trace and the loop goes on with the next.
			for (DataFlavor flavor : transferable.getTransferDataFlavors()) {
				try {
					buf.append("Flavor: ").append(flavor.getHumanPresentableName()).append("\n");
					buf.append("    Mimetype:").append(flavor.getMimeType()).append("\n");
					buf.append("    Representation class:").append(flavor.getRepresentationClass().getName()).append("\n");
					Object data = transferable.getTransferData(flavor);
					if (data != null) {
						buf.append("    Actual data class:").append(data.getClass().getName()).append("\n");
					}
					dumpData(data, flavor.getMimeType(), buf);
				} catch (Throwable e) {
					ByteArrayOutputStream buf2 = new ByteArrayOutputStream();
					PrintWriter writer = new PrintWriter(buf2);
					e.printStackTrace(writer);
					writer.close();
					buf.append(buf2.toString()).append("\n");
				}
			}
			textArea.setText(buf.toString());
			// The drop is always accepted, whatever failed while dumping.
			return true;
		}

		private void dumpData(Object data, String mimetype, StringBuilder buf) throws IOException {
			if (data == null) {
				buf.append("    No data").append("\n");
			} else if (data instanceof InputStream) {
				BufferedInputStream in = new BufferedInputStream((InputStream)data);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int b;
				// The stream is read to its end one byte at a time, with the buffered wrapper
				// keeping the single-byte reads cheap.
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				byte[] bytes = out.toByteArray();
				dumpByteArray(buf, bytes, mimetype);
			} else if (data instanceof byte[]) {
				byte[] bytes = (byte[])data;
				dumpByteArray(buf, bytes, mimetype);
			} else if (data instanceof CharBuffer) {
				CharBuffer cbuf = (CharBuffer)data;
				buf.append("    Data[text]:").append(cbuf.toString()).append("\n");
			} else if (data instanceof ByteBuffer) {
				ByteBuffer bbuf = (ByteBuffer)data;
				// Copies the buffer's bytes up to its limit into a new array for the hex and text
				// dump.
				int limit = bbuf.limit();
				byte[] contents = new byte[limit];
				bbuf.get(contents);
				dumpByteArray(buf, contents, mimetype);
			} else if (data instanceof char[]) {
				buf.append("    Data[text]:").append((char[])data).append("\n");
			} else if (data instanceof Reader) {
				StringBuilder buf2 = new StringBuilder();
				Reader reader = (Reader)data;
				int c;
				while ((c = reader.read()) != -1) {
					buf2.append((char)c);
				}
				String text = buf2.toString();
				buf.append("    Data[text]:").append(text).append("\n");
			} else {
				buf.append("    Data:").append(data.toString()).append("\n");
			}
		}

		private void dumpByteArray(StringBuilder buf, byte[] bytes, String mimetype) {
			String encoding = "UTF-8"; // Use UTF-8 by default
			// The charset is the text after "charset=" up to the next ';' or the end; for
			// "text/plain; charset=ISO-8859-1; x=y" this yields "ISO-8859-1".
			int charsetStart = mimetype.indexOf("charset=");
			if (charsetStart != -1) {
				int charsetEnd = mimetype.indexOf(';', charsetStart);
				if (charsetEnd == -1) {
					charsetEnd = mimetype.length();
				}
				encoding = mimetype.substring(charsetStart + 8, charsetEnd);
			}
			Charset charset;
			try {
				charset = Charset.forName(encoding);
			} catch (Exception e) {
				charset = Charset.forName("UTF-8");
				buf.append(e.getMessage()).append("\n");
			}
			String hexData = HexDump.toHex(bytes);
			// Decoding with the chosen charset replaces byte sequences that are not valid in it
			// rather than failing.
			String stringData = new String(bytes, charset);
			buf.append("    Data[hex] :").append(hexData).append("\n");
			buf.append("    Data[text]:").append(stringData).append("\n");
		}

		/** Paint ourselves when needed */
		public void paint(Graphics g) {
			DesktopRenderingHints.setHints(g);
			super.paint(g);
			if (cueRectangle != null) {
				g.setColor(Colors.getForeground());
				// Two nested borders one pixel apart; for a 100x50 cue at 0,0 the outer spans
				// 0..99 by 0..49 and the inner 1..98 by 1..48, keeping both inside the bounds.
				g.drawRect(cueRectangle.x, cueRectangle.y,
						cueRectangle.width - 1, cueRectangle.height - 1);
				g.drawRect(cueRectangle.x + 1, cueRectangle.y + 1,
						cueRectangle.width - 3, cueRectangle.height - 3);
			}
		}
	}

}
