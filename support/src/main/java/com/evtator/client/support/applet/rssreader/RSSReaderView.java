/*
 * Builds a Swing panel that shows one RSS item at a time from the model: a logo strip, a menu bar
 * with topic and settings popups, first/previous/next/last buttons around an index label, an HTML
 * text pane filled from a message template, and a link button. The constructor creates the
 * controller with this view, then calls init to build the components and setup to fill them from
 * the model's items and the controller's current index. init must run before setup, because setup
 * writes into the label, pane and button that init creates. The left and right arrow keys are
 * bound on the frame's root pane to the controller's previous and next actions.
 */
package com.evtator.client.support.applet.rssreader;

import com.evtator.client.support.applet.Resources;
import com.evtator.client.support.applet.misc.BoxUtil;
import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.MiniButton;
import com.evtator.client.support.applet.misc.TextUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;

/**
 * RSSReaderView.
 */
public class RSSReaderView extends JPanel
{

	private final RSSReader rssReader;

	private final RSSReaderModel model;

	private final RSSReaderController controller;


	/**
	 * Taken from the reader once at construction; it supplies the borders, colours, fonts and
	 * template resource key used by init, setup and the text button factory.
	 */
	private final RSSReaderConfig config;


	/**
	 * These four components are created by init and rewritten by setup on each refresh.
	 */
	private JPanel contentPanel;

	private JTextPane itemTextPane;

	private JLabel indexLabel;

	private JComponent linkButton;


    /**
     * RSSReaderView
     * @param rssReader The reader.
     * @param model The model.
     */
    public RSSReaderView(RSSReader rssReader, RSSReaderModel model)
	{
		this.rssReader = rssReader;
		this.model = model;
		this.config = rssReader.getConfig();
    	// The controller has to exist before init, since init wires its actions into buttons,
    	// popup menus and key bindings.
    	controller = new RSSReaderController(model, this);

    	init();
    	setup();
	}


    public void init()
    {
    	// Clearing first lets init rebuild the whole panel when it is called again, rather than
    	// adding a second copy of every component.
    	removeAll();

    	setLayout(new BorderLayout());

    	// create content panel
    	contentPanel = new JPanel();
    	contentPanel.setBackground(Colors.getBackground());
    	contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

    	// create logo panel
    	Box topPanel = Box.createHorizontalBox();
    	Icon logoIcon = Resources.getIcon("res/logo.png", RSSReader.class);
    	JLabel logoLabel = new JLabel(logoIcon);
    	logoLabel.setOpaque(true);
    	logoLabel.setBorder(config.configLogoBorder);
        logoLabel.setBackground(config.configLogoBg);
    	topPanel.add(logoLabel);
    	BoxUtil.addToVBox(contentPanel, topPanel, 2);

    	// create white line
    	BoxUtil.addToVBox(contentPanel, BoxUtil.createHLine(1, Color.WHITE));

    	// create menu bar panel
    	JComponent menuBar = BoxUtil.createHBox();
    	menuBar.setOpaque(true);
    	menuBar.setBackground(config.configMenuBarBg);
    	menuBar.setBorder(config.configMenuBarBorder);

    	final MenuButton topicsMenuButton = new MenuButton(config,
    		RSSReader.localizer.getLocalizedString("label-topics"));
    	topicsMenuButton.addActionListener(new ActionListener() {
    		private JPopupMenu menu;
			@Override
			public void actionPerformed(ActionEvent e) {
	    		// The popup is rebuilt on every click, so its checkboxes reflect the locale and
	    		// selected topics as they are at that moment. If the stored locale is not defined
	    		// in the setup, getLanguage falls back to the first language.
	    		menu = new JPopupMenu();
				RSSReaderSetup.Language language = rssReader.getSetup().getLanguage(
					rssReader.getPrefs().settingLocale().getValue());

				List<String> selectedTopics = rssReader.getPrefs().settingSelectedTopics().getValue();
				for (RSSReaderSetup.Topic topic : language.topics)
				{
					JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
						controller.createShowTopicAction(topic));
					// A topic is ticked when its key appears in the selected-topics setting.
					menuItem.setSelected(selectedTopics.contains(topic.key));
					menu.add(menuItem);
				}
				// Opens the popup just below the button: x is 0 and y is the button's height.
				menu.show(topicsMenuButton, 0, topicsMenuButton.getHeight());
    		}
    	});
    	menuBar.add(topicsMenuButton);

    	final MenuButton settingsMenuButton = new MenuButton(config,
    		RSSReader.localizer.getLocalizedString("label-settings"));
    	settingsMenuButton.addActionListener(new ActionListener() {
    		private JPopupMenu menu;
			@Override
			public void actionPerformed(ActionEvent e) {
	    		menu = new JPopupMenu();
				menu.add(new JMenuItem(controller.createSettingsGeneralAction()));
				menu.add(new JMenuItem(controller.createSettingsConnectionAction()));
				menu.show(settingsMenuButton, 0, settingsMenuButton.getHeight());
    		}
    	});
    	menuBar.add(settingsMenuButton);

    	menuBar.add(Box.createHorizontalGlue());

    	// The navigation buttons use the static factory, which clears the text so only the icon
    	// shows.
    	menuBar.add(createMiniButton(
    		Resources.getIcon("res/First-Red.png", RSSReader.class),
    		controller.firstAction));

    	menuBar.add(createMiniButton(
    		Resources.getIcon("res/Previous-Red.png", RSSReader.class),
    		controller.prevAction));

    	// Placeholder until setup writes the real position or blanks the label.
    	indexLabel = new JLabel("0/0");
    	indexLabel.setForeground(Color.WHITE);
    	indexLabel.setFont(config.configMenuBarFont);
    	indexLabel.setBorder(config.configIndexLabelBorder);
    	menuBar.add(indexLabel);

    	menuBar.add(createMiniButton(
    		Resources.getIcon("res/Next-Red.png", RSSReader.class),
    		controller.nextAction));

    	menuBar.add(createMiniButton(
    		Resources.getIcon("res/Last-Red.png", RSSReader.class),
    		controller.lastAction));

    	BoxUtil.addToVBox(contentPanel, menuBar);

    	// create text and image panel
    	itemTextPane = new JTextPane();
    	itemTextPane.setFocusable(false);
    	itemTextPane.setContentType("text/html");

		String messageTemplate = RSSReader.loadTextResource(
			rssReader.getFrame(),
			config.configKeyMessageTemplate);

		// Before any item is shown, each of the six tokens that setup fills is mapped to an empty
		// string, so the pane shows the template's layout with those placeholders removed.
		Map<String,String>  tokenMap = new HashMap<>();
		tokenMap.put("title", "");
		tokenMap.put("body", "");
		tokenMap.put("img", "");
		tokenMap.put("date", "");
		tokenMap.put("channel-date", "");
		tokenMap.put("channel-title", "");

		String text = TextUtil.replaceTokens(messageTemplate, tokenMap, "${", "}");
    	itemTextPane.setText(text);
    	itemTextPane.setEditable(false);
    	itemTextPane.setBorder(null);
    	itemTextPane.setBorder(config.configMessageBorder);
    	EScrollPane scrollPane = new EScrollPane(itemTextPane);
    	scrollPane.setBorder(null);
    	BoxUtil.addToVBox(contentPanel, scrollPane);

    	// create link panel
    	linkButton = createMiniButton(
    		Resources.getIcon("res/Link-Red.png", RSSReader.class),
    		RSSReader.localizer.getLocalizedString("label-link"),
    		controller.showCompleteMessageAction);
    	linkButton.setFont(config.configLinkFont);
    	Box linkPanel = Box.createHorizontalBox();
    	linkPanel.setBackground(Color.WHITE);
    	linkPanel.setOpaque(true);
    	linkPanel.setBorder(config.configLinkBorder);
    	linkPanel.add(linkButton);
    	linkPanel.add(Box.createHorizontalGlue());
    	BoxUtil.addToVBox(contentPanel, linkPanel);

    	// set actions
    	final InputMap inputMap = rssReader.getFrame().getRootPane().getInputMap(
    		JComponent.WHEN_IN_FOCUSED_WINDOW);
    	final ActionMap actionMap = rssReader.getFrame().getRootPane().getActionMap();

    	// left and right arrow key to select previous/next message
    	Object actionMapKey = "prev-message";
		// WHEN_IN_FOCUSED_WINDOW bindings fire whenever any component in the frame has focus; the
		// text pane itself is not focusable.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), actionMapKey);
		actionMap.put(actionMapKey, controller.prevAction);

		actionMapKey = "next-message";
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), actionMapKey);
		actionMap.put(actionMapKey, controller.nextAction);

		// add content panel
		add(contentPanel, BorderLayout.CENTER);
    }


    public void setup()
    {
    	List<RSSItem> items = model.getItems();
    	// When items is non-empty, setup relies on the controller keeping this index within 0 to
    	// size-1, because it is used directly with get.
    	int itemIndex = controller.getItemIndex();
		if (items.size() > 0)
		{
			RSSItem item = items.get(itemIndex);
			// The label is one-based: index 0 of 3 items shows "1/3".
			indexLabel.setText((itemIndex+1) + "/" + items.size());

			String messageTemplate = RSSReader.loadTextResource(
				rssReader.getFrame(),
				config.configKeyMessageTemplate);

			Map<String,String>  tokenMap = new HashMap<>();
			// Titles are escaped, but the description goes in as is, so HTML inside the item body
			// is rendered as markup by the pane.
			tokenMap.put("title", escapeHtml(item.title));
			tokenMap.put("body", item.description);
			// A missing date becomes an empty string instead of being formatted.
			String itemDate = item.pubDate != null
				? RSSReader.getConfigItemDateFormat().format(item.pubDate)
				: "";
			tokenMap.put("date", itemDate);
			String channelDate = item.channel.pubDate != null
				? RSSReader.getConfigChannelDateFormat().format(item.channel.pubDate)
				: "";
			tokenMap.put("channel-date", channelDate);
			tokenMap.put("channel-title", escapeHtml(item.channel.title));

			if (item.imageURL != null)
			{
				// The URL is escaped because it sits inside a double-quoted src attribute.
				tokenMap.put("img", "<img src=\"" + escapeHtml(String.valueOf(item.imageURL)) + "\">");
			}
			else
			{
				tokenMap.put("img", "");
			}

			String text = TextUtil.replaceTokens(messageTemplate, tokenMap, "${", "}");
			itemTextPane.setText(text);
	    	// The link button is visible only when the item has a link.
	    	linkButton.setVisible(item.link != null);
		}
		else
		{
			// With no items the label is blanked rather than reset to "0/0", and the link button
			// is hidden.
			itemTextPane.setText("");
	    	linkButton.setVisible(false);
	    	indexLabel.setText("");
		}

    	// The text and the link button's visibility may have changed, so the layout is revalidated
    	// and redrawn.
    	contentPanel.validate();
    	contentPanel.repaint();
    }


	/**
	 * @param s The plain text.
	 * @return The text with HTML special characters replaced by entities.
	 */
	private static String escapeHtml(String s)
	{
		// Null passes through unchanged, so a missing title maps to null in the token map.
		if (s == null)
		{
			return null;
		}
		// The builder starts at the input length and grows as entities are added: "a<b" (3 chars)
		// becomes "a&lt;b" (6 chars).
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * @return The reader.
	 */
	public RSSReader getReader()
	{
		return rssReader;
	}

	/**
	 * @return The controller.
	 */
	public RSSReaderController getController()
	{
		return controller;
	}


	/**
	 * @param icon The icon.
	 * @param action The action.
	 * @return An icon-only button for the action.
	 */
	private static JComponent createMiniButton(Icon icon, final Action action)
	{
		MiniButton miniButton = new MiniButton(action);
		miniButton.setIcon(icon);
		// The text is cleared after construction, so only the icon is shown.
		miniButton.setText(null);

		return miniButton;
	}

	/**
	 * @param icon The icon.
	 * @param text The text.
	 * @param action The action.
	 * @return A button with icon and text invoking the action.
	 */
	private JComponent createMiniButton(Icon icon, String text, Action action)
	{
		// Unlike the static variant, this one reads config for the active foreground, and the
		// action is only added as a listener, so the label and icon come from the arguments.
		MiniButton miniButton = new MiniButton(text, icon);
		miniButton.setActiveForeground(config.configActiveButtonFg);

		miniButton.addActionListener(action);
		return miniButton;
	}
}
