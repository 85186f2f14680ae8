/*
 * Sets a predefined cursor on a component by code: 0 is the arrow, 1 the hand and 2 the wait
 * cursor, while other codes leave it unchanged.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;

class SpyCursor extends Container
{
    Cursor ptrCursor        = Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR); // 0
    Cursor handCursor       = Cursor.getPredefinedCursor (Cursor.HAND_CURSOR); // 12
    Cursor waitCursor       = Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR); // 3

    /**
     * Returns c without placing it in this container.
     */
    public synchronized Component add (Component c, int cur)
    {
       switch (cur)
       {
           case 0: c.setCursor (ptrCursor); break;
           case 1: c.setCursor (handCursor); break;
           case 2: c.setCursor (waitCursor); break;
           default:
       }

       return c;
    }
}
