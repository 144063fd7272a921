/*
 * Shows HTML text in a read-only editor pane inside a panel, optionally wrapped in a scroll pane,
 * and installs a freshly built pane on every text change rather than editing the current one.
 * Public setText debounces: it blanks the view at once, and a one-shot 250 ms timer later renders
 * only the latest text through setText2. setText2 sets short text directly and hands text of 100
 * characters or more to an Updater thread. The Updater fills its own pane off the event thread,
 * then posts it back for installation unless a newer update has canceled it. Tooltip and enabled
 * state are kept so that each new pane inherits them.
 */
package com.evtator.client.uisupport.preview;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.support.applet.util.AppletUtil;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.uisupport.util.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class TextPageComponent extends TransparentPanel {

	private static final Logger logger = MiscUtil.getLogger();

	private final boolean wrapInScrollPane;
	/**
	 * Background loader for the latest long text, or null when none is pending; each setText2 call
	 * cancels it, and it is cleared once its pane is installed.
	 */
	private Updater updater;

	private EScrollPane scrollPane;
	private JEditorPane textPane;
	/**
	 * Latest text passed to setText; the timer reads it when it fires, so only the last of several
	 * quick calls is rendered.
	 */
	private String currentText;
	private Timer updateTimer;
	/**
	 * Remembered so that panes created later by createEditorPane get the same tooltip.
	 */
	private String toolTipText;

	public TextPageComponent(String text, boolean wrapInScrollPane) {
		this.wrapInScrollPane = wrapInScrollPane;
		this.setLayout(new BorderLayout());
		this.setFocusable(false);
		// One-shot debounce timer (see setRepeats below); being a Swing Timer, its action runs on
		// the event thread.
		updateTimer = new Timer(250, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setText2(currentText);
			}
		});
		updateTimer.setRepeats(false);
		// The initial text skips the debounce and is rendered immediately.
		setText2(text);
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		toolTipText = text;
		if (textPane != null) {
			textPane.setToolTipText(text);
		}
	}

	public JEditorPane getEditorPane() {
		return textPane;
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	public void setText(String t) {
		currentText = t;
		// Restarting the timer means that calls at 0, 100 and 200 ms render once, at about 450 ms,
		// with the text of the last call.
		if (updateTimer.isRunning()) {
			updateTimer.stop();
		}
		updateTimer.start();

		// Until the timer fires, an empty pane replaces the old one so stale text is not shown.
		JEditorPane editorPane = this.createEditorPane();
		editorPane.setText(null);
		this.setTextPane(editorPane);
	}

	private void setText2(String t) {
		// A pending load for older text must not overwrite this newer text; cancelling it turns
		// its queued swap into a no-op.
		if (updater != null) {
			updater.cancel();
		}

		// A 99-character string is set synchronously, while a 100-character one goes through the
		// loading placeholder and the Updater; null text also takes the synchronous path.
		if (t != null && t.length() >= 100) {
			JEditorPane editorPane = this.createEditorPane();
			editorPane.setText("<html><body>" + ApplicationSession.getSession().getLocalizedString("loading") + "..." + "</body></html>");
			this.setTextPane(editorPane);
			updater = new Updater(t);
			updater.start();
		} else {
			JEditorPane editorPane = this.createEditorPane();
			editorPane.setText(t);
			this.setTextPane(editorPane);
		}
	}

	private JEditorPane createEditorPane() {
		// The font is taken from a new JTable, so the HTML uses the table's default font.
		final Font font = new JTable().getFont();
		final Color bgColor = Colors.getHTMLPaneBackground();
		boolean isOpaque = bgColor != null; // null means parent should paint
		// background, so not opaque
		JEditorPane editorPane = new JEditorPane("text/html", null) {
			@Override
			public void addNotify() {
				super.addNotify();
				if (AppEnvironment.isSynthetica()) {
					AppletUtil.configureHTMLPane(getDocument(), font, getBackground());
				}
			}

			@Override
			public void setText(String t) {
				super.setText(t);
				if (AppEnvironment.isSynthetica()) {
					AppletUtil.configureHTMLPane(getDocument(), font, bgColor);
				}
			}
		};
		editorPane.setBackground(bgColor);
		editorPane.setOpaque(isOpaque);
		// Ignore charset directives contained in the HTML content:
		editorPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		editorPane.setEditable(false);
		editorPane.setBorder(BorderFactory.createEmptyBorder());
		editorPane.setFont(font);
		if (toolTipText != null) {
			editorPane.setToolTipText(toolTipText);
		}
		// Applied once under every look and feel; the overrides above add the repeated
		// applications.
		AppletUtil.configureHTMLPane(editorPane.getDocument(), font, bgColor);
		UIUtilities.addMouseEventForwarder(editorPane);
		return editorPane;
	}

	private void setTextPane(JEditorPane textPane) {
		// Replaces whatever pane or scroll pane was shown, copying the panel's enabled state; a
		// new EScrollPane is created for each pane.
		this.textPane = textPane;
		textPane.setEnabled(isEnabled());
		this.removeAll();
		if (wrapInScrollPane) {
			scrollPane = new EScrollPane(textPane);
			scrollPane.setFocusable(isFocusable());
			AppletUtil.removeVisualMargin(scrollPane);
			this.add(scrollPane);
		} else {
			this.add(textPane);
		}
		// validate and repaint are needed because the children change while the panel may already
		// be displayed.
		this.validate();
		this.repaint();
	}

	private void updaterFinished() {
		updater = null;
	}

	/**
	 * Owns a pane built on the thread that constructs it, and fills that pane in run at minimum
	 * priority, so the HTML parse does not occupy the event thread.
	 */
	private class Updater extends Thread {

		private final String text;
		private final JEditorPane editorPane;
		private boolean isCanceled;

		public Updater(String text) {
			this.text = text;
			editorPane = TextPageComponent.this.createEditorPane();
			setPriority(MIN_PRIORITY);
		}

		/**
		 * Interrupting alone is not enough, because the swap may already be queued; the flag is
		 * checked again on the event thread.
		 */
		public void cancel() {
			isCanceled = true;
			interrupt();
		}

		@Override
		public void run() {
			// Setting text in a thread, so we avoid blocking the main swing thread completely:
			try {
				// Only this pane is touched here; it reaches the visible hierarchy only when
				// setTextPane runs on the event thread.
				editorPane.setText(text);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Error when setting text preview", e);
				// On failure the localized error message is shown instead, and it still goes
				// through the normal swap below.
				editorPane.setText(ApplicationSession.getSession().getLocalizedString("error-text-preview-cannot-be-displayed"));
			}

			// Thread.interrupted also clears the flag; an interrupted load posts nothing.
			if (Thread.interrupted()) {
				return;
			}
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Catches a cancel that arrived after this runnable was queued.
					if (isCanceled) {
						return;
					}
					// select(0, 0) places the caret at the start of the document before the pane
					// is shown.
					editorPane.select(0, 0);
					setTextPane(editorPane);
					// A newer Updater would already have canceled this one and returned above, so
					// the reference cleared here belongs to this updater.
					updaterFinished();
				}
			});
		}

	}

	// Viewport scrolling sizes: a block scroll moves by the visible extent
	// minus one unit increment, a unit scroll moves by a fixed amount.

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	/**
	 * With a visible height of 300, a block scroll is 300 - 16 = 284, so one unit of the previous
	 * view stays on screen.
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation == SwingConstants.VERTICAL) {
			return visibleRect.height - getScrollableUnitIncrement(visibleRect, orientation, direction);
		} else {
			return visibleRect.width - getScrollableUnitIncrement(visibleRect, orientation, direction);
		}
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	/**
	 * Tracks the viewport's width but not its height, so content is sized to the viewport width
	 * and may be taller than it.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 16;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Forwarded to the current pane; later panes copy the state in setTextPane.
		super.setEnabled(enabled);
		if (textPane != null) {
			textPane.setEnabled(enabled);
		}
	}

}
