/*
 * Carries out one file menu step on the canvas, chosen by the action code given at construction.
 * Codes 0 and 4 open the midlet's input form with the root path prefilled, setting inputMode to 0
 * or 2. Codes 1 and 2 read the entered path from storage or fetch it as a URL, then import the
 * bytes as binary or text according to the selected type. Code 3 writes the canvas to a new file
 * in the selected format. Each failure is shown through the midlet's message dialog.
 */
package unnamed;

import JalneNex.JalneNex_2;

public final class FileMenuAction implements Runnable {
    
  public CalculatorCanvas owner;
  public int action;
  
  public FileMenuAction(int action, CalculatorCanvas owner){
    this.action = action;
    this.owner = owner;
  }
  
  public final void run(){
    if (action == 0) {
      owner.midlet.inputMode = 0;
      owner.midlet.showInputForm();
      owner.midlet.inputForm.setTitle("Názov súboru:");
      owner.midlet.inputPathField.setString(JalneNex_2.getRootPath());      
    }
    if (action == 1) {
      byte[] data;
      // Existence is checked first so that a missing file gets its own message, and a null read is
      // reported apart from bad content.
      if (!FileStorage.fileExists(owner.midlet.inputPathField.getString())) {                    
        owner.midlet.showMessage("Chyba","Súbor neexistuje.");
      } else if ((data = FileStorage.readFile(owner.midlet.inputPathField.getString())) == null){                    
        owner.midlet.showMessage("Chyba","Nepodarilo sa načítať dáta.");                    
      } else {
        try {
          // Selected type 0 imports as binary and type 1 as text. Any exception from either import
          // is reported as invalid file content.
          if (owner.midlet.inputTypeGroup.getSelectedIndex() == 0) owner.importData(data,true);                        
          if (owner.midlet.inputTypeGroup.getSelectedIndex() == 1) owner.importText(data,true);
        } catch (Exception ex){
          owner.midlet.showMessage("Chyba","Súbor obsahuje neplatné dáta.");
        }
      }
    }
    if (action == 2) {
      byte[] data = null;
      try {
          // A fetch exception is reported here and leaves data null, so the import below is
          // skipped.
          data = JalneNex_2.fetchUrl(owner.midlet.inputPathField.getString());
      } catch (Exception ex){ owner.midlet.showMessage("Chyba","Chyba počas otvárania súboru. Súbor neexistuje alebo nastala chyba spojenia."); }
      if (data != null) try {
        if (owner.midlet.inputTypeGroup.getSelectedIndex() == 0) owner.importData(data,true);                        
        if (owner.midlet.inputTypeGroup.getSelectedIndex() == 1) owner.importText(data,true);
      } catch (Exception ex){ owner.midlet.showMessage("Chyba","Súbor obsahuje neplatné dáta."); }
    }
    if (action == 3) {
        // Writes only when nothing exists at the path, so an existing file is never overwritten. A
        // false return from writeFile is turned into an exception so that both failure kinds share
        // one message.
        if (!FileStorage.fileExists(owner.midlet.inputPathField.getString())) {                    
          try {
            if (owner.midlet.inputTypeGroup.getSelectedIndex() == 0) if (!FileStorage.writeFile(owner.midlet.inputPathField.getString(),owner.toBytes())) throw new Exception();                        
            if (owner.midlet.inputTypeGroup.getSelectedIndex() == 1) if (!FileStorage.writeFile(owner.midlet.inputPathField.getString(),owner.toTextBytes())) throw new Exception();
          } catch (Exception ex){
            owner.midlet.showMessage("Chyba","Chyba počas ukladania. Mobil pravdepodobne nepodporuje prístup aplikácie do systému súborov.");
          }
        } else { 
          owner.midlet.showMessage("Chyba","Súbor už existuje."); 
        }
    }
    if (action == 4) {
      owner.midlet.inputMode = 2;
      owner.midlet.showInputForm();
      owner.midlet.inputForm.setTitle("Názov súboru:");
      owner.midlet.inputPathField.setString(JalneNex_2.getRootPath());
    }    
  }
    
}
