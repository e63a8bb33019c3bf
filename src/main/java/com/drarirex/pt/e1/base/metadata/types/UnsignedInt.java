package com.drarirex.pt.e1.base.metadata.types;

/**
 * An unsigned 32-bit number. The bits of the int it is made from are read as unsigned, so -1
 * stands for 4294967295.
 */
public final class UnsignedInt extends Number {

    private final long mValue;

    public UnsignedInt(int value) {
        // Masking keeps the low 32 bits as a non-negative long: -1 becomes 4294967295.
        mValue = value & 0xFFFFFFFFL;
    }

    @Override
    public int intValue() {
        // Narrowing gives back the original bits, so 4294967295 returns -1.
        return (int)mValue;
    }

    @Override
    public long longValue() {
        return mValue;
    }

    @Override
    public float floatValue() {
        return mValue;
    }

    @Override
    public double doubleValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UnsignedInt && ((UnsignedInt)other).mValue == mValue;
    }

    @Override
    public int hashCode() {
        // Equal values have equal low bits, so this agrees with equals.
        return (int)mValue;
    }

    @Override
    public String toString() {
        return Long.toString(mValue);
    }
}
