/*
 * Presenter contract for a chat's participant screen, which receives its ParticipantView through
 * ResultCallback. It binds a chat, then loads, filters and searches participants. It applies role,
 * presence and removal changes, and handles avatar picks and invites. It also switches search,
 * invite and loading state.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.ResultCallback;
import com.rallavik.messenger.chat.model.Participant;
import com.rallavik.messenger.chat.model.RallavikChat;
import com.rallavik.messenger.xmpp.JidRallavik;

import java.io.File;
import java.util.List;

public interface ParticipantPresenter extends ResultCallback<ParticipantView> {
  void onParticipantsRefresh();

  void bindParticipantChat(RallavikChat rallavikChat);

  /**
   * @param text query to filter the participants by.
   */
  void onParticipantFilter(String text);

  void setParticipantListener(ChatOptionsViewModel chatOptionsViewModel);

  void onParticipantsHidden();

  void onAvatarPicked(File file);
  void setParticipantSearchVisible(boolean active);

  void onParticipantsLoad();

  void onParticipantClear();

  /**
   * roles is the list of role names given for that participant.
   */
  void updateParticipantRoles(Participant participant, List<String> roles);

  void onParticipantPresence(JidRallavik presence);

  void onParticipantRemoved(Participant participant);

  /**
   * count is the participant total passed on to the presenter.
   */
  void onParticipantCount(int count);

  void setParticipantsLoading(boolean loading);

  void showParticipants(List<Participant> participants);

  /**
   * @param selectedItem the selected participant.
   */
  void onParticipantSelected(Participant selectedItem);

  void onParticipantBack();

  void onParticipantsShown();

  void onParticipantRefreshDone();

  void setParticipantInviteVisible(boolean active);

  void onParticipantSearch(String text);

  void onParticipantInvite();

  void onParticipantsRetry();

  void onParticipantDismiss();

  /**
   * Pairs a status text with the JidRallavik it belongs to.
   */
  void onParticipantStatus(String text, JidRallavik presence);

  void onParticipantsEmpty();
}
