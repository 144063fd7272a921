package com.evtator.client.uisupport.util;

import com.evtator.client.support.applet.misc.TransparentPanel;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Panel with card layout manager where components (cards) can be added
 * at construction time and shown afterwards.
 */
public class CardLayoutPanel extends TransparentPanel {

  /**
   * The first card added is the one CardLayout shows initially, so currentCard starts as that key.
   */
  private CardLayout cardLayout;
  private LinkedHashMap<String, Component> componentMap = new LinkedHashMap<String, Component>();
  private String currentCard;

  public CardLayoutPanel() {
    cardLayout = new CardLayout();
    setLayout(cardLayout);
  }

  /**
   * Add a component (card) to the panel.
   * @param c     component to add
   * @param key   key which can be used to switch (cf. CardLayout.show())
   */
  public void addCard(Component c, String key) {
    add(c, key);
    // Re-adding an existing key replaces the map entry but keeps its original insertion position.
    componentMap.put(key, c);
    if (currentCard == null) {
      currentCard = key;
    }
  }

  /**
   * Show a previously added component.
   * @param key key of the component
   */
  public void showCard(String key) {
    if (!componentMap.containsKey(key)) {
      throw new IllegalArgumentException("No such key: " + key);
    }
    // The key check above is needed because CardLayout.show silently ignores unknown names.
    cardLayout.show(this, key);
    currentCard = key;
  }

  /**
   * Get the currently shown component.
   * @return  currently shown component
   */
  public Component getCurrentCard() {
    // Returns null when no card has been added or after removeAllCards.
    return componentMap.get(currentCard);
  }

  /**
   * Remove a card from the panel and show the next (or the first).
   * @param key key of the card to remove
   */
  public void removeCard(String key) {
    String firstKey = null;
    String nextKey = null;
    boolean foundKey = false;
    // One pass finds the entry after the removed key, and the first other key as a wrap-around
    // fallback; for keys a, b, c, removing c falls back to a.
    for (Map.Entry<String, Component> entry : componentMap.entrySet()) {
      if (firstKey == null && !entry.getKey().equals(key)) {
        firstKey = entry.getKey();
      }
      if (!foundKey && entry.getKey().equals(key)) {
        foundKey = true;
        continue;
      }
      if (foundKey) {
        nextKey = entry.getKey();
        break;
      }
    }
    if (nextKey == null) {
      nextKey = firstKey;
    }
    // Must run before the map entry is dropped, since the component is looked up by key.
    remove(componentMap.get(key));
    componentMap.remove(key);
    // nextKey stays null when the removed card was the only one; currentCard then keeps the
    // removed key and getCurrentCard returns null.
    if (nextKey != null) {
      showCard(nextKey);
    }
  }

  /**
   * Remove all cards.
   */
  public void removeAllCards() {
    componentMap.clear();
    removeAll();
    currentCard = null;
  }

}
