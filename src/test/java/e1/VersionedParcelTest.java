/*
 * Writes fields with ids 1, 2 and 5 into a Parcel through VersionedParcelParcel, rewinds it and
 * reads them back with a second instance over the same parcel. Reading by id lets the reader skip
 * field 2 and find that id 3 is absent, and a null byte array must come back as null.
 */
package e1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionedParcelTest {

    @Test
    public void fieldsWrittenAreReadBackByIdAndAMissingIdIsReported() {
        Parcel parcel = Parcel.obtain();
        VersionedParcelParcel out = new VersionedParcelParcel(parcel);
        out.setOutputField(1);
        out.writeInt(42);
        out.setOutputField(2);
        out.writeString("name");
        out.setOutputField(5);
        out.writeByteArray(null);
        out.closeField();

        // Rewinds, so the reader starts at the first field written.
        parcel.setDataPosition(0);
        VersionedParcelParcel in = new VersionedParcelParcel(parcel);
        assertTrue(in.readField(1));
        assertEquals(42, in.readInt());
        assertFalse(in.readField(3));
        assertTrue(in.readField(5));
        assertNull(in.readByteArray());
        parcel.recycle();
    }
}
