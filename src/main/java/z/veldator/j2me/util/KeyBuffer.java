package z.veldator.j2me.util;

import veldator.BlockRunner2D.Mid;

/**
 * Queue of key presses (event type 0) and releases (1) from the canvas callbacks, read on the game
 * thread. Number keys give '0' to '9'; other device codes go through Mid.keyCodeToChar.
 */
public final class KeyBuffer
{
    public boolean hasEvents;
    /**
     * Set to -100 when nextKey finds the queue empty, otherwise to the type of the event just
     * read.
     */
    public int eventType;
    // read and trimmed by LevelScreen's input dialog; no key press adds to it
    public StringBuffer text;

    private byte[] types;
    private char[] keys;
    private int head;
    private int count;

    /**
     * keyLayout (the letters of each number key, '^' between keys) is not kept: keys are not turned
     * into letters.
     */
    public KeyBuffer(String keyLayout)
    {
        text = new StringBuffer();
        // A ring of 32 events: head is the oldest, and count is how many follow it.
        types = new byte[32];
        keys = new char[32];
        eventType = -100;
    }

    public final void keyPressed(int keyCode)
    {
        pushEvent((byte)0, toChar(keyCode));
    }

    public final void keyReleased(int keyCode)
    {
        pushEvent((byte)1, toChar(keyCode));
    }

    private static char toChar(int keyCode)
    {
        // Key codes equal to the characters '0' to '9' pass straight through.
        if(keyCode >= '0' && keyCode <= '9')
            return (char)keyCode;
        return Mid.keyCodeToChar(keyCode);
    }

    /**
     * A full queue drops the new event.
     */
    public final synchronized void pushEvent(byte type, char key)
    {
        if(count == keys.length)
            return;
        // Wraps past the array end, e.g. head 30 with count 3 writes slot 1.
        int slot = (head + count) % keys.length;
        types[slot] = type;
        keys[slot] = key;
        count++;
        hasEvents = true;
    }

    public final synchronized char nextKey()
    {
        // An empty queue returns the fallback key with eventType -100 and changes nothing else.
        if(count == 0)
        {
            eventType = -100;
            return '\b';
        }
        char key = keys[head];
        eventType = types[head];
        head = (head + 1) % keys.length;
        count--;
        hasEvents = count > 0;
        return key;
    }

    public final synchronized void clear()
    {
        // Drops the queued events without moving head, which stays a valid ring start.
        count = 0;
        hasEvents = false;
    }
}
