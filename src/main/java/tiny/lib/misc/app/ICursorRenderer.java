package tiny.lib.misc.app;

import android.database.Cursor;

/** A renderer that also reads its items from a cursor. */
public interface ICursorRenderer<T> extends IRenderer<T> {
    T objectFromCursor(Cursor cursor, int position);
}
