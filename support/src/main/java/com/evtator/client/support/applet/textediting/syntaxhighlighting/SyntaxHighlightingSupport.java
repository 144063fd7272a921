/*
 * Keeps the styles of a text pane in step with a Highlighter as the text changes. A
 * DelayedValidator reports dirty ranges. updateHighlighting restarts lexing from the end of the
 * last stored region before the dirty range, using that region's saved state. It then walks the
 * regions until one ends where the stored state already matches the new one. A TextRangeManager
 * records the end state of each region for these restarts. On Windows the attribute changes are
 * queued in infoList and HighlightingRunnable applies them one per event-loop turn; isRunning
 * marks whether a runnable is pending. On other platforms the changes are applied directly.
 * highlightDocument styles a whole document in one pass and stores no state.
 */
package com.evtator.client.support.applet.textediting.syntaxhighlighting;

import com.evtator.client.support.applet.AppEnvironment;
import com.evtator.client.support.applet.textediting.ETextPane;
import com.evtator.client.support.applet.textediting.Installable;
import com.evtator.client.support.applet.textediting.TextRange;
import com.evtator.client.support.applet.textediting.TextRangeListUtil;
import com.evtator.client.support.applet.textediting.TextRangeManager;
import com.evtator.client.support.applet.textediting.validation.DelayedValidator;
import com.evtator.client.support.applet.textediting.validation.ValidateAction;
import com.evtator.client.support.applet.textediting.validation.ValidateActionOwner;
import com.evtator.client.support.applet.util.MiscUtil;

import java.io.StringReader;
import java.util.LinkedList;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

public class SyntaxHighlightingSupport implements Installable
{
	/**
	 * Applies the queued attribute changes one at a time and re-posts itself through invokeLater
	 * after each one. It clears isRunning when it finds the queue empty.
	 */
	private class HighlightingRunnable implements Runnable
	{

		HighlightingRunnable()
		{
			// Set at construction so that tokenRecognized does not post a second runnable while
			// this one is pending.
			isRunning = true;
		}

		@Override
		public void run() {
			HighlightInfo data;
			synchronized (infoList)
			{
				if (infoList.isEmpty())
				{
					isRunning = false;
					return;
				}
				data = infoList.poll();
			}
			// The change is applied outside the lock, so tokenRecognized can keep adding entries
			// in the meantime.
			textPane.getStyledDocument().setCharacterAttributes(data.offset, data.length, data.as, true);
			SwingUtilities.invokeLater(this);
		}
	}

	private class HighlightInfo
	{
		int offset;
		int length;
		SimpleAttributeSet as;

		HighlightInfo(int o, int l, SimpleAttributeSet a)
		{
			this.offset = o;
			this.length = l;
			this.as = a;
		}
	};

	/**
	 * Pending attribute changes, guarded by the list's own monitor. Adjacent entries with equal
	 * attributes are merged into one.
	 */
	private LinkedList<HighlightInfo> infoList = new LinkedList<HighlightInfo>();
	private boolean isRunning = false;

	private final ETextPane textPane;
	private final int updateDelayMS;
	private final Highlighter highlighter;
	private final StyleSheet styleSheet;

	private DelayedValidator validator;
	/**
	 * The regions lexed so far, each storing the highlighter state reached at its end.
	 */
	private TextRangeManager highlightingRangeList;

	public SyntaxHighlightingSupport(ETextPane textPane, int updateDelayMS, Highlighter highlighter, StyleSheet styleSheet)
	{
		super();
		this.textPane = textPane;
		this.updateDelayMS = updateDelayMS;
		this.highlighter = highlighter;
		this.styleSheet = styleSheet;
	}

	@Override
	public void install()
	{
		this.highlightingRangeList = new TextRangeManager(this.textPane.getDocument());
		this.validator = new DelayedValidator(this.updateDelayMS, this.textPane, new ValidateAction()
		{
			@Override
			public void invalidate(ValidateActionOwner validator)
			{
				// nothing to do here
			}

			@Override
			public void startValidation(ValidateActionOwner validator, int dirtyRangeStart, int dirtyRangeEnd)
			{
				try
				{
					// The finally block reports completion to the validator even when highlighting
					// throws.
					updateHighlighting(dirtyRangeStart, dirtyRangeEnd);
				}
				finally
				{
					validator.validateActionFinished();
				}
			}

			@Override
			public void cancelBackgroundTask()
			{
				// nothing to do here
			}

		}, "syntax highlighting");
		this.validator.install();
	}

	@Override
	public void savePreferences()
	{
		// nothing to do
	}

	@Override
	public void deinstall()
	{
		if (this.validator != null)
		{
			this.validator.dispose();
			this.validator = null;
		}
	}

	private void updateHighlighting(int rangeStart, int rangeEnd)
	{
		boolean debug = false;

		// remove dirty range list ranges
		this.highlightingRangeList.removeRanges(rangeStart, rangeEnd);

		// find last valid region before dirty range
		int idx = TextRangeListUtil.findEndIndex(this.highlightingRangeList, rangeStart) - 2;
		// Steps two ranges back from the index that findEndIndex returns for the dirty start. If
		// that index is out of range, lexing restarts from offset 0 with the initial state.
		TextRange lastValidRegion = (0 <= idx && idx < this.highlightingRangeList.getRangeCount()) ? this.highlightingRangeList.getRangeAtIndex(idx) : null;
		// The restart offset is where the last kept region ends; e.g. with 120, the text from 120
		// to the document end is re-read.
		int startOffset = (lastValidRegion != null) ? lastValidRegion.end : 0;

		// remove ranges between last valid and end of dirty range
		this.highlightingRangeList.removeRanges(startOffset, rangeEnd);

		// read relevant text
		String text;
		try
		{
			// Reads to the document end rather than only to the dirty end, because a changed state
			// can carry past it. The loop below stops early once the states agree.
			text = this.textPane.getDocument().getText(startOffset, this.textPane.getDocument().getLength() - startOffset);
		}
		catch (BadLocationException e)
		{
			throw new RuntimeException(e);
		}

		// Lexing resumes with the state stored at the end of the last kept region.
		Object state = (lastValidRegion != null) ? lastValidRegion.info : this.highlighter.initState();

		if (debug)
		{
			System.err.println("** [SyntaxHighlightingSupport] Highlighting text: '" + text + "'");
			System.err.println("** [SyntaxHighlightingSupport] start offset: " + startOffset);
			System.err.println("** [SyntaxHighlightingSupport] start state: " + state);
		}
		this.highlighter.init(new StringReader(text), state, startOffset);

		boolean done = false;
		int offset = startOffset;
		synchronized(infoList)
		{
			// Drops the changes still queued from an earlier pass before this pass queues its own.
			infoList.clear();
		}
		while (!done)
		{
			Region nextRegion = this.highlighter.nextRegion();
			if (debug)
			{
				if (nextRegion != null)
					System.err.println("** [SyntaxHighlightingSupport] nextRegion: " + nextRegion);
				else
					System.err.println("** [SyntaxHighlightingSupport] no next region");
			}
			// Stops at the end of the text (null), or when a region ends where the stored state
			// equals the new one, since lexing from there continues from the same state.
			done = (nextRegion == null) || tokenRecognized(offset, nextRegion.endOffset, nextRegion.state, nextRegion.tokenClass);
			if (debug)
				System.err.println("** [SyntaxHighlightingSupport] done: " + done);
			if (nextRegion != null)
				offset = nextRegion.endOffset;
		}
	}

	/**
	 * @return true, if current range on document already has this state
	 */
	private boolean tokenRecognized(int startOffset, int endOffset, Object state, Object tokenClass)
	{
		// Must be read before removeRanges below, which discards the range that holds the old
		// state.
		Object existingState = getState(endOffset);
        SimpleAttributeSet as = new SimpleAttributeSet();
        as.addAttributes(this.styleSheet.attrsForTokenClass(tokenClass));
		this.highlightingRangeList.removeRanges(startOffset, endOffset);

		// The new range stores the highlighter state reached after this region, for later
		// restarts.
		this.highlightingRangeList.addRange(new TextRange(startOffset, endOffset, state));

		int length = endOffset - startOffset;

		if (! AppEnvironment.isWindows())
			this.textPane.getStyledDocument().setCharacterAttributes(startOffset, length, as, true);
		else
		{
			synchronized (infoList)
			{
				// Merges with the last queued entry when the attributes are equal and that entry
				// ends exactly at this start; e.g. entries 0+10 and 10+5 become 0+15.
				if (!infoList.isEmpty() && as.isEqual(infoList.getLast().as) && startOffset == infoList.getLast().offset + infoList.getLast().length)
					infoList.getLast().length += length;
				else
					infoList.add(new HighlightInfo(startOffset, length, as));
			}
			// A runnable is posted only when none is pending; a pending one will pick up this
			// entry from the queue.
			if (!isRunning)
				SwingUtilities.invokeLater(new HighlightingRunnable());
		}

		// Returns whether the region's new end state equals the state stored at that offset before
		// this pass.
		return MiscUtil.isEqual(existingState, state);
	}

	private Object getState(int offs)
	{
		// At offset 0 the stored state is taken to be the highlighter's initial state.
		if (offs == 0)
			return this.highlighter.initState();
		// A state exists only where a stored range ends exactly at offs; otherwise null is
		// returned.
		TextRange range = this.highlightingRangeList.getRangeAtOffset(offs - 1);
		if (range != null && range.end == offs)
			return range.info;
		else
			return null;
	}

	/**
	 * Highlights a whole document synchronously, with no range bookkeeping, no early stop and no
	 * Windows queueing. Each region spans from the previous region's end to its own end.
	 */
	public static void highlightDocument(StyledDocument document, Highlighter highlighter, StyleSheet styleSheet)
	{
		String text;
		try
		{
			text = document.getText(0, document.getLength());
		}
		catch (BadLocationException e)
		{
			throw new RuntimeException(e);
		}
		Object state = highlighter.initState();
		highlighter.init(new StringReader(text), state, 0);

		boolean done = false;
		int offset = 0;
		while (!done)
		{
			Region nextRegion = highlighter.nextRegion();
			if (nextRegion != null)
			{
			    SimpleAttributeSet as = new SimpleAttributeSet();
			    as.addAttributes(styleSheet.attrsForTokenClass(nextRegion.tokenClass));

				// The length is measured from the previous end; e.g. ends at 7 and then 12 give a
				// span at offset 7 of length 5.
				int length = nextRegion.endOffset - offset;
				document.setCharacterAttributes(offset, length, as, true);
				offset = nextRegion.endOffset;
			}
			else
				done = true;
		}
	}
}
