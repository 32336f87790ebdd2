// Stands in for the QuickBlox SDK call signalling channel with one remote user.
package com.quickblox.chat;

public abstract class QBSignaling {
}
