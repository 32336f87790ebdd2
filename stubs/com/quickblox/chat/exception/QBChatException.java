// Stands in for the QuickBlox SDK chat error.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
}
