/*
 * An empty model type with no fields or methods.
 */
package com.caldetix.model;

public class Data {
}
