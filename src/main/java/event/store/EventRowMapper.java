/*
 * Maps each remaining cursor row to a built object and returns them in an ArrayList, which is
 * empty for an empty cursor. Column 1 is required and throws if null. Column 2 passes through
 * R1.a_2.b. Column 3 is Base64-decoded, or left null.
 */
package event.store;

import android.database.Cursor;
import android.util.Base64;

import java.util.ArrayList;

public final class EventRowMapper implements StoreFunction {

  public static final EventRowMapper INSTANCE = new EventRowMapper();

  @Override
  public Object apply(Object input) {
    Cursor cursor = (Cursor) input;
    F1.b_2 format = EventDatabase.DEFAULT_FORMAT;
    ArrayList<Object> contexts = new ArrayList<>();
    // Reading starts from the cursor's current position.
    while (cursor.moveToNext()) {
      A1.e builder = I1.c_2.a();
      String backendName = cursor.getString(1);
      if (backendName == null) {
        throw new NullPointerException("Null backendName");
      }
      builder.U = backendName;
      builder.W = R1.a_2.b(cursor.getInt(2));
      String encodedBytes = cursor.getString(3);
      builder.V_3 = encodedBytes == null ? null : Base64.decode(encodedBytes, Base64.DEFAULT);
      contexts.add(builder.a());
    }
    return contexts;
  }
}
