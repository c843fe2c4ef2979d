package e1;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Stand-in for the versioned-parcel library's base class (its real one, on the class path, declares
 * more members than this fragment implements): holds the method and class maps a subclass hands
 * on, and declares the field reads and writes that VersionedParcelParcel implements.
 */
public abstract class VersionedParcel {
    public final ArrayMap<String, Method> mReadCache;
    public final ArrayMap<String, Method> mWriteCache;
    public final ArrayMap<String, Class> mParcelizerCache;

    public VersionedParcel(ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> parcelClasses) {
        this.mReadCache = readMethods;
        this.mWriteCache = writeMethods;
        this.mParcelizerCache = parcelClasses;
    }

    /** Writes a byte array, null allowed. */
    public abstract void writeByteArray(byte[] b);

    /** Writes a CharSequence. */
    public abstract void writeCharSequence(CharSequence charSequence);

    /** Writes an int. */
    public abstract void writeInt(int i);

    /** Writes a Parcelable. */
    public abstract void writeParcelable(Parcelable parcelable);

    /** Writes a String. */
    public abstract void writeString(String s);

    /** Closes the field being written. */
    public abstract void closeField();

    /** Returns a reader/writer for a nested object at the current position. */
    public abstract VersionedParcel createSubParcel();

    /** Reads a boolean. */
    public abstract boolean readBoolean();

    /** Reads a byte array, null allowed. */
    public abstract byte[] readByteArray();

    /** Reads a CharSequence. */
    public abstract CharSequence readCharSequence();

    /** Moves to the field with the given id; false when it is missing. */
    public abstract boolean readField(int n);

    /** Reads an int. */
    public abstract int readInt();

    /** Reads a Parcelable. */
    public abstract <T extends Parcelable> T readParcelable();

    /** Reads a String. */
    public abstract String readString();

    /** Starts the field with the given id. */
    public abstract void setOutputField(int key);

    /** Writes a boolean. */
    public abstract void writeBoolean(boolean b);
}
