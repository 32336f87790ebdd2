/*
 * An empty class that declares no fields, methods or constructors.
 */
package com.caldetix.utils;

public class MyWorkerThread {
}
