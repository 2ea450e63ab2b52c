/*
 * View contract for the participant screen. It has show and hide calls for the menu, list, empty
 * state, search and invite. It also shows progress, errors, an avatar file, single participants
 * and a count, sets a role, and removes entries.
 */
package com.rallavik.messenger.chatview;

import com.rallavik.messenger.Startable;
import com.rallavik.messenger.chat.model.Participant;

import java.io.File;

public interface ParticipantView extends Startable {
  void showParticipantMenu();

  void hideParticipantMenu();

  void showParticipantProgress();

  void showParticipantList();

  void hideParticipantList();

  void showParticipantEmpty();

  void showAvatar(File file, boolean active);

  void showParticipant(Participant participant);

  void showParticipantCount(int participantCount);

  void setParticipantRole(int role);

  void removeParticipant(Participant participant);

  void refreshParticipants();

  void hideParticipantEmpty();

  void showParticipantError();

  void showParticipantSearch();

  void hideParticipantSearch();

  void showParticipantInvite();

  void hideParticipantInvite();

  void finishParticipants();
}
