/*
 * Maps a letter to the AWT virtual key code of its key, so a mnemonic character taken from label
 * text can become a key code; a static table of the 26 uppercase letters, filled once at class
 * load, serves every lookup.
 */
package com.sun.jds;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Locale;

class KeyCodes {
    /**
     * Keys are one-letter uppercase strings from A to Z and values are the matching KeyEvent.VK_
     * constants; only the static block below fills it.
     */
    static Hashtable table = new Hashtable(26);
    static {
        table.put("A", new Integer(KeyEvent.VK_A));
        table.put("B", new Integer(KeyEvent.VK_B));
        table.put("C", new Integer(KeyEvent.VK_C));
        table.put("D", new Integer(KeyEvent.VK_D));
        table.put("E", new Integer(KeyEvent.VK_E));
        table.put("F", new Integer(KeyEvent.VK_F));
        table.put("G", new Integer(KeyEvent.VK_G));
        table.put("H", new Integer(KeyEvent.VK_H));
        table.put("I", new Integer(KeyEvent.VK_I));
        table.put("J", new Integer(KeyEvent.VK_J));
        table.put("K", new Integer(KeyEvent.VK_K));
        table.put("L", new Integer(KeyEvent.VK_L));
        table.put("M", new Integer(KeyEvent.VK_M));
        table.put("N", new Integer(KeyEvent.VK_N));
        table.put("O", new Integer(KeyEvent.VK_O));
        table.put("P", new Integer(KeyEvent.VK_P));
        table.put("Q", new Integer(KeyEvent.VK_Q));
        table.put("R", new Integer(KeyEvent.VK_R));
        table.put("S", new Integer(KeyEvent.VK_S));
        table.put("T", new Integer(KeyEvent.VK_T));
        table.put("U", new Integer(KeyEvent.VK_U));
        table.put("V", new Integer(KeyEvent.VK_V));
        table.put("W", new Integer(KeyEvent.VK_W));
        table.put("X", new Integer(KeyEvent.VK_X));
        table.put("Y", new Integer(KeyEvent.VK_Y));
        table.put("Z", new Integer(KeyEvent.VK_Z));
    }

    /**
     * Uppercases with the root locale so both cases hit one entry, e.g. 'r' becomes "R" and
     * returns VK_R; digits, punctuation and any other character miss the table and return
     * VK_UNDEFINED.
     */
    static int get(char c) {
        String s = String.valueOf(c).toUpperCase(Locale.ROOT);
        Integer i = (Integer) table.get(s);
        return (i == null ? KeyEvent.VK_UNDEFINED : i.intValue());
    }
}
