/*
 * Holds a key, a title and an image loaded from a resource at the jar root. If loading throws
 * IOException, image stays null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite {

  public String key;
  public String title;
  public Image image;
  
  public Sprite(String key, String title, String fileName) {
    this.key = key; 
    this.title = title;
    try {
      this.image = Image.createImage("/"+fileName);
    } catch (IOException ex){ } 
  }
  
  
}
