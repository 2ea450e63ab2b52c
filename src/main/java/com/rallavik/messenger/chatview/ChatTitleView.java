package com.rallavik.messenger.chatview;

import com.rallavik.messenger.Startable;

/**
 * ChatTitleView is the view for showing the title.
 */
public interface ChatTitleView extends Startable {
  /**
   * The only method this view adds to Startable.
   */
  void setChatTitle(String title);
}
