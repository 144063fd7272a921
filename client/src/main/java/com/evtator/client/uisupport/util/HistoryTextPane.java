/*
 * Shows text in a JTextPane and keeps a list of earlier texts that the previous and next buttons
 * step through, with a label reading position/count. setText writes the pane, can append to the
 * history, and always does its work on the Swing event thread. Each handler updates pos, the label
 * and both buttons together, so they stay in step.
 */
package com.evtator.client.uisupport.util;

import com.evtator.client.support.application.AbstractApplication;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class HistoryTextPane
{
	public final JTextPane textPane = new JTextPane();
	public final AbstractButton previousButton = createButton("previous");
	public final AbstractButton nextButton = createButton("next");
	public final JLabel x_of_y = new JLabel();
	protected JPanel panel;

	public final List<String> history = new ArrayList<String>();

	public HistoryTextPane()
	{
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		setLabelText();
        // setup action listeners
        previousButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Moving back from one past the end shows the last entry and leaves next off: with
                // unsaved text, a 3-entry history and pos 3, it shows entry index 2 as 3/3.
                if (pos > 0)
                {
                	pos--;
                	textPane.setText(history.get(pos));
                	textPane.select(0,0);
                	setLabelText();
                	if (pos == 0)
                		previousButton.setEnabled(false);
                	if (pos < history.size() - 1)
                		nextButton.setEnabled(true);
                }
            }
        });
        nextButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (pos < history.size() - 1)
                {
                	pos++;
                	textPane.setText(history.get(pos));
                	textPane.select(0,0);
                	setLabelText();
                	if (pos > 0)
                		previousButton.setEnabled(true);
                	if (pos == history.size() - 1)
                		nextButton.setEnabled(false);
                }
            }
        });

	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void setPanel(JPanel panel)
	{
		this.panel = panel;
	}

    public void setText(final String newText, final boolean putInHistory) {
        setText(newText, putInHistory, false);
    }
    
    /**
     * textAlreadySet keeps the pane from being rewritten and its selection reset.
     */
    public void putCurrentTextInHistory() {
        setText(textPane.getText(), true, true);
    }
    
	public void setText(final String newText, final boolean putInHistory, final boolean textAlreadySet)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			// While an older entry is shown, history adds leave the pane and pos alone: with
			// history a,b and a shown, setText("c", true) keeps a visible and the label reads 1/3.
			if (!putInHistory || pos >= history.size() - 1)
			{
			    if (!textAlreadySet)
			    {
			        textPane.setText(newText);
	                textPane.select(0,0);
			    }
				// Set before the append, so an added entry makes pos its index; otherwise pos sits
				// past the end and the label shows "-".
				pos = history.size();
			}
			if (newText != null && newText.trim().length() > 0 && putInHistory)
				history.add(newText);
            setLabelText();
			if (pos > 0)
				previousButton.setEnabled(true);
			if (pos >= history.size() - 1)
				nextButton.setEnabled(false);
		}
		else
		{
			try
			{
				// Blocks until the same call has run on the event thread; exceptions from the wait
				// are dropped.
				SwingUtilities.invokeAndWait(new Runnable()
				{
					@Override
					public void run()
					{
						setText(newText, putInHistory, textAlreadySet);
					}
				});
			}
			catch (Exception e)
			{
				// ignore
			}
		}
	}
	
	/**
	 * History index of the shown text, or history.size() when the shown text is not an entry; it
	 * starts at 0 with an empty history, so the label begins as "-/0".
	 */
	protected int pos;
	
	public void setLabelText()
	{
		if (pos > history.size() - 1)
			x_of_y.setText("-" + "/" + history.size());
		else
			x_of_y.setText((pos + 1) + "/" + history.size());
	}

	protected AbstractButton createButton(String iconName)
	{
		Icon icon = getIcon(iconName);
		JButton button = new JButton(icon);
		button.setPreferredSize(new Dimension(24, 20));
		return button;
	}

	protected Icon getIcon(String name)
	{
        AbstractApplication app = AbstractApplication.getInstance();
        return app.getIcon(name);
	}

}
