// Stand-in for the Facebook SDK's GraphResponse (handed to Graph callbacks; nothing reads it).
package com.facebook;

public class GraphResponse {
}
