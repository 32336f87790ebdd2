// Stands in for the QuickBlox SDK push subscription; stubs.QBServer keeps the subscription data.
package com.quickblox.messages.model;

public class QBSubscription {
}
