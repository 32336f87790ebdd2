// Stands in for the QuickBlox SDK push environment.
package com.quickblox.messages.model;

public enum QBEnvironment {
    PRODUCTION
}
