/*
 * Writing goes field by field. setOutputField closes the previous field, records where the new
 * header starts and writes a zero size plus the id; values follow, and closeField later overwrites
 * that zero with the real size. Reading walks the headers forward from mOffset in readField, using
 * each size to jump to the next header, and leaves the position at the field's value for the typed
 * reads. Values carry no type tags, so each is read back with the same type it was written with.
 * Sub-parcels share the Parcel and the caches, with a narrower end.
 */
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
public class VersionedParcelParcel extends VersionedParcel {
    // data position of each written field's header, by field id
    public final SparseIntArray mPositionLookup;
    // id of the field currently being written
    public int mCurrentField;
    // position of the next field header to read
    public int mNextRead;
    // id of the field last read
    public int mFieldId;
    public final Parcel mParcel;
    /**
     * Start of the first header this reader reads.
     */
    public final int mOffset;
    /**
     * Exclusive limit for header reads: readField stops once mNextRead reaches it.
     */
    public final int mEnd;
    /**
     * Gains two spaces for each nested sub-parcel.
     */
    public final String mPrefix;

    public VersionedParcelParcel(Parcel p, int offset, int end, String prefix, ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> parcelClasses) {
        // The caches are handed in, so sub-parcels share their parent's lookup maps.
        super(readMethods, writeMethods, parcelClasses);
        this.mPositionLookup = new SparseIntArray();
        this.mCurrentField = -1;
        this.mNextRead = 0;
        this.mFieldId = -1;
        this.mParcel = p;
        this.mOffset = offset;
        this.mEnd = end;
        // Reading starts at the first header at mOffset. Only headers before mEnd are read.
        this.mNextRead = this.mOffset;
        this.mPrefix = prefix;
    }

    public VersionedParcelParcel(Parcel p) {
        // Covers the parcel from its current position to its data size, with empty caches and no
        // prefix.
        this(p, p.dataPosition(), p.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    @Override
    public void writeByteArray(byte[] b) {
        if (b != null) {
            this.mParcel.writeInt(b.length);
            this.mParcel.writeByteArray(b);
            return;
        }
        // -1 marks a null array, and readByteArray() returns null for any negative length.
        this.mParcel.writeInt(-1);
    }

    @Override
    public void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, this.mParcel, 0);
    }

    @Override
    public void writeInt(int i) {
        this.mParcel.writeInt(i);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        // Flags 0: written as a plain value, not as a return value.
        this.mParcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeString(String s) {
        this.mParcel.writeString(s);
    }

    // writes the size of the current field into its header
    @Override
    public void closeField() {
        // mCurrentField stays -1 until the first setOutputField() call, so there is no open field
        // to patch before that.
        if (this.mCurrentField >= 0) {
            // mPositionLookup gives the header start that setOutputField recorded. position is
            // restored afterward so later writes append after the value. For example, a header at
            // 100 followed by one int leaves position 112, so the stored size is 12.
            int value = this.mPositionLookup.get(this.mCurrentField);
            int position = this.mParcel.dataPosition();
            this.mParcel.setDataPosition(value);
            // The size is counted from the header start, so an empty field stores 8 for its two
            // header ints.
            this.mParcel.writeInt(position - value);
            this.mParcel.setDataPosition(position);
        }
    }

    @Override
    public VersionedParcel createSubParcel() {
        // The child starts at the current position. It ends at the next unread header, or at mEnd
        // if no header has been read yet.
        return new VersionedParcelParcel(this.mParcel, this.mParcel.dataPosition(), this.mNextRead == this.mOffset ? this.mEnd : this.mNextRead, this.mPrefix + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
    }

    @Override
    public boolean readBoolean() {
        // Any non-zero int reads as true, matching the 1 and 0 that writeBoolean writes.
        return this.mParcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        int n = this.mParcel.readInt();
        if (n < 0) {
            return null;
        }
        // A length of 0 gives an empty array, which is distinct from the null that -1 gives.
        byte[] array = new byte[n];
        this.mParcel.readByteArray(array);
        return array;
    }

    @Override
    public CharSequence readCharSequence() {
        // Reads the layout TextUtils.writeToParcel wrote in writeCharSequence.
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.mParcel);
    }

    // skips forward through the field headers until the field with the given id is reached
    @Override
    public boolean readField(int n) {
        // Trace: fields 1 and 2 each hold one int and take 12 bytes, with headers at 0 and 12 and
        // mEnd 24. readField(2) on a fresh reader: "-1" sorts before "2", so the header at 0 is
        // read (id 1, mNextRead 12); "1" still sorts before "2", so the header at 12 is read (id
        // 2, mNextRead 24). The loop then ends and the final check returns true.
        while (this.mNextRead < this.mEnd) {
            if (this.mFieldId == n) {
                return true;
            }
            // Ids are compared as decimal strings, so 10 sorts before 9. The search stops once the
            // current id sorts after n.
            if (String.valueOf(this.mFieldId).compareTo(String.valueOf(n)) > 0) {
                return false;
            }
            this.mParcel.setDataPosition(this.mNextRead);
            int size = this.mParcel.readInt();
            this.mFieldId = this.mParcel.readInt();
            // The next header is size bytes after this one. The position stays just past this
            // header, at the field's value.
            this.mNextRead += size;
        }
        // Catches a match on the last header, read just as mNextRead reached mEnd.
        return this.mFieldId == n;
    }

    @Override
    public int readInt() {
        return this.mParcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // Uses this class's loader, so the parcelable's class must be visible to it.
        return this.mParcel.readParcelable(VersionedParcelParcel.class.getClassLoader());
    }

    @Override
    public String readString() {
        return this.mParcel.readString();
    }

    // closes the previous field and writes a header for the new one
    @Override
    public void setOutputField(int key) {
        // Closing first fixes each field's size before the next header begins. The last field
        // still needs its own closeField call.
        this.closeField();
        this.mCurrentField = key;
        // Records the header start for closeField. A repeated key overwrites its earlier position.
        this.mPositionLookup.put(key, this.mParcel.dataPosition());
        // Placeholder size, overwritten by closeField() when the field is closed.
        this.writeInt(0);
        // The id follows the size, the order in which readField reads them.
        this.writeInt(key);
    }

    @Override
    public void writeBoolean(boolean b) {
        // Written as a full int, not a byte, so readBoolean reads it back with readInt.
        this.mParcel.writeInt(b? 1 : 0);
    }
}
