/*
 * Opens a demo frame with a SuggestBox2 fed from a fixed list of eight strings. The provider
 * answers at once, on the calling thread. For text of two or more characters it suggests each
 * option that contains the text, with the matched part shown in bold green HTML. For shorter text
 * it still calls the handler, with an empty list.
 */
package com.evtator.client.uisupport.suggestbox;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class SuggestionBoxTest implements Runnable {

    public void run() {
        JLabel helpLabel = new JLabel("<html> Type strings like 'ab', 'defg', etc. to test<p>");
        helpLabel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        // Null initial text, 15 columns and the default delay of 500 ms.
        SuggestBox2 sb = new SuggestBox2(null, 15, new SuggestionsProviderImpl());
        JFrame f = new JFrame(getClass().getName());
        f.getContentPane().setLayout(new BorderLayout());
        f.getContentPane().add(helpLabel, BorderLayout.NORTH);
        JPanel p = new JPanel(new FlowLayout());
        p.add(sb);
        f.getContentPane().add(p, BorderLayout.CENTER);
        f.setSize(500, 200);
        f.setLocationRelativeTo(null);
        f.setVisible(true);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }


    public static void main(String args[]) throws Exception {
        // Sets the Metal look and feel before any component is built, then builds the frame on the
        // event dispatch thread.
        UIManager.setLookAndFeel(MetalLookAndFeel.class.getName());
        SwingUtilities.invokeLater(new SuggestionBoxTest());
    }


    private static String options[] = {
        "abcdef",
        "defghi",
        "ghijkl",
        "jklmno",
        "mnopqr",
        "pqrstu",
        "stuvwx",
        "vwxyz"
    };


    private static class SuggestionsProviderImpl implements SuggestionsProvider<String> {

        public void provideSuggestions(String userText, Handler<Collection<Suggestion<String>>> handler) {
            List<Suggestion<String>> suggestions = MiscUtil.newArrayList();
            // One-character or empty text gives no suggestions.
            if (userText.length() > 1) {
                for (final String option : options) {
                    final int i = option.indexOf(userText);
                    if (option.contains(userText)) {
                        suggestions.add(new Suggestion<String>() {
                            public JComponent renderComponent(int index, boolean isSelected) {
                                return null;
                            }
                            public String renderText() {
                                // For option "abcdef" and text "cd", i is 2, giving <html>ab<b
                                // color="#00FF00">cd</b>ef.
                                return "<html>" + option.substring(0, i) + "<b color=\"#00FF00\">" + userText + "</b>" + option.substring(i + userText.length());
                            }
                            public String value() {
                                return option;
                            }
                        });
                    }
                }
            }
            // Called even when nothing matched, so the box gets an empty collection.
            handler.handle(suggestions);
        }
    }
}
