/*
 * Implements a Swing text field that limits editing to the pattern of a Value type. The type's
 * mask classifies each position, its display mask supplies the placeholder text, and SKIP_CHAR
 * positions are literals the caret jumps over. The field listens to its own key and focus events.
 * keyPressed routes delete, backspace, arrows and control chords into the private keyTyped, which
 * handles paste, undo, the length cap and clearing a selection before handing the key to
 * InputMask.addToMaskedValue. For masked types that method writes the new text itself; for
 * unmasked ones it only predicts the text, and the caller parses it into lastValue.
 */
package com.brivolor.gui.swing;

import com.brivolor.data.ByteArrayValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.Value;
import com.brivolor.exception.ValidationException;

import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * Implements the listener interfaces to receive its own events; keyTyped and actionPerformed pass
 * each event on to every other registered listener of the same kind, so outside listeners see what
 * this class has processed.
 */
public class JInputMaskTextField extends JTextField implements ActionListener, KeyListener, FocusListener {
    static final long serialVersionUID = -2272543128613949961L;

    /**
     * Marks a literal mask position: arrow keys, backspace, selection clearing and focus gain move
     * the caret across it, and no mask class accepts a key typed onto it.
     */
    public static final transient char SKIP_CHAR = '~';
    
    /**
     * Set only by setValue when a ByteArrayValue arrives while the field is not visible; the text
     * is left as it was and getValue returns this value until the next setValue clears it.
     */
    private ByteArrayValue internalBinaryValue = null;
    private Value type = null;
    /**
     * When true, keyTyped sends keys through InputMask; when false, keys are left to Swing and
     * only getValue is called.
     */
    private boolean validateOnChange = false;
    /**
     * Last value parsed from accepted text on the unmasked path; setValue restores it when a key
     * or an action fails to validate, and setValueType resets it to null.
     */
    private Value lastValue = null;
    /**
     * Cap on text length: setValue throws when new text is longer, and keyTyped refuses every key
     * but delete and backspace once the text has reached it.
     */
    private int maxLength = Integer.MAX_VALUE;
    
    public JInputMaskTextField() {
        this(Value.STRING_VALUE);
    }
    
    public JInputMaskTextField(Value type) {
        // The field is not added as its own action listener anywhere in this class, so
        // actionPerformed runs only if other code registers it.
        removeActionListener(this);
        addFocusListener(this);
        addKeyListener(this);
        setValueType(type);
        // Runs after setValueType, so a new field validates on change even for a StringValue
        // without a mask, where setValueType alone would have turned validation off.
        setValidateOnChange(true);
        
        final KeyStroke enter=KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        Keymap map=getKeymap();
        map.removeKeyStrokeBinding(enter);
    }

    public void setMaxLength(int value) {
        this.maxLength=value;
    }
    
    public int getMaxLength() {
        return this.maxLength;
    }
    
    /**
     * History for Ctrl+Z. setText(String) appends each value that differs from the newest entry,
     * and the undo key takes the newest entry off and shows it without recording it. The private
     * setText(value, false) used by setValue, setValueType and clear records nothing.
     */
    private ArrayList undoCache=new java.util.ArrayList();
    
    /**
     * Drops the history, blanks the text without recording it, then re-applies the current type so
     * the display mask is shown again and lastValue is reset.
     */
    public void clear() {
        this.undoCache=new java.util.ArrayList();
        setText("", false);
        setValueType(getValueType());
    }
    
    /**
     * Simulates pressing Ctrl+Z: keyPressed passes any control chord to keyTyped, whose control
     * branch pops the history. Nothing happens when the field is disabled or not editable.
     */
    public void undo() {
        KeyEvent ke=new KeyEvent(this, KeyEvent.KEY_PRESSED,
                                    System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z,
                                    'Z');

        keyPressed(ke);
        keyReleased(ke);        
    }
    
    /**
     * Copy of the history in list order, oldest first and newest last.
     */
    public String[] getUndoValues() {
        String[] undo=(String[])this.undoCache.toArray(new String[0]);
        if (undo==null) {
            undo=new String[0];
        }
        return undo;
    }
    
    /**
     * Replaces the history; a null array gives an empty one and null entries are dropped.
     */
    public void setUndoValues(String[] values) {
        this.undoCache=new java.util.ArrayList();
        if (values!=null) {
            for (int i=0;i<values.length;i++) {
                if (values[i]!=null) {
                    this.undoCache.add(values[i]);
                }
            }
        }
    }
    
    public Value getValueType() {
        return this.type;
    }
    
    /**
     * Shows the new type's display mask, or empty text, without recording undo, and forgets
     * lastValue. Validation on change is turned off only for a StringValue with no mask; every
     * other type turns it on.
     */
    public void setValueType(Value value) {
        this.type=value;
        String display=this.type.getDisplayMask();
        if (display!=null) {
            setText(display, false);
        }
        else {
            setText("", false);
        }
        this.lastValue=null;

        if (value instanceof StringValue) {
            if (value.getMask()==null) {
                //String Value
                setValidateOnChange(false);
            }
            else {
                setValidateOnChange(true);
            }
        }
        else {
            setValidateOnChange(true);
        }
    }
    
    public void setText(String value) {
        setText(value, true);        
    }
    
    /**
     * Shows a value with the display mask's literal positions forced back in; when recording, the
     * value is appended to the undo history unless it equals the newest entry.
     */
    private void setText(String value, boolean undo) {
        if (undo) {
            int size=this.undoCache.size();
            if (size>0) {
                String last=(String)this.undoCache.get(size-1);
                boolean und=true;
                if (last!=null) {
                    if (last.equals(value)) {
                        und=false;
                    }
                }
                if (und) {
                    this.undoCache.add(value);
                }
            }
            else {
                this.undoCache.add(value);
            }
        }
        
        //process display mask
        String display=this.type.getDisplayMask();
        // Mask, display mask and value are matched by index, so the mask must be at least as long
        // as the shorter of the other two.
        String mask=this.type.getMask();
        // Only the first min(display length, value length) characters survive. Where the mask has
        // '_', the display character is used; elsewhere the value's character is used. For display
        // "ab", mask "_#" and value "xyz", the loop runs twice and gives "ay", dropping the z. A
        // null value goes to JTextField unchanged.
        if ((display!=null)&&(value!=null)) {
            int max=display.length();
            if (max>value.length()) {
                max=value.length();
            }
            String newVal="";
            int maxLength=display.length();
            if (value.length()<display.length()) {
                maxLength=value.length();
            }
            for (int i=0;i<maxLength;i++) {
                if (i<max) {
                    if (mask.charAt(i)=='_') {  
                        newVal+=display.substring(i, i+1);
                    }
                    else {
                        newVal+=value.substring(i, i+1);
                    }
                }
                else {
                    newVal+=value.substring(i, i+1);
                }
            }
            value=newVal;
        }
        super.setText(value);        
    }
    
    public void setValidateOnChange(boolean value) {
        this.validateOnChange=value;
    }

    public boolean getValidateOnChange() {
        return this.validateOnChange;
    }
    
    /**
     * Returns the stored binary value first. Otherwise, text equal to the display mask counts as
     * no entry, as does empty or null text. Any other text is parsed by Value.getValue for the
     * current type.
     */
    public Value getValue() {
        if (this.internalBinaryValue!=null) {
            return this.internalBinaryValue;
        }
        String text=getText();
        if (text!=null) {
            if (text.equals(this.type.getDisplayMask())) {
                return null;
            }
        }
        if (text!=null) {
            if (!text.equals("")) {
                Value dv=null;
                if (isEditable()) {
                    dv=Value.getValue(this.type, text);
                }
                else {
                    dv=Value.getValue(this.type, text);
                }
                return dv;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }
    
    /**
     * Shows a value without recording undo. Null shows the display mask. A value of another type,
     * or text longer than maxLength, throws ValidationException before the text changes. A
     * ByteArrayValue given to an invisible field is kept in internalBinaryValue instead of being
     * shown.
     */
    public void setValue(Value value) throws ValidationException {
        String old=getText();
        this.internalBinaryValue=null;
        if (value==null) {
            String text=this.type.getDisplayMask();
            if (text!=null) {
                if (text.length()>getMaxLength()) {
                    throw new ValidationException( "'"+text+"' is larger than "+String.valueOf(getMaxLength())+" characters.");
                }
            }
            setText(text, false);
        }
        else {
            if (this.type.getType()!=value.getType()) {
                throw new ValidationException( "The supplied value does not match the required data type.");
            }
            else {
                if (value instanceof ByteArrayValue) {
                    if (!isVisible()) {
                        this.internalBinaryValue=(ByteArrayValue)value;
                    }
                    else {
                        String text=value.toString();
                        if (text!=null) {
                            if (text.length()>getMaxLength()) {
                                throw new ValidationException( "'"+text+"' is larger than "+String.valueOf(getMaxLength())+" characters.");
                            }
                        }
                        setText(text, false);
                    }
                }
                else {
                    String text=value.toString();
                    if (text!=null) {
                        if (text.length()>getMaxLength()) {
                            throw new ValidationException( "'"+text+"' is larger than "+String.valueOf(getMaxLength())+" characters.");
                        }
                    }
                    setText(text, false);
                }
            }
        }
        // Only when the field was empty beforehand: the caret goes to 0 now, and once more after
        // the events already queued on the event thread have been handled.
        if ((old==null)||(old.length()<=0)) {
            setCaretPosition(0);
            final JInputMaskTextField parent=this;
            Runnable hack=new Runnable() {
                public void run() {
                    parent.setCaretPosition(0);
                }                    
            };
         
            SwingUtilities.invokeLater(hack);    
        }
    }
    
    private String getMask() {
        return this.type.getMask();
    }
    
    /**
     * Entry point for typed keys, including the synthetic paste events, which carry no modifiers.
     * Control-typed characters with an undefined key code stop here, since control chords are
     * handled from keyPressed.
     */
    public void keyTyped(KeyEvent e) {
        int keyCode=e.getKeyCode();
        
        e=randomDemo(e); 
        if (e==null) {
            return;
        }
        
        if (keyCode==KeyEvent.VK_UNDEFINED) {
            boolean control=e.isControlDown();
            if (control) {
                return;
            }
        }
        keyTyped(e, false);
    }
    
    /**
     * Core editing rules, reached from keyTyped, from keyPressed for delete, backspace, arrows and
     * control chords, and from paste replay. Every call in this class passes false for
     * consumeBackspace.
     */
    private void keyTyped(KeyEvent e, boolean consumeBackspace) {
        if ((!isEnabled())||(!isEditable())) return;
        char key=e.getKeyChar();
        int keyCode=e.getKeyCode();

        boolean control=e.isControlDown();
        if (control) {
            // Paste replays the clipboard one character at a time as synthetic events, so each
            // character passes the same mask checks as typing. With a selection, only as many
            // characters as the selection is long are replayed: a 3-character selection with
            // clipboard "12345" replays "123". Consuming the pressed event keeps the field's own
            // paste binding from running.
            if (keyCode==KeyEvent.VK_V) {
                String clip=null;
                try {
                    clip=getClipboardText();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                if (clip!=null) {
                    String st=getSelectedText();
                    if (st!=null) {
                        int len=st.length();
                        int biglen=clip.length();
                        if (biglen<len) {
                            len=biglen;
                        }
                        for (int i=0;i<len;i++) {
                            KeyEvent ke=new KeyEvent(this, 0,
                                                     System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED,
                                                     clip.charAt(i));
                            keyTyped(ke);
                            keyReleased(ke);
                        }
                        
                    }
                    else {
                        //Append
                        for (int i=0;i<clip.length();i++) {
                            KeyEvent ke=new KeyEvent(this, 0,
                                                        System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED,
                                                        clip.charAt(i));

                            keyTyped(ke);
                            keyReleased(ke);
                        }
                    }
                }
                e.consume();
            }
            else if (keyCode==KeyEvent.VK_Z) {
                int size=this.undoCache.size();
                if (size>0) {
                    String last=(String)this.undoCache.get(size-1);
                    if (last!=null) {
                        this.undoCache.remove((size-1));
                        setText(last, false);
                    }
                }
                e.consume();
            }
            
            // Every control chord stops here and reaches neither the mask logic nor the other
            // listeners.
            return;
        }
        
        // At the length cap only delete (char 127) and backspace (char 8) get through; any other
        // key is consumed.
        String val=getText();
        if (val!=null) {
            if (val.length()>=getMaxLength()) {
                if ((key==(char)127)||(key==(char)8)) { //delete or backspace
                }
                else {
                    e.consume();
                    return;
                }
            }
        }
        if (consumeBackspace &&((key==(char)127)||(key==(char)8))) { //delete or backspace
            e.consume();
            return;
        }
        
        // An existing selection is cleared before the mask sees the key. Arrow keys return early
        // and leave the selection alone. A delete key is consumed so Swing does not delete as
        // well.
        if (this.validateOnChange) {
            //Delete selection if one exists
            if (getSelectedText()!=null) {
                if ((keyCode==KeyEvent.VK_RIGHT)||(keyCode==KeyEvent.VK_KP_RIGHT)||(keyCode==KeyEvent.VK_LEFT)||(keyCode==KeyEvent.VK_KP_LEFT)) {
                   return; 
                }
                if (key==(char)127) {
                    e.consume();
                }
                String displayMask=this.type.getDisplayMask();
                String mask=getMask();
                int start=getSelectionStart();
                int end=getSelectionEnd();
                int charPos=start;
                // The selected range is reset to its placeholder characters and recorded for undo.
                // With display "__/__" and text "12/34", selecting 1 to 4 gives "1" + "_/_" + "4"
                // = "1_/_4". Without a display mask, the whole value is cleared instead.
                if (displayMask!=null) {
                    String parse="";
                    if (end>displayMask.length()) {
                        end=displayMask.length();
                    }
                    if (end>start) {
                        parse=displayMask.substring(start, end);
                    }
                    val=getText();
                    String begs="";
                    String ends="";
                    if (start>0) {
                        begs=val.substring(0, start);
                    }
                    if (end<val.length()) {
                        ends=val.substring(end);
                    }
                    val=begs+parse+ends;
                    setText(val);                    
                }
                else {
                    //If no display mask '_' then reset Value.
                    try {
                        setValue(null);
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // The caret moves from the selection start past any SKIP_CHAR run: mask "##~##"
                // with start 2 puts it at 3. Backspace does not move it.
                if (mask!=null) {
                    for (int i=start;i<mask.length();i++) {
                        if (mask.charAt(i)==SKIP_CHAR) {
                            charPos++;
                        }
                        else {
                            break;
                        }
                    }
                }

                if (key!=(char)8) {
                    setCaretPosition(charPos);
                }
            }
            String text=getText();
            String mask=getMask();
            String displayMask=type.getDisplayMask();

            // The mask logic refuses a key by throwing ValidationException. For unmasked types,
            // the predicted text is parsed into lastValue, and empty or null predicted text clears
            // the field. An accepted keystroke is left unconsumed, so Swing makes the edit
            // afterwards.
            InputMask ip=new InputMask();
            try {
                String returnedText=ip.addToMaskedValue(this, e, text, displayMask, mask, type.getAvailableMaskValues(), type);
                if (mask==null) {
                    try {
                        if (returnedText!=null) {
                            if (returnedText.length()>0) {
                                this.lastValue=Value.getValue(this.type, returnedText);
                            }
                            else {
                                this.lastValue=null;
                                setText(null);
                            }
                        }
                        else {
                            this.lastValue=null;
                            setText(null);
                        }
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
            catch (ValidationException ve) {
                if (mask==null) {
                    try {
                        e.consume();
                        setValue(this.lastValue);
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }                    
                }
            }
        }
        else {
            // Without validation the key is left to Swing; the getValue call only prints a parse
            // failure to standard error.
            Value value=null;
            try {
                value=getValue();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        
        // Passes the event to each other key listener's keyTyped, including pressed-key events
        // routed here from keyPressed and the synthetic paste events.
        java.awt.event.KeyListener[] al=getKeyListeners();
        if (al!=null) {
            for (int i=0;i<al.length;i++) {
                if (al[i]!=this) {
                    al[i].keyTyped(e);
                }
            }
        }
    }
    
    /**
     * Routes pressed keys that need the mask rules before Swing's key bindings act. On a
     * validating masked field, delete and backspace presses are consumed and go no further, so
     * Swing's own delete actions do not run and the masked edit is left to the typed event.
     * Otherwise they go to keyTyped at once. Plain arrows go there only when validating; shift
     * with an arrow keeps normal selection; any control chord always goes there.
     */
    public void keyPressed(KeyEvent e) {
        e=randomDemo(e);
        if (e==null) {
            return;
        }
        
        char key=e.getKeyChar();
        int keyCode=e.getKeyCode();
        if ((key==(char)127)||(key==(char)8)) { //delete or backspace
            boolean callKeyTyped=true;
            if (validateOnChange) {
                String mask=getMask();
                if (mask!=null) {
                    if (key==(char)127) { //delete
                        e.consume();
                        callKeyTyped=false;
                    }
                    else if (key==(char)8) { //backspace
                        e.consume();
                        callKeyTyped=false;
                    }
                }
            }
            if (callKeyTyped) {
                keyTyped(e, false);
            }
        }
        else {
            if ((keyCode==KeyEvent.VK_RIGHT)||(keyCode==KeyEvent.VK_KP_RIGHT)||(keyCode==KeyEvent.VK_LEFT)||(keyCode==KeyEvent.VK_KP_LEFT)) {
                boolean shift=e.isShiftDown();
                if (!shift) {
                    if (this.validateOnChange) {
                        keyTyped(e, false);
                    }
                }
            }
            else {
                boolean control=e.isControlDown();
                if (control) {
                    keyTyped(e, false);
                }
            }
        }
    }
    
    /**
     * Has no effect for any key.
     */
    public void keyReleased(KeyEvent e) {
        int keyCode=e.getKeyCode();
        if (keyCode==KeyEvent.VK_SHIFT) {
            return;
        }
    }
    
    /**
     * Refreshes lastValue from the text. If getValue throws, the previous lastValue is put back
     * and a second failure is ignored; the event then goes to each other action listener.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            this.lastValue=getValue();
        }
        catch (Throwable t) {
            try {
            setValue(this.lastValue);
            }
            catch (Throwable te) {
            }
        }
        java.awt.event.ActionListener[] al=getActionListeners();
        if (al!=null) {
            for (int i=0;i<al.length;i++) {
                if (al[i]!=this) {
                    al[i].actionPerformed(actionEvent);
                }
            }
        }
    }

    /**
     * Manual demo: a frame with seven fields, one per listed type, each under a label; closing the
     * window ends the JVM with status 1.
     */
    private static void test() {
        JFrame jf=new JFrame("Input Mask Test");
        JPanel jp=new JPanel();
        JInputMaskTextField im1=new JInputMaskTextField();
        im1.setValueType(Value.DATE_VALUE);
        JInputMaskTextField im2=new JInputMaskTextField();
        im2.setValueType(Value.INT_VALUE);
        JInputMaskTextField im3=new JInputMaskTextField();
        im3.setValueType(Value.BOOLEAN_VALUE);
        JInputMaskTextField im4=new JInputMaskTextField();
        im4.setValueType(Value.PHONE_NUMBER_VALUE);
        JInputMaskTextField im5=new JInputMaskTextField();
        im5.setValueType(Value.TIMESTAMP_VALUE);
        JInputMaskTextField im6=new JInputMaskTextField();
        im6.setValueType(Value.FLOAT_VALUE);
        JInputMaskTextField im7=new JInputMaskTextField();
        im7.setValueType(Value.SSN_VALUE);
        
        im1.setColumns(20);
        im2.setColumns(20);
        im3.setColumns(20);
        im4.setColumns(20);
        im5.setColumns(20);
        im6.setColumns(20);
        im7.setColumns(20);
        
        jp.setLayout(new GridLayout(14,1));
        
        jp.add(new JLabel("Date Value:"));
        jp.add(im1);
        jp.add(new JLabel("Int Value:"));
        jp.add(im2);
        jp.add(new JLabel("Boolean Value:"));
        jp.add(im3);
        jp.add(new JLabel("Phone Number Value:"));
        jp.add(im4);
        jp.add(new JLabel("Timestamp Value:"));
        jp.add(im5);
        jp.add(new JLabel("Float Value"));
        jp.add(im6);
        jp.add(new JLabel("SSN Value"));
        jp.add(im7);
        
        jf.getContentPane().add(jp);
        jf.pack();
        jf.show();
        
        jf.addWindowListener(new WindowListener() {
            public void windowClosed(WindowEvent e) {
                System.exit(1);
            }
            public void windowOpened(WindowEvent e) {
                
            }
            public void windowClosing(WindowEvent e) {
                System.exit(1);
            }
            public void windowIconified(WindowEvent e) {
                
            }
            public void windowDeiconified(WindowEvent e) {
                
            }
            public void windowActivated(WindowEvent e) {
                
            }
            public void windowDeactivated(WindowEvent e) {
                
            }
        });
    }

    public static void main(String[] args) {
        test();
    }
    
    /**
     * Holds no state of its own and is created per key; its method decides, for the caret
     * position, whether and how the key changes the text.
     */
    private class InputMask {
        /**
         * Same character as the outer SKIP_CHAR; the method below reads this copy.
         */
        public static final char SKIP_CHAR='~';
        
        /**
         * Applies the key event to the masked text and returns the resulting text.
         */
        public final String addToMaskedValue(JTextComponent source, KeyEvent e, String text, String displayMask, String mask, String[] availableMaskValues, Value type) throws ValidationException {
            String returnedText=text;
            char key=e.getKeyChar();
            int keyCode=e.getKeyCode();
            
            // Everything is keyed to the caret position; sub starts as the text before the caret
            // and is built into the new or predicted text.
            int pos=source.getCaretPosition();
            
            String sub=text.substring(0, pos);
            boolean safe=false;
            boolean backSpace=false;
            boolean delete=false;
            boolean skip=false;
            boolean beforeJump=false;
            boolean afterJump=false;

            if (key==(char)8) { //Backspace
                backSpace=true;            
            }
            else if (key==(char)127) {
                delete=true;
            }
            else if ((keyCode==KeyEvent.VK_KP_LEFT)||(keyCode==KeyEvent.VK_LEFT)) {
                //Left
                if (mask!=null) {
                    if (pos<=0) {
                        throw new ValidationException();
                    }
                    else {
                        int orgPos=pos;
                        if (mask.charAt(pos-1)==SKIP_CHAR) {
                            afterJump=true;
                            pos--;
                        }
        
                        pos--;
                        if (pos<0) {
                            pos=orgPos;
                        }
                        key=displayMask.charAt(pos);
                        safe=true;
                        source.setCaretPosition(pos);
                        e.consume();
                        return returnedText;
                    }
                }
            }
            else if ((keyCode==KeyEvent.VK_KP_RIGHT)||(keyCode==KeyEvent.VK_RIGHT)) {
                //Right
                if (mask!=null) {
                    // Throwing here, before the event is consumed, means the masked path in
                    // keyTyped ignores the exception; the caret is never before the start.
                    if (pos<0) {
                        throw new ValidationException();
                    }
                    else {
                        int orgPos=pos;
                        if (pos+1>=mask.length()) {
                            throw new ValidationException();
                        }
                        if (mask.charAt(pos+1)==SKIP_CHAR) {
                            afterJump=true;
                            pos++;
                        }                        
                        pos++;
                        if (pos>=displayMask.length()) {
                            throw new ValidationException();
                        }
                        key=displayMask.charAt(pos);
                        safe=true;
                        source.setCaretPosition(pos);
                        e.consume();
                        return returnedText;
                    }
                }
            }
            else if ((key==(char)10)||(keyCode==KeyEvent.VK_KP_DOWN)||(keyCode==KeyEvent.VK_DOWN)||
                            (e.getKeyCode()==KeyEvent.VK_DOWN)||(keyCode==KeyEvent.VK_KP_RIGHT)||
                            (keyCode==KeyEvent.VK_RIGHT)||(keyCode==KeyEvent.VK_KP_UP)||(keyCode==KeyEvent.VK_UP)) {
                skip=true;
            }

            // Unmasked types: the edit is predicted so the caller can parse it, and the event is
            // left unconsumed when accepted so the field makes the edit itself. Backspace at
            // position 0 is consumed and thrown, so the caller restores lastValue.
            if (mask==null) {
                if (backSpace) {
                    if (pos==0) {
                        e.consume();
                        throw new ValidationException();
                    }
                    int startPos=source.getSelectionStart();
                    int endPos=source.getSelectionEnd();
                    // Backspace without a selection drops the character before the caret: "1234"
                    // with the caret at 2 gives "134".
                    if (startPos==endPos) {                
                        sub=sub.substring(0, pos-1);
                        if (pos+1<=text.length()) {
                            sub+=text.substring(pos);
                        }
                    }
                    else {
                        sub="";
                        if (startPos>0) {
                            sub+=text.substring(0, startPos);
                        }
                        sub+=text.substring(endPos);                    
                    }
                    safe=true;
                }
                else if (delete) {
                    int startPos=source.getSelectionStart();
                    int endPos=source.getSelectionEnd();
                    // Delete without a selection drops the character at the caret: "1234" with the
                    // caret at 1 gives "134".
                    if (startPos==endPos) {
                        if (pos+1<text.length()) {
                            sub+=text.substring(pos+1);                    
                        }            
                    }
                    else {
                        sub="";
                        if (startPos>0) {
                            sub+=text.substring(0, startPos);
                        }
                        sub+=text.substring(endPos);                    
                    }
                    safe=true;
                }
                else if (!skip) {
                    int startPos=source.getSelectionStart();
                    int endPos=source.getSelectionEnd();
                    if (startPos!=endPos) {
                        sub="";
                        if (startPos>0) {
                            sub+=text.substring(0, startPos);
                        }
                        sub+=text.substring(endPos);                    
                    }
                    sub+=String.valueOf(key);
                    sub+=text.substring(pos);
                    
                    if (type.isContextSensitiveMaskEnabled()) {
                        if (type.isContextSensitiveValid(sub, key, pos)) {
                            safe=true;
                        }
                    }
                }
                if (safe) {
                    returnedText=sub;
                }
                else {
                    e.consume();
                }
            }
            else {
                // Masked types work in overwrite mode: the event is always consumed, and accepted
                // text is written through source.setText, which records undo and re-applies the
                // display mask.
                e.consume();
                // Backspace puts the display character back one position before the caret,
                // stepping over one SKIP_CHAR. With mask "##~##", display "__/__" and text "12/34"
                // with the caret at 3, the position becomes 1, the result is "1_/34" and the caret
                // lands at 1.
                if (backSpace) {
                    if (pos<=0) {
                        throw new ValidationException();
                    }

                    if (mask.charAt(pos-1)==SKIP_CHAR) {
                        afterJump=true;
                        pos--;
                        sub=sub.substring(0, pos-1);
                        
                    }
                    else {
                        sub=sub.substring(0, pos-1);
                    }
                    pos--;
                    key=displayMask.charAt(pos);
                    safe=true;
                }
                else if (delete) {
                    safe=true;
                    if (pos>=displayMask.length()) {
                        throw new ValidationException();
                    }
                    key=displayMask.charAt(pos);
                    sub=sub.substring(0, pos);
                }

                // The key overwrites the character at pos; a caret at the end of the text has
                // nothing to overwrite, so the key is refused.
                sub+=String.valueOf(key);
                if (pos+1>text.length()) {
                    throw new ValidationException();
                }
                sub+=text.substring(pos+1);
                boolean ignoreCase=false;
                // A typed key must fit the mask class at pos: # is a digit, A a letter or digit, U
                // an upper-case letter, L a lower-case letter, ? a letter, H a hexadecimal digit
                // and * anything. Other characters, SKIP_CHAR included, accept nothing. With
                // context-sensitive checking enabled, a key failing that check is refused before
                // the class is looked at.
                if ((pos>=0)&&(!safe)) {
                    boolean checkChars=false;
                    boolean contextSafe=false;

                    if (type.isContextSensitiveMaskEnabled()) {
                        if (type.isContextSensitiveValid(text, key, pos)) {
                            safe=true;
                            contextSafe=true;
                            checkChars=true;
                        }
                    }
                    else {
                        checkChars=true;
                    }
                    //A key accepted by context but not allowed by the mask character is rejected
                    if (checkChars) {
                        if (mask.charAt(pos)=='#') {
                           if (((key>='0')&&(key<='9'))||(backSpace)) {
                               safe=true;
                           }
                           else if (contextSafe) {
                               safe=false;
                           }
                        }
                        else if (mask.charAt(pos)=='A') {
                            ignoreCase=true;
                            
                            if (((key>='A')&&(key<='Z'))||(backSpace)) {
                                safe=true;                                
                            }
                            else if (((key>='a')&&(key<='z'))||(backSpace)) {
                                safe=true;                                
                            }
                            else
                            if (((key>='0')&&(key<='9'))||(backSpace)) {
                                safe=true;                                
                            }
                            else if (contextSafe) {
                                safe=false;
                            }
                        }
                        else if (mask.charAt(pos)=='U') {
                            if (((key>='A')&&(key<='Z'))||(backSpace)) {
                                safe=true;                                
                            }
                            else if (contextSafe) {
                                safe=false;
                            }
                            
                        }
                        else if (mask.charAt(pos)=='L') {
                            if (((key>='a')&&(key<='z'))||(backSpace)) {
                                safe=true;                                
                            }
                            else if (contextSafe) {
                                safe=false;
                            }
                            
                        }
                        else if (mask.charAt(pos)=='?') {
                            ignoreCase=true;
                            if (((key>='A')&&(key<='Z'))||(backSpace)) { //Capital
                                safe=true;
                            }
                            else if (((key>='a')&&(key<='z'))||(backSpace)) { //Lower case
                                safe=true;
                            }
                            else if (contextSafe) {
                                safe=false;
                            }
                        }
                        else if (mask.charAt(pos)=='H') {
                            ignoreCase=true;
                            if (((key>='0')&&(key<='9'))||(backSpace)) {
                                safe=true;
                            }
                            else if (((key>='a')&&(key<='f'))||(backSpace)) {
                                safe=true;
                            }
                            else if (((key>='A')&&(key<='F'))||(backSpace)) {
                                safe=true;
                            }
                            else if (contextSafe) {
                                safe=false;
                            }
                        }
                        else if (mask.charAt(pos)=='*') {
                            ignoreCase=true;
                            safe=true;
                        }
                        else if (contextSafe) {
                            safe=false;
                        }
                    }                    
                }
                // When the type lists allowed values, the trimmed new text must be the start of
                // one of them. The comparison ignores case for the A, ?, H and * classes. With
                // allowed "YES" under class ?, typing y gives "y" plus the rest, which matches
                // once lower-cased if the rest trims away.
                if ((safe)&&(availableMaskValues!=null)) {
                    boolean safeInner=false;
                    for (int i=0;i<availableMaskValues.length;i++) {
                        if (availableMaskValues[i]!=null) {
                            String val=availableMaskValues[i];
                            if (ignoreCase) {
                                val=val.toLowerCase();
                                String tmp=sub.toLowerCase().trim();
                                if (val.startsWith(tmp)) {
                                    safeInner=true;
                                    break;
                                }
                            }
                            else {
                                if (val.startsWith(sub.trim())) {
                                    safeInner=true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!safeInner) {
                        safe=false;
                    }
                }
                // A refused key steps pos back one, so when no SKIP_CHAR is involved the caret
                // code below leaves the caret where it was.
                if (safe) {
                    returnedText=sub;
                    source.setText(returnedText);
                }
                else {
                    pos--;
                }
                // After a backward jump the caret stays on pos. A typed key before a SKIP_CHAR
                // moves it two places, over the literal; otherwise typing moves it one place and
                // backspace leaves it on pos. With mask "##~##", typing at 1 sets the caret to 3.
                if (pos+1<mask.length()) {
                    String chr=String.valueOf(mask.charAt(pos+1));
                    if (chr.equals(String.valueOf(SKIP_CHAR))) {
                        beforeJump=true;                            
                    }                                
                    if (afterJump) {
                        source.setCaretPosition(pos);
                    }
                    else if (beforeJump) {
                        if (backSpace) {
                            source.setCaretPosition(pos);
                        }
                        else {
                            source.setCaretPosition(pos+2);
                        }
                    }
                    else {
                        if (backSpace) {
                            source.setCaretPosition(pos);
                        }
                        else {
                            source.setCaretPosition(pos+1);
                        }
                    }
                }
                else {
                    if (backSpace) {
                        source.setCaretPosition(pos);
                    }
                    else {
                        source.setCaretPosition(pos+1);
                    }
                }
            }

            return returnedText;
        }        
    }
    
    /**
     * Reads the system clipboard as plain text, or returns null when it offers no string flavor;
     * flavor and I/O exceptions go to the caller, which prints them.
     */
    private final static String getClipboardText() throws UnsupportedFlavorException, IOException {
        Clipboard cb=Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents=cb.getContents(new StringSelection("javaObject"));
        if ((contents!=null)&&(contents.isDataFlavorSupported(DataFlavor.stringFlavor))) {
            String value=(String)contents.getTransferData(DataFlavor.stringFlavor);
            return value;
        }
        return null;            
    }
    
    /**
     * Moves the caret past a SKIP_CHAR run starting at its current position: mask "~~##" with the
     * caret at 0 puts it at 2.
     */
    public void focusGained(FocusEvent e) {
        int pos=getCaretPosition();
        String mask=getMask();
        if (mask!=null) {
            int charPos=0;
            for (int i=pos;i<mask.length();i++) {
                if (mask.charAt(i)==SKIP_CHAR) {
                    charPos++;
                }
                else {
                    break;
                }
            }
            if (charPos>0) {
                pos+=charPos;
                setCaretPosition(pos);
            }
        }
    }
    
    public void focusLost(FocusEvent e) {
    }
    
    /**
     * Returns the event unchanged, so the null checks in keyTyped and keyPressed never stop
     * processing with this body.
     */
    private KeyEvent randomDemo(KeyEvent e) {
       return e;
    }
    
}
