package com.rallavik.messenger.contacts.selection;

public interface SelectionView {



  /**
   * Set the selection state of the view.
   *
   * @param condition condition to set when to be selected.
   * @param active whether the selection is active.
   */
  void setSelectionState(boolean condition,
    boolean active);

  /**
   * Clears the selection without taking either state flag.
   */
  void clearSelection();
}
