/*
 * Runs the form-based screens of a MIDlet around a calculator canvas: a sheet editor for name,
 * category and theory, data entries, formulas and drawing figures, plus screen saver settings, an
 * expression evaluator, a file import form, a drawing size form and a message form. Each show
 * method builds a fresh screen, keeps its items and commands in fields and registers this object
 * as listener; the two commandAction overloads then compare the incoming screen or command against
 * those fields to choose a branch. Edits go straight into the sheet at calculator.selectedFormula,
 * at the index of the selected row of the matching list, so that list must still hold its
 * selection when a form's OK runs. Insert pickers fill shared name and description arrays and
 * remember a target field, and returnToMain hands the display back to the canvas.
 */
package JalneNex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ExpressionParser;
import unnamed.MemoryEntry;
import unnamed.CalculatorCanvas;
import unnamed.Formula;
import unnamed.FileMenuAction;
import unnamed.FileStorage;
import unnamed.Settings;
import unnamed.ButtonLayout;

/**
 * One object is the CommandListener of every screen built here, the ItemCommandListener of the
 * insert commands attached to text fields, and the ItemStateListener of the figure form. All user
 * actions on these screens therefore arrive in the methods of this class, and the fields below are
 * how those methods recognise where an event came from.
 */
public class JalneNex_2 extends MIDlet implements CommandListener, ItemCommandListener, ItemStateListener {
    /**
     * Fetched in startApp and used for every switch between the canvas and the forms; each show
     * method and each handler goes through it with setCurrent.
     */
    public Display display;
    /**
     * Created once in startApp. It holds the sheets in its formulas array, the memory slots, the
     * saver settings and the drawing size that these screens read and write.
     */
    public CalculatorCanvas calculator;
    /**
     * Runs the canvas as a Runnable. startApp starts it only after the canvas has been made
     * current.
     */
    public Thread thread;

    //settings form
    public ChoiceGroup startModeGroup;
    /**
     * autoStartSeconds, pressLength and shutdownPressLength are NUMERIC fields of at most 4
     * characters, so each accepts values such as 9999 or, with the optional minus sign a NUMERIC
     * field allows, -999.
     */
    public TextField autoStartSeconds;
    public TextField pressLength;
    public ChoiceGroup shutdownGroup;
    public TextField shutdownPressLength;
    public ChoiceGroup saverTypeGroup;

    /**
     * Every screen field in this class is replaced by a new object on each call of its show
     * method, and commandAction compares by reference. A command coming from an older instance of
     * a screen therefore matches no branch, and the handlers always work on the newest screen and
     * its items.
     */
    public Form settingsForm;
    public Command settingsBackCommand;
    public Command settingsOkCommand;

    //editor list
    public List editorList;
    public Command editorBackCommand;

    //name form
    public Form nameForm;
    /**
     * nameField, categoryField and theoryField are read back only when OK on the name form is
     * chosen; until then the sheet keeps its old values.
     */
    public TextField nameField;
    public TextField categoryField;
    public Command nameInsertCommand;
    public TextField theoryField;

    public Command nameOkCommand;
    public Command nameBackCommand;

    //data list
    public List dataList;
    /**
     * The data list commands are SCREEN commands whose priorities 1 to 6 set their order in the
     * menu, with back as priority 7.
     */
    public Command dataNewCommand;
    public Command dataEditCommand;
    public Command dataCopyCommand;
    public Command dataUpCommand;
    public Command dataDownCommand;
    public Command dataDeleteCommand;
    public Command dataListBackCommand;

    //data form
    public Form dataForm;
    public TextField dataNameField;
    public TextField dataDescriptionField;
    public Command dataOkCommand;
    public Command dataFormBackCommand;

    //formula list
    public List formulaList;
    public Command formulaNewCommand;
    public Command formulaEditCommand;
    public Command formulaCopyCommand;
    public Command formulaUpCommand;
    public Command formulaDownCommand;
    public Command formulaDeleteCommand;
    public Command formulaListBackCommand;

    //formula form
    public Form formulaForm;
    public TextField formulaNameField;
    public Command formulaInsertNameCommand;
    public TextField formulaTextField;
    public Command formulaInsertTextCommand;
    public Command formulaInsertDataCommand;
    public Command formulaOkCommand;
    public Command formulaFormBackCommand;

    //figure list
    public List figureList;
    public Command figureNewCommand;
    public Command figureEditCommand;
    public Command figurePropertiesCommand;
    public Command figureCopyCommand;
    public Command figureUpCommand;
    public Command figureDownCommand;
    public Command figureDeleteCommand;
    public Command figureListBackCommand;

    //figure form
    public Form figureForm;
    public ChoiceGroup figureTypeGroup;
    public TextField figureNameField;
    public TextField figureEntryField;
    public Command figureInsertCommand;

    public TextField x1Field;
    public TextField y1Field;
    public TextField x2Field;
    public TextField y2Field;
    public TextField textField;

    public TextField colorRedField;
    public TextField colorGreenField;
    public TextField colorBlueField;
    public TextField highlightRedField;
    public TextField highlightGreenField;
    public TextField highlightBlueField;

    public ChoiceGroup lineStyleGroup;
    public TextField widthField;
    public TextField heightField;
    public TextField startAngleField;
    public TextField endAngleField;
    public TextField x3Field;
    public TextField y3Field;

    public TextField imagePathField;
    public TextField imageHighlightField;

    public Command figureOkCommand;
    public Command figureCancelCommand;

    //insert list
    public List insertList;
    /**
     * Shows the description of the highlighted picker row in an alert without inserting anything.
     */
    public Command describeCommand;
    public Command insertListBackCommand;   
    /**
     * Insert targets are 0 for the formula name field, 1 for the formula text field, 2 for the
     * category field, 3 for the expression field and 4 for the figure entry field. The back
     * command and the insert action both dispatch on this value.
     */
    public int insertTarget;
    /**
     * Parallel to insertDescriptions: row k of the picker shows insertNames[k], the insert branch
     * uses insertNames[k], and describe shows insertDescriptions[k]. Both arrays are replaced on
     * every showInsertList call.
     */
    public String[] insertNames;
    /**
     * Must have at least as many entries as insertNames, since describe indexes it with the
     * picker's selected row.
     */
    public String[] insertDescriptions;

    //describe
    public Alert describeAlert;
    public Command describeOkCommand;

    //expression input form
    public Form expressionForm;
    public TextField expressionField;
    public Command expressionOkCommand;
    public Command expressionInsertCommand;
    public Command expressionInsertDataCommand;
    public Command expressionInsertSavedCommand;
    public Command expressionClearCommand;
    public Command expressionBackCommand;
    /**
     * Shows either the formatted result or the parser's error text. Its string is also what Insert
     * and Save read back later, so the stored value is the displayed text, not the number.
     */
    public Alert resultAlert;
    public Command resultOkCommand;
    public Command resultInsertCommand;
    public Command resultSaveCommand;
    /**
     * Set from the argument of showExpressionForm. When true, OK stores the typed text as the
     * expression of the selected data entry instead of evaluating it and showing a result alert.
     */
    public boolean isEditing;

    //message form
    public Form messageForm;
    public Command messageBackCommand;

    //file input form
    public Form inputForm;
    public TextField inputPathField;
    public ChoiceGroup inputTypeGroup;
    public Command inputOkCommand;
    public Command inputBackCommand;
    /**
     * Selects what OK on the input form does: 0, 1 and 2 start a file action with codes 1, 2 and
     * 3, and 3 imports a resource bundled with the application. showInputForm leaves it as it is,
     * so it must be set separately.
     */
    public int inputMode;

    public Form drawingSizeForm;
    /**
     * Holds the drawing size, labelled with a percent sign. The field admits at most four
     * characters, so the clamp in commandAction only has to handle values from -999 to 9999.
     */
    public TextField drawingSizeField;
    public Command drawingSizeOkCommand;
    public Command drawingSizeBackCommand;




    /**
     * Builds a path prefix from the first root that FileStorage.listRoots reports, followed by a
     * slash. For example, a first root named X gives X/. When the call returns null or an empty
     * array, the result is the empty string.
     */
    public static String getRootPath(){
        // Starts empty so that with no roots the caller still gets a String, never null.
        String rootPath = "";
        String[] rootDirectories = FileStorage.listRoots();
        // Only index 0 is used; any further roots are ignored. The null check comes first because
        // the length test would throw on a null array.
        if((rootDirectories != null) && (rootDirectories.length > 0))
            rootPath += rootDirectories[0] + "/";
        return rootPath;        
    }




    /**
     * Fills insertNames and insertDescriptions from a source chosen by inputType. The sources are
     * 0 for operators, 1 for data entries of a sheet, 2 for categories and 3 for memory slots. The
     * method then shows the picker for the given target. Both arrays are kept in fields because
     * commandAction reads them by the list's selected index.
     */
    public final void showInsertList(int inputType, int target, boolean useSelected){
        // Stored before any array is filled, because both the back branch and the insert branch of
        // commandAction read it later to decide which form to return to and which field receives
        // the text.
        insertTarget = target;

        if(inputType == 0){//operations
            // Each operator name is inserted exactly as written. An entry such as root(,) arrives
            // with empty argument slots for the user to fill in. Both this array and the
            // descriptions below hold 44 entries that pair up by position, so adding or removing
            // an operator needs the same change in both arrays; otherwise describe shows the wrong
            // text or indexes past the end.
            insertNames = new String[]{
                "+",
                "-",
                "*",
                "/",
                "sin()",
                "cos()",
                "tan()",
                "cot()",
                "sind()",
                "cosd()",
                "tand()",
                "cotd()",
                "asin()",
                "acos()",
                "atan()",
                "asind()",
                "acosd()",
                "atand()",
                "ee",
                "pi",
                "abs()",
                "fact()",
                "power(,)",
                "root(,)",
                "div(,)",
                "mod(,)",
                "loge()",
                "logd()",
                "log()",
                "²",
                "³",
                "^",
                "√",
                "%",
                "‰",
                "¼",
                "½",
                "¾",
                "⅔",
                "⅛",
                "⅜",
                "⅝",
                "⅞",
                "⅓"
            };

            // The comma after the last description is allowed in a Java array initializer and adds
            // no element, so the count stays at 44.
            insertDescriptions = new String[]{
                "sčítanie",
                "odčítanie",
                "násobenie",
                "delenie",
                "sínus (radiány)",
                "kosínus (radiány)",
                "tangens (radiány)",
                "kotangens (radiány)",
                "sínus (stupne)",
                "kosínus (stupne)",
                "tangens (stupne)",
                "kotangens (stupne)",
                "arcsin",
                "arccos",
                "arctan",
                "arcsin - stupne",
                "arccos - stupne",
                "arctand - stupne",
                "konštanta e",
                "konštanta pi",
                "absolútna hodnota",
                "faktoriál",
                "mocnina (číslo)(exponent)",
                "odmocnina(číslo)(odmocnina)",
                "celočíselný podiel",
                "zvyšok po celočíselnom delení",
                "prirodzený logaritmus",
                "dekadický logaritmus",
                "logaritmus",
                "druhá mocnina",
                "tretia mocnina",
                "mocnina",
                "druhá odmocnina",
                "percento",
                "promile",
                "1/4",
                "1/2",
                "3/4",
                "2/3",
                "1/8",
                "3/8",
                "5/8",
                "7/8",
                "1/3",
            };
        }

        // Data entries come from the settings array of one sheet. The picker inserts the entry
        // title, and describe shows the entry description.
        if(inputType == 1){//data items
            int i;
            int sheetIndex;
            // useSelected picks the sheet open in the editor, selectedFormula, while false picks
            // the sheet shown on the canvas, currentSheetIndex. The item commands of the editor
            // forms pass true and the expression form passes false, so each picker lists the
            // entries of the sheet that its field belongs to.
            if(useSelected)
                sheetIndex = calculator.selectedFormula;
            else
                sheetIndex = calculator.currentSheetIndex;
            // Both arrays are sized from the same settings array and filled in one loop, so they
            // stay the same length. A sheet with no entries gives an empty picker, which the
            // insert and describe branches then ignore.
            insertNames = new String[calculator.formulas[sheetIndex].settings.length];
            insertDescriptions = new String[calculator.formulas[sheetIndex].settings.length];
            for(i=0; i<calculator.formulas[sheetIndex].settings.length; i++){
                insertNames[i] = calculator.formulas[sheetIndex].settings[i].title;
                insertDescriptions[i] = calculator.formulas[sheetIndex].settings[i].description;
            }
        }

        if(inputType == 2){//categories
            // Both arrays come from getCategories, so the describe alert repeats the name as its
            // text.
            insertNames = calculator.getCategories();
            insertDescriptions = calculator.getCategories();
        }

        // Only the first memoryCount slots are listed, in slot order. A count of 0 yields an empty
        // picker.
        if(inputType == 3){//memory
            int i;
            insertNames = new String[calculator.memoryCount];
            insertDescriptions = new String[calculator.memoryCount];
            for(i=0; i<calculator.memoryCount; i++){
                insertNames[i] = "" + calculator.memorySlots[i].name;
                // The description puts the value first and the expression in parentheses; for
                // example, a slot with value 5 and expression 2+3 is described as 5 (2+3).
                insertDescriptions[i] = calculator.memorySlots[i].value + " (" + calculator.memorySlots[i].expression + ")";
            }
        }

        // IMPLICIT means that selecting a row fires the list's select command. That command is
        // neither describe nor back, so it reaches the insert branch of commandAction. The same
        // applies to the other IMPLICIT lists in this class, which open their edit screens this
        // way.
        insertList = new List("Vložiť", List.IMPLICIT, insertNames, null);
        // The commands are created anew with each picker, and commandAction compares against these
        // new objects, so the describe alert and back branch always refer to the latest picker.
        describeCommand = new Command("Popis", Command.SCREEN, 1);
        insertListBackCommand = new Command("Späť", Command.BACK, 2);
        insertList.setCommandListener(this);
        insertList.addCommand(describeCommand);
        insertList.addCommand(insertListBackCommand);
        display.setCurrent(insertList);
    }




    /**
     * Builds the editor menu without showing it; the caller makes it current. The order of the
     * appended rows fixes the indexes 0 to 4 that commandAction dispatches on, so reordering rows
     * here means changing those checks too.
     */
    public final void showEditorMenu(){
        editorList = new List("Editor", List.IMPLICIT);
        editorList.append("Názov, kategória a teória", null);
        editorList.append("Údaje", null);
        editorList.append("Vzorce", null);
        editorList.append("Nákres", null);
        editorList.append("Testovanie", null);
        // This back command returns to the canvas, while the back commands of the editor's
        // sub-screens return to this list, which is kept in editorList for that reason.
        editorBackCommand = new Command("Späť", Command.BACK, 1);
        editorList.setCommandListener(this);
        editorList.addCommand(editorBackCommand);
    }




    /**
     * Loads the name, the category and the theory of the edited sheet. The insert command on the
     * category field picks a category and replaces the field content.
     */
    public final void showNameForm(){
        nameForm = new Form("Názov, kategória a teória");
        // Name and category allow up to 128 characters and theory up to 1024. A stored string
        // longer than its limit makes the TextField constructor throw IllegalArgumentException.
        nameField = new TextField("Názov:", calculator.formulas[calculator.selectedFormula].name, 128, 0);
        categoryField = new TextField("Kategória:", calculator.formulas[calculator.selectedFormula].category, 128, 0);
        theoryField = new TextField("Teória:", calculator.formulas[calculator.selectedFormula].theory, 1024, 0);
        nameForm.append(nameField);
        nameForm.append(categoryField);
        nameForm.append(theoryField);
        nameOkCommand = new Command("OK", Command.OK, 1);
        nameBackCommand = new Command("Späť", Command.BACK, 2);
        nameForm.setCommandListener(this);
        nameForm.addCommand(nameOkCommand);
        nameForm.addCommand(nameBackCommand);

        // An ITEM command appears only while categoryField has focus and is delivered to the
        // item-level commandAction, not the screen-level one. There it opens the category picker
        // with target 2.
        nameInsertCommand = new Command("Vložiť", Command.ITEM, 1);
        categoryField.setItemCommandListener(this);
        categoryField.addCommand(nameInsertCommand);
    }




    /**
     * Rebuilds the data list from the settings array of the sheet in the editor. Rows are entry
     * titles in array order, so a row index is also an array index. Every action that changes the
     * array calls this method again and then restores the selection, because a new list starts
     * with its own default selection.
     */
    public final void showDataList(){
        int i;

        // A new List object replaces the old one, so any selection on the previous list is lost
        // here.
        dataList = new List("Údaje", List.IMPLICIT);
        for(i=0; i<calculator.formulas[calculator.selectedFormula].settings.length; i++)
            dataList.append(calculator.formulas[calculator.selectedFormula].settings[i].title, null);
        dataList.setCommandListener(this);
        // The Edit command has no branch of its own in commandAction; it falls into the final else
        // together with the IMPLICIT select and opens the data form.
        dataNewCommand = new Command("Nový", Command.SCREEN, 1);
        dataEditCommand = new Command("Upraviť", Command.SCREEN, 2);
        dataCopyCommand = new Command("Kopírovať", Command.SCREEN, 3);
        dataUpCommand = new Command("Hore", Command.SCREEN, 4);
        dataDownCommand = new Command("Dole", Command.SCREEN, 5);
        dataDeleteCommand = new Command("Vymazať", Command.SCREEN, 6);
        dataListBackCommand = new Command("Späť", Command.BACK, 7);
        dataList.addCommand(dataNewCommand);
        dataList.addCommand(dataEditCommand);
        dataList.addCommand(dataCopyCommand);
        dataList.addCommand(dataUpCommand);
        dataList.addCommand(dataDownCommand);
        dataList.addCommand(dataDeleteCommand);
        dataList.addCommand(dataListBackCommand);
    }




    /**
     * Loads the entry at the data list's current selection. The OK handler writes back to the
     * index read from the same list, so the list must not be rebuilt while the form is open.
     */
    public final void showDataForm(){
        dataForm = new Form("Údaj");
        // Both fields have a limit of 128 characters; a longer stored title or description makes
        // the constructor throw IllegalArgumentException.
        dataNameField = new TextField("Názov:", calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex()].title , 128, 0);
        dataDescriptionField = new TextField("Popis:", calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex()].description, 128, 0);
        dataForm.append(dataNameField);
        dataForm.append(dataDescriptionField);
        dataOkCommand = new Command("OK", Command.OK, 1);
        dataFormBackCommand = new Command("Späť", Command.BACK, 2);
        dataForm.setCommandListener(this);
        dataForm.addCommand(dataOkCommand);
        dataForm.addCommand(dataFormBackCommand);
    }




    /**
     * Rebuilds the formula list of the sheet in the editor, one row per formula in array order, so
     * row and array indexes match.
     */
    public final void showFormulaList(){
        int i;

        formulaList = new List("Vzorce", List.IMPLICIT);
        // Each row shows the name and text joined by an equals sign; for example, a formula named
        // S with text a*b appears as S=a*b, and a new formula with both strings empty shows just
        // =.
        for(i=0; i<calculator.formulas[calculator.selectedFormula].formulas.length; i++)
            formulaList.append(calculator.formulas[calculator.selectedFormula].formulas[i].name + "=" + calculator.formulas[calculator.selectedFormula].formulas[i].text, null);
        formulaList.setCommandListener(this);
        formulaNewCommand = new Command("Nový", Command.SCREEN, 1);
        formulaEditCommand = new Command("Upraviť", Command.SCREEN, 2);
        formulaCopyCommand = new Command("Kopírovať", Command.SCREEN, 3);
        formulaUpCommand = new Command("Hore", Command.SCREEN, 4);
        formulaDownCommand = new Command("Dole", Command.SCREEN, 5);
        formulaDeleteCommand = new Command("Vymazať", Command.SCREEN, 6);
        formulaListBackCommand = new Command("Späť", Command.BACK, 7);
        formulaList.addCommand(formulaNewCommand);
        formulaList.addCommand(formulaEditCommand);
        formulaList.addCommand(formulaCopyCommand);
        formulaList.addCommand(formulaUpCommand);
        formulaList.addCommand(formulaDownCommand);
        formulaList.addCommand(formulaDeleteCommand);
        formulaList.addCommand(formulaListBackCommand);
    }




    /**
     * Loads the formula at the formula list's selected row and attaches item commands. The name
     * field gets one insert command that lists data entries, and the text field gets two: one for
     * operators and one for data entries. Both of them append to the field.
     */
    public final void showFormulaForm(){
        formulaForm = new Form("Vzorec");
        formulaNameField = new TextField("Údaj:", calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex()].name , 128, 0);
        formulaTextField = new TextField("Vzorec:", calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex()].text, 1024, 0);
        formulaForm.append(formulaNameField);
        formulaForm.append(formulaTextField);
        formulaOkCommand = new Command("OK", Command.OK, 1);
        formulaFormBackCommand = new Command("Späť", Command.BACK, 2);
        formulaForm.setCommandListener(this);
        formulaForm.addCommand(formulaOkCommand);
        formulaForm.addCommand(formulaFormBackCommand);

        // formulaInsertNameCommand and formulaInsertTextCommand are distinct objects with the same
        // label. The item-level handler tells the two fields apart only by which command object
        // arrives.
        formulaInsertNameCommand = new Command("Vložiť", Command.ITEM, 1);
        formulaNameField.setItemCommandListener(this);
        formulaNameField.addCommand(formulaInsertNameCommand);

        // The text field allows up to 1024 characters, against 128 for the name, so a picked item
        // that would exceed the limit makes setString in the insert branch throw.
        formulaInsertTextCommand = new Command("Vložiť", Command.ITEM, 1);
        formulaInsertDataCommand = new Command("Vložiť údaj", Command.ITEM, 2);
        formulaTextField.setItemCommandListener(this);
        formulaTextField.addCommand(formulaInsertTextCommand);
        formulaTextField.addCommand(formulaInsertDataCommand);
    }



    /**
     * Rebuilds the figure list of the sheet in the editor. Rows show only figure names, and a new
     * figure's name is empty, so its row is blank until it is renamed.
     */
    public final void showFigureList(){
        int i;

        figureList = new List("Nákres", List.IMPLICIT);
        // Unlike the data and formula lists, this loop may produce no rows at all, since figures
        // can be deleted down to zero.
        for(i=0; i<calculator.formulas[calculator.selectedFormula].figures.length; i++)
            figureList.append(calculator.formulas[calculator.selectedFormula].figures[i].name, null);
        figureList.setCommandListener(this);
        figureNewCommand = new Command("Nový", Command.SCREEN, 1);
        figureEditCommand = new Command("Upraviť", Command.SCREEN, 2);
        figurePropertiesCommand = new Command("Vlastnosti", Command.SCREEN, 3);
        figureCopyCommand = new Command("Kopírovať", Command.SCREEN, 4);
        figureUpCommand = new Command("Hore", Command.SCREEN, 5);
        figureDownCommand = new Command("Dole", Command.SCREEN, 6);
        figureDeleteCommand = new Command("Vymazať", Command.SCREEN, 7);
        figureListBackCommand = new Command("Späť", Command.BACK, 8);
        figureList.addCommand(figureNewCommand);
        figureList.addCommand(figureEditCommand);
        figureList.addCommand(figurePropertiesCommand);
        figureList.addCommand(figureCopyCommand);
        figureList.addCommand(figureUpCommand);
        figureList.addCommand(figureDownCommand);
        figureList.addCommand(figureDeleteCommand);
        figureList.addCommand(figureListBackCommand);
    }


    /**
     * Rebuilds the figure form so that it shows only the fields used by the selected figure type.
     * The type popup, the name field and the entry field are always the first three items and
     * always stay. Every item after them is removed and then appended again.
     */
    public final void updateFigureFields(){
        // Deleting index 3 repeatedly removes the tail from the front: each delete shifts the
        // remaining items down, so the loop stops with exactly the three fixed items. The removal
        // must come first, because an item can belong to only one Form at a time and appending an
        // item that is still in the form throws IllegalStateException.
        while(figureForm.size() > 3)
            figureForm.delete(3);

        //line
        if(figureTypeGroup.getSelectedIndex() == 0){
            // Types 0, 1 and 3 take two points, colour, highlight colour and line style. Their
            // filled variants 2 and 4 take the same fields without the line style, and the OK
            // handler writes back exactly the fields shown for each type.
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
            figureForm.append(lineStyleGroup);
        }

        //rectangle
        if(figureTypeGroup.getSelectedIndex() == 1){
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
            figureForm.append(lineStyleGroup);
        }

        //rectangle fill
        if(figureTypeGroup.getSelectedIndex() == 2){
            // Filled rectangle: same fields as the outline rectangle, without lineStyleGroup.
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
        }

        //ellipse
        if(figureTypeGroup.getSelectedIndex() == 3){
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
            figureForm.append(lineStyleGroup);
        }

        //ellipse fill
        if(figureTypeGroup.getSelectedIndex() == 4){
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
        }

        //text
        if(figureTypeGroup.getSelectedIndex() == 5){
            // Text figures take a single point plus the text; there is no second point and no line
            // style.
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(textField);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
        }

        //rounded rectangle
        if(figureTypeGroup.getSelectedIndex() == 6){
            // Rounded rectangles add widthField and heightField after the two points. Only the
            // outline variant, type 6, also shows the line style.
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(widthField);
            figureForm.append(heightField);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
            figureForm.append(lineStyleGroup);
        }

        //rounded rectangle fill
        if(figureTypeGroup.getSelectedIndex() == 7){
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(widthField);
            figureForm.append(heightField);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
        }

        //arc
        if(figureTypeGroup.getSelectedIndex() == 8){
            // Arcs add the start and end angle fields after the two points. Type 8 shows the line
            // style, type 9 does not.
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(startAngleField);
            figureForm.append(endAngleField);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
            figureForm.append(lineStyleGroup);
        }

        //arc fill
        if(figureTypeGroup.getSelectedIndex() == 9){
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(startAngleField);
            figureForm.append(endAngleField);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
        }

        //triangle
        if(figureTypeGroup.getSelectedIndex() == 10){
            // Triangles add a third point after the first two, and only type 10 shows the line
            // style.
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(x3Field);
            figureForm.append(y3Field);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
            figureForm.append(lineStyleGroup);
        }

        //triangle fill
        if(figureTypeGroup.getSelectedIndex() == 11){
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(x2Field);
            figureForm.append(y2Field);
            figureForm.append(x3Field);
            figureForm.append(y3Field);
            figureForm.append(colorRedField);
            figureForm.append(colorGreenField);
            figureForm.append(colorBlueField);
            figureForm.append(highlightRedField);
            figureForm.append(highlightGreenField);
            figureForm.append(highlightBlueField);
        }

        //image
        if(figureTypeGroup.getSelectedIndex() == 12){
            // Images take only a position plus the image path and the highlight text; no colour or
            // line style fields are shown, and the OK handler writes only these four values.
            figureForm.append(x1Field);
            figureForm.append(y1Field);
            figureForm.append(imagePathField);
            figureForm.append(imageHighlightField);
        }
    }

    /**
     * Builds every field for every figure type from the figure at the list's selection, then lets
     * updateFigureFields show the subset for the current type. Hidden fields still exist and hold
     * their loaded values; this matters because the OK handler checks every numeric field for
     * emptiness, whether shown or not, and because switching the type popup can bring them back
     * into view.
     */
    public final void showFigureForm(){
        figureForm = new Form("Objekt nákresu");
        // The order of the appended entries defines the type codes 0 to 12 stored in the figure's
        // type field and tested in updateFigureFields and in the OK handler. Inserting an entry in
        // the middle would shift every later code.
        figureTypeGroup = new ChoiceGroup("typ:", ChoiceGroup.POPUP);
        figureTypeGroup.append("úsečka", null);
        figureTypeGroup.append("obdĺžnik", null);
        figureTypeGroup.append("obdĺžnik-výplň", null);
        figureTypeGroup.append("elipsa", null);
        figureTypeGroup.append("elipsa-výplň", null);
        figureTypeGroup.append("text", null);
        figureTypeGroup.append("zaoblený obdĺžnik", null);
        figureTypeGroup.append("zaoblený obdĺžnik-výplň", null);
        figureTypeGroup.append("oblúk", null);
        figureTypeGroup.append("oblúk-výplň", null);
        figureTypeGroup.append("trojuholník", null);
        figureTypeGroup.append("trojuholník-výplň", null);
        figureTypeGroup.append("obrázok", null);
        // The popup starts on the stored type. A stored type outside 0 to 12 makes
        // setSelectedIndex throw IndexOutOfBoundsException.
        figureTypeGroup.setSelectedIndex(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type, true);
        figureForm.append(figureTypeGroup);

        // The name and entry fields are appended before updateFigureFields runs, so together
        // with the type popup they form the three fixed items it keeps.
        figureNameField = new TextField("názov objektu:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].name, 128, 0);
        figureForm.append(figureNameField);

        figureEntryField = new TextField("údaj:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].entryTitle, 128, 0);
        figureForm.append(figureEntryField);

        // Coordinate fields are NUMERIC with room for 4 characters, such as 9999 or -999. A stored
        // value that needs more characters makes the constructor throw IllegalArgumentException.
        // Each number is turned into text by concatenation with an empty string.
        x1Field = new TextField("x1:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 + "", 4, TextField.NUMERIC);
        y1Field = new TextField("y1:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 + "", 4, TextField.NUMERIC);
        x2Field = new TextField("x2:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 + "", 4, TextField.NUMERIC);
        y2Field = new TextField("y2:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 + "", 4, TextField.NUMERIC);
        textField = new TextField("text:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].text, 128, 0);
        // Colour fields allow 3 characters, enough for the channel range 0 to 255. The same holds
        // for the three highlight fields below.
        colorRedField = new TextField("farba (R):", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed + "", 3, TextField.NUMERIC);
        colorGreenField = new TextField("farba (G):", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen + "", 3, TextField.NUMERIC);
        colorBlueField = new TextField("farba (B):", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue + "", 3, TextField.NUMERIC);
        highlightRedField = new TextField("zvýraznenie (R):", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed + "", 3, TextField.NUMERIC);
        highlightGreenField = new TextField("zvýraznenie (G):", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen + "", 3, TextField.NUMERIC);
        highlightBlueField = new TextField("zvýraznenie (B):", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue + "", 3, TextField.NUMERIC);
        // Line style 0 is the first entry and 1 the second. The stored lineStyle must be 0 or 1,
        // or setSelectedIndex throws.
        lineStyleGroup = new ChoiceGroup("Štýl čiary:", ChoiceGroup.POPUP);
        lineStyleGroup.append("jednotná", null);
        lineStyleGroup.append("prerušovaná", null);
        lineStyleGroup.setSelectedIndex(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].lineStyle, true);
        // Width and height of the rounding are built for every figure, but only types 6 and 7 show
        // them and write them back.
        widthField = new TextField("šírka oblúka:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].width + "", 4, TextField.NUMERIC);
        heightField = new TextField("výška oblúka:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].height + "", 4, TextField.NUMERIC);
        // Angle fields allow 3 characters, so 360, the end angle given to new figures, fits, while
        // a stored 1000 would not.
        startAngleField = new TextField("začiatočný uhol:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].startAngle + "", 3, TextField.NUMERIC);
        endAngleField = new TextField("koncový uhol:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].endAngle + "", 3, TextField.NUMERIC);
        x3Field = new TextField("x3:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x3 + "", 4, TextField.NUMERIC);
        y3Field = new TextField("y3:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y3 + "", 4, TextField.NUMERIC);
        imagePathField = new TextField("obrázok:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].imagePath + "", 128, 0);
        imageHighlightField = new TextField("zvýraznenie:", calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].imageHighlight + "", 128, 0);

        // The entry field is the only figure field with an item command, so the figure entry title
        // can be typed or picked from the sheet's data entries.
        figureInsertCommand = new Command("Vložiť", Command.ITEM, 1);
        figureEntryField.setItemCommandListener(this);
        // Insert on the entry field picks a data entry with target 4, which replaces the field
        // text.
        figureEntryField.addCommand(figureInsertCommand);

        figureOkCommand = new Command("OK", Command.OK, 1);
        figureCancelCommand = new Command("Späť", Command.BACK, 2);
        figureForm.setCommandListener(this);
        // With this listener, changing the type popup calls itemStateChanged, which rebuilds the
        // visible fields at once without leaving the form.
        figureForm.setItemStateListener(this);
        figureForm.addCommand(figureOkCommand);
        figureForm.addCommand(figureCancelCommand);

        // Called last, after the popup holds the stored type and every field object exists,
        // because it reads the selection and appends those fields.
        updateFigureFields();
    }


    /**
     * Loads the saver settings of the canvas into a form without showing it; the caller makes it
     * current. OK writes the values back and calls saveSettings, while back discards them.
     */
    public final void showSettingsForm(){
        settingsForm = new Form("Šetrič - nastavenia:");
        // MULTIPLE allows any combination of the three start modes, including none. Checkbox i
        // mirrors saverStarts[i].
        startModeGroup = new ChoiceGroup("Spustenie šetriča:", ChoiceGroup.MULTIPLE);
        startModeGroup.append("automaticky", null);
        startModeGroup.append("po dlhom stlačení #", null);
        startModeGroup.append("po stlačení * a zároveň #", null);
        int i;
        // The loop bound is saverStarts.length, which must not exceed the three entries appended
        // above or setSelectedIndex throws IndexOutOfBoundsException. The save path uses the same
        // bound.
        for(i=0; i<calculator.saverStarts.length; i++)
            startModeGroup.setSelectedIndex(i, calculator.saverStarts[i]);

        // The three numeric fields are loaded from idleSeconds, startHoldSeconds and
        // endHoldSeconds, in that order, and each value must fit in 4 characters for the
        // constructor.
        autoStartSeconds = new TextField("Automatické spustenie (sekundy):", calculator.idleSeconds + "", 4, TextField.NUMERIC);
        pressLength = new TextField("Dĺžka stlačenia # (sekundy):", calculator.startHoldSeconds + "", 4, TextField.NUMERIC);
        // The four end modes are also independent checkboxes, and box i mirrors saverEnds[i].
        shutdownGroup = new ChoiceGroup("Vypnutie šetriča:", ChoiceGroup.MULTIPLE);
        shutdownGroup.append("po dlhom stlačení #", null);
        shutdownGroup.append("po stlačení * a zároveň #", null);
        shutdownGroup.append("tlačidlo pre ukončenie hovoru", null);
        shutdownGroup.append("akékoľvek tlačidlo", null);
        // saverEnds.length must not exceed the four entries appended above.
        for(i=0; i<calculator.saverEnds.length; i++)
            shutdownGroup.setSelectedIndex(i, calculator.saverEnds[i]);

        shutdownPressLength = new TextField("Dĺžka stlačenia # (sekundy):", calculator.endHoldSeconds + "", 4, TextField.NUMERIC);
        // EXCLUSIVE keeps exactly one saver type selected, so getSelectedIndex on save always
        // returns 0, 1 or 2.
        saverTypeGroup = new ChoiceGroup("Typ šetriča", ChoiceGroup.EXCLUSIVE);
        saverTypeGroup.append("čierne", null);
        saverTypeGroup.append("biele", null);
        saverTypeGroup.append("čas", null);        
        // saverType must be 0, 1 or 2 to match the three entries of this exclusive group.
        saverTypeGroup.setSelectedIndex(calculator.saverType, true);

        // Items are appended in display order: start modes, the two start timings, end modes, the
        // end timing, then the type.
        settingsForm.append(startModeGroup);
        settingsForm.append(autoStartSeconds);
        settingsForm.append(pressLength);
        settingsForm.append(shutdownGroup);
        settingsForm.append(shutdownPressLength);
        settingsForm.append(saverTypeGroup);
        settingsForm.setCommandListener(this);
        settingsOkCommand = new Command("OK", Command.OK, 1);
        settingsBackCommand = new Command("Späť", Command.BACK, 2);
        settingsForm.addCommand(settingsOkCommand);
        settingsForm.addCommand(settingsBackCommand);
    }


    
    /**
     * Dispatches first by the screen and then by the command. The screen checks are separate ifs,
     * and some handlers replace screen fields, such as a rebuilt list, before the later checks
     * run; those checks compare against the new objects, which the incoming screen does not match.
     */
    public void commandAction(Command c, Displayable d){
        if(d == settingsForm){
            // Back returns to the canvas without copying anything, so edits made on the form are
            // dropped.
            if(c == settingsBackCommand)
                returnToMain();
            if(c == settingsOkCommand){
                int i;
                // A numeric field left empty holds no number: nothing is applied and the form
                // stays up.
                if(autoStartSeconds.size() == 0 || pressLength.size() == 0 || shutdownPressLength.size() == 0)
                    return;
                // Flags are copied index by index, so saverStarts[0] follows the first checkbox;
                // the parsing below runs only after the emptiness check has passed.
                for(i=0; i<calculator.saverStarts.length; i++)
                    calculator.saverStarts[i] = startModeGroup.isSelected(i);
                // The numeric fields are stored back in the same order they were loaded:
                // idleSeconds, startHoldSeconds, then endHoldSeconds.
                calculator.idleSeconds = Integer.parseInt(autoStartSeconds.getString());
                calculator.startHoldSeconds = Integer.parseInt(pressLength.getString());

                for(i=0; i<calculator.saverEnds.length; i++)
                    calculator.saverEnds[i] = shutdownGroup.isSelected(i);
                // endHoldSeconds comes from the second duration field, which sits below the
                // end-mode checkboxes.
                calculator.endHoldSeconds = Integer.parseInt(shutdownPressLength.getString());
                calculator.saverType = saverTypeGroup.getSelectedIndex();
                // saveSettings runs after every value has been copied and before the canvas is
                // shown again, so all the new values are saved together.
                calculator.saveSettings();

                returnToMain();
            }
        }

        // Any command other than back, including the IMPLICIT select, opens the screen for the
        // selected row. Each sub-screen is built right before it is shown, so it always reflects
        // the current sheet.
        if(d == editorList){
            if(c == editorBackCommand)
                returnToMain();
            else{
                if(editorList.getSelectedIndex() == 0){
                    showNameForm();
                    display.setCurrent(nameForm);
                }
                if(editorList.getSelectedIndex() == 1){
                    showDataList();
                    display.setCurrent(dataList);                    
                }
                if(editorList.getSelectedIndex() == 2){
                    showFormulaList();
                    display.setCurrent(formulaList);
                }
                if(editorList.getSelectedIndex() == 3){
                    showFigureList();
                    display.setCurrent(figureList);
                }
                // Row 4 marks the canvas as modified, points currentSheetIndex at the sheet under
                // edit, recalculates the layout and switches the canvas to the sheet screen, in
                // that order, before handing the display back to it.
                if(editorList.getSelectedIndex() == 4){                    
                    calculator.modified = true;
                    calculator.currentSheetIndex = calculator.selectedFormula;
                    calculator.recalculateLayout();
                    calculator.showScreen(CalculatorCanvas.SHEET);
                    returnToMain();
                }
            }
        }



        // OK copies the three strings into the sheet without any checks, so an empty name or
        // category is stored as it is; back leaves the sheet untouched.
        if(d == nameForm){
            if(c == nameOkCommand){
                calculator.formulas[calculator.selectedFormula].name = nameField.getString();
                calculator.formulas[calculator.selectedFormula].category = categoryField.getString();
                calculator.formulas[calculator.selectedFormula].theory = theoryField.getString();
                display.setCurrent(editorList);
            }
            if(c == nameBackCommand)
                display.setCurrent(editorList);
        }

        // Every branch that changes the settings array ends the same way: rebuild the list,
        // restore or set the selection, and show the list again.
        if(d == dataList){
            // The array grows by one and existing references are copied over, so the old entries
            // are shared rather than duplicated. The new entry gets an empty title and description,
            // and the rebuilt list selects it as the last row.
            if(c == dataNewCommand){
                int i;
                Settings[] settings = new Settings[calculator.formulas[calculator.selectedFormula].settings.length+1];
                for(i=0; i<calculator.formulas[calculator.selectedFormula].settings.length; i++)
                    settings[i] = calculator.formulas[calculator.selectedFormula].settings[i];
                settings[calculator.formulas[calculator.selectedFormula].settings.length] = new Settings();
                settings[calculator.formulas[calculator.selectedFormula].settings.length].title = "";
                settings[calculator.formulas[calculator.selectedFormula].settings.length].description = "";
                calculator.formulas[calculator.selectedFormula].settings = settings;
                showDataList();
                // The rebuilt list has one more row than before, so size() - 1 selects the new
                // entry.
                dataList.setSelectedIndex(dataList.size() - 1, true);
                display.setCurrent(dataList);
            }
            else if(c == dataCopyCommand){
                // A new Settings object receives only the title and description of the selected
                // entry. Later edits to either copy do not touch the other, and any other Settings
                // fields keep their constructor defaults.
                int i;
                Settings[] settings = new Settings[calculator.formulas[calculator.selectedFormula].settings.length+1];
                for(i=0; i<calculator.formulas[calculator.selectedFormula].settings.length; i++)
                    settings[i] = calculator.formulas[calculator.selectedFormula].settings[i];
                settings[calculator.formulas[calculator.selectedFormula].settings.length] = new Settings();
                settings[calculator.formulas[calculator.selectedFormula].settings.length].title = calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex()].title;
                settings[calculator.formulas[calculator.selectedFormula].settings.length].description = calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex()].description;
                calculator.formulas[calculator.selectedFormula].settings = settings;
                showDataList();
                dataList.setSelectedIndex(dataList.size() - 1, true);
                display.setCurrent(dataList);
            }
            else if(c == dataUpCommand){
                // The first row has nothing above it and is ignored. Swapping the two references
                // moves the entry up one place; for example, selecting row 2 swaps it with row 1
                // and then selects row 1.
                if(dataList.getSelectedIndex() > 0){
                    Settings tmpSetting = calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex()];
                    calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex()] = calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex() - 1];
                    calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex() - 1] = tmpSetting;

                    // The index is saved before showDataList because the rebuilt list starts with
                    // its own selection, and the saved value is needed to reselect the moved
                    // entry.
                    int selectedIndex = dataList.getSelectedIndex();
                    showDataList();
                    dataList.setSelectedIndex(selectedIndex - 1, true);
                    display.setCurrent(dataList);
                }
            }
            else if(c == dataDownCommand){
                // The last row cannot move down; for example, with 4 rows row 3 is last, 3 < 3
                // fails and nothing changes.
                if(dataList.getSelectedIndex() < (dataList.size() - 1)){
                    Settings tmpSetting = calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex()];
                    calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex()] = calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex() + 1];
                    calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex() + 1] = tmpSetting;

                    int selectedIndex = dataList.getSelectedIndex();
                    showDataList();
                    dataList.setSelectedIndex(selectedIndex + 1, true);
                    display.setCurrent(dataList);
                }
            }
            else if(c == dataDeleteCommand){
                // The last remaining entry cannot be deleted, so a sheet always keeps at least one
                // data entry. The new array is one shorter, and j counts only the entries that are
                // kept.
                if(dataList.size() > 1){
                    int i, j;
                    j = 0;                    
                    Settings[] settings = new Settings[calculator.formulas[calculator.selectedFormula].settings.length - 1];
                    for(i=0; i<calculator.formulas[calculator.selectedFormula].settings.length; i++){
                        if(i != dataList.getSelectedIndex()){
                            settings[j] = calculator.formulas[calculator.selectedFormula].settings[i];
                            j++;
                        }
                    }
                    calculator.formulas[calculator.selectedFormula].settings = settings;
                    int selectedIndex = dataList.getSelectedIndex();
                    showDataList();
                    // If the deleted row was last, the old index no longer exists; for example,
                    // deleting row 3 of 4 leaves rows 0 to 2, so the selection moves to 2.
                    // Otherwise the row that moved up into the deleted place becomes selected.
                    if(selectedIndex <= (dataList.size() - 1))
                        dataList.setSelectedIndex(selectedIndex, true);
                    else
                        dataList.setSelectedIndex(dataList.size() - 1, true);
                    display.setCurrent(dataList);
                }
            }
            else if(c == dataListBackCommand)
                display.setCurrent(editorList);
            else{
                // Edit and the IMPLICIT select both end here and open the form for the selected
                // row.
                showDataForm();
                display.setCurrent(dataForm);
            }
        }


        if(d == dataForm){
            if(c == dataOkCommand){
                // Writes into the entry at the list's selection, which is still the row that
                // opened the form because nothing rebuilds the list while the form is shown.
                calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex()].title = dataNameField.getString();
                calculator.formulas[calculator.selectedFormula].settings[dataList.getSelectedIndex()].description = dataDescriptionField.getString();

                // After the rebuild the list shows the new title, and the same row is selected
                // again.
                int selectedIndex = dataList.getSelectedIndex();
                showDataList();
                dataList.setSelectedIndex(selectedIndex, true);
                display.setCurrent(dataList);
            }
            // Back returns to the old list object, which still holds its selection, so no rebuild
            // is needed.
            if(c == dataFormBackCommand)
                display.setCurrent(dataList);
        }



        if(d == formulaList){
            // The formula array grows in the same way as the data entries, by copying references
            // and adding one new Formula with an empty name and text.
            if(c == formulaNewCommand){
                int i;
                Formula[] formulas = new Formula[calculator.formulas[calculator.selectedFormula].formulas.length + 1];
                for(i=0; i<calculator.formulas[calculator.selectedFormula].formulas.length; i++)
                    formulas[i] = calculator.formulas[calculator.selectedFormula].formulas[i];
                formulas[calculator.formulas[calculator.selectedFormula].formulas.length] = new Formula();
                formulas[calculator.formulas[calculator.selectedFormula].formulas.length].name = "";
                formulas[calculator.formulas[calculator.selectedFormula].formulas.length].text = "";
                calculator.formulas[calculator.selectedFormula].formulas = formulas;
                showFormulaList();
                formulaList.setSelectedIndex(formulaList.size() - 1, true);
                display.setCurrent(formulaList);
            }
            else if(c == formulaCopyCommand){
                // The copy is a new Formula that takes only the name and text of the selected one
                // and is added at the end.
                int i;
                Formula[] formulas = new Formula[calculator.formulas[calculator.selectedFormula].formulas.length + 1];
                for(i=0; i<calculator.formulas[calculator.selectedFormula].formulas.length; i++)
                    formulas[i] = calculator.formulas[calculator.selectedFormula].formulas[i];
                formulas[calculator.formulas[calculator.selectedFormula].formulas.length] = new Formula();
                formulas[calculator.formulas[calculator.selectedFormula].formulas.length].name = calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex()].name;
                formulas[calculator.formulas[calculator.selectedFormula].formulas.length].text = calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex()].text;
                calculator.formulas[calculator.selectedFormula].formulas = formulas;
                showFormulaList();
                formulaList.setSelectedIndex(formulaList.size() - 1, true);
                display.setCurrent(formulaList);
            }
            else if(c == formulaUpCommand){
                // Moves the selected formula one place up by swapping references; the first row is
                // ignored.
                if(formulaList.getSelectedIndex() > 0){
                    Formula tmpFormula = calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex()];
                    calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex()] = calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex() - 1];
                    calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex() - 1] = tmpFormula;

                    int selectedIndex = formulaList.getSelectedIndex();
                    showFormulaList();
                    formulaList.setSelectedIndex(selectedIndex - 1, true);
                    display.setCurrent(formulaList);
                }
            }
            else if(c == formulaDownCommand){
                // Moves the selected formula down; the last row is ignored.
                if(formulaList.getSelectedIndex() < (formulaList.size() - 1)){
                    Formula tmpFormula = calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex()];
                    calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex()] = calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex() + 1];
                    calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex() + 1] = tmpFormula;

                    int selectedIndex = formulaList.getSelectedIndex();
                    showFormulaList();
                    formulaList.setSelectedIndex(selectedIndex + 1, true);
                    display.setCurrent(formulaList);
                }
            }
            else if(c == formulaDeleteCommand){
                // As with data entries, at least one formula always remains, and the copy loop
                // skips only the selected index.
                if(formulaList.size() > 1){
                    int i, j;
                    j = 0;
                    Formula[] formulas = new Formula[calculator.formulas[calculator.selectedFormula].formulas.length - 1];
                    for(i=0; i<calculator.formulas[calculator.selectedFormula].formulas.length; i++){
                        if(i != formulaList.getSelectedIndex()){
                            formulas[j] = calculator.formulas[calculator.selectedFormula].formulas[i];
                            j++;
                        }
                    }
                    calculator.formulas[calculator.selectedFormula].formulas = formulas;
                    int selectedIndex = formulaList.getSelectedIndex();
                    showFormulaList();
                    // If the deleted formula was last, the new last row is selected; otherwise the
                    // same index now holds the following formula.
                    if(selectedIndex <= (formulaList.size() - 1))
                        formulaList.setSelectedIndex(selectedIndex, true);
                    else
                        formulaList.setSelectedIndex(formulaList.size() - 1, true);
                    display.setCurrent(formulaList);
                }
            }
            else if(c == formulaListBackCommand)
                display.setCurrent(editorList);
            else{
                // Edit and the IMPLICIT select open the form for the selected formula.
                showFormulaForm();
                display.setCurrent(formulaForm);
            }
        }


        if(d == formulaForm){
            // Name and text are written back without checks, then the list is rebuilt so its row
            // shows the new name=text.
            if(c == formulaOkCommand){
                calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex()].name = formulaNameField.getString();
                calculator.formulas[calculator.selectedFormula].formulas[formulaList.getSelectedIndex()].text = formulaTextField.getString();

                int selectedIndex = formulaList.getSelectedIndex();
                showFormulaList();
                formulaList.setSelectedIndex(selectedIndex, true);
                display.setCurrent(formulaList);
            }
            // Back returns to the old list, which still shows the formula as it was.
            if(c == formulaFormBackCommand)
                display.setCurrent(formulaList);
        }


        // Figures follow the same add, copy, move and delete pattern as data entries and formulas,
        // with two differences: the list may be empty, and Edit leaves the forms for the canvas,
        // while Properties and select open the figure form.
        if(d == figureList){
            // A new figure starts as type 0 with zero coordinates and colour, highlight colour
            // (255, 0, 0), start angle 0 and end angle 360, and empty name, entry title and image
            // strings. The text field is not set here.
            if(c == figureNewCommand){
                int i;
                ButtonLayout[] figures = new ButtonLayout[calculator.formulas[calculator.selectedFormula].figures.length + 1];
                for(i=0; i<calculator.formulas[calculator.selectedFormula].figures.length; i++)
                    figures[i] = calculator.formulas[calculator.selectedFormula].figures[i];
                figures[calculator.formulas[calculator.selectedFormula].figures.length] = new ButtonLayout();
                figures[calculator.formulas[calculator.selectedFormula].figures.length].type = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].name = "";
                figures[calculator.formulas[calculator.selectedFormula].figures.length].entryTitle = "";
                figures[calculator.formulas[calculator.selectedFormula].figures.length].x1 = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].y1 = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].x2 = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].y2 = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].colorRed = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].colorGreen = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].colorBlue = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].highlightRed = 255;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].highlightGreen = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].highlightBlue =0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].lineStyle = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].width = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].height = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].startAngle = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].endAngle = 360;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].x3 = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].y3 = 0;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].imagePath = "";
                figures[calculator.formulas[calculator.selectedFormula].figures.length].imageHighlight = "";
                calculator.formulas[calculator.selectedFormula].figures = figures;
                showFigureList();
                // The new figure is the last row, so selecting size() - 1 highlights it.
                figureList.setSelectedIndex(figureList.size() - 1, true);
                display.setCurrent(figureList);
            }
            else if(c == figureEditCommand){
                if(figureList.size() > 0){
                    // This only acts when at least one figure exists. It resets editedPoint to 0,
                    // switches the canvas to screen 22 and hands the display back to the canvas.
                    calculator.editedPoint = 0;
                    calculator.showScreen(CalculatorCanvas.FIGURE_EDIT);
                    returnToMain();
                }
            }
            else if(c == figureCopyCommand && figureList.size() > 0){
                int i;
                // With no figures the command falls through to the guarded branch below and does
                // nothing. Every ButtonLayout field is copied one by one into a new object. A field
                // added to ButtonLayout needs a line here too, or the copy falls back to the
                // constructor default.
                ButtonLayout[] figures = new ButtonLayout[calculator.formulas[calculator.selectedFormula].figures.length + 1];
                for(i=0; i<calculator.formulas[calculator.selectedFormula].figures.length; i++)
                    figures[i] = calculator.formulas[calculator.selectedFormula].figures[i];
                figures[calculator.formulas[calculator.selectedFormula].figures.length] = new ButtonLayout();
                figures[calculator.formulas[calculator.selectedFormula].figures.length].type = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].name = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].name;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].entryTitle = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].entryTitle;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].x1 = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].y1 = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].x2 = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].y2 = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].text = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].text;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].colorRed = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].colorGreen = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].colorBlue = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].highlightRed = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].highlightGreen = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].highlightBlue = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].lineStyle = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].lineStyle;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].width = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].width;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].height = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].height;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].startAngle = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].startAngle;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].endAngle = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].endAngle;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].x3 = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x3;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].y3 = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y3;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].imagePath = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].imagePath;
                figures[calculator.formulas[calculator.selectedFormula].figures.length].imageHighlight = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].imageHighlight;
                calculator.formulas[calculator.selectedFormula].figures = figures;
                showFigureList();
                figureList.setSelectedIndex(figureList.size() - 1, true);
                display.setCurrent(figureList);
            }
            else if(c == figureUpCommand){
                // Moves the selected figure one place up by swapping references; the first row is
                // ignored.
                if(figureList.getSelectedIndex() > 0){
                    ButtonLayout tmpFigure = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()];
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()] = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex() - 1];
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex() - 1] = tmpFigure;
                    int selectedIndex = figureList.getSelectedIndex();
                    showFigureList();
                    figureList.setSelectedIndex(selectedIndex - 1, true);
                    display.setCurrent(figureList);
                }
            }
            else if(c == figureDownCommand){
                // Moves the selected figure down; the last row is ignored.
                if(figureList.getSelectedIndex() < (figureList.size() - 1)){
                    ButtonLayout tmpFigure = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()];
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()] = calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex() + 1];
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex() + 1] = tmpFigure;
                    int selectedIndex = figureList.getSelectedIndex();
                    showFigureList();
                    figureList.setSelectedIndex(selectedIndex + 1, true);
                    display.setCurrent(figureList);
                }
            }
            else if(c == figureDeleteCommand){
                // Unlike data entries and formulas, figures can be deleted down to zero. The guard
                // requires only that one row exists to delete.
                if(figureList.size() > 0){
                    int i, j;
                    j = 0;
                    // With one figure the new array has length 0, the loop copies nothing, and the
                    // sheet ends up with no figures.
                    ButtonLayout[] figures = new ButtonLayout[calculator.formulas[calculator.selectedFormula].figures.length - 1];
                    for(i=0; i<calculator.formulas[calculator.selectedFormula].figures.length; i++){
                        if(i != figureList.getSelectedIndex()){
                            figures[j] = calculator.formulas[calculator.selectedFormula].figures[i];
                            j++;
                        }
                    }
                    calculator.formulas[calculator.selectedFormula].figures = figures;                    
                    int selectedIndex = figureList.getSelectedIndex();
                    showFigureList();
                    // An empty list has no row to select, so the selection is restored only when
                    // rows remain; the same rule as for the other lists picks the index otherwise.
                    if(figureList.size() > 0){
                        if(selectedIndex <= (figureList.size() - 1))
                            figureList.setSelectedIndex(selectedIndex, true);
                        else
                            figureList.setSelectedIndex(figureList.size() - 1, true);
                    }
                    display.setCurrent(figureList);
                }
            }
            else if(c == figureListBackCommand)
                display.setCurrent(editorList);
            else{
                // Opening the form needs a selected figure, so on an empty list Properties and the
                // IMPLICIT select do nothing.
                if(figureList.size() > 0){
                    showFigureForm();
                    display.setCurrent(figureForm);
                }
            }
        }


        if(d == figureForm){
            if(c == figureOkCommand){
                // As in the saver's settings, a numeric field left empty holds no number: nothing
                // is applied and the form stays up. Fields of other types keep their numbers.
                if(x1Field.size() == 0 || y1Field.size() == 0 || x2Field.size() == 0 || y2Field.size() == 0 ||
                    x3Field.size() == 0 || y3Field.size() == 0 || widthField.size() == 0 || heightField.size() == 0 ||
                    startAngleField.size() == 0 || endAngleField.size() == 0 || colorRedField.size() == 0 ||
                    colorGreenField.size() == 0 || colorBlueField.size() == 0 || highlightRedField.size() == 0 ||
                    highlightGreenField.size() == 0 || highlightBlueField.size() == 0)
                    return;
                // The type comes from the popup and is stored first, and the branches below test
                // the stored value. Only the fields shown for that type are parsed and written;
                // the figure keeps its earlier values for all other fields. For example, switching
                // a line to text writes x1, y1, the text and the colours, and leaves x2 and y2 as
                // they were.
                calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type = figureTypeGroup.getSelectedIndex();
                calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].name = figureNameField.getString();
                calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].entryTitle = figureEntryField.getString();

                //line
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 0){
                    // The parse order matches the order in which updateFigureFields appends the
                    // fields for this type.
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].lineStyle = lineStyleGroup.getSelectedIndex();
                }

                //rectangle
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 1){
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].lineStyle = lineStyleGroup.getSelectedIndex();
                }

                //rectangle fill
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 2){
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                }

                //ellipse
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 3){
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].lineStyle = lineStyleGroup.getSelectedIndex();
                }

                //ellipse fill
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 4){
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                }

                //text
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 5){
                    // The text string is stored as typed, with no limit beyond the 128 characters
                    // of the field.
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].text = textField.getString();
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                }

                //rounded rectangle
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 6){
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].width = Integer.parseInt(widthField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].height = Integer.parseInt(heightField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].lineStyle = lineStyleGroup.getSelectedIndex();
                }

                //rounded rectangle fill
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 7){
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].width = Integer.parseInt(widthField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].height = Integer.parseInt(heightField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                }

                //arc
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 8){
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    // Angles are written only for the arc types 8 and 9.
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].startAngle = Integer.parseInt(startAngleField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].endAngle = Integer.parseInt(endAngleField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].lineStyle = lineStyleGroup.getSelectedIndex();
                }

                //arc fill
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 9){
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].startAngle = Integer.parseInt(startAngleField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].endAngle = Integer.parseInt(endAngleField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                }

                //triangle
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 10){
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    // The third point is written only for the triangle types 10 and 11.
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x3 = Integer.parseInt(x3Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y3 = Integer.parseInt(y3Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].lineStyle = lineStyleGroup.getSelectedIndex();
                }

                //triangle fill
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 11){
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x2 = Integer.parseInt(x2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y2 = Integer.parseInt(y2Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x3 = Integer.parseInt(x3Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y3 = Integer.parseInt(y3Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorRed = Integer.parseInt(colorRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorGreen = Integer.parseInt(colorGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].colorBlue = Integer.parseInt(colorBlueField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightRed = Integer.parseInt(highlightRedField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightGreen = Integer.parseInt(highlightGreenField.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].highlightBlue = Integer.parseInt(highlightBlueField.getString());
                }

                //image
                if(calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].type == 12){
                    // The image branch parses only the position; the path and highlight are stored
                    // as text, so the numeric fields the form hides for this type play no part in
                    // the values saved.
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].x1 = Integer.parseInt(x1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].y1 = Integer.parseInt(y1Field.getString());
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].imagePath = imagePathField.getString();
                    calculator.formulas[calculator.selectedFormula].figures[figureList.getSelectedIndex()].imageHighlight = imageHighlightField.getString();
                }

                // Rebuilding the list shows a changed name, and the saved index keeps the same
                // figure selected.
                int selectedIndex = figureList.getSelectedIndex();
                showFigureList();
                figureList.setSelectedIndex(selectedIndex, true);
                display.setCurrent(figureList);
            }
            // Back discards the form and returns to the old list without rebuilding it.
            if(c == figureCancelCommand)
                display.setCurrent(figureList);
        }

        if(d == insertList){
            // Back returns to the form that the target belongs to: targets 0 and 1 both come from
            // the formula form, 2 from the name form, 3 from the expression form and 4 from the
            // figure form.
            if(c == insertListBackCommand){
                if(insertTarget == 0)
                    display.setCurrent(formulaForm);
                if(insertTarget == 1)
                    display.setCurrent(formulaForm);
                if(insertTarget == 2)
                    display.setCurrent(nameForm);
                if(insertTarget == 3)
                    display.setCurrent(expressionForm);
                if(insertTarget == 4)
                    display.setCurrent(figureForm);
            }
            else if(c == describeCommand && insertList.size() > 0){
                // The alert takes the picked name as its title and the paired description as its
                // text. FOREVER keeps it up until the user acts.
                describeAlert = new Alert(insertNames[insertList.getSelectedIndex()]);
                describeAlert.setString(insertDescriptions[insertList.getSelectedIndex()]);
                describeAlert.setTimeout(Alert.FOREVER);
                // Adding a command to an Alert removes its default dismiss command, and setting a
                // listener replaces the default one, so the only way out is this OK, which
                // commandAction sends back to the picker.
                describeOkCommand = new Command("OK", Command.BACK, 1);
                describeAlert.setCommandListener(this);
                describeAlert.addCommand(describeOkCommand);
                display.setCurrent(describeAlert);
            }
            else if(insertList.size() > 0){//insert item
                // An empty picker, such as the saved numbers before any is saved, has nothing to
                // describe or insert. Targets 0, 1 and 3 append the picked text to what is already
                // typed. Targets 2 and 4 replace the field content. Items such as "power(,)" are
                // inserted literally.
                String text = insertNames[insertList.getSelectedIndex()];
                if(insertTarget == 0){
                    formulaNameField.setString(formulaNameField.getString() + text);
                    display.setCurrent(formulaForm);
                }
                if(insertTarget == 1){
                    // For example, a formula text of 2* with sin() picked becomes 2*sin().
                    formulaTextField.setString(formulaTextField.getString() + text);
                    display.setCurrent(formulaForm);
                }
                if(insertTarget == 2){
                    // The category field is overwritten rather than appended to, so a picked
                    // category replaces whatever was typed.
                    categoryField.setString(text);
                    display.setCurrent(nameForm);
                }
                if(insertTarget == 3){
                    expressionField.setString(expressionField.getString() + text);
                    display.setCurrent(expressionForm);
                }
                if(insertTarget == 4){
                    figureEntryField.setString(text);
                    display.setCurrent(figureForm);
                }
            }
        }

        if((d == describeAlert)){
            // Returns to the same picker object, which still holds its rows and selection.
            if(c == describeOkCommand)
                display.setCurrent(insertList);
        }


        if(d == expressionForm){
            if(c == expressionOkCommand){
                // In editing mode the raw text is stored unevaluated as the expression of the
                // selected data entry of the current sheet. clearSelected runs first, as it does
                // before a result is inserted.
                if(isEditing){
                    calculator.clearSelected(true);
                    calculator.getCurrentSheet().settings[calculator.selectedDataIndex].expression = expressionField.getString();
                    // updateScrollPositions runs after the new expression is stored, and only then
                    // is the display handed back to the canvas.
                    calculator.updateScrollPositions();
                    returnToMain();
                }
                else{
                    // A new alert is created on each evaluation, and the commands below are
                    // created with it, so the resultAlert branch matches only the latest one.
                    resultAlert = new Alert("výsledok");
                    resultAlert.setTimeout(Alert.FOREVER);
                    // errorText is cleared before parsing. If the parser leaves it non-empty,
                    // that text replaces the number in the alert, and neither Insert nor Save is
                    // offered.
                    calculator.errorText = "";
                    resultAlert.setString(calculator.formatDouble((new ExpressionParser(expressionField.getString(), 1.0, calculator)).result));
                    if(!calculator.errorText.equals(""))
                        resultAlert.setString(calculator.errorText);
                    // Insert is added only when there is no error and the canvas is in sheet mode,
                    // since it writes into a data entry of the current sheet. Save is added
                    // whenever there is no error text, and OK is always present and returns to the
                    // form.
                    resultInsertCommand = new Command("Vložiť", Command.SCREEN, 1);
                    resultSaveCommand = new Command("Uložiť", Command.SCREEN, 2);
                    resultOkCommand = new Command("OK", Command.BACK, 3);
                    resultAlert.setCommandListener(this);
                    if(calculator.errorText.equals("") && (calculator.mode == CalculatorCanvas.SHEET))
                        resultAlert.addCommand(resultInsertCommand);
                    if(calculator.errorText.equals(""))
                        resultAlert.addCommand(resultSaveCommand);
                    resultAlert.addCommand(resultOkCommand);
                    display.setCurrent(resultAlert);
                }
            }
            // All three pickers use target 3 and pass false, so data entries come from the sheet
            // shown on the canvas rather than the one selected in the editor.
            if(c == expressionInsertCommand)
                showInsertList(0, 3, false);
            if(c == expressionInsertDataCommand)
                showInsertList(1, 3, false);
            if(c == expressionInsertSavedCommand)
                showInsertList(3, 3, false);
            // Clear empties the field but keeps the form and the editing mode.
            if(c == expressionClearCommand)
                expressionField.setString("");
            if(c == expressionBackCommand)
                returnToMain();
        }

        if(d == resultAlert){
            // OK returns to the same expression form, so the typed expression is still there to
            // edit.
            if(c == resultOkCommand)
                display.setCurrent(expressionForm);
            // The alert text, which is the formatted result, is written into the value of the
            // selected data entry of the current sheet.
            if(c == resultInsertCommand){
                // clearSelected(true) runs before the value is written, matching the order used in
                // editing mode.
                calculator.clearSelected(true);
                calculator.formulas[calculator.currentSheetIndex].settings[calculator.selectedDataIndex].value = resultAlert.getString();
                returnToMain();
            }
            if(c == resultSaveCommand){
                // Save appends a slot at memoryCount, counts it and points memoryIndex at it; for
                // example, with 2 saved numbers the result goes into slot 2 and memoryIndex
                // becomes 2. The slot receives the displayed result text, a fixed label and the
                // expression as typed.
                calculator.memorySlots[calculator.memoryCount] = new MemoryEntry(resultAlert.getString(), "Vyčíslenie výrazu", expressionField.getString());
                calculator.memoryCount++;
                calculator.memoryIndex = calculator.memoryCount - 1;
                display.setCurrent(expressionForm);
            }
        }


        if(d == messageForm){
            // Back always returns to the canvas, whatever screen was showing before the message.
            if(c == messageBackCommand)
                returnToMain();
        }

        if(d == inputForm){
            if(c == inputOkCommand){
                // The canvas is made current before any action runs, so a message shown by the
                // import below replaces the canvas on screen rather than being covered by it.
                returnToMain();
                // Modes 0, 1 and 2 start a FileMenuAction with codes 1, 2 and 3 on a new thread
                // stored in fileThread. The handler returns without waiting for it.
                if(inputMode == 0){
                    // Each file mode stores its action and thread on the canvas, replacing any
                    // earlier ones held in those fields.
                    calculator.fileAction = new FileMenuAction(1, calculator);
                    calculator.fileThread = new Thread(calculator.fileAction);
                    calculator.fileThread.start();
                }
                if(inputMode == 1){
                    calculator.fileAction = new FileMenuAction(2, calculator);
                    calculator.fileThread = new Thread(calculator.fileAction);
                    calculator.fileThread.start();
                }
                if(inputMode == 2){
                    calculator.fileAction = new FileMenuAction(3, calculator);
                    calculator.fileThread = new Thread(calculator.fileAction);
                    calculator.fileThread.start();
                }
                if(inputMode == 3){//import file from resources
                    // Mode 3 reads the resource named by the path field from the application's own
                    // JAR through getResourceAsStream, sizes a buffer from available() and reads
                    // into it.
                    InputStream is = null;
                    byte[] rawData = null;
                    try{
                        is = getClass().getResourceAsStream(inputPathField.getString());

                        // getResourceAsStream returns null for a name that is not found; the call
                        // on the stream then throws and the outer catch shows the open error.
                        rawData = new byte[is.available()];
                        is.read(rawData);
                        // The nested try separates bad content from failure to open or read:
                        // exceptions thrown while importing give the invalid-data message, and
                        // anything thrown earlier gives the open error.
                        try{
                            // Index 0 of the type group imports through importData and index 1
                            // through importText, both with true.
                            if(inputTypeGroup.getSelectedIndex() == 0){
                              calculator.importData(rawData, true);
                            }
                            if(inputTypeGroup.getSelectedIndex() == 1){
                              calculator.importText(rawData, true);
                            }
                        }
                        catch(Exception e){
                            showMessage("Chyba", "Súbor obsahuje neplatné dáta.");
                        }
                    }
                    catch(Exception e){
                      showMessage("Chyba", "Chyba počas otvárania súboru.");
                    }
                    finally{
                      // Close runs in every case, and any exception from it, including one from a
                      // stream that was never opened, is ignored so it cannot replace the message
                      // already shown.
                      try{ is.close(); } catch(Exception e){}
                    }
                }
            }
            if(c == inputBackCommand)
                returnToMain();
        }

        if(d == drawingSizeForm){
            if(c == drawingSizeOkCommand){
                // An empty field holds no number: the size stays and the form stays up.
                if(drawingSizeField.size() == 0)
                    return;
                // The value is clamped to 1..9000: 0 becomes 1 and 9999, the largest 4-digit
                // input, becomes 9000. Any clamped value fits back into the 4-character field of
                // showDrawingSizeForm.
                calculator.drawingSize = Integer.parseInt(drawingSizeField.getString());
                // Clamps the parsed size to 1 through 9000; for example -5 becomes 1 and 9999
                // becomes 9000.
                if(calculator.drawingSize < 1)
                    calculator.drawingSize = 1;
                if(calculator.drawingSize > 9000)
                    calculator.drawingSize = 9000;
                // computeBounds is called only after the clamp, so it always sees a size in range.
                calculator.computeBounds();
                returnToMain();
            }
            if(c == drawingSizeBackCommand)
                returnToMain();
        }
    }




    //switch back to the calculator canvas
    public final void returnToMain(){
        // Every path back to the canvas ends here: the canvas is made current first and then
        // refresh is called on it.
        display.setCurrent(calculator);
        calculator.refresh();
    }




    public final void showMessage(String title, String text){
        // Builds and shows a form with one string item. Back goes to the canvas, not to the screen
        // that led to the message.
        messageForm = new Form(title);
        messageForm.append(text);
        messageBackCommand = new Command("Späť", Command.BACK, 1);
        messageForm.addCommand(messageBackCommand);
        messageForm.setCommandListener(this);
        display.setCurrent(messageForm);
    }




    public final void showExpressionForm(boolean replace){
        // Stores the mode before building the form, because the OK handler reads isEditing rather
        // than the argument.
        isEditing = replace;
        expressionForm = new Form("Vyčísliť výraz");
        // The expression starts empty in both modes and holds up to 1024 characters; an insert
        // that would exceed this makes setString throw.
        expressionField = new TextField("", "", 1024, 0);
        expressionOkCommand = new Command("OK", Command.OK, 1);
        expressionInsertCommand = new Command("Vložiť", Command.SCREEN, 2);
        expressionInsertDataCommand = new Command("Vložiť údaj", Command.SCREEN, 3);
        expressionInsertSavedCommand = new Command("Vložiť uložené číslo", Command.SCREEN, 4);
        expressionClearCommand = new Command("Vymazať", Command.SCREEN, 5);
        expressionBackCommand = new Command("Späť", Command.BACK, 6);
        expressionForm.setCommandListener(this);
        expressionForm.addCommand(expressionOkCommand);
        expressionForm.addCommand(expressionInsertCommand);
        // Insert data is offered only in sheet mode, the same condition under which the result
        // alert offers Insert.
        if(calculator.mode == CalculatorCanvas.SHEET)
            expressionForm.addCommand(expressionInsertDataCommand);
        expressionForm.addCommand(expressionInsertSavedCommand);
        expressionForm.addCommand(expressionClearCommand);
        expressionForm.addCommand(expressionBackCommand);
        expressionForm.append(expressionField);
        display.setCurrent(expressionForm);
    }




    public final void showInputForm(){
        inputForm = new Form("");
        // The path field starts empty and accepts up to 256 characters of any kind; it is read
        // only in mode 3.
        inputPathField = new TextField("", "", 256, TextField.ANY);
        // In an EXCLUSIVE group the first appended entry becomes selected, so the binary type at
        // index 0 is the default; only mode 3 reads this group.
        inputTypeGroup = new ChoiceGroup("Typ:", ChoiceGroup.EXCLUSIVE);
        inputTypeGroup.append("binárny", null);
        inputTypeGroup.append("textový", null);
        inputOkCommand = new Command("OK", Command.OK, 1);
        inputBackCommand = new Command("Späť", Command.BACK, 2);
        inputForm.setCommandListener(this);
        inputForm.addCommand(inputOkCommand);
        inputForm.addCommand(inputBackCommand);
        inputForm.append(inputPathField);
        inputForm.append(inputTypeGroup);
        display.setCurrent(inputForm);
    }


    public final void showDrawingSizeForm(){
        drawingSizeForm = new Form("Veľkosť nákresu");
        // Shows the current size, which fits the 4-character field as long as it stays within the
        // 1 to 9000 clamp.
        drawingSizeField = new TextField("%:", calculator.drawingSize + "", 4, TextField.NUMERIC);
        drawingSizeOkCommand = new Command("OK", Command.OK, 1);
        drawingSizeBackCommand = new Command("Späť", Command.BACK, 2);
        drawingSizeForm.setCommandListener(this);
        drawingSizeForm.addCommand(drawingSizeOkCommand);
        drawingSizeForm.addCommand(drawingSizeBackCommand);
        drawingSizeForm.append(drawingSizeField);
        display.setCurrent(drawingSizeForm);
    }




    //metoda vrati obsah http stranky ak existuje, v opacnom pripade vyhodi vynimku
    public static byte[] fetchUrl(String url) throws IOException{
        // Opens the URL through Connector. A scheme other than HTTP yields a connection that is
        // not an HttpConnection, and that failed cast is reported as IllegalArgumentException.
        HttpConnection c = null;
        InputStream is = null;
        // Collects the body in memory, one byte at a time, until the end of the stream.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try{
            int rc;
            c = (HttpConnection)Connector.open(url);
            // getResponseCode sends the request and waits for the reply. Any status other than
            // 200, for example 404, is thrown as IOException carrying the code, and the finally
            // block still closes the connection.
            rc = c.getResponseCode();
            if(rc != HttpConnection.HTTP_OK)
                throw new IOException("Response code: " + rc);
            is = c.openInputStream();
            int ch;
            // read() returns one byte as 0..255, or -1 at the end of the stream.
            while((ch = is.read()) != -1)
                body.write(ch);
        }
        catch(ClassCastException e){
            throw new IllegalArgumentException("Not an HTTP URL");
        }
        finally{
            // The stream is closed before the connection, each only if it was opened, and both
            // closes run even when an exception is on its way out.
            if(is != null)
                is.close();
            if(c != null)
                c.close();
        }
        // The bytes come back exactly as read.
        return body.toByteArray();
    }




    /**
     * The canvas is made current before its thread starts, so the thread begins with the canvas on
     * screen. Only the first call creates the canvas and its thread; a call on resume keeps them
     * and the screen that shows.
     */
    public void startApp(){
        // getDisplay returns the same Display for this MIDlet on each call, so reassigning the
        // field on resume refers to the same object.
        display = Display.getDisplay(this);
        if(calculator != null)
            return;
        // The canvas gets this MIDlet and the display, so it can call back into the show methods
        // and return to itself.
        calculator = new CalculatorCanvas(this, display);
        thread = new Thread(calculator);
        display.setCurrent(calculator);
        thread.start();
    }




    public void destroyApp(boolean unconditional){
        // The unconditional flag is not consulted; destruction always ends in notifyDestroyed
        // through exitApp.
        exitApp();
    }




    //This MIDlet can be paused.
    public void pauseApp(){
    }




    //method to exit this application
    public final void exitApp(){
        // Tells the application manager that the MIDlet has entered the destroyed state.
        notifyDestroyed();
    }




    /**
    * Implements ItemCommandListener.commandAction()
    */
    public void commandAction(Command c, Item i){
        // Maps each item command to a picker. Formula name and formula text insert data entries or
        // operators into the formula form, the category insert picks categories, and the figure
        // entry insert picks data entries. All of them read the sheet being edited.
        if(c == formulaInsertNameCommand)
            showInsertList(1, 0, true);
        // The Item argument is not consulted; the command object alone identifies the field, which
        // works because each insert command is a separate instance created with its form.
        if(c == formulaInsertTextCommand)
            showInsertList(0, 1, true);
        if(c == formulaInsertDataCommand)
            showInsertList(1, 1, true);
        if(c == nameInsertCommand)
            showInsertList(2, 2, true);
        if(c == figureInsertCommand)
            showInsertList(1, 4, true);
    }



    public void itemStateChanged(Item i){
        // Only the type popup triggers a rebuild. Text fields on the figure form also report state
        // changes here, and those are ignored.
        if(i == figureTypeGroup)
            updateFigureFields();
    }
}
