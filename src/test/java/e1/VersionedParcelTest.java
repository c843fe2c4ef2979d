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
        b_2 out = new b_2(parcel);
        out.w(1);
        out.E(42);
        out.w(2);
        out.I("name");
        out.w(5);
        out.A(null);
        out.a();

        parcel.setDataPosition(0);
        b_2 in = new b_2(parcel);
        assertTrue(in.m(1));
        assertEquals(42, in.o());
        assertFalse(in.m(3));
        assertTrue(in.m(5));
        assertNull(in.i());
        parcel.recycle();
    }
}
