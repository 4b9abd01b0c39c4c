/*
 * Subclasses the AndroidX FileProvider with an empty body, adding no behavior.
 */
package com.eldavia;

public class FileProvider extends androidx.core.content.FileProvider {
  
}
