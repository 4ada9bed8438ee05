/*
 * Sends root listing, existence checks, reads and writes to whichever device file API is present.
 * Each call probes for it again with Class.forName. Reads, writes and existence checks prefer the
 * JSR-75 FileConnection, then the Siemens FileConnection, then the older Siemens File class, while
 * listRoots tries the older Siemens class first. When no API is found, fileExists and writeFile
 * return false and readFile returns null.
 */
package unnamed;

public final class FileStorage {
  
    // strips one leading and one trailing slash or backslash from each path
    private static String[] normalizePaths(String[] paths){
      // Changes the array in place. A trailing '/' is removed before a trailing '\\' is checked,
      // so "a\\/" loses both. A path of just "/" becomes empty, and the next charAt call then
      // throws.
      for (int i = 0; i < paths.length; i++){
        if (paths[i].charAt(paths[i].length() - 1) == '/') paths[i] = paths[i].substring(0, paths[i].length() - 1);
        if (paths[i].charAt(paths[i].length() - 1) == '\\') paths[i] = paths[i].substring(0, paths[i].length() - 1);
        if (paths[i].charAt(0) == '/') paths[i] = paths[i].substring(1, paths[i].length());
        if (paths[i].charAt(0) == '\\') paths[i] = paths[i].substring(1, paths[i].length());        
      }
      return paths;
    }
  
    public static String[] listRoots(){
          
        String[] roots = null;
        
        if (isSiemensFileAvailable()) roots = SiemensLegacyFileUtil.listRoots(); else
        if (isJsr75FileAvailable()) roots = JsrFileUtil.listRoots(); else
        if (isSiemensFileConnectionAvailable()) roots = SiemensFileUtil.listRoots();
        
        // An empty root list is turned into null, so callers test only for null.
        if (roots != null && roots.length == 0) roots = null;
        if (roots != null) roots = normalizePaths(roots);
        return roots;
    }
    
    public static boolean fileExists(String path){
      
      boolean result = false;
      if (isJsr75FileAvailable()) result = JsrFileUtil.exists(path); else
      if (isSiemensFileConnectionAvailable()) result = SiemensFileUtil.exists(path); else
      if (isSiemensFileAvailable()) result = SiemensLegacyFileUtil.exists(path);
      return result;
    }
    
    public static boolean writeFile(String path, byte[] data){
      boolean result = false;
      if (isJsr75FileAvailable()) result = JsrFileUtil.writeFile(path, data); else
      if (isSiemensFileConnectionAvailable()) result = SiemensFileUtil.writeFile(path, data); else
      if (isSiemensFileAvailable()) result = SiemensLegacyFileUtil.writeFile(path, data);
      return result;
    }
    
    public static byte[] readFile(String path){
      byte[] data = null;
      if (isJsr75FileAvailable()) data = JsrFileUtil.readFile(path); else
      if (isSiemensFileConnectionAvailable()) data = SiemensFileUtil.readFile(path); else
      if (isSiemensFileAvailable()) data = SiemensLegacyFileUtil.readFile(path);
      return data;
    }
    
    private static boolean isSiemensFileAvailable(){
      boolean result = false;
      // ClassNotFoundException is a subclass of Exception, so a missing class leaves result false.
      try { 
        Class.forName("com.siemens.mp.io.File"); 
        result = true; 
      } catch (Exception ex){ }      
      return result;
    }
    
    private static boolean isSiemensFileConnectionAvailable(){
      
      boolean result = false;
      try { 
        Class.forName("com.siemens.mp.io.file.FileConnection"); 
        result = true; 
      } catch (Exception ex){ }      
      return result;
    }
    
    private static boolean isJsr75FileAvailable(){
      
      boolean result = false;
      try { 
        Class.forName("javax.microedition.io.file.FileConnection"); 
        result = true; 
      } catch (Exception ex){ }
      return result;
    }
    
}
