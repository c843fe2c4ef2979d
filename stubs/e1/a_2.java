package e1;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Stand-in for the base class of a decompiled versioned-parcel library fragment: holds the method
 * and class maps a subclass hands on, and declares the field reads and writes that b_2 implements.
 */
public abstract class a_2 {
    public final ArrayMap<String, Method> a;
    public final ArrayMap<String, Method> b;
    public final ArrayMap<String, Class> c;

    public a_2(ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> parcelClasses) {
        this.a = readMethods;
        this.b = writeMethods;
        this.c = parcelClasses;
    }

    /** Writes a byte array, null allowed. */
    public abstract void A(byte[] b);

    /** Writes a CharSequence. */
    public abstract void C(CharSequence charSequence);

    /** Writes an int. */
    public abstract void E(int i);

    /** Writes a Parcelable. */
    public abstract void G(Parcelable parcelable);

    /** Writes a String. */
    public abstract void I(String s);

    /** Closes the field being written. */
    public abstract void a();

    /** Returns a reader/writer for a nested object at the current position. */
    public abstract a_2 b();

    /** Reads a boolean. */
    public abstract boolean g();

    /** Reads a byte array, null allowed. */
    public abstract byte[] i();

    /** Reads a CharSequence. */
    public abstract CharSequence k();

    /** Moves to the field with the given id; false when it is missing. */
    public abstract boolean m(int n);

    /** Reads an int. */
    public abstract int o();

    /** Reads a Parcelable. */
    public abstract <T extends Parcelable> T q();

    /** Reads a String. */
    public abstract String s();

    /** Starts the field with the given id. */
    public abstract void w(int key);

    /** Writes a boolean. */
    public abstract void y(boolean b);
}
