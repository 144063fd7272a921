/*
 * Shows a list of suggestions for a text input in an undecorated dialog and lets the user pick one
 * by mouse or keyboard. handleSuggestions loads a fresh list model, selects the first entry and
 * shows the dialog, or hides it when the batch is empty; the dialog is built lazily on first use
 * and then reused. Keys from the input arrive through handleTextFieldKeyEvent, and a focusable
 * popup also has its own Escape, Enter and Tab bindings. A pick is passed to the handler's
 * selectSuggestion and then hides the popup; while it is shown, a mouse press on the owner or any
 * of its ancestors also hides it.
 */
package com.evtator.client.uisupport.suggestbox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Implementation of SuggestionPopup using an undecorated dialog.
 *
 */
public class SuggestionPopupImpl<T> implements SuggestionPopup<T> {

    /**
     * The one handler this popup serves; handleSuggestions rejects batches from any other handler,
     * compared by reference.
     */
    private final SuggestionHandler<T> suggestionHandler;

    private JDialog popupWindow;

    /**
     * Replaced by each new batch of suggestions; selection indexes read from the list are resolved
     * against this model.
     */
    private DefaultListModel listModel;

    /**
     * A single list reused for every batch; only its model is swapped.
     */
    private final JList list;

    /**
     * When false the dialog never takes keyboard focus, so keys stay in the text input and must be
     * forwarded through handleTextFieldKeyEvent.
     */
    private final boolean           focusable;

    /**
     * Attached to the owner component and each of its ancestors while the popup is shown, so a
     * press anywhere on them closes it.
     */
    private final MouseListener mouseListener;

    public SuggestionPopupImpl(SuggestionHandler<T> suggestionHandler) {
        // Defaults to a popup that does not take focus.
        this(suggestionHandler, false);
    }

    public SuggestionPopupImpl(SuggestionHandler<T> suggestionHandler, boolean focusable) {
        super();
        this.suggestionHandler = suggestionHandler;
        this.focusable = focusable;
        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setCellRenderer(new ListRendererImpl());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a single left click picks; locationToIndex gives -1 on an empty list, which
                // itemSelected ignores.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
                    int index = list.locationToIndex(e.getPoint());
                    itemSelected(index, suggestionHandler);
                }
            }
        });
        list.setFocusable(focusable);
        mouseListener = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                hidePopup();
            }
        };
    }

    /**
     * Only a dialog that is still displayable is hidden and disposed; the field keeps its
     * reference after this.
     */
    public void dispose() {
        if (popupWindow != null && popupWindow.isDisplayable()) {
            popupWindow.setVisible(false);
            popupWindow.dispose();
        }
    }

    private JDialog createPopup(JComponent ownerComponent) {
        // Without an owner component the dialog is created with no owner window.
        Window ownerWindow = ownerComponent != null ? SwingUtilities
                .getWindowAncestor(ownerComponent) : null;
        JDialog window = new JDialog(ownerWindow) {

            @Override
            public void dispose() {
                // Removes the press listener from the owner chain so disposed popups leave nothing
                // behind on those components.
                detachMouseListeners();
                super.dispose();
            }
        };
        window.setUndecorated(true);
        window.setFocusable(focusable);

        // Prevent window from stealing keyboard focus
        window.setFocusableWindowState(focusable);

        ActionMap actionMap = window.getRootPane().getActionMap();
        // WHEN_IN_FOCUSED_WINDOW bindings fire only while this dialog holds focus, which happens
        // only in focusable mode; otherwise the same keys are handled through
        // handleTextFieldKeyEvent.
        InputMap inputMap = window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        String key = "escape";
		actionMap.put(key, new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				hidePopup();
			}
		});
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);

        key = "select";
        actionMap.put(key, new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                int index = list.getSelectedIndex();
                // Picks whatever is selected; with no selection the index is -1 and nothing
                // happens.
                itemSelected(index, suggestionHandler);
            }
        });
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), key);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), key);
        // Without this, Tab would move focus away from the list instead of reaching the select
        // binding.
        list.setFocusTraversalKeysEnabled(false);
        window.getContentPane().setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane(list);
        // Long entries are cut at the dialog width rather than scrolled sideways.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        window.getContentPane().add(scrollPane);

        window.getRootPane().putClientProperty("Window.shadow", Boolean.TRUE);
        if (focusable) {
            // A focusable popup closes as soon as the user moves focus elsewhere.
            window.addWindowFocusListener(new WindowFocusListener() {

                public void windowLostFocus(WindowEvent event) {
                    hidePopup();
                }

                public void windowGainedFocus(WindowEvent event) {
                }
            });
        }
        return window;
    }

    private void showPopup() {
        JComponent ownerComponent = suggestionHandler.getParentComponent();
        if (popupWindow == null) {
            popupWindow = createPopup(ownerComponent);
        }
        if (ownerComponent != null) {
            // Removing before adding keeps at most one copy of the listener on each component when
            // the popup is shown repeatedly.
            for (Component comp = ownerComponent; comp != null; comp = comp.getParent()) {
                comp.removeMouseListener(mouseListener);
                comp.addMouseListener(mouseListener);
            }
        }
        popupWindow.setVisible(true);
        // Only the height of the maximum window bounds is used as the bottom limit.
        int screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getMaximumWindowBounds().height;
        int lowerBound = popupWindow.getBounds().y + popupWindow.getHeight();
        // If the popup runs past that limit, it is flipped above the owner when there is more room
        // there, otherwise shrunk. Example: limit 1000, popup y 900 and height 200, owner height
        // 20: bottom 1100 exceeds 1000, and room above (880) beats room below (100), so the popup
        // moves to y 680 keeping height 200; had there been less room above, the height would
        // become 100.
        if (lowerBound > screenSize) {
            if (ownerComponent != null
                    && (popupWindow.getBounds().y - ownerComponent.getHeight()) > (screenSize - popupWindow
                        .getBounds().y)) {
                popupWindow.setBounds(popupWindow.getBounds().x, Math.max(0,
                    popupWindow.getBounds().y
                            - (popupWindow.getHeight() + ownerComponent.getHeight())),
                    popupWindow.getWidth(), Math.min(popupWindow.getHeight(),
                        popupWindow.getBounds().y - ownerComponent.getHeight()));
            } else {
                popupWindow.setSize(popupWindow.getWidth(), screenSize - popupWindow.getBounds().y);
            }
        }
    }

    private void hidePopup() {
        if (popupWindow != null) {
            popupWindow.setVisible(false);
            // Listeners are detached on every hide so they are active only while the popup is
            // visible.
            detachMouseListeners();
        }
    }

    private void detachMouseListeners() {
        if (suggestionHandler.getParentComponent() != null) {
            for (Component comp = suggestionHandler.getParentComponent(); comp != null; comp = comp.getParent()) {
                comp.removeMouseListener(mouseListener);
            }
        }
    }

    @Override
    public void refreshPopupList(boolean isResizeNecessary) {
        // Copies the current entries into a new model so the list recomputes its row sizes, then
        // restores the selection and re-packs the dialog; without a resize only a repaint is
        // needed.
        if (isResizeNecessary) {
            int selectedIndex = list.getSelectedIndex();
            DefaultListModel newListModel = new DefaultListModel();
            ListModel oldListModel = list.getModel();
            for (int index = 0; index < oldListModel.getSize(); index++) {
                newListModel.addElement(oldListModel.getElementAt(index));
            }
            list.setModel(newListModel);
            list.setSelectedIndex(selectedIndex);
            list.ensureIndexIsVisible(selectedIndex);
            // Shows at most 8 rows; longer lists scroll.
            list.setVisibleRowCount(Math.min(newListModel.size(), 8));
            if (popupWindow != null) {
                popupWindow.pack();
            }
        } else {
            list.repaint();
        }
    }

    @Override
    public void handleSuggestions(SuggestionHandler<T> suggestBox,
            Collection<? extends Suggestion<T>> suggestions) {
        // Guards against a popup being fed by a handler other than the one it was constructed
        // with.
        if (suggestBox != suggestionHandler) {
            throw new IllegalStateException("Wrong suggestionHandler: " + suggestBox);
        }
        listModel = new DefaultListModel();
        for (Suggestion<T> s : suggestions) {
            listModel.addElement(s);
        }

        list.setModel(listModel);
        if (listModel.size() > 0) {
            list.setVisibleRowCount(Math.min(listModel.size(), 8));
            // Preselects the first entry so Enter or Tab can accept it at once.
            list.setSelectedIndex(0);
            list.ensureIndexIsVisible(0);

            if (popupWindow == null) {
                popupWindow = createPopup(suggestBox.getParentComponent());
            }
            // Pack before positioning so the size is known when showPopup checks the screen
            // bottom.
            popupWindow.pack();
            Point p = suggestBox.popupScreenLocation();
            popupWindow.setLocation(p);
            showPopup();
            popupWindow.getRootPane().putClientProperty("apple.awt.windowShadow.revalidateNow",
                Boolean.TRUE);
            if (focusable) {
				popupWindow.requestFocus();
				list.requestFocusInWindow();
			}
        } else {
            // An empty batch hides the popup instead of showing an empty list.
            hidePopup();
        }
    }

    @Override
    public void handleTextFieldKeyEvent(SuggestionHandler<T> suggestBox, KeyEvent e) {
        // Keys pass through untouched while no popup is visible.
        if (popupWindow == null || !popupWindow.isVisible()) {
			return;
		}
        int keyCode = e.getKeyCode();
        int modifiers = e.getModifiers();
        // Arrow keys without modifiers act on press only, but every event of that key is consumed
        // so the text field never sees it.
        if (keyCode == KeyEvent.VK_DOWN && modifiers == 0) {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
				selectNext();
			}
            e.consume();
        } else if (keyCode == KeyEvent.VK_UP && modifiers == 0) {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
				selectPrev();
			}
            e.consume();
        } else if ((keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_TAB) && modifiers == 0) {
            // Enter or Tab is consumed only if an entry was actually picked; otherwise it reaches
            // the text field.
            if (e.getID() == KeyEvent.KEY_PRESSED && selectItem(suggestBox)) {
                e.consume();
            }
        } else if (keyCode == KeyEvent.VK_ESCAPE && modifiers == 0) {
            if (e.getID() == KeyEvent.KEY_PRESSED) {
				hidePopup();
			}
            e.consume();
        }
    }

    /**
     * Moves down and stops at the last entry; with no selection it starts at 0, and on an empty
     * list the bounds check skips the change.
     */
    private void selectNext() {
        int selectedIdx = list.getSelectedIndex();
        if (selectedIdx >= 0) {
			selectedIdx = Math.min(selectedIdx + 1, listModel.size() - 1);
		} else {
			selectedIdx = 0;
		}
        if (selectedIdx >= 0 && selectedIdx < listModel.size()) {
            list.setSelectedIndex(selectedIdx);
            list.ensureIndexIsVisible(selectedIdx);
        }
    }

    /**
     * Moves up and stops at 0; with no selection it jumps to the last entry, and an empty list
     * yields -1, which the bounds check skips.
     */
    private void selectPrev() {
        int selectedIdx = list.getSelectedIndex();
        if (selectedIdx >= 0) {
			selectedIdx = Math.max(selectedIdx - 1, 0);
		} else {
			selectedIdx = listModel.size() - 1;
		}
        if (selectedIdx >= 0 && selectedIdx < listModel.size()) {
            list.setSelectedIndex(selectedIdx);
            list.ensureIndexIsVisible(selectedIdx);
        }
    }

    /**
     * Returns true only when an entry was picked; the popup is hidden in both cases.
     */
    private boolean selectItem(SuggestionHandler<T> suggestBox) {
        boolean selected;
        int selectedIdx = list.getSelectedIndex();
        if (selectedIdx >= 0) {
            selected = true;
            @SuppressWarnings("unchecked")
            Suggestion<T> s = (Suggestion<T>) listModel.get(selectedIdx);
            suggestBox.selectSuggestion(s);
        } else {
			selected = false;
		}

        hidePopup();
        return selected;
    }

    private void itemSelected(int index, SuggestionHandler<T> suggestionHandler) {
        if (index < 0) {
			return;
		}
        @SuppressWarnings("unchecked")
        Suggestion<T> s = (Suggestion<T>) listModel.get(index);
        suggestionHandler.selectSuggestion(s);
        hidePopup();
    }

    /**
     * Padding of 3 pixels top and bottom and 8 left and right around text-only entries.
     */
    private static final Border ITEM_BORDER = BorderFactory.createEmptyBorder(3, 8, 3, 8);

    private static class ListRendererImpl extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            Suggestion<?> s = (Suggestion<?>) value;
            // A suggestion that supplies its own component is shown as is; otherwise the default
            // label renders its text.
            JComponent renderComponent = s.renderComponent(index, isSelected);
            if (renderComponent != null) {
				return renderComponent;
			}
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(s.renderText());
            setBorder(ITEM_BORDER);
            return this;
        }
    }
}
