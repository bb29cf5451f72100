/*
 * Types into JInputMaskTextField by handing KeyEvents straight to processKeyEvent on the Swing
 * event thread, so the field's own key handling runs without focus or a window. field sets the
 * value type and puts the caret at the start, and type sends one KEY_TYPED event per character.
 * The tests check the shown text with its placeholders, the value parsed from it, undo by Ctrl+Z
 * and by undo(), backspace next to a literal, and what setValue refuses.
 */
package com.brivolor.gui.swing;

import static org.junit.jupiter.api.Assertions.*;

import com.brivolor.data.IntValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.Value;
import com.brivolor.exception.ValidationException;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/**
 * Typing into masked fields of several value types, through the field's own key handling.
 */
class JInputMaskTextFieldTest
{
    /** A field that takes key events on the event thread as if it had the focus. */
    static class Field extends JInputMaskTextField
    {
        void key(int id, int modifiers, int keyCode, char c)
        {
            try
            {
                // invokeAndWait returns only after the event is handled, so the next assertion
                // sees its effect; its checked exceptions are wrapped because key declares none.
                javax.swing.SwingUtilities.invokeAndWait(() -> processKeyEvent(new KeyEvent(this, id, System.currentTimeMillis(), modifiers, keyCode, c)));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    static Field field(Value type)
    {
        Field f = new Field();
        f.setValueType(type);
        // Typing then fills the mask from its first slot.
        f.setCaretPosition(0);
        return f;
    }

    static void type(Field f, String keys)
    {
        for (int i = 0; i < keys.length(); i++)
            f.key(KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, keys.charAt(i));
    }

    @Test
    void masksFillAsDigitsAreTypedAndRefuseOtherKeys() throws Exception
    {
        Field date = field(Value.DATE_VALUE);
        // The 'x' is refused, and the digits fill the slots around the slashes: 12, 31, 2020.
        type(date, "12x312020");
        assertEquals("12/31/2020", date.getText());
        assertEquals("12/31/2020", date.getValue().toString());

        Field phone = field(Value.PHONE_NUMBER_VALUE);
        type(phone, "555123");
        // Six digits fill the first two groups; unfilled slots keep '_'.
        assertEquals("555-123-____", phone.getText());

        Field ssn = field(Value.SSN_VALUE);
        type(ssn, "123456789");
        assertEquals("123-45-6789", ssn.getText());

        Field ts = field(Value.TIMESTAMP_VALUE);
        // Seventeen digits fill year, month, day, hour, minute, second and milliseconds: 2024, 01,
        // 02, 03, 04, 05, 678.
        type(ts, "20240102030405678");
        assertEquals("2024-01-02 03:04:05.678", ts.getText());
        assertEquals(java.sql.Timestamp.valueOf("2024-01-02 03:04:05.678"), ((com.brivolor.data.TimestampValue) ts.getValue()).getValue());
    }

    @Test
    void unmaskedNumbersAndBooleansTakeOnlyTheirForms() throws Exception
    {
        Field i = field(Value.INT_VALUE);
        type(i, "-1a2");
        // The letter is dropped and the minus sign is taken at the start.
        assertEquals("-12", i.getText());
        assertEquals(-12, ((IntValue) i.getValue()).getValue());

        Field fl = field(Value.FLOAT_VALUE);
        type(fl, "1.5e.2");
        // The 'e' and the second decimal point are both refused, leaving "1.52".
        assertEquals("1.52", fl.getText());

        Field b = field(Value.BOOLEAN_VALUE);
        type(b, "fxalse");
        assertEquals("false", b.getText().trim());
        assertFalse(((com.brivolor.data.BooleanValue) b.getValue()).getValue());
    }

    @Test
    void ctrlZBringsBackTheTextBeforeTheLastKey() throws Exception
    {
        Field ssn = field(Value.SSN_VALUE);
        type(ssn, "12");
        assertEquals("12_-__-____", ssn.getText());
        // The newest entry is the text shown, so the second Ctrl+Z goes back one key.
        ssn.key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, 'z');
        ssn.key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, 'z');
        assertEquals("1__-__-____", ssn.getText());
        Field undone = field(Value.SSN_VALUE);
        type(undone, "12");
        // undo() gives the same result as the two Ctrl+Z presses above.
        undone.undo();
        undone.undo();
        assertEquals("1__-__-____", undone.getText());
    }

    @Test
    void backspaceBeforeALiteralClearsOneCharacterAfterAnother() throws Exception
    {
        Field ssn = field(Value.SSN_VALUE);
        type(ssn, "123456789");
        ssn.setCaretPosition(3);
        // With the caret at 3, just before the first '-', two backspaces clear the 3 and then the
        // 2, and the literal stays.
        type(ssn, "\b\b");
        assertEquals("1__-45-6789", ssn.getText());
    }

    @Test
    void setValueRefusesAnotherTypeAndTextPastTheMaximumLength() throws Exception
    {
        Field f = field(Value.STRING_VALUE);
        assertThrows(ValidationException.class, () -> f.setValue(new IntValue(3)));
        f.setMaxLength(3);
        // "four" has four characters, one past the maximum of 3.
        assertThrows(ValidationException.class, () -> f.setValue(new StringValue("four")));
        f.setValue(new StringValue("abc"));
        assertEquals("abc", f.getText());
    }
}
