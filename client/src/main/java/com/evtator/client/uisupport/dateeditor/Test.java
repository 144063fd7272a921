/*
 * Opens a demo window where one DateModel drives a CalendarMonth and three DateSelectors: date
 * fields, time fields, and relative date fields through a RelativeDateModel over the same model.
 * Each selector listens to its model, so a spinner edit in one selector is shown in the others.
 * The class also serves as a minimal Resource for the selectors.
 */
package com.evtator.client.uisupport.dateeditor;

import com.evtator.client.support.application.Resource;
import com.evtator.support.expr.Expr;
import com.evtator.support.xml.AXml;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Test implements Resource {
	public static void main(String[] args) {
		Resource resource = new Test();
		JFrame f = new JFrame("CalendarMonth-Test");

		f.getContentPane().setLayout(new BorderLayout());
		DateModel model = new DateModel();
		// The model's current date becomes the reference, so every difference starts at zero.
		RelativeDateModel relativeModel = new RelativeDateModel(model);

		f.getContentPane().add(new CalendarMonth(model), BorderLayout.NORTH);
		JPanel selectorPanel = new JPanel();
		selectorPanel.setLayout(new BoxLayout(selectorPanel, BoxLayout.Y_AXIS));
		selectorPanel.add(new DateSelector(model, DateSelector.MODE_DATE, resource));
		// Sign 1 turns the spinner values into positive differences; any sign other than 1 or -1
		// throws.
		DateSelector relativeDateSelector = new DateSelector(relativeModel, 1, DateSelector.MODE_DATE, resource);
		selectorPanel.add(relativeDateSelector);
		selectorPanel.add(new DateSelector(model, DateSelector.MODE_TIME, resource));
		f.getContentPane().add(selectorPanel, BorderLayout.SOUTH);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.pack();
		f.setVisible(true);
	}

	@Override
	public URL getResource(String path) {
		return null;
	}

	@Override
	public Icon getIcon(Object key) {
		return null;
	}

	@Override
	public String getLocalizedString(String key, Object... objects) {
		// Returning the key unchanged makes the spinner labels show keys such as dateeditor-day.
		return key;
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public Expr getExpression(String exprId) {
		return null;
	}

	@Override
	public AXml getUserPreferencesXml() {
		return null;
	}
}
