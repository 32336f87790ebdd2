// Stands in for the QuickBlox SDK chat dialog as one user sees it (unread count is that user's).
package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.List;

public class QBDialog {

    private String dialogId;
    private String name;
    private String lastMessage;
    private Integer unreadMessageCount = 0;
    private ArrayList<Integer> occupants = new ArrayList<Integer>();

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public List<Integer> getOccupants() {
        return occupants;
    }

    public void setOccupantsIds(ArrayList<Integer> occupants) {
        this.occupants = occupants;
    }
}
