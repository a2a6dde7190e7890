package app.occurrence.ui;

import app.model.VotingItem;

public abstract interface ItemActionListener
{
  public abstract void onItemClick(VotingItem paramVotingItem);
  
  public abstract void submitVote(VotingItem paramVotingItem, String paramString1, String[] paramArrayOfString, String paramString2);
}
