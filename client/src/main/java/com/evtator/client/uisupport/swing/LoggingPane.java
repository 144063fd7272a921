package com.evtator.client.uisupport.swing;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.services.LoggingHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Simple logging into a JTextPane with specified background colors and a max line count.
 * The LoggingPane is a JPanel with the JTextPane as child component (center).
 * Implements {@link LoggingHandler}
 *
 *  //TODO may be added some filter to additionaly hide even filtered types (debug and such)
 *
 */
public class LoggingPane extends JPanel implements LoggingHandler
{
    private static final Logger logger = Logger.getLogger(LoggingPane.class.getName());

	/**
	 * Defaults used for trimming: once the pane has more than 500 lines, the oldest are removed,
	 * at least 50 at a time.
	 */
	public static final int LINE_LIMIT = 500;
	public static final int MIN_DELETE_LINE_COUNT = 50;

	private JTextPane textPane;

	private SimpleAttributeSet plainAS;
	private SimpleAttributeSet warningAS;
	private SimpleAttributeSet errorAS;
	private SimpleAttributeSet debugAS;

	private int                minDeleteLineCount = MIN_DELETE_LINE_COUNT;
	private int                lineLimit          = LINE_LIMIT;

    private Level              logLevel = Level.ALL;

	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM-HH:mm:ss.SSS ");

    /**
     * Creates a logging pane.
     */
	public LoggingPane()
	{
		super(new BorderLayout());

		textPane = new JTextPane();
		add(textPane, BorderLayout.CENTER);

		plainAS = new SimpleAttributeSet();

		warningAS = new SimpleAttributeSet();
		// Dark themes color the text, light themes color the background, so the highlight stays
		// readable in both.
		if (Colors.isDarkLookAndFeel())
		{
			warningAS.addAttribute(StyleConstants.Foreground, Color.YELLOW);
		}
		else
		{
			warningAS.addAttribute(StyleConstants.Background, Color.YELLOW);
		}

		errorAS = new SimpleAttributeSet();
		if (Colors.isDarkLookAndFeel())
		{
			errorAS.addAttribute(StyleConstants.Foreground, Color.RED);
		}
		else
		{
			errorAS.addAttribute(StyleConstants.Background, Color.RED);
		}

		debugAS = new SimpleAttributeSet();
		if (Colors.isDarkLookAndFeel())
		{
			debugAS.addAttribute(StyleConstants.Foreground, Color.GREEN);
		}
		else
		{
			debugAS.addAttribute(StyleConstants.Background, Color.GREEN);
		}
		textPane.setEditable(false);
		Font textFont = new Font("Monospaced", Font.PLAIN, 11);
		textPane.setFont(textFont);
	}

    /**
     * Sets the minimum log level. Every log with level less than the given <code>logLevel</code> are ignored.
     * The default is {@link Level#ALL}
     *
     * @param logLevel The minimum log level.
     */
	public void setLogLevel(Level logLevel)
	{
		this.logLevel = logLevel;
	}

    /**
     * Sets the maximum logging lines. If the lines exceed this limit the oldest lines are deleted,
     * at least <code>minDeleteLineCount</code> of them.
     *
     * @param lineLimit The maximum lines.
     * @see #setMinDeleteLineCount(int)
     */
	public void setLineLimit(int lineLimit)
	{
		this.lineLimit = lineLimit;
	}

    /**
     * Sets the minimum count of lines to delete when log text is added and the lines exceed
     * the line limit ({@link #setLineLimit(int)}).
     *
     * @param minDeleteLineCount The minimum delete line count.
     * @see #setLineLimit(int)
     */
	public void setMinDeleteLineCount(int minDeleteLineCount)
	{
		this.minDeleteLineCount = minDeleteLineCount;
	}

    /**
     * Gets the text pane. This can be used to customize some text styles or get a text area to
     * insert additional information.
     * @return The text pane
     */
	public JTextPane getTextPane()
	{
		return textPane;
	}

	public void logText(final Level level, final String text, final Object ... params)
	{
		// The level filter runs before the thread switch, so filtered messages are never queued.
		if (level.intValue() < logLevel.intValue())
		{
			return;
		}

		// Calls from other threads are posted back to the event thread and run again there,
		// because Swing documents must be changed only on that thread.
		if (!SwingUtilities.isEventDispatchThread())
		{
		    SwingUtilities.invokeLater(new Runnable() { public void run() {
		        logText(level, text, params);
		    }});
		    return;
		}

		if (text != null)
		{
			logTextInternal(level, text);
		}

		if (params.length > 0)
		{
			// Extra parameters are logged at no more than INFO, so a SEVERE message with an
			// attached stack trace colors only its header line.
			Level paramLevel = (level.intValue() > Level.INFO.intValue() ? Level.INFO : level);

			for (Object param: params)
	        {
		        if (param instanceof Throwable)
	            {
		            StringWriter sw = new StringWriter();
		            PrintWriter pw = new PrintWriter(sw);
		            ((Throwable) param).printStackTrace(pw);

		            pw.close();
					logTextInternal(paramLevel, sw.toString());
	            }
		        else if (param != null)
		        {
					logTextInternal(paramLevel, param.toString());
		        }
	        }
		}

		ensureLineLimit();

		JTextPane textPane = getTextPane();
		// The caret is moved to the end so the pane scrolls to show the newest entry.
		textPane.setCaretPosition(textPane.getDocument().getLength());
	}

	private void logTextInternal(Level level, String text)
	{
		SimpleAttributeSet attrSet = plainAS;
		// The levels are compared by identity, so only the standard WARNING and SEVERE constants
		// get their colors; any custom level above SEVERE uses the debug style.
		if (level == Level.WARNING)
		{
			attrSet = warningAS;
		}
		else if (level == Level.SEVERE)
		{
			attrSet = errorAS;
		}
		else if (level.intValue() > Level.SEVERE.intValue())
		{
			attrSet = debugAS;
		}

		JTextPane textPane = getTextPane();
		Document doc = textPane.getDocument();

		try
		{
			// Each entry is one line made of a timestamp prefix, the text and a newline, all in
			// the same style.
			doc.insertString(doc.getLength(), dateFormatter.format(new Date()), attrSet);
			doc.insertString(doc.getLength(), text, attrSet);
			doc.insertString(doc.getLength(), "\n", attrSet);
		}
		catch (BadLocationException e)
		{
            logger.log(Level.SEVERE, "can't log text", e);
		}
	}

	private void ensureLineLimit()
	{
		Document doc = getTextPane().getDocument();
		Element root = doc.getDefaultRootElement();

		int lineCount = root.getElementCount();
		if (lineCount > lineLimit)
		{
			// Deletes the overflow, but at least minDeleteLineCount lines, so trimming is not done
			// on every add; for example, 520 lines with limit 500 removes 50.
			int deleteLineCount = Math.max(minDeleteLineCount, lineCount - lineLimit);
			// This is the start offset of the first line kept; the removal stops one character
			// before it, so the previous line's newline stays.
			int deletePos = root.getElement(deleteLineCount).getStartOffset();

			try
			{
				doc.remove(0, deletePos - 1);
			}
			catch (BadLocationException e)
			{
                logger.log(Level.WARNING, "deleting lines from logging pane failed", e);
			}
		}
	}

	public void clear()
	{
		Document doc = getTextPane().getDocument();
		try
		{
			doc.remove(0, doc.getLength());
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "error clearing logging pane", e);
		}
	}
}
