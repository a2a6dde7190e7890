/*
 * Callbacks a voting item row uses to report a tap on an item and a chosen answer to vote with.
 */
package app.occurrence.ui;

import app.model.VotingItem;

public abstract interface ItemActionListener
{
  public abstract void onItemClick(VotingItem item);
  
  public abstract void submitVote(VotingItem item, String chosenOption, String[] highlights, String comments);
}
