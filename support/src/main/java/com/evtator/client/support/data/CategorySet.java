package com.evtator.client.support.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * CategorySet is a set of category names. Instances of CategorySet are immutable.
 *
 */
public final class CategorySet {

  /** Unmodifiable instance of CategorySet containing "root." */
  public static final CategorySet ROOT = new CategorySet("");
  /** Unmodifiable instance of CategorySet for the empty list*/
  public static final CategorySet EMPTY = new CategorySet(new String[0]);

  private final String[] categories;

  private CategorySet(String[] categories) {
    this.categories = categories;
  }

  /**
   * Create CategorySet with one entry
   * @param category The one category.
   */
  public CategorySet(String category) {
    if (category == null || category.length() == 0) {
      // A null or empty name becomes "root.", so ROOT holds exactly {"root."}.
      categories = new String[]{"root."};
    } else {
      categories = new String[]{category};
    }
  }

  /**
   * Create CategorySet from collection. Duplicates are omitted and <code>CategorySet.EMPTY</code>
   * will be returned if the given collection is <code>null</code> or empty.
   *
   * @param categories Set of categories
   *
   * @return An instance of CategorySet containing the given categories
   */
  public static CategorySet create(Collection<String> categories) {
    if (categories == null || categories.size() == 0) {
      return EMPTY;
    }
    // The HashSet removes duplicates, so array order is unspecified. equals compares contents
    // without regard to order.
    final Set<String> set = new HashSet<>();
    for (String category : categories) {
      if (category == null || category.length() == 0) {
        set.add("root.");
      } else {
        set.add(category);
      }
    }
    return new CategorySet(set.toArray(new String[set.size()]));
  }

  public int size() {
    return categories.length;
  }

  /**
   * Get the category strings. These strings are not publicly clonable or immutable.
   * 
   * @return array of category strings
   */
  public String[] getCategories() {
    // Returns the internal array itself, so a caller that writes into it changes this supposedly
    // immutable set.
    return categories;
  }

  @Override
  public String toString() {
    return Arrays.toString(categories);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof CategorySet)) {
      return false;
    }
    CategorySet o = (CategorySet) obj;
    if (categories.length != o.categories.length) {
      return false;
    }
    // With a single entry, a direct comparison avoids the linear contains scan.
    if (categories.length == 1) {
      return categories[0].equals(o.categories[0]);
    } else {
      for (String category : categories) {
        if (!o.contains(category)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    if (categories.length == 0) {
      // XOR combining makes the hash independent of order, which matches the order-insensitive
      // equals.
      return 598_240_653;
    }
    int hash = categories[0].hashCode();
    for (int i = 1; i<categories.length; ++i) {
      hash ^= categories[i].hashCode();
    }
    return hash;
  }

  public boolean containsPrefix(String category) {
    for (String cat : categories) {
      if (cat.startsWith(category))
        return true;
    }
    return false;
  }

  public boolean contains(String category) {
    for (String cat : categories) {
      if (cat.equals(category))
        return true;
    }
    return false;
  }

}
