/*
 * Checks the value types' rules by assertion: BooleanValue.getSafeBoolean conversion, ByteValue
 * range and keystroke checks, ByteArrayValue equality, Conjunction lookup and hashing, and
 * StringValue.expandString. The tests share no state except the system property that the
 * expandString test sets, which stays set for the rest of the JVM.
 */
package com.brivolor.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The rules of the value types: conversion, validation and equality.
 */
class ValueTest
{
    @Test
    void getSafeBooleanTakesBooleansAsTheyAreAndOnlyTheTextOneAsTrue()
    {
        BooleanValue t = new BooleanValue(true);
        // A BooleanValue comes back as the same object, and only the text "1" counts as true, so
        // "true", null text and a null value all give false.
        assertSame(t, BooleanValue.getSafeBoolean(t));
        assertTrue(BooleanValue.getSafeBoolean(new StringValue("1")).getValue());
        assertFalse(BooleanValue.getSafeBoolean(new StringValue("true")).getValue());
        assertFalse(BooleanValue.getSafeBoolean(new StringValue(null)).getValue());
        assertFalse(BooleanValue.getSafeBoolean(null).getValue());
    }

    @Test
    void aByteIsValidOnlyInItsRangeAndTheFieldChecksTheWholeText()
    {
        assertTrue(ByteValue.isValid("-128"));
        // 128 is one past the byte maximum of 127, and "1.0" is refused because it is not a whole
        // number.
        assertFalse(ByteValue.isValid("128"));
        assertFalse(ByteValue.isValid("1.0"));
        ByteValue b = new ByteValue();
        assertTrue(b.isContextSensitiveMaskEnabled());
        // The check gets the text, the key typed and its position; a lone "-" passes so a negative
        // number can be begun, while "-129" falls below -128.
        assertTrue(b.isContextSensitiveValid("12", '2', 1));
        assertTrue(b.isContextSensitiveValid("-", '-', 0));
        assertFalse(b.isContextSensitiveValid("-129", '9', 3));
        assertFalse(b.isContextSensitiveValid(null, '1', 0));
    }

    @Test
    void byteArraysAreEqualByContent()
    {
        assertEquals(new ByteArrayValue(new byte[] { 1, 2 }), new ByteArrayValue("name", new byte[] { 1, 2 }));
        assertNotEquals(new ByteArrayValue(new byte[] { 1, 2 }), new ByteArrayValue(new byte[] { 1, 3 }));
        // Null content differs from a one-byte array, but the no-argument constructor equals one
        // given null, and the name given at 897 plays no part in equality.
        assertNotEquals(new ByteArrayValue(new byte[] { 1 }), new ByteArrayValue(null));
        assertEquals(new ByteArrayValue(), new ByteArrayValue(null));
        assertNotEquals(new ByteArrayValue(new byte[] { 1 }), new ByteValue((byte) 1));
    }

    @Test
    void aConjunctionIsFoundIgnoringCaseAndABadOneIsRefused()
    {
        assertSame(Conjunction.OR, Conjunction.getConjunction("or"));
        assertSame(Conjunction.AND, Conjunction.getConjunction("And"));
        // An unknown name throws NullPointerException with the name quoted in its message.
        NullPointerException e = assertThrows(NullPointerException.class, () -> Conjunction.getConjunction("nor"));
        assertTrue(e.getMessage().contains("'nor'"));
        assertThrows(NullPointerException.class, () -> Conjunction.getConjunction(null));
        java.util.HashSet set = new java.util.HashSet();
        set.add(Conjunction.OR);
        // The lookup succeeds only if a new Conjunction("or") hashes and compares equal to
        // Conjunction.OR.
        assertTrue(set.contains(new Conjunction("or")));
    }

    @Test
    void expandStringReplacesKnownVariablesAndLeavesUnknownOnes()
    {
        System.setProperty("brivolor.test.dir", "/data");
        // With the property set, %brivolor.test.dir% becomes /data, while the unknown name keeps
        // its percent signs.
        assertEquals("/data/%NO_SUCH_VARIABLE%/x", StringValue.expandString("%brivolor.test.dir%/%NO_SUCH_VARIABLE%/x", true, null, null));
    }
}
