package e1;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Reads and writes fields in one Parcel. Each field starts with a header of two ints: the field's
 * total size, header included, then its id.
 */
public class b_2 extends a_2 {
    // data position of each written field's header, by field id
    public final SparseIntArray d;
    // id of the field currently being written
    public int i;
    // position of the next field header to read
    public int j;
    // id of the field last read
    public int k;
    public final Parcel e;
    public final int f;
    public final int g;
    public final String h;

    public b_2(Parcel p, int offset, int end, String prefix2, ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> parcelClasses) {
        super(readMethods, writeMethods, parcelClasses);
        this.d = new SparseIntArray();
        this.i = -1;
        this.j = 0;
        this.k = -1;
        this.e = p;
        this.f = offset;
        this.g = end;
        // Reading starts at the first header at offset f. Only headers before g are read.
        this.j = this.f;
        this.h = prefix2;
    }

    public b_2(Parcel p) {
        this(p, p.dataPosition(), p.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    @Override
    public void A(byte[] b) {
        if (b != null) {
            this.e.writeInt(b.length);
            this.e.writeByteArray(b);
            return;
        }
        // -1 marks a null array, and i() returns null for any negative length.
        this.e.writeInt(-1);
    }

    @Override
    public void C(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, this.e, 0);
    }

    @Override
    public void E(int i) {
        this.e.writeInt(i);
    }

    @Override
    public void G(Parcelable parcelable) {
        this.e.writeParcelable(parcelable, 0);
    }

    @Override
    public void I(String s) {
        this.e.writeString(s);
    }

    // writes the size of the current field into its header
    @Override
    public void a() {
        // i stays -1 until the first w() call, so there is no open field to patch before that.
        int i = this.i;
        if (i >= 0) {
            int value = this.d.get(i);
            int position = this.e.dataPosition();
            this.e.setDataPosition(value);
            // The size is counted from the header start, so an empty field stores 8 for its two
            // header ints.
            this.e.writeInt(position - value);
            this.e.setDataPosition(position);
        }
    }

    @Override
    public a_2 b() {
        // The child starts at the current position. It ends at the next unread header, or at g if
        // no header has been read yet.
        return new b_2(this.e, this.e.dataPosition(), this.j == this.f ? this.g : this.j, this.h + "  ", this.a, this.b, this.c);
    }

    @Override
    public boolean g() {
        return this.e.readInt() != 0;
    }

    @Override
    public byte[] i() {
        int n = this.e.readInt();
        if (n < 0) {
            return null;
        }
        byte[] array = new byte[n];
        this.e.readByteArray(array);
        return array;
    }

    @Override
    public CharSequence k() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
    }

    // skips forward through the field headers until the field with the given id is reached
    @Override
    public boolean m(int n) {
        while (this.j < this.g) {
            if (this.k == n) {
                return true;
            }
            // Ids are compared as decimal strings, so 10 sorts before 9. The search stops once the
            // current id sorts after n.
            if (String.valueOf(this.k).compareTo(String.valueOf(n)) > 0) {
                return false;
            }
            this.e.setDataPosition(this.j);
            int size = this.e.readInt();
            this.k = this.e.readInt();
            // The next header is size bytes after this one. The position stays just past this
            // header, at the field's value.
            this.j += size;
        }
        return this.k == n;
    }

    @Override
    public int o() {
        return this.e.readInt();
    }

    @Override
    public <T extends Parcelable> T q() {
        return (T)this.e.readParcelable(b_2.class.getClassLoader());
    }

    @Override
    public String s() {
        return this.e.readString();
    }

    // closes the previous field and writes a header for the new one
    @Override
    public void w(int key) {
        this.a();
        this.i = key;
        this.d.put(key, this.e.dataPosition());
        // Placeholder size, overwritten by a() when the field is closed.
        this.E(0);
        this.E(key);
    }

    @Override
    public void y(boolean b) {
        this.e.writeInt(b? 1 : 0);
    }
}
